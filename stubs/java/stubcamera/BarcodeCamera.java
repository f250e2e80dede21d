/*
 * Stand-in for the camera and barcode decoder behind BarCodeScannerActivity (the RedLaser SDK's
 * scanner; no camera here). It reports the code it is shown by whoever runs it: a host or test
 * calls BarcodeCamera.show("4601234567893") before the scanner starts, and show(null) takes the
 * code away again. The scanner reads it with see(); null means nothing is in front of the camera.
 * The shown code stays in front of the camera until it is changed, as a badge held up would.
 */
package stubcamera;

import com.ebay.redlasersdk.BarcodeResult;

public class BarcodeCamera {

	private static volatile String shown = null;

	/** Puts code in front of the camera; null leaves it empty. */
	public static void show(String code) {
		shown = code;
	}

	/**
	 * What the camera sees: the shown code with its symbology, told from its form (8, 12 or 13
	 * digits: EAN-8, UPC-A, EAN-13; anything else CODE 128), or null when nothing is shown.
	 */
	public static BarcodeResult see() {
		String code = shown;
		if (code == null || code.length() == 0) {
			return null;
		}
		String type = "CODE 128";
		if (code.matches("[0-9]+")) {
			if (code.length() == 8) {
				type = "EAN-8";
			} else if (code.length() == 12) {
				type = "UPC-A";
			} else if (code.length() == 13) {
				type = "EAN-13";
			}
		}
		return new BarcodeResult(type, code);
	}
}
