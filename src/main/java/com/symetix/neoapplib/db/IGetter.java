/*
 * Looks up images by name as a Bitmap or a Drawable. Interface fields are implicitly final, so res
 * and path stay null.
 */
package com.symetix.neoapplib.db;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface IGetter {
    public static Resources res = null;
    public static String path = null;
    public Bitmap getBitmap(String name);
    public Drawable getDrawable(String name);
}
