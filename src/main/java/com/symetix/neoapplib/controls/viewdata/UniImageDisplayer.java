package com.symetix.neoapplib.controls.viewdata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UniImageDisplayer implements IImageDisplayer {
    private String path;
    private ImageLoader loader;
    private DisplayImageOptions options;
    private int default_img;

    public UniImageDisplayer(String path, ImageLoader loader, DisplayImageOptions options, int default_img) {
        this.path = path;
        this.loader = loader;
        this.options = options;
        this.default_img = default_img;
    }

    @Override
    public void displayImage(String imageUrl, ImageView imageView) {
        // path is joined to the name with no separator added, so it must end with one.
        if (path != null && !imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
            if (imageUrl.trim().length() != 0) {
                Bitmap bm = BitmapFactory.decodeFile(path + imageUrl, new BitmapFactory.Options());
                if (bm == null) {
                    // fall back to the "@2x" variant of the file
                    int li = imageUrl.lastIndexOf(".");
                    if (li > 0)
                        bm = BitmapFactory.decodeFile(path + imageUrl.substring(0, li) + "@2x" + imageUrl.substring(li), new BitmapFactory.Options());
                }

                // A negative default_img means no placeholder, so the view keeps its current
                // image.
                if (bm != null)
                    imageView.setImageBitmap(bm);
                else if (default_img > -1)
                    imageView.setImageResource(default_img);
            } else {
                if (default_img > -1)
                    imageView.setImageResource(default_img);
            }
        } else {
            loader.displayImage(imageUrl, imageView, options);
        }
    }
}
