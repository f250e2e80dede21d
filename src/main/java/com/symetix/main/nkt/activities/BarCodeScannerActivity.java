package com.symetix.main.nkt.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ebay.redlasersdk.BarcodeResult;

import java.util.ArrayList;

import stubcamera.BarcodeCamera;

/**
 * Scans one barcode and returns it to the caller: RESULT_OK with an ArrayList of BarcodeResult
 * under "com.ebay.redlasersdk.results", or RESULT_CANCELED when the camera saw nothing.
 */
public class BarCodeScannerActivity extends Activity {

	private static final String RESULTS_EXTRA = "com.ebay.redlasersdk.results";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BarcodeResult seen = BarcodeCamera.see();
		if (seen != null) {
			ArrayList<BarcodeResult> results = new ArrayList<BarcodeResult>();
			results.add(seen);
			Intent data = new Intent();
			data.putParcelableArrayListExtra(RESULTS_EXTRA, results);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
