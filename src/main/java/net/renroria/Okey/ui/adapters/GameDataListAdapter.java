/*
 * Backs a list of card games, one row per game, showing its name, the four settings and up to four
 * player slots with name, picture and gold badge. The list is sorted on every new data set so
 * games with more players come first, and games with no player list come last. Player pictures
 * come from BitmapCache; on a miss the id is requested through the FacebookAPI singleton and
 * remembered in mPicsRequests. When a picture arrives, the whole list is re-bound. Requests for
 * players who have left every listed game are cancelled in init(), and the remaining ones are
 * cancelled in cleanUp().
 */
package net.renroria.Okey.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import net.renroria.Okey.R;
import net.renroria.Okey.models.GameData;
import net.renroria.Okey.models.GameSettings;
import net.renroria.Okey.models.PlayerData;
import net.renroria.Okey.net.FacebookAPI;
import net.renroria.Okey.ui.Utils;
import net.renroria.Okey.utils.BitmapCache;

public class GameDataListAdapter extends BaseAdapter implements FacebookAPI.FacebookOnUserPicListener {
	
	private static final String TAG = GameDataListAdapter.class.getSimpleName();
	
	/**
	 * Orders games by player count, descending, so fuller games come first; for example, games
	 * with 3, null and 1 players end up as 3, 1, null. A null player list sorts after any non-null
	 * list, and two null lists, or two lists of equal size, compare as equal.
	 */
	private static final Comparator<GameData> COMPARATOR_FREE_SPACES = new Comparator<GameData>() {
		@Override
		public int compare(GameData game1, GameData game2) {
			int ret = -1;
			if( game1.players != null && game2.players != null ) {
				if( game1.players.size() > game2.players.size() ) {
					return -1;
				} else if( game1.players.size() < game2.players.size() ) {
					return 1;
				}
			}
			if( game1.players != null && game2.players == null ) {
				ret = -1;
			} else {
				if( game2.players != null && game1.players == null ) {
					return 1;
				} else {
					return 0;
				}
			}
			return ret;
		}
	};

	/**
	 * One slot layout per seat; the order here is the order players are drawn in, and its length
	 * must match the size of GameViewHolder.playerViewHolders.
	 */
	private static final int[] PLAYER_VIEWS_IDS = new int[] { R.id.layoutUser1, R.id.layoutUser2, R.id.layoutUser3, R.id.layoutUser4 };
	
	private Resources mResources = null;
	private LayoutInflater mLayoutInflater = null;
	private ArrayList<GameData> mData = null;
	private String mStrYes = null;
	private String mStrNo = null;
	private String mStrEnabled = null;
	private String mStrDisabled = null;
	private FacebookAPI mFacebookAPI = null;
	
	private boolean mClickable = true;
	/**
	 * User ids whose pictures were requested and may still be loading; the same id can appear more
	 * than once because each bind of a row on a cache miss adds it again.
	 */
	private LinkedList<String> mPicsRequests = new LinkedList<String>();
	
	public GameDataListAdapter(final Context ctx, final ArrayList<GameData> data ) {
		mResources = ctx.getResources();
		mLayoutInflater = Utils.getLayoutInflater(ctx);
		mData = data;
		mStrYes = ctx.getString(R.string.yes);
		mStrNo = ctx.getString(R.string.no);
		mStrEnabled = ctx.getString(R.string.enabled);
		mStrDisabled = ctx.getString(R.string.disabled);
		mFacebookAPI = FacebookAPI.getInstance();
		if( mFacebookAPI != null ) {
			// Makes this adapter the receiver of loaded-picture callbacks, which re-bind the list.
			mFacebookAPI.setOnUserPictLoaded(this);
		}
		init();
	}
	
	public void setData( final ArrayList<GameData> data ) {
		mData = data;
		// Sorts the new list in place and drops picture requests for players no longer shown,
		// before the view is told to rebuild.
		init();
		notifyDataSetInvalidated();
	}

