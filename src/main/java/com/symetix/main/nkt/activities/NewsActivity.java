/*
 * Shows a news feed as a list. Each time the screen resumes, a background task downloads the feed
 * for the selected language, orders it newest first, marks the items read before and hands the
 * list to the adapter. Read state lives in AlreadyReadItem and is keyed by title, and titles no
 * longer in the feed are pruned from it. The stopAsync flag is cleared in onResume and set in
 * onStop, so the task skips its remaining steps once the screen is stopped. An ad image is bound
 * through AdsSpinner.
 */
package com.symetix.main.nkt.activities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.nkt.activities.adapters.NewsListAdapter;
import com.symetix.main.nkt.activities.news.AlreadyReadItem;
import com.symetix.main.nkt.activities.news.RssItem;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.nkt.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends Activity implements OnClickListener {

	private static final int PROGRESS_DLG_ID = 1303221221;
	ListView rssListView = null;
	ArrayList<RssItem> rssItems = new ArrayList<RssItem>();
    NewsListAdapter adapter;
    Context context;
    ImageView ivBack;

	public static RssItem selectedRssItem = null;

	boolean stopAsync = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		
		try
		{
			JSONObject props = new JSONObject();
			props.put("screen", "News");
		}
		catch (JSONException e)
		{
		}

        // Walks up to the outermost parent activity and uses it as the context for the adapter and
        // the read-state store.
        Activity a = this;
        while (a.getParent() != null)
            a = a.getParent();
        this.context = a;

		adapter = new NewsListAdapter(context, rssItems);

		rssListView = (ListView) findViewById(R.id.rssListView);
		ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(this);
        rssListView.setAdapter(adapter);
        
        ImageView advertise_img = (ImageView) findViewById(R.id.advertise_img);
		AdsSpinner.setAdView(advertise_img, this);
		AdsSpinner.updateAdView();
		advertise_img.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AdsSpinner.activateAd();
            }
        });
	}

	/**
	 * Rebinds the ad image through AdsSpinner each time the window regains focus, with the same
	 * steps as at the end of onCreate.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			ImageView advertise_img = (ImageView) findViewById(R.id.advertise_img);
			AdsSpinner.setAdView(advertise_img, this);
			AdsSpinner.updateAdView();
			advertise_img.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                AdsSpinner.activateAd();
	            }
	        });

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		stopAsync = false;
		// A new task starts on every resume, so returning to the screen reloads the feed.
		new UpdateTask().execute(new String[] { "" });
	}

	@Override
	public void onStop() {
		super.onStop();
		stopAsync = true;
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() )
		{
		case R.id.ivBack:
			onBackPressed();
			break;
		}
	}

	// Threads
	class UpdateTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			publishProgress();
			ArrayList<RssItem> rss = null;
			if (!stopAsync)
				rss = RssItem.getRssItems("http://news.example/location/VNJ1ZMUBJT/feeds/news/rss?language=" + DataSettings.getSelectedLanguage());
			if (rss != null && !stopAsync) {
				// Bubble sort, newest first: a pair is swapped when the earlier item's date
				// precedes the next one's. With dates 1, 3, 2 the first pass gives 3, 1, 2 and
				// then 3, 2, 1, and the second pass changes nothing.
				for (int j = rss.size() - 1; j > 0; j--) {
					for (int i = 0; i < j; i++) {
						if (rss.get(i).getPubDate()
								.before(rss.get(i + 1).getPubDate())) {
							RssItem temp = rss.get(i);
							rss.set(i, rss.get(i + 1));
							rss.set(i + 1, temp);
						}

					}
				}
			}
			JSONArray arr = null;
			AlreadyReadItem ari = null;
			try {
				if (!stopAsync) {
					// Read state is loaded only while the screen is not stopped. Any exception
					// from reading or pruning it is printed, and the feed is still copied below.
					ari = new AlreadyReadItem(context);
					arr = ari.getNews();
				}
				if (!stopAsync && arr != null && ari != null) {
					// Backwards, so deleting an entry leaves the positions still to visit unchanged.
					for (int i = arr.length() - 1; i >= 0; i--) {
						// A stored title with no case-insensitive match in the fresh feed is
						// removed. A match marks that feed item as not new.
						boolean delete = true;
						for (int j = 0; j < rss.size(); j++) {
							if (arr.getJSONObject(i).getString("title")
									.equalsIgnoreCase((rss.get(j).getTitle()))) {
								delete = false;
								// delete is false at this point, so this marks the feed item as
								// already read.
								rss.get(j).setNew(delete);
								break;
							}
						}
						if (delete)
							ari.delNews(i);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Replaces the shared list's contents in place, because the adapter was built on this
			// same list.
			if (!stopAsync && rss != null) {
				rssItems.clear();
				rssItems.addAll(rss);
			}
			// Returns the single empty string passed in onResume, which onPostExecute does not
			// use.
			return params[0];
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty result leaves the list showing what it already had.
			if (rssItems.size() != 0) {
                adapter.setElements(rssItems);
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

}
