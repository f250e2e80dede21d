/*
 * Shows one comment with its author. If the comment belongs to the owner, it also offers an edit
 * action that opens UserCommentEditActivity for a result under request code 1. An OK result
 * replaces the held comment and rewrites the two text views, while a cancelled edit leaves them as
 * they were.
 */
package com.symetix.main.nkt.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.barcode.Comment;
import com.symetix.nkt.R;

public class UserCommentActivity extends Activity{
	
	/**
	 * The comment shown; a saved edit replaces it, so the next edit starts from the saved text.
	 */
	private Comment comment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usercomment);
		comment = (Comment)getIntent().getExtras().getSerializable("comment");
		final Barcode barcode = (Barcode)getIntent().getExtras().getSerializable("barcode");
		
		TextView textUserName = (TextView)findViewById(R.id.text_user_name);
		textUserName.setText(comment.getCommentator());
		
		TextView textComment = (TextView)findViewById(R.id.text_comment);
		textComment.setText(comment.getComment());
		
		// Hiding the edit row also puts its click listener out of reach, so only the owner can
		// start an edit.
		if(!comment.getIsOwner()){
			findViewById(R.id.llEditComment).setVisibility(View.GONE);
		}
		
		findViewById(R.id.llEditComment).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserCommentActivity.this, UserCommentEditActivity.class);
				intent.putExtra("comment", comment);
				intent.putExtra("barcode", barcode);
				startActivityForResult(intent, 1);	
			}
		});

		// The ad image is bound here and again each time the window gains focus.
		final ImageView iv = (ImageView)findViewById(R.id.advertise_img);
		AdsSpinner.setAdView(iv, this);
		AdsSpinner.updateAdView();
		iv.setOnClickListener(
    		new View.OnClickListener() {
    			public void onClick(View arg0) {
    				AdsSpinner.activateAd();
    			}
    		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			final ImageView iv = (ImageView)findViewById(R.id.advertise_img);
			AdsSpinner.setAdView(iv, this);
			AdsSpinner.updateAdView();
			iv.setOnClickListener(
	    		new View.OnClickListener() {
	    			public void onClick(View arg0) {
	    				AdsSpinner.activateAd();
	    			}
	    		});
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code isn't checked; any OK result is expected to carry a Comment under
		// "comment".
		if(resultCode == RESULT_OK){
			comment = (Comment)data.getExtras().getSerializable("comment");
			
			TextView textUserName = (TextView)findViewById(R.id.text_user_name);
			textUserName.setText(comment.getCommentator());
			
			TextView textComment = (TextView)findViewById(R.id.text_comment);
			textComment.setText(comment.getComment());
		}
	}
}
