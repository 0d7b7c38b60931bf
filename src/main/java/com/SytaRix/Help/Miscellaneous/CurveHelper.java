package com.SytaRix.Help.Miscellaneous;

import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;

import java.util.ArrayList;

/**
 * The filter looks offered in the editor, built as tone curves. The first entry is the plain
 * identity filter ("original").
 */
public class CurveHelper {

    public ArrayList<GPUImageFilter> getFilters() {
        ArrayList<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        filters.add(new GPUImageFilter());

        // Warm: more red in the mid tones, less blue.
        GPUImageToneCurveFilter warm = new GPUImageToneCurveFilter();
        warm.setRedControlPoints(pts(0, 0, 0.5f, 0.6f, 1, 1));
        warm.setBlueControlPoints(pts(0, 0, 0.5f, 0.4f, 1, 1));
        filters.add(warm);

        // Cool: more blue, a little less red.
        GPUImageToneCurveFilter cool = new GPUImageToneCurveFilter();
        cool.setRedControlPoints(pts(0, 0, 0.5f, 0.42f, 1, 1));
        cool.setGreenControlPoints(pts(0, 0, 0.5f, 0.52f, 1, 1));
        cool.setBlueControlPoints(pts(0, 0, 0.5f, 0.62f, 1, 1));
        filters.add(cool);

        // High contrast: S-curve, with the mid point lifted slightly.
        GPUImageToneCurveFilter contrast = new GPUImageToneCurveFilter();
        contrast.setRgbCompositeControlPoints(pts(0, 0, 0.25f, 0.13f, 0.5f, 0.55f, 0.75f, 0.9f, 1, 1));
        filters.add(contrast);

        // Fade: lifted blacks, lowered whites, slightly muted mid tones.
        GPUImageToneCurveFilter fade = new GPUImageToneCurveFilter();
        fade.setRgbCompositeControlPoints(pts(0, 0.2f, 0.5f, 0.45f, 1, 0.82f));
        filters.add(fade);

        // Darker mid tones.
        GPUImageToneCurveFilter darker = new GPUImageToneCurveFilter();
        darker.setRgbCompositeControlPoints(pts(0, 0, 0.5f, 0.33f, 1, 1));
        filters.add(darker);

        // Brighter mid tones.
        GPUImageToneCurveFilter brighter = new GPUImageToneCurveFilter();
        brighter.setRgbCompositeControlPoints(pts(0, 0, 0.5f, 0.68f, 1, 1));
        filters.add(brighter);

        // Vintage: yellowed, faded, lower blue.
        GPUImageToneCurveFilter vintage = new GPUImageToneCurveFilter();
        vintage.setRedControlPoints(pts(0, 0.08f, 0.5f, 0.58f, 1, 1));
        vintage.setGreenControlPoints(pts(0, 0.04f, 0.5f, 0.52f, 1, 0.95f));
        vintage.setBlueControlPoints(pts(0, 0.18f, 0.5f, 0.36f, 1, 0.78f));
        vintage.setRgbCompositeControlPoints(pts(0, 0.05f, 1, 0.95f));
        filters.add(vintage);

        return filters;
    }

    /** Builds points from x, y pairs in 0..1. */
    private static PointF[] pts(float... xy) {
        PointF[] points = new PointF[xy.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(xy[2 * i], xy[2 * i + 1]);
        }
        return points;
    }
}
