package com.symetix.main.nkt.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.symetix.neoapplib.barcode.Comment;
import com.symetix.nkt.R;

import java.util.ArrayList;

/**
 * Rows of a barcode's comments: the commentator and the comment text. Like BarcodeListAdapter it
 * keeps the caller's list, and each row carries its position under the R.id.llComments tag key.
 */
public class UserCommentsListAdapter extends BaseAdapter {

	LayoutInflater mInflater;
	ArrayList<Comment> mData;

	public UserCommentsListAdapter(final Context context, final ArrayList<Comment> data) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;
	}

	@Override
	public int getCount() {

		return mData.size();
	}

	@Override
	public Comment getItem(final int position) {

		return mData.get(position);
	}

	@Override
	public long getItemId(final int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_comment, null);
			// Rows stand apart from each other, so each one is fully rounded.
			convertView.setBackgroundResource(R.drawable.selector_rounded_corner);
		}
		final Comment comment = mData.get(position);
		((TextView) convertView.findViewById(R.id.text_user_name)).setText(comment.getCommentator());
		((TextView) convertView.findViewById(R.id.text_comment)).setText(comment.getComment());
		// The position is tagged on the row so that click handlers can map the row back to
		// getItem.
		convertView.setTag(R.id.llComments, position);

		return convertView;
	}
}
