/*
 * Shows the games in one room, refreshes that list from the server while the screen is visible,
 * and lets the user create a table or join a listed game. On create it registers itself as
 * ServerManager's room-data, game-start and game-join listener, and cleanUp clears those
 * registrations again. Each Started callback clears mMayRequestRoomData and shows progress, and
 * the matching success or failure callback sets it back, so timer ticks skip refreshes while a
 * request is pending. A successful start or join opens GameActivity, and editing the search box
 * sends its text back to the caller and closes this screen.
 */
package net.renroria.Okey.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.renroria.Okey.DataStorage;
import net.renroria.Okey.R;
import net.renroria.Okey.models.GameData;
import net.renroria.Okey.models.RoomData;
import net.renroria.Okey.net.QueuedSocketReadListener;
import net.renroria.Okey.net.ServerManager;
import net.renroria.Okey.ui.adapters.GameDataListAdapter;

public class RoomActivity extends BasicListActivity implements ServerManager.GetRoomDataListener, ServerManager.GameStartListener, ServerManager.GameJoinListener, View.OnClickListener {
	public static final String EXTRA_ROOM_ID = "roomId";
	public static final String EXTRA_ROOM_NAME = "roomName";
	/**
	 * Stays -1 unless the launching intent supplies EXTRA_ROOM_ID.
	 */
	private long mRoomId = -1;
	/**
	 * Set by onJoinedRoom and reset on any room-data failure; getRoomData sends its negation, so
	 * the flag is true until the server reports the room as joined.
	 */
	private boolean mJoinedRoom = false;
	private TextView txtviewEmpty;
	private Button btnCreateTable;	
	private EditText editSearch;
	private Timer mRoomDataTimer = new Timer();
	private RoomDataTimerTask mRoomDataTimerTask = null;
	/**
	 * Gate read by the timer task on the main thread: false from a Started callback until its
	 * success or failure callback, so periodic refreshes never overlap a pending request.
	 */
	private boolean mMayRequestRoomData = true;
	private AlertDialog.Builder alertBuilder;
	private AlertDialog dialog;
	/**
	 * Used both as the room refresh period and as the minimum gap between repeated start or join
	 * failure toasts.
	 */
	private static final int MSG_TIME_LIMIT = 5000;
	/**
	 * Long.MIN_VALUE means no failure toast shown yet; it is checked explicitly because currTime
	 * minus Long.MIN_VALUE would overflow.
	 */
	private long timeStartGameFailedMsgShown = Long.MIN_VALUE, timeJoinGameFailedMsgShown = Long.MIN_VALUE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.room);

	    Intent intent = getIntent();
	    mRoomId = intent.getLongExtra(EXTRA_ROOM_ID, mRoomId);	    
	    
	    txtviewEmpty = (TextView)findViewById(android.R.id.empty);
	    txtviewEmpty.setOnClickListener(this);
	    btnCreateTable = (Button) this.findViewById(R.id.btnGameSelect_CreateTable);
	    btnCreateTable.setOnClickListener(this);
	    View btnClearSearch = this.findViewById(R.id.btnClear);
	    btnClearSearch.setOnClickListener(this);
	    
	    GameDataListAdapter adapter = new GameDataListAdapter(getApplicationContext(), null);
	    setListAdapter(adapter);
	    getListView().setTextFilterEnabled(true);
	    
	    editSearch = (EditText)findViewById(R.id.editSearch);
	    // The search box is prefilled with the room name before the watcher is attached, so this
	    // setText does not close the activity.
	    editSearch.setText(intent.getStringExtra(EXTRA_ROOM_NAME));
	    editSearch.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable arg0) {
	        }
	    
		    public void beforeTextChanged(CharSequence s, int start,
		            int count, int after) {
		    }
		
		    // Any change to the search text, including the clear button's setText(null), returns
		    // the new text as the result and finishes, so RoomSearchActivity runs the search
		    // instead.
		    public void onTextChanged(CharSequence s, int start, int before,
		            int count) {
		    	Intent data = getIntent();
		    	data.putExtra(RoomSearchActivity.EXTRA_SEARCH_STRING, s);
		    	setResult(Activity.RESULT_OK, data);
		    	finish();
		    }
	    });
	    
	    ServerManager serverManager = ServerManager.getInstance();
	    serverManager.setGameStartListener(this);
	    serverManager.setGameJoinListener(this);
	    serverManager.setGetRoomDataListener(this);
	}

	@Override
	protected void onResume() {  
		super.onResume();
	   	
	   	// A new task is needed on every resume because a cancelled TimerTask cannot be scheduled
	   	// again; delay 0 fetches immediately, then every 5000 ms.
	   	mRoomDataTimerTask = new RoomDataTimerTask();
	    mRoomDataTimer.schedule(mRoomDataTimerTask, 0, MSG_TIME_LIMIT);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    
	    // Only the task is cancelled here so the same Timer can take a new task on the next
	    // resume; purge drops the cancelled task from the queue.
	    if (mRoomDataTimerTask != null)
	    	mRoomDataTimerTask.cancel();	    
	    mRoomDataTimer.purge();
	    
	    // cleanUp cancels the Timer itself, after which it accepts no new tasks, so it runs only
	    // when the activity is really going away.
	    if (isFinishing())
	    	cleanUp();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
    	cleanUp();
	}

	private void cleanUp() {
		mRoomDataTimer.cancel();    	
    	((GameDataListAdapter)getListAdapter()).cleanUp();
    	
	    ServerManager serverManager = ServerManager.getInstance();
	    serverManager.setGameStartListener(null);
	    serverManager.setGameJoinListener(null);
	    serverManager.setGetRoomDataListener(null);		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The empty-list view doubles as a manual retry that requests room data at once, bypassing
		// the timer's mMayRequestRoomData check.
		case android.R.id.empty:
			getRoomData();
			break;
		case R.id.btnClear:
			editSearch.setText(null);
			break;
		case R.id.btnGameSelect_CreateTable:
			ServerManager.getInstance().createTable(DataStorage.getName(), true);
			
		    break;
		}		
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		// Full games and positions without an item are ignored; only open games trigger a join
		// request.
		GameData gameData = (GameData)getListView().getItemAtPosition(position);
		if (gameData != null && !gameData.isFull())
			ServerManager.getInstance().joinGame(gameData.gameId);
		
	    super.onListItemClick(l, v, position, id);
	}
	
	private void getRoomData() {
		ServerManager.getInstance().getRoomData(mRoomId, !mJoinedRoom);
	}
	
	@Override
	public void onGetRoomDataStarted() {
		txtviewEmpty.setText(R.string.selectGamesEmpty);
		mMayRequestRoomData = false;
		activateProgressBar();
	}
	
	@Override
	public void onJoinedRoom() {
		mJoinedRoom = true;
	}
	
	@Override
	public void onGetRoomDataSuccess(RoomData room) {
		mMayRequestRoomData = true;
		deactivateProgressBar();
	    
		ListView lv = getListView();
	    // The list's scroll state is saved and restored around setData so each periodic refresh
	    // keeps the user's position; a null room clears the list.
	    Parcelable state = lv.onSaveInstanceState();
	    ((GameDataListAdapter)getListAdapter()).setData(room == null ? null : room.getAllGameData());
	    lv.onRestoreInstanceState(state);
	}
	
	@Override
	public void onGetRoomDataNotAllowed(boolean vip) {
		mJoinedRoom = false;
		mMayRequestRoomData = true;
		deactivateProgressBar();
		
		if (vip) {
	    	toast(R.string.selectGamesVipNotAllowed, true);
	    	finish();
		} else {
		    alertBuilder = new AlertDialog.Builder(this);
		    alertBuilder.setMessage(R.string.selectGamesNotAllowed).setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
			           dialog.cancel();
			           finish();
			       }
			   });
	    	// The dialog is created and shown on the UI thread whichever thread delivers this
	    	// callback.
	    	runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog dialog = alertBuilder.create();
			        dialog.show();				
				}
			});
		}
	}
	
	@Override
	public void onGetRoomDataFailed() {
		mJoinedRoom = false;
		mMayRequestRoomData = true;
		deactivateProgressBar();
	    toast(R.string.selectGamesFail, true);
	   	// The retry text is set even though finish follows, so it is visible only while the
	   	// activity is closing.
	   	txtviewEmpty.setText(R.string.selectGamesEmpty_Retry);
	    finish();
	}		
		
	@Override
	public void onConnectionFailed() {
		mJoinedRoom = false;
		mMayRequestRoomData = true;
		deactivateProgressBar();
	    toast(R.string.selectGamesFail, true);
	    finish();
	}
	
	@Override
	public void onStartGameRequestStarted() {
		mMayRequestRoomData = false;
		activateProgressBar();
		disableControls();
	}
	
	@Override
	public void onStartGameSuccess(boolean playNow, QueuedSocketReadListener socketReadListener) {
    	mMayRequestRoomData = true;
		deactivateProgressBar();
		
		startGameActivity(playNow, socketReadListener);
		enableControls();
	}

	@Override
	public void onStartGameFailed() {
    	mMayRequestRoomData = true;
		deactivateProgressBar();
		enableControls();
		
		// Show the failure message at most once per MSG_TIME_LIMIT
		long currTime = System.currentTimeMillis();
		if (timeStartGameFailedMsgShown == Long.MIN_VALUE || currTime - timeStartGameFailedMsgShown >= MSG_TIME_LIMIT) {
			toast(R.string.startGameFail, false);
			timeStartGameFailedMsgShown = currTime;
		}
	}
	
	@Override
	public void onJoinGameRequestStarted() {
		mMayRequestRoomData = false;
		activateProgressBar();
		disableControls();
	}
	
	@Override
	public void onJoinGameSuccess(QueuedSocketReadListener socketReadListener) {
    	mMayRequestRoomData = true;
		deactivateProgressBar();
		
		// A joined game always opens with EXTRA_CREATE_TABLE rather than EXTRA_PLAY_NOW.
		startGameActivity(false, socketReadListener);
		enableControls();
	}

	@Override
	public void onJoinGameFailed() {
    	mMayRequestRoomData = true;
		deactivateProgressBar();
		enableControls();
    	
		// Show the failure message at most once per MSG_TIME_LIMIT
		long currTime = System.currentTimeMillis();
		if (timeJoinGameFailedMsgShown == Long.MIN_VALUE || currTime - timeJoinGameFailedMsgShown >= MSG_TIME_LIMIT) {
			toast(R.string.joinGameFail, false);
			timeJoinGameFailedMsgShown = currTime;
		}
	}
	
	private void disableControls() {
		btnCreateTable.setEnabled(false);
	    ((GameDataListAdapter)getListAdapter()).setClickable(false);
	}

	private void enableControls() {
		btnCreateTable.setEnabled(true);
	    ((GameDataListAdapter)getListAdapter()).setClickable(true);
	}
	
	private void startGameActivity(boolean playNow, QueuedSocketReadListener socketReadListener) {
		Intent i = new Intent(getApplicationContext(), GameActivity.class);
		if (playNow)
			i.putExtra(GameActivity.EXTRA_PLAY_NOW, true);
		else 
			i.putExtra(GameActivity.EXTRA_CREATE_TABLE, true);
		
		// The listener is stored through putListener and only the id it returns goes into the
		// intent, which carries the listener to GameActivity without putting the object itself in
		// the extras.
		i.putExtra(GameActivity.EXTRA_SOCKET_READ_LISTENER_ID, QueuedSocketReadListener.putListener(socketReadListener));
    	
    	startActivity(i);
	}
	
	@Override
	String debugInfo() {
		// Appended to the base class's debug text with the room id and whether the room has been
		// joined.
		return ", roomId=" + mRoomId + (mJoinedRoom ? ", joined room" : ", not joined room");
	}
	
	/**
	 * Timer threads cannot touch views, so each tick only posts a runnable to the main looper, and
	 * the gate check and request happen there.
	 */
	private class RoomDataTimerTask extends TimerTask {
		private Handler mMainHandler = null;
		private Runnable mRunnable;
		
		public RoomDataTimerTask() {
			mMainHandler = new Handler(Looper.getMainLooper());
			
			mRunnable = new Runnable() {
				@Override
				public void run() {
					if (mMayRequestRoomData) 
						getRoomData();					
				}
			};
		}

		@Override
		public void run() {
			mMainHandler.post(mRunnable);
		}
	}
}
