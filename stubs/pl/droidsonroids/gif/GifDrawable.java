// Stand-in for android-gif-drawable (its native library cannot load on a JVM): decodes the first
// frame with BitmapFactory and draws it; start/stop only toggle a flag.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Draws one decoded frame scaled to the bounds. A missing resource surfaces as IOException here,
 * whereas the library's constructor lets Resources.NotFoundException propagate.
 */
public class GifDrawable extends Drawable implements Animatable {
    private final Bitmap frame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean running;

    public GifDrawable(Resources res, int id) throws IOException {
        InputStream in;
        try {
            in = res.openRawResource(id);
        } catch (Resources.NotFoundException e) {
            throw new IOException("GIF resource not found: " + id, e);
        }
        try {
            frame = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (frame == null) throw new IOException("Cannot decode GIF resource: " + id);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(frame, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return frame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
