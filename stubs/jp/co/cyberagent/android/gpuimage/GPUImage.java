// Stand-in for GPUImage (jp.co.cyberagent.android:gpuimage), whose renderer needs OpenGL ES 2.0, which a
// JVM lacks: filters run on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImage {
    private GPUImageFilter filter = new GPUImageFilter();
    // Pixels are copied in setImage, so the caller may recycle its bitmap afterwards.
    private int[] pixels;
    private int width, height;

    public GPUImage(Context context) {
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        // Nothing is rendered on screen.
    }

    public void setImage(Bitmap bitmap) {
        if (bitmap == null) {
            pixels = null;
            width = height = 0;
            return;
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter != null ? filter : new GPUImageFilter();
    }

    /** Returns a new mutable ARGB_8888 bitmap with the filter applied, or null without an image. */
    public Bitmap getBitmapWithFilterApplied() {
        if (pixels == null) return null;
        int[] out = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            out[i] = (p & 0xFF000000) | (filter.map(p) & 0x00FFFFFF);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, width, 0, 0, width, height);
        return result;
    }
}