	@SuppressWarnings("unchecked")
	private void init() {
		// Sorting first matters only for display order; the cancellation below looks at every game
		// whatever its position.
		sort();
		// Cancel the picture requests of users that are no longer in any listed game.
		final int count = getCount();
		final LinkedList<String> picsRequests = mPicsRequests;
		// Starts from every pending id and strikes out those still seated in some game; for
		// example, with pending [a, b, c] and games holding [a] and [c], only b is cancelled and
		// removed.
		final LinkedList<String> disappearedUsers = (LinkedList<String>)picsRequests.clone();
		for( int i=0; i<count; i++ ) {
			final GameData item = mData.get(i);
			if( item != null ) {
				if( item.playersIds != null ) {
					disappearedUsers.removeAll(item.playersIds);
				}
			}
		}
		picsRequests.removeAll(disappearedUsers);
		FacebookAPI.getInstance().cancel(disappearedUsers);
	}
	
	private void sort() {
		if( mData != null ) {
			Collections.sort(mData, COMPARATOR_FREE_SPACES);
		}
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The game's id, so that an id stays with its game when the list is re-sorted or replaced.
		final GameData item = (GameData)getItem(position);
		// A null entry falls back to its position as the id.
		return item == null ? position : item.gameId;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewGroup layoutToReturn = null;
		GameViewHolder holder = null;
		
		// layout initialization only once
		if( view == null ) {
			// A fresh row builds its holder once, so later re-binds of a recycled row skip the
			// view lookups.
			layoutToReturn = (ViewGroup)mLayoutInflater.inflate( R.layout.item_game, parent, false );
			holder = new GameViewHolder();
			holder.txtviewName = (TextView)layoutToReturn.findViewById( R.id.txtviewGameItem_Name );
			holder.txtviewSetting_B = (TextView)layoutToReturn.findViewById( R.id.txtviewGameItem_SettingB );
			holder.txtviewSetting_E = (TextView)layoutToReturn.findViewById( R.id.txtviewGameItem_SettingE );
			holder.txtviewSetting_G = (TextView)layoutToReturn.findViewById( R.id.txtviewGameItem_SettingG );
			holder.txtviewSetting_R = (TextView)layoutToReturn.findViewById( R.id.txtviewGameItem_SettingR );
			// mutate() gives each row its own copy of the join drawable, so changing one row's
			// copy does not affect the drawables of other rows.
			holder.drawblJoin = mResources.getDrawable(R.drawable.item_table_join).mutate();
			
			for( int i=0; i<PLAYER_VIEWS_IDS.length; i++ ) {
				holder.playerViewHolders[i] = new PlayerViewHolder();
				final View playerViewRoot = layoutToReturn.findViewById( PLAYER_VIEWS_IDS[i] );
				holder.playerViewHolders[i].txtviewName = (TextView)playerViewRoot.findViewById( R.id.txtviewPlayer_Name );
				holder.playerViewHolders[i].imgviewUserPic = (ImageView)playerViewRoot.findViewById( R.id.imgviewPlayer_UserPic );
				holder.playerViewHolders[i].imgviewGoldMember = (ImageView)playerViewRoot.findViewById( R.id.imgviewPlayer_GoldMember );
			}
			
			layoutToReturn.setTag(holder);
		} else {
			layoutToReturn = (ViewGroup)view;
			holder = (GameViewHolder)layoutToReturn.getTag();
		}
		
		// update the content of controls
		final GameData item = (GameData)getItem(position);
		if( item != null ) {
			holder.txtviewName.setText( item.gameName );
			final GameSettings gameSettings = item.gameSettings;
			if( gameSettings != null ) {
				// A B value of -1 leaves the field blank; any other number is shown as is.
				holder.txtviewSetting_B.setText( gameSettings.b == -1 ? "" : (""+gameSettings.b) );
				if( gameSettings.e != null ) {
					// E, G and R are nullable Booleans; null leaves the field blank instead of
					// showing yes/no or enabled/disabled.
					holder.txtviewSetting_E.setText( gameSettings.e.booleanValue() ? mStrYes : mStrNo);
				} else {
					holder.txtviewSetting_E.setText("");
				}
				if( gameSettings.g != null ) {
					holder.txtviewSetting_G.setText( gameSettings.g.booleanValue() ? mStrEnabled : mStrDisabled );
				} else {
					holder.txtviewSetting_G.setText("");
				}
				if( gameSettings.r != null ) {
					holder.txtviewSetting_R.setText( gameSettings.r.booleanValue() ? mStrYes : mStrNo );
				} else {
					holder.txtviewSetting_R.setText("");
				}
			} else {
				holder.txtviewSetting_B.setText("");
				holder.txtviewSetting_E.setText("");
				holder.txtviewSetting_G.setText("");
				holder.txtviewSetting_R.setText("");
			}
			// A game whose players are unknown shows every slot empty, as a game with no players does.
			final int playersCount = item.players == null ? 0 : item.players.size();
			final int views = holder.playerViewHolders.length;
			final FacebookAPI facebookAPI = mFacebookAPI;
			final LinkedList<String> picsRequests = mPicsRequests;
			for( int i=0; i<views; i++ ) {
				final PlayerData playerData;
				// Seats past the end of the player list, and null entries inside it, are drawn as
				// free seats with the join image.
				if( i<playersCount ) {
					playerData = item.players.get(i);
				} else {
					playerData = null;
				}
				final PlayerViewHolder playerViewHldr = holder.playerViewHolders[i];
				if( playerData != null ) {
					// The player id as a string is the key for both the bitmap cache and the
					// picture request.
					final String uid = "" + playerData.id;
					playerViewHldr.txtviewName.setText( playerData.name == null ? "" : playerData.name );
					Bitmap userPic = BitmapCache.getBitmap(uid);
					if( userPic == null ) {
						// Then we have to request it
						picsRequests.add(uid);
						facebookAPI.loadUserPicture(uid);
					}
					// On a cache miss this sets a null bitmap and clears the previous player's
					// picture from the recycled view; the picture shows once onUserPicLoaded
					// triggers a re-bind and the cache lookup succeeds.
					playerViewHldr.imgviewUserPic.setImageBitmap(userPic);
					playerViewHldr.imgviewGoldMember.setVisibility(playerData.isGold ? View.VISIBLE : View.INVISIBLE);
				} else {
					playerViewHldr.txtviewName.setText("");
					playerViewHldr.imgviewUserPic.setImageDrawable(holder.drawblJoin);
					playerViewHldr.imgviewGoldMember.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			holder.txtviewName.setText("");
			holder.txtviewSetting_B.setText("");
			holder.txtviewSetting_E.setText("");
			holder.txtviewSetting_G.setText("");
			holder.txtviewSetting_R.setText("");
			final int views = holder.playerViewHolders.length;
			for( int i=0; i<views; i++ ) {
				final PlayerViewHolder playerViewHldr = holder.playerViewHolders[i];
				playerViewHldr.txtviewName.setText("");
				// Unlike a free seat, a null game shows no join image at all.
				playerViewHldr.imgviewUserPic.setImageBitmap(null);
				playerViewHldr.imgviewGoldMember.setVisibility(View.INVISIBLE);
			}
		}
		
		return layoutToReturn;
	}
	
	public void cleanUp() {
		// Cancels every picture still pending and forgets them; intended for when the list is no
		// longer shown.
		mFacebookAPI.cancel(mPicsRequests);
		mPicsRequests.clear();
	}

	@Override
	public void onUserPicLoaded(String userId) {
		// User pic is loaded. Redraw it.
		notifyDataSetChanged();
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Enables or disables all rows together; the position is ignored.
		return mClickable;
	}
	
	public void setClickable( final boolean clickable ) {
		mClickable = clickable;
	}
	
	@Override
	public String toString() {
		return TAG + "@" + Integer.toHexString(hashCode());
	}
	
	private static class GameViewHolder {
		public Drawable drawblJoin = null;
		public TextView txtviewName = null;
		public TextView txtviewSetting_B = null;
		public TextView txtviewSetting_E = null;
		public TextView txtviewSetting_G = null;
		public TextView txtviewSetting_R = null;
		/**
		 * Sized to four, matching PLAYER_VIEWS_IDS.
		 */
		public PlayerViewHolder[] playerViewHolders = new PlayerViewHolder[4];
	}
	
	private static class PlayerViewHolder {
		public TextView txtviewName = null;
		public ImageView imgviewUserPic = null;
		public ImageView imgviewGoldMember = null;
	}
}
