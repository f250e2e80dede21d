/*
 * Builds schedule rows over the cursor held by ListUniAdapter, inflating a fresh row on every
 * call. Each row's checkbox is tagged with its position followed by "cb". A click on the row
 * collects the integer in column 2 of every cursor row and opens EventDescriptionActivity with
 * that array and the clicked position.
 */
package com.symetix.main.nkt.activities.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.symetix.main.nkt.activities.EventDescriptionActivity;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.nkt.R;

public class CabinetSheduleAdapter extends ListUniAdapter{
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The view returned by the superclass is discarded; a new row is inflated below instead.
		super.getView(position, convertView, parent);
		
		View view = LayoutInflater.from(this.context).inflate(R.layout.list_item_cabinet_schedule, null);
		
		final CheckBox cb=(CheckBox) view.findViewById(R.id.list_item_schedule_checkbox);
		String key=position+"cb";
		cb.setTag(key);
		
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch(view.getId()){
				case R.id.list_item_schedule_checkbox:
					String s=(String)view.getTag();
					if(s.contains(position+"cb")){
						cb.setChecked(!cb.isChecked());
					};
					break;
				default:
					// The array is sized to the cursor's row count and filled in cursor order; an
					// empty cursor fails moveToFirst and yields an empty array.
					int[] list=new int[cursor.getCount()];
					int i=0;
					if (cursor.moveToFirst()) {
					    do {
					    	list[i] = cursor.getInt(2);
					    	i++;
					    } while (cursor.moveToNext());
					}
					
					Intent intent=new Intent(CabinetSheduleAdapter.this.context, EventDescriptionActivity.class);
					// Both values are sent, so the opened activity gets the clicked position
					// together with the values of every row.
					intent.putExtra("pos", position);
					intent.putExtra("idList", list);
					CabinetSheduleAdapter.this.context.startActivity(intent);
					break;
				}
			};
		};

		view.setOnClickListener(ocl);
		
		return view;
	}


}
