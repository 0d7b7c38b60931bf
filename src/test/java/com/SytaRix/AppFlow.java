package com.SytaRix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.SytaRix.Help.Miscellaneous.MagicEffect;
import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Drives the app the way a user does: start screen, gallery pick, editor. */
public final class AppFlow {

    private AppFlow() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Statics and library singletons outlive a test in Robolectric's one class loader. */
    public static void freshProcess() {
        MagicEffect.resetToDefaults();
        MagicEffect.LOADING = true;
        MagicEffect.isCameraOn = false;
        MagicEffect.counter = 0;
        ImageLoader.getInstance().destroy();
        Glide.tearDown();
        // the app's start-up work again, now that the loaders of an earlier test are gone
        app().onCreate();
    }

    public static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A w x h JPEG with four coloured quadrants (red, green, blue, yellow). */
    public static File jpeg(String name, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            p.setColor(colors[i]);
            c.drawRect((i % 2) * w / 2f, (i / 2) * h / 2f, (i % 2 + 1) * w / 2f, (i / 2 + 1) * h / 2f, p);
        }
        File f = new File(app().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work on other threads posts back). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    /** Taps gallery and answers the picker with a content URI whose DATA column names the file. */
    public static Intent pickFromGallery(MainActivity main, File photo) {
        main.findViewById(R.id.start_gallery).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // a gallery app's content URI (no provider here), answered with the DATA column
        Uri uri = Uri.parse("content://gallery.test/images/7");
        shadowOf(app().getContentResolver()).setCursor(uri, new DataCursor(photo.getAbsolutePath()));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the editor on the photo as a user does: start screen, gallery, editor. */
    public static ActivityController<EditorActivity> openEditor(File photo) {
        ActivityController<MainActivity> main = startMain();
        Intent editorIntent = pickFromGallery(main.get(), photo);
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, editorIntent).setup();
        idle();
        editor.windowFocusChanged(true);
        idle();
        return editor;
    }

    /** What the view shows, drawn into a bitmap. */
    public static Bitmap capture(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Whether the view shows the named drawable. */
    public static boolean shows(ImageView v, String drawable) {
        android.content.res.Resources r = v.getResources();
        Bitmap expected = BitmapFactory.decodeResource(r, r.getIdentifier(drawable, "drawable", "com.SytaRix"));
        return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().sameAs(expected);
    }

    /** An opaque pixel within 40 per channel of the expected colour. */
    public static void assertColor(String what, int expected, int actual) {
        boolean near = Color.alpha(actual) == 255 && Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
        Assert.assertTrue(what + " expected " + Integer.toHexString(expected) + " got " + Integer.toHexString(actual), near);
    }

    /** One row with the MediaStore DATA column. */
    static class DataCursor extends BaseCursor {
        private final String path;

        DataCursor(String path) {
            this.path = path;
        }

        @Override
        public boolean moveToFirst() {
            return true;
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) {
            return 0;
        }

        @Override
        public String getString(int columnIndex) {
            return path;
        }

        @Override
        public void close() {
        }
    }
}
