/*
 * Shows the end-of-game results for four seats and lets the player continue or leave. onCreate
 * binds a holder for each seat, sizes the root layout from the owner activity's window, widens the
 * buttons' hit areas and subscribes to Environment's finish dialog events. Environment then fills
 * the seats through updateGameFinishDlg and closes the dialog through onGameFinishDlgHide.
 * Unhandled touches and back presses go to the owner activity, so the owner must be set before
 * show.
 */
package net.renroria.Okey.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.renroria.Okey.Environment;
import net.renroria.Okey.R;
import net.renroria.Okey.utils.BitmapCache;

/**
 * Dialog shown at the end of the games. It contains who is won and who lose and informs the players about these with
 * the respected score.
 * 
 */
public class GameFinishDlg extends Dialog implements View.OnClickListener, Environment.GameFinishDlgListener {

	/** Log message prefix */
	private String logMsgPrefix = ":.: ";
	/** Container class for player rows. */
	private static final class PlayerViewHolder {
		ImageView imgviewUserPic;
		TextView txtviewName;
		TextView txtviewScore;
		TextView txtviewWinner;
	}

	/** Player views. There are players 1,2,3 & 4 respectively. */
	private PlayerViewHolder[] playerViews = new PlayerViewHolder[4];
	/** Continue button. This will be pressed to continue. */
	private Button btnContinue;
	/** Leave table button. Quiting from game is handled. */
	private Button btnLeaveTable;

