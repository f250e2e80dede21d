/*
 * Contract for loading an image from a URL or path into an ImageView.
 */
package com.symetix.neoapplib.controls.viewdata;

import android.widget.ImageView;

public interface IImageDisplayer {
    void displayImage(String imageUrl, ImageView imageView);
}
