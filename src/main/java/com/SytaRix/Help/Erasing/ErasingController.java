package com.SytaRix.Help.Erasing;

import android.graphics.Bitmap;

/**
 * Holds the background choice made for the photo and the erased image, if one was made.
 * CURRENT_BGD_SELECTED: 0 a colour, 1 a texture, 3 the picked photo.
 */
public class ErasingController {

    public static int CURRENT_BGD_SELECTED, CURRENT_SELECTED, CURRENT_BACKGROUND, CURRENT_ERASER_TEXTURE;
    public static boolean CLICKED_ON_EDIT, BACK_FROM_EDIT;

    private static ErasingController myInstance;
    public Bitmap erasedImage;

    public static ErasingController getMyInstance() {
        if (myInstance == null) {
            myInstance = new ErasingController();
        }
        return myInstance;
    }
}