	/**
	 * Constructor. Uses the PureDialog style.
	 * 
	 * @param context
	 */
	public GameFinishDlg(Context context) {
		// PureDialog is a style resource from this app.
		super(context,R.style.PureDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		setContentView(R.layout.game_finish_dlg);

		// Init all views.
		btnContinue = (Button) findViewById(R.id.btnGameFinishDlg_Continue);
		btnLeaveTable = (Button) findViewById(R.id.btnGameFinishDlg_LeaveTable);
		btnContinue.setOnClickListener(this);
		btnLeaveTable.setOnClickListener(this);

		playerViews[0] = initPlayerView(R.id.layoutUser1);
		playerViews[1] = initPlayerView(R.id.layoutUser2);
		playerViews[2] = initPlayerView(R.id.layoutUser3);
		playerViews[3] = initPlayerView(R.id.layoutUser4);

		// We need the size of the activity so we are getting the decorView.
		final View decorView = getOwnerActivity().getWindow().getDecorView();
		// The window is set to full screen; the visible size comes from the root layout below.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		final View rootLayout = findViewById(R.id.rootlayout);
		ViewGroup.LayoutParams rootLayoutParams = rootLayout.getLayoutParams();
		// Half the owner's width. Example: a 1280x720 decor view gives a 640x576 root. If the
		// decor has not been laid out yet, its size is 0 and so is the root's.
		rootLayoutParams.width = decorView.getWidth()/2;
		// Multiplying before dividing keeps the fraction: 720*4/5 is 576, while 4/5 alone would be
		// integer 0.
		rootLayoutParams.height = decorView.getHeight() * 4/5;
		rootLayout.requestLayout();

		// The pixel size comes from a dimension resource, so it scales with screen density.
		final int additionalSpace = getContext().getResources().getDimensionPixelSize(R.dimen.additionalDelegateArea_GameFinishDlg_btns);
		initTouchDelegate(rootLayout, btnContinue, additionalSpace);
		initTouchDelegate(rootLayout, btnLeaveTable, additionalSpace);

		// Subscribing lets Environment fill the seats and hide the dialog. dismiss and cancel undo
		// this.
		Environment.addGameFinishDlgListener(this);
	}

	private PlayerViewHolder initPlayerView(int viewId) {
		PlayerViewHolder playerView = new PlayerViewHolder();
		View playerLayout = findViewById(viewId);
		playerView.imgviewUserPic = (ImageView) playerLayout.findViewById(R.id.imgviewUserPic);
		playerView.txtviewName = (TextView) playerLayout.findViewById(R.id.txtviewUserName);
		playerView.txtviewScore = (TextView) playerLayout.findViewById(R.id.txtviewScore);
		playerView.txtviewWinner = (TextView) playerLayout.findViewById(R.id.txtviewWinner);
		return playerView;
	}

	/**
	 * TouchDelegates are needed for less massive buttons. Otherwise, it is pretty hard to exactly touch them.
	 * @param view
	 * @param buttonDelegate
	 * @param additionalSpace
	 */
	private void initTouchDelegate(final View view, final Button buttonDelegate, final int additionalSpace) {
		// Posted so it runs after layout, when getHitRect returns the button's final bounds.
		view.post(new Runnable() {
			@Override
			public void run() {
				Rect delegateArea = new Rect();
				Button delegate = buttonDelegate;
				delegate.getHitRect(delegateArea);

				// Example: a hit rect of (100,200)-(300,260) with 20px extra becomes
				// (80,180)-(320,280).
				delegateArea.top -= additionalSpace;
				delegateArea.bottom += additionalSpace;
				delegateArea.left -= additionalSpace;
				delegateArea.right += additionalSpace;

				TouchDelegate expandedArea = new TouchDelegate(delegateArea, delegate);
				// The hit rect is in the parent's coordinates, so the delegate is set on the
				// parent, not on the button.
				if (View.class.isInstance(delegate.getParent())) {
					((View) delegate.getParent()).setTouchDelegate(expandedArea);
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches the dialog does not consume fall through to the game activity behind it.
		return super.dispatchTouchEvent(ev) || getOwnerActivity().dispatchTouchEvent(ev);
	}

	@Override
	public void dismiss() {
		// Unsubscribes before dismissing, so no later update reaches this dialog. Any exception
		// from super.dismiss is swallowed.
		Environment.removeGameFinishDlgListener(this);
		try {
			super.dismiss();
		} catch (Exception e) {
			// Can not deal with exception.
		}
	}

	@Override
	public void cancel() {
		Environment.removeGameFinishDlgListener(this);
		super.cancel();
	}

	@Override
	public void onBackPressed() {
		// Back goes to GameActivity, which asks the game view to finish.
		getOwnerActivity().onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// The leave and close ids both end in OnGameFinishDlgLeave. Continue has its own
		// Environment call.
		switch (v.getId()) {
		case R.id.btnGameFinishDlg_Continue:
			Environment.OnGameFinishDlgContinue();
			break;
		case R.id.btnGameFinishDlg_LeaveTable:
			// Continue with...
		case R.id.btnGameFinishDlg_Close:
			Environment.OnGameFinishDlgLeave();
			break;
		}
	}

	@Override
	public void onGameFinishDlgShow() {
		// Intentionally blank
	}

	@Override
	public void onGameFinishDlgHide() {
		// dismiss also removes this listener from Environment.
		dismiss();
	}

	@Override
	public void updateGameFinishDlg(int requestId, long userId, String userName, int score, boolean hasWon) {
		// requestId picks the seat holder. An id outside 0 to 3 throws.
		PlayerViewHolder playerView = playerViews[requestId];
		playerView.txtviewName.setText(userName);
		// Concatenating with an empty string turns the number into text. The user id is converted
		// the same way to form the key for the cached picture.
		playerView.txtviewScore.setText("" + score);
		if (hasWon) {
			playerView.txtviewWinner.setText(R.string.won);
			playerView.txtviewWinner.setTypeface(null, Typeface.BOLD);
		} else {
			playerView.txtviewWinner.setText(R.string.lost);
			playerView.txtviewWinner.setTypeface(null, Typeface.NORMAL);
		}
		playerView.imgviewUserPic.setImageBitmap(BitmapCache.getBitmap("" + userId));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
	}
}
