/*
 * Turns a list of Barcode records into rows, using one layout for unsynched entries that shows the
 * raw barcode and another for synched entries that shows the full name and company from the
 * record's data info. Each row gets a rounded-corner background chosen by its place in the list,
 * and it carries its position as a keyed tag so click handlers can get the record back through
 * getItem.
 */
package com.symetix.main.nkt.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.barcode.BarcodeDataInfo;
import com.symetix.nkt.R;

import java.util.ArrayList;

public class BarcodeListAdapter extends BaseAdapter {

	LayoutInflater mInflater;
	ArrayList<Barcode> mData;

	public BarcodeListAdapter(final Context context, final ArrayList<Barcode> data) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;
	}

	@Override
	public int getCount() {

		return mData.size();
	}

	@Override
	public Barcode getItem(final int position) {

		return mData.get(position);
	}

	@Override
	public long getItemId(final int position) {

		return position;
	}

	@Override
	public int getViewTypeCount() {

		// Two layouts are used, so recycled rows are only handed back for items of the same kind.
		return 2;
	}

	@Override
	public int getItemViewType(final int position) {

		// Type 0 is for records with getSynched() equal to 0 and type 1 for any other value,
		// matching the layout chosen in getView.
		return mData.get(position).getSynched()==0 ? 0 : 1;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

			final ViewHolder holder;
			// Rows are only inflated when convertView is null (UsersActivity always passes null);
			// a recycled row of the same view type is filled again below.
			if (convertView == null) {
				holder = new ViewHolder();
				//if item is not synchronized
				if(mData.get(position).getSynched()==0)
					convertView = mInflater.inflate(R.layout.list_item_barcode, null);
				else{
					convertView = mInflater.inflate(R.layout.list_item_barcode_synched, null);
				}
			}
			else {
				// A recycled row already holds its ViewHolder from an earlier bind.
				holder = (ViewHolder) convertView.getTag();
			}
			// The background depends on position: a single item is fully rounded; with three
			// items, 0 gets top, 1 middle and 2 bottom corners.
			if (position == 0 && mData.size() == 1) convertView.setBackgroundResource(R.drawable.selector_rounded_corner);
			else if (position == 0) convertView.setBackgroundResource(R.drawable.selector_rounded_corner_top);
			else if (position == mData.size() - 1) convertView.setBackgroundResource(R.drawable.selector_rounded_corner_bottom);
			else convertView.setBackgroundResource(R.drawable.selector_rounded_corner_middle);
			// fill holder
			if(mData.get(position).getSynched()==0){
				holder.textView = (TextView) convertView.findViewById(R.id.text_barcode);
				holder.textView.setText(mData.get(position).getBarcode());
			}else{
				
				holder.textView = (TextView) convertView.findViewById(R.id.text_user_name);
				holder.companyTitleView = (TextView) convertView.findViewById(R.id.text_company_title);
				// Synched rows read name and company from the data info instead of showing the
				// barcode string.
				BarcodeDataInfo dataInfo = mData.get(position).getDataInfo();
				holder.textView.setText(dataInfo.getFullName());
				holder.companyTitleView.setText(dataInfo.getCompany());
			}
			convertView.setTag(holder);
			// The position is tagged under a separate key so it does not replace the ViewHolder
			// tag; UsersActivity reads it back on click.
			convertView.setTag(R.id.text_barcode, position);

		

		return convertView;
	}

	public static class ViewHolder {
		public TextView textView;
		public TextView companyTitleView;
	}
}
