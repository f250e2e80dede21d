/*
 * Shows one company's description as a local HTML page in a WebView, and lets the user step
 * through a list of company ids passed in by the caller. onCreate reads the starting id, its index
 * and the id array from the intent extras "id", "pos" and "idList". loadCompanyHTML loads the page
 * for companyId each time that field changes. The up and down buttons move companyPos within the
 * array and keep companyId in step with it.
 */
package com.symetix.main.nkt.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.nkt.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyDescriptionActivity extends Activity {

    private int companyId;
    /**
     * Index of companyId within idList. A value of -1 means stepping in either direction is
     * refused.
     */
    private int companyPos;

    private int [] idList;

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_description);
		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
        companyId = getIntent().getIntExtra("id", -1);
        companyPos = getIntent().getIntExtra("pos", -1);
        idList = getIntent().getIntArrayExtra("idList");
        loadCompanyHTML();

		ImageView adView = (ImageView) findViewById(R.id.advertise_img);
		AdsSpinner.setAdView(adView, this);
		AdsSpinner.updateAdView();
		adView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AdsSpinner.activateAd();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus) {
			ImageView adView = (ImageView) findViewById(R.id.advertise_img);
			AdsSpinner.setAdView(adView, this);
			AdsSpinner.updateAdView();
			adView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AdsSpinner.activateAd();
				}
			});
		}
	}

    /**
     * Builds a file URL from the current map directory and the id, so id 42 loads
     * "data/html/42.html" under that directory.
     */
    private void loadCompanyHTML() {
        String htmlUrl = "file://" + MainActivityTemplate.currentMapDir() + "/data/html/" + companyId + ".html";
        Log.d("MY", "URL: " + htmlUrl);
        // The page's links act on the company shown, so each load gets its own client.
        webView.setWebViewClient(new MyWebViewClient(new Long(companyId), null, this));
        webView.loadUrl(htmlUrl);

        try {
            JSONObject props = new JSONObject();
            props.put("screen", "Details");
            props.put("html", htmlUrl);
        }
        catch(JSONException e) { }
    }

    /**
     * Up stops at index 0 and down stops at the last index. For example, with three ids at
     * position 2, down does nothing, while up moves to index 1 and loads that company.
     */
    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.button_up:
                if (companyPos < 0 || companyPos == 0) return;
                companyId = idList[--companyPos];
                loadCompanyHTML();
                break;
            case R.id.button_down:
                if (companyPos < 0 || companyPos + 1 ==idList.length) return;
                companyId = idList[++companyPos];
                loadCompanyHTML();
                break;
        }
    }
}
