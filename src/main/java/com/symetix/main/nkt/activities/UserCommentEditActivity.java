/*
 * Edits the comment text held on a Barcode. Save writes the text into the barcode, persists it
 * with barcodeDbHelper.update, and returns a new Comment to the caller as RESULT_OK. Leaving
 * without saving sets no result, so the caller receives the default cancelled result and keeps its
 * old comment.
 */
package com.symetix.main.nkt.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.symetix.main.MainActivityTemplate;
import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.barcode.Comment;
import com.symetix.nkt.R;

public class UserCommentEditActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editcomment);
		
		final Comment comment = (Comment)getIntent().getExtras().getSerializable("comment");
		final Barcode barcode = (Barcode)getIntent().getExtras().getSerializable("barcode");
		
		EditText editComment = (EditText)findViewById(R.id.edit_comment);
		editComment.setText(comment.getComment());
		
		findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The EditText is looked up again because the local editComment isn't final and so
				// can't be used inside this listener.
				barcode.setComment(((EditText)findViewById(R.id.edit_comment)).getText().toString());
				MainActivityTemplate.barcodeDbHelper.update(barcode);
				
				Intent result = new Intent();
				// Keeps the original commentator, takes the text just stored on the barcode, and
				// passes true as the third argument.
				result.putExtra("comment", new Comment(comment.getCommentator(), barcode.getComment(), true));
				setResult(RESULT_OK, result); 
				finish();
			}
		});		
	}
}
