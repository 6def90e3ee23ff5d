/*
 * Lists the server's rooms, refreshes them every 15 seconds while visible, and filters them by the
 * search box text. Tapping a room opens RoomActivity for a result with the room's id and name;
 * when that screen returns a search string, it goes into the search box, which refilters the list.
 * The empty-list view retries the fetch on tap, and mMayRequestRooms keeps timer ticks from
 * requesting while a fetch is pending, from onGetRoomsStarted until its success or failure
 * callback.
 */
package net.renroria.Okey.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.renroria.Okey.R;
import net.renroria.Okey.models.RoomInfo;
import net.renroria.Okey.models.Rooms;
import net.renroria.Okey.net.ServerManager;
import net.renroria.Okey.ui.adapters.RoomsListAdapter;

public class RoomSearchActivity extends BasicListActivity implements ServerManager.GetRoomsListener, View.OnClickListener {
	public static final String EXTRA_SEARCH_STRING = "EXTRA_SEARCH_STRING";
	/**
	 * Request code identifying RoomActivity results in onActivityResult.
	 */
	private static final int REQ_CODE_ROOM_ACTIVITY = 1001;
	private TextView txtviewEmpty;
	private EditText editSearch;
	private Timer mRoomsTimer = new Timer();
	private RoomsTimerTask mRoomsTimerTask = null;
	private boolean mMayRequestRooms = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.room_search);

	    RoomsListAdapter adapter = new RoomsListAdapter(getApplicationContext(), null);
	    setListAdapter(adapter);
	    getListView().setTextFilterEnabled(true);	    
	    txtviewEmpty = (TextView)findViewById(android.R.id.empty);
	    txtviewEmpty.setOnClickListener(this);
	    editSearch = (EditText)findViewById(R.id.editSearch);
	    editSearch.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable arg0) {
	        }
	    
		    public void beforeTextChanged(CharSequence s, int start,
		            int count, int after) {
		    }
		
		    public void onTextChanged(CharSequence s, int start, int before,
		            int count) {
		    	// Filtering is local to the adapter; no server request is made while typing.
		    	adapter.getFilter().filter(s);
		    }
	    });
	    ServerManager serverManager = ServerManager.getInstance();
	    serverManager.setGetRoomsListener(this);
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		RoomInfo room = (RoomInfo)getListAdapter().getItem(position);
		if (room != null) {
		    Intent intent = new Intent(getApplicationContext(), RoomActivity.class);
		    intent.putExtra(RoomActivity.EXTRA_ROOM_ID, room.id);
		    // The room name prefills RoomActivity's search box, and any edit there comes back as
		    // EXTRA_SEARCH_STRING.
		    intent.putExtra(RoomActivity.EXTRA_ROOM_NAME, room.name);    
		    startActivityForResult(intent, REQ_CODE_ROOM_ACTIVITY);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case android.R.id.empty:
			getRooms();
			break;
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQ_CODE_ROOM_ACTIVITY:
			if (resultCode == Activity.RESULT_OK) 
				editSearch.setText(data.getCharSequenceExtra(EXTRA_SEARCH_STRING));
			break;
		}
	}

	private void getRooms() {
		ServerManager.getInstance().getRooms();
	}
	
	@Override
	public void onGetRoomsStarted() {		
		txtviewEmpty.setText(R.string.searchRoomEmpty);
		mMayRequestRooms = false;
		activateProgressBar();
	}
	
	@Override
	public void onGetRoomsFailed() {
		txtviewEmpty.setText(R.string.searchRoomEmpty_Retry);
		mMayRequestRooms = true;
		deactivateProgressBar();
	    toast(R.string.getRoomsFail, true);
	}
	
	@Override
	public void onGetRoomsSuccess(Rooms rooms) {
		mMayRequestRooms = true;
		deactivateProgressBar();
	    
		ListView lv = getListView();
	    // The current search text is passed with the new rooms, and the scroll state is restored
	    // after the update, so a periodic refresh keeps both the filter and the list position.
	    Parcelable state = lv.onSaveInstanceState();
	    ((RoomsListAdapter)getListAdapter()).setData(rooms.getAllRooms(), editSearch.getText());
	    lv.onRestoreInstanceState(state);
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
	   	mRoomsTimerTask = new RoomsTimerTask();
	    // Delay 0 loads rooms immediately on each resume, then every 15000 ms; a fresh task is
	    // built because a cancelled one cannot be rescheduled.
	    mRoomsTimer.schedule(mRoomsTimerTask, 0, 15000);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	
	    if (mRoomsTimerTask != null)
	    	mRoomsTimerTask.cancel();	    
	    mRoomsTimer.purge();
	    
	    // The Timer itself is cancelled only in cleanUp, when the activity is finishing or
	    // destroyed, since a cancelled Timer takes no new tasks.
	    if (isFinishing())
	    	cleanUp();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

    	cleanUp();
	}

	private void cleanUp() {
		mRoomsTimer.cancel();
	    ServerManager.getInstance().setGetRoomsListener(null);
	}

	/**
	 * Ticks run on the Timer thread, so each one posts to the main looper, where the gate is
	 * checked and the request is sent.
	 */
	private class RoomsTimerTask extends TimerTask {
		private Handler mMainHandler = null;
		private Runnable mRunnable;
		
		public RoomsTimerTask() {
			mMainHandler = new Handler(Looper.getMainLooper());
			
			mRunnable = new Runnable() {
				@Override
				public void run() {
					if (mMayRequestRooms) 
						getRooms();					
				}
			};
		}

		@Override
		public void run() {
			mMainHandler.post(mRunnable);
		}
	}
}
