/*
 * Shows RSS items as rows with the title, the publication date formatted by RssItem.newsFormat,
 * and a "new" marker shown only for items flagged new. Clicking a row opens
 * NewsDescriptionActivity with that item. setElements and setIsNew change the data in place, and
 * getView reads it each time a row is bound.
 */
package com.symetix.main.nkt.activities.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetix.main.nkt.activities.NewsDescriptionActivity;
import com.symetix.main.nkt.activities.news.RssItem;
import com.symetix.nkt.R;

import java.util.ArrayList;

public class NewsListAdapter extends BaseAdapter {
	private Context context;
	
	private ArrayList<RssItem> elements;
	/**
	 * Built from this adapter's own context.
	 */
	private LayoutInflater inflater = null;
	
	public NewsListAdapter(Context context, ArrayList<RssItem> elements) {
		this.context = context;
		this.elements = elements;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Only the reference is replaced; rows already on screen change after notifyDataSetChanged is
	 * called on this adapter.
	 */
	public void setElements(ArrayList<RssItem> el) {
		elements = el;
	}

	public int getCount() {
		return elements.size();
	}

	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public String getNewsTitle(int index) {
		return elements.get(index).getTitle();
	}
	/**
	 * The flag is changed on the item itself, so the marker updates the next time that row is
	 * bound.
	 */
	public void setIsNew(int index, boolean status) {
		elements.get(index).setNew(status);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused as is; every field is set again below, so nothing from its
		// previous item is left showing.
		if (convertView == null)
			v = inflater.inflate(R.layout.elem_news, null);

		final RssItem elem = elements.get(position);
		TextView tvNews = (TextView) v.findViewById(R.id.tvNews), tvDate = (TextView) v.findViewById(R.id.tvDate);
		tvNews.setText(elem.getTitle());
		tvDate.setText(RssItem.newsFormat.format(elem.getPubDate()));
		
		ImageView ivNew = (ImageView) v.findViewById(R.id.ivNew);
		// GONE removes the marker from the row's layout, while VISIBLE shows it again on reused
		// rows.
		if (elem.isNew())
			ivNew.setVisibility(View.VISIBLE);
		else
			ivNew.setVisibility(View.GONE);
		
		// A new listener is set on every bind, so a recycled row opens the item for its current
		// position.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent descriptionIntent = new Intent(context, NewsDescriptionActivity.class);
				// The item is looked up when the row is clicked, so after setElements it comes
				// from the current list.
				descriptionIntent.putExtra("item", elements.get(position));
				context.startActivity(descriptionIntent);
			}
		});
		return v;
	}
}
