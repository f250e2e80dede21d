/*
 * Displays a bundled HTML page named by the "href" extra, with a header from "navtitle" or,
 * failing that, a default string. The page path is built under currentMapDir()/data/html. It is
 * loaded only if its canonical form stays inside that directory, so an href such as "../x.html"
 * leaves the view blank. onButtonClick finishes the screen for the back button, and the ad image
 * is rebound on creation and on every focus gain.
 */
package com.symetix.main.nkt.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.activities.filters.CatalogFilter;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.nkt.R;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoAbout extends Activity {
		
	public static final String TAG = CatalogActivity.class.getSimpleName();
	private CatalogFilter catalog_filter;
	private ListUniAdapter catalog_adapter;
	private Stack<Integer> mIdStack = new Stack<Integer>();
    private Stack<String> mNameStack = new Stack<String>();
    private ListView listView;
    private TextView headerText;
    private View listViewHeader;
    ImageView ivBack;
    View navBar, rightVerticalLine, mapButton;
    WebView wvMain;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_about);
	
		String fileName = getIntent().getStringExtra("href");
		String navTitle = getIntent().getStringExtra("navtitle");
		// Without a "navtitle" extra, the header falls back to the about_header_text resource.
		if(navTitle == null)
			navTitle = getResources().getText(R.string.about_header_text).toString();
		
		((TextView)findViewById(R.id.header_text)).setText(navTitle);
		
		wvMain = (WebView)findViewById(R.id.web_view);
		wvMain.setWebViewClient(new MyWebViewClient(null, null, this));
				
		wvMain.getSettings().setLoadWithOverviewMode(true);
	    wvMain.getSettings().setDomStorageEnabled(true);
	    wvMain.getSettings().setUseWideViewPort(true);
		
	    String htmlUrl = "file:///"+MainActivityTemplate.currentMapDir()+"/data/html/"+fileName;
	    
	    // When the check fails, nothing is loaded and the WebView stays empty.
	    if (isInsideHtmlDir(htmlUrl))
	    	wvMain.loadUrl(htmlUrl);
	    try {
			JSONObject params = new JSONObject();
			params.put("screen", "Details");
			params.put("html", htmlUrl);
	  	} catch (JSONException e) {
		}
		
		ivBack =(ImageView)findViewById(R.id.ivBack);
	
		ImageView adView = (ImageView)findViewById(R.id.advertise_img);
		AdsSpinner.setAdView(adView, this);
		AdsSpinner.updateAdView();
		
		adView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				AdsSpinner.activateAd();
				
			}
			
		});
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus==true) {
			ImageView adView = (ImageView)findViewById(R.id.advertise_img);
			AdsSpinner.setAdView(adView, this);
			AdsSpinner.updateAdView();
			
			adView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					AdsSpinner.activateAd();
					
				}
				
			});
		}
	}
	
	private static boolean isInsideHtmlDir(String htmlUrl) {
		// getPath drops the file scheme, leaving plain absolute paths to compare.
		String base = Uri.parse("file:///"+MainActivityTemplate.currentMapDir()+"/data/html/").getPath();
		String path = Uri.parse(htmlUrl).getPath();
		if (base == null || path == null)
			return false;
		try {
			// Backslashes become slashes, and canonical paths resolve "..". The trailing separator
			// stops a sibling such as "html2" from matching the prefix "html". For example,
			// "/m/data/html/../s.html" becomes "/m/data/s.html", which fails against
			// "/m/data/html/".
			String basePath = new File(base.replace('\\', '/')).getCanonicalPath() + File.separator;
			String target = new File(path.replace('\\', '/')).getCanonicalPath();
			return target.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	 public void onButtonClick(View view) {
	        // Only the back button id acts; any other id is ignored.
	        switch (view.getId()) {
	            case R.id.button_back:
	                this.finish();
	                break;
	            default:
	                break;
	        }
	    }
}
