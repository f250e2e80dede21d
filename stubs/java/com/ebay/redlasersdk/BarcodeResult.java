/*
 * Stand-in for com.ebay.redlasersdk.BarcodeResult of the RedLaser barcode SDK (not to be had):
 * one recognised barcode, its text and its symbology. Only the members the app calls, plus the
 * constructor and Parcelable parts BarCodeScannerActivity needs to hand it back in an Intent.
 */
package com.ebay.redlasersdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BarcodeResult implements Parcelable {

	/** The code as read. */
	public String barcodeString;
	private final String barcodeType;

	public BarcodeResult(String barcodeType, String barcodeString) {
		this.barcodeType = barcodeType;
		this.barcodeString = barcodeString;
	}

	/** The symbology's name, e.g. "EAN-13" or "CODE 128". */
	public String getBarcodeType() {
		return barcodeType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(barcodeType);
		dest.writeString(barcodeString);
	}

	public static final Parcelable.Creator<BarcodeResult> CREATOR = new Parcelable.Creator<BarcodeResult>() {
		@Override
		public BarcodeResult createFromParcel(Parcel in) {
			return new BarcodeResult(in.readString(), in.readString());
		}

		@Override
		public BarcodeResult[] newArray(int size) {
			return new BarcodeResult[size];
		}
	};
}
