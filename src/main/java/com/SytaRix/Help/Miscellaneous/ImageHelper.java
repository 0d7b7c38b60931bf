/*
 * Both methods decode twice: a bounds-only pass reads the size, then a second pass decodes the
 * pixels at the sample size Resources.calculateInSampleSize picks, one method from a file path and
 * one from a drawable resource.
 */
package com.SytaRix.Help.Miscellaneous;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes images sampled down toward a requested size.
 */
public class ImageHelper {

    public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // BitmapFactory keeps one pixel in each inSampleSize per side, so a value of 2 turns a
        // 4000x3000 file into 2000x1500; the bounds pass returns no bitmap, only outWidth and
        // outHeight.
        options.inSampleSize = Resources.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeSampledBitmapFromResource(android.content.res.Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = Resources.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
