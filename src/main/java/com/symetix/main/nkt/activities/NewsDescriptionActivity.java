/*
 * Shows one news item passed in the "item" extra: its HTML content in a WebView, its date and
 * time, and a "new" badge. Opening an item that is not yet read records its title through
 * AlreadyReadItem and clears its new flag.
 */
package com.symetix.main.nkt.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetix.main.nkt.activities.news.AlreadyReadItem;
import com.symetix.main.nkt.activities.news.RssItem;
import com.symetix.nkt.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDescriptionActivity extends Activity implements OnClickListener {

	int index = -1;
    Context context;
	WebView wvNewsDesc;
	ImageView ivBack, ivNew;
	TextView tvDate, tvTime;
	RssItem currentItem = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_description);
		
		// Uses the outermost parent activity as the context for the read-state store.
		Activity a = this;
        while (a.getParent() != null)
            a = a.getParent();
        this.context = a;
		
		Intent intent = getIntent();
		ivNew = (ImageView) findViewById(R.id.ivNew);
		currentItem = intent.getParcelableExtra("item");

		wvNewsDesc = (WebView) findViewById(R.id.wvNewsDesc);
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvTime = (TextView) findViewById(R.id.tvTime);
		ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(this);

		setNews();

	}

	private void setNews() {
		// The badge starts visible and stays visible on the first opening of an unread item. It is
		// hidden only when the item was already read.
		ivNew.setVisibility(View.VISIBLE);
		// Handed over as is: loadData would read a '#' or '%' in the content as URL syntax.
		wvNewsDesc.loadDataWithBaseURL(null, currentItem.getContent(), "text/html", "UTF-8", null);
		
		try
		{
			JSONObject props = new JSONObject();
			props.put("screen", "NewsDetails");
			props.put("link", currentItem.getLink());
		}
		catch (JSONException e)
		{
		}

		tvDate.setText(RssItem.dateFormat.format(currentItem.getPubDate()));
		tvTime.setText(RssItem.timeFormat.format(currentItem.getPubDate()));
		AlreadyReadItem ari;
		try {
			// Only an unread item is recorded, so opening a read item writes nothing. Failures are
			// printed and the screen stays as already filled.
			if (currentItem.isNew()) {
				ari = new AlreadyReadItem(context);
				ari.addNews(currentItem.getTitle());
				currentItem.setNew(false);
			}else{
				ivNew.setVisibility(View.GONE);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() )
		{
		case R.id.ivBack:
			finish();
			break;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
