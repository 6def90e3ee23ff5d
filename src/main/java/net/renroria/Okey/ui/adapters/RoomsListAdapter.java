/*
 * Shows a list of rooms with name, user count, minimum points and a VIP mark, narrowed by a
 * case-insensitive name prefix. mUnfilteredData holds the full list and mData holds what is
 * displayed; only the filter's result step replaces mData. setData swaps the full list under
 * mFilterLock and reruns the filter, because Filter computes results on a worker thread and then
 * publishes them on the UI thread.
 */
package net.renroria.Okey.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.renroria.Okey.R;
import net.renroria.Okey.models.RoomInfo;
import net.renroria.Okey.models.RoomInfoVip;
import net.renroria.Okey.ui.Utils;

public class RoomsListAdapter extends BaseAdapter implements Filterable {
	
	private LayoutInflater mLayoutInflater = null;
	private ArrayList<RoomInfo> mUnfilteredData = null;
	private ArrayList<RoomInfo> mData = null;
	private RoomNameFilter mFilter = null;
	/**
	 * Guards mUnfilteredData between setData and performFiltering, which run on different threads.
	 */
	private volatile Object mFilterLock = new Object();
	private String mPeopleStr = null;
	
	public RoomsListAdapter( final Context ctx, ArrayList<RoomInfo> data) {
		mLayoutInflater = Utils.getLayoutInflater(ctx);
		mUnfilteredData = data;
		// Until the first filtering, the displayed list is the full list itself.
		mData = data;
		mPeopleStr = " " + ctx.getString(R.string.people);
	}
	
	public void setData( final ArrayList<RoomInfo> data, final CharSequence searchReq ) {
		synchronized ( mFilterLock ) {
			mUnfilteredData = data;
		}
		// The displayed list changes only when the filter publishes its results, so the old rows
		// stay visible until then.
		getFilter().filter(searchReq);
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
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewGroup layoutToReturn = null;
		ViewHolder holder = null;
		
		// layout initialization only once
		if( view == null ) {
			layoutToReturn = (ViewGroup)mLayoutInflater.inflate(R.layout.item_room, parent, false);
			holder = new ViewHolder();
			holder.txtviewName = (TextView)layoutToReturn.findViewById(R.id.txtviewRoomItem_Name);
			holder.txtviewUsers = (TextView)layoutToReturn.findViewById(R.id.txtviewRoomItem_Users);
			holder.txtviewPoints = (TextView)layoutToReturn.findViewById(R.id.txtviewRoomItem_MinPoints);
			holder.imgviewRoomVIP = (ImageView)layoutToReturn.findViewById(R.id.imgviewRoomItem_VIP);
			layoutToReturn.setTag(holder);
		} else {
			// every time
			layoutToReturn = (ViewGroup) view;
			holder = (ViewHolder) layoutToReturn.getTag();
		}
		// update the content of controls
		final RoomInfo item = (RoomInfo) getItem(position);
		if( item != null ) {
			holder.txtviewName.setText(item.name);
			// A maxUsers of -1 hides the text; otherwise it shows the current user count followed
			// by the localized people label.
			holder.txtviewUsers.setText(item.maxUsers == -1 ? "" : (item.userCount + mPeopleStr));
			holder.txtviewPoints.setText(item.minPoints == -1 ? "" : ("" + item.minPoints));
			// VIP is decided by the runtime class, so any RoomInfoVip subclass instance shows the
			// icon.
			holder.imgviewRoomVIP.setVisibility(item instanceof RoomInfoVip ? View.VISIBLE : View.INVISIBLE);
		} else {
			holder.txtviewName.setText("");
			holder.txtviewUsers.setText("");
			holder.txtviewPoints.setText("");
			holder.imgviewRoomVIP.setVisibility(View.INVISIBLE);
		}
		
		return layoutToReturn;
	}

	public void cleanUp() {
		
	}

	@Override
	public Filter getFilter() {
		// Created lazily and reused, so repeated filter calls go through one Filter instance.
		if(mFilter == null) {
			mFilter = new RoomNameFilter();
		}
		return mFilter;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
	}
	
	private static class ViewHolder {
		public ImageView imgviewRoomVIP = null;
		public TextView txtviewName = null;
		public TextView txtviewUsers = null;
		public TextView txtviewPoints = null;
	}
	
	private class RoomNameFilter extends Filter {
		
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			synchronized ( mFilterLock ) {
				if( mUnfilteredData == null ) {
					results.count = 0;
					results.values = null;
				} else {
					// A null, empty or whitespace-only query is treated as no filter and yields
					// the full list itself, not a copy.
					if( prefix != null && prefix.length() != 0 && prefix.toString().trim().length() != 0 ) {
						String prefixString = prefix.toString().trim().toLowerCase();
						ArrayList<RoomInfo> unfilteredValues = mUnfilteredData;
						int count = unfilteredValues.size();
						ArrayList<RoomInfo> newValues = new ArrayList<RoomInfo>(count);
						RoomInfo item = null;
						for (int i = 0; i < count; i++) {
							item = unfilteredValues.get(i);
							if ( item != null 
							     && item.name != null 
							     && item.name.toLowerCase().trim().startsWith(prefixString)) {
								newValues.add(item);
							}
						}
						results.values = newValues;
						results.count = newValues.size();
					} else {
						results.values = mUnfilteredData;
						results.count = mUnfilteredData.size();
					}
				}
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			mData = (ArrayList<RoomInfo>)results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				// With no matches, or no data at all, the view is told the data is invalid; with
				// no data mData becomes null and getCount reports zero.
				notifyDataSetInvalidated();
			}
		}
	}
}
