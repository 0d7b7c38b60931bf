package com.SytaRix.Help.Erasing;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.SytaRix.Comp.WorkingArea;
import com.SytaRix.Help.Miscellaneous.MagicEffect;

/**
 * The photo's canvas, under the WorkingArea that holds stickers, text, frame and drawing.
 */
public class ErasingArea extends WorkingArea {

    public ErasingArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the photo file so that it fills the canvas, the way WorkingArea's InitTask fits a
     * photo to its grid cell. A file that is no image adds nothing.
     */
    public boolean addImage(String path, int resourceType, Object obj) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0) {
            return false;
        }
        imageWidth = centerContainerWidth;
        imageHeight = centerContainerHeight;
        nextImageID++;
        Img img = new Img(nextImageID, path, -1, getResources(), resourceType, obj);
        images.add(img);
        img.load(getResources());
        // Must stay after the load, because load(Resources) reads firstInit.
        firstInit = false;
        MagicEffect.NUM_OF_SELECTED_IMAGES++;
        invalidate();
        return true;
    }

    /**
     * The drawing layer belongs to the WorkingArea above; this canvas keeps none.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }
}
