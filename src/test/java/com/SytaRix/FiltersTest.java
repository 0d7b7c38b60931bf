/*
 * Checks the editor's filter row against each filter's own colour mapping. Each test writes a
 * four-colour JPEG, opens the editor on it and taps the filter button. It then compares the
 * colours at the centres of the four quarters of canvas captures, thumbnails and the finished
 * image with what filter.map gives for the source colours. Thumbnails are read only after a wait
 * for their bitmaps to arrive. Colours count as equal when no channel is more than 4 apart, and as
 * different when some channel is more than 6 apart.
 */
package com.SytaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.SytaRix.Adapter.FilterAdapter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import com.SytaRix.Help.Miscellaneous.CurveHelper;
import com.SytaRix.Help.Miscellaneous.MagicEffect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

    /** Mid tones, so every tone curve moves them (pure primaries sit on the curves' fixed ends). */
    private static final int[] QUADRANTS = {
            Color.rgb(200, 120, 60), Color.rgb(70, 150, 210), Color.rgb(128, 128, 128), Color.rgb(150, 80, 170)};

    /**
     * These fields are set by openFilters, which must run before item, thumbnail, tapFilter or
     * filter.
     */
    private EditorActivity editor;
    private RecyclerView row;

    @Before
    public void setUp() {
        AppFlow.freshProcess();
        AppFlow.grantStorage();
    }

    @Test
    public void filterRowPreviewsEachLookAndTapFiltersThePhotoUpToFinish() throws Exception {
        openFilters(photo("mid.jpg", 640, 480, ExifInterface.ORIENTATION_NORMAL));
        // The row must hold exactly one item for each filter that CurveHelper lists.
        int n = new CurveHelper().getFilters().size();
        assertEquals(n, row.getAdapter().getItemCount());
        // The unfiltered canvas colours are taken once and serve as the source for every expected
        // mapping below.
        int[] before = quarters(AppFlow.capture(EditorExteActivity.centerContainer));

        int[][] thumbs = new int[n][];
        // All thumbnails are captured first and then compared pairwise: every pair must differ by
        // more than 6 on some channel in at least one quarter.
        for (int i = 0; i < n; i++) {
            thumbs[i] = quarters(thumbnail(i));
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < i; j++) {
                assertTrue("thumbnails " + j + " and " + i + " look the same", differ(thumbs[i], thumbs[j]));
            }
            // each thumbnail is the photo through its own filter
            assertMapped(filter(i), before, thumbs[i]);
        }

        // After tapping the item at index 4, the canvas must change and match that filter applied
        // to the original colours; the same colours must then reach finishBitmap and the finish
        // screen's image view.
        tapFilter(4);
        int[] after = quarters(AppFlow.capture(EditorExteActivity.centerContainer));
        assertTrue(differ(before, after));
        assertMapped(filter(4), before, after);

        editor.findViewById(R.id.buttonFinish).performClick();
        assertMapped(filter(4), before, quarters(MagicEffect.finishBitmap));
        Intent finish = shadowOf(editor).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        FinishActivity screen = Robolectric.buildActivity(FinishActivity.class, finish).setup().get();
        Drawable shown = ((ImageView) screen.findViewById(R.id.finishImageView)).getDrawable();
        assertMapped(filter(4), before, quarters(((BitmapDrawable) shown).getBitmap()));
    }

    @Test
    public void secondFilterStartsFromTheOriginalAndPreviewsFollowExif() throws Exception {
        // stored sideways, EXIF turns it upright: the canvas and the previews both show it upright
        openFilters(photo("sideways.jpg", 640, 480, ExifInterface.ORIENTATION_ROTATE_90));
        int[] original = quarters(AppFlow.capture(EditorExteActivity.centerContainer));
        // A 90 degree turn clockwise takes the stored bottom left to the top left, top left to top
        // right, bottom right to bottom left and top right to bottom right, hence the order 2, 0,
        // 3, 1.
        int[] upright = {QUADRANTS[2], QUADRANTS[0], QUADRANTS[3], QUADRANTS[1]};
        assertColors(upright, original);
        Bitmap preview = thumbnail(0);
        // clipped to the rounded thumbnail mask, which shows beside the upright photo
        assertEquals(0, Color.alpha(preview.getPixel(0, 0)));
        assertEquals(Color.WHITE, preview.getPixel(preview.getWidth() / 20, preview.getHeight() / 2));
        assertMapped(filter(0), upright, quarters(preview));

        // Filters replace each other instead of stacking: after filter 1 and then filter 5, the
        // canvas matches filter 5 on the original colours and must differ from filter 5 applied on
        // top of filter 1.
        tapFilter(1);
        tapFilter(5);
        int[] second = quarters(AppFlow.capture(EditorExteActivity.centerContainer));
        assertMapped(filter(5), original, second);
        assertTrue(differ(mapAll(filter(5), mapAll(filter(1), original)), second));

        // "original" (the filter that leaves the photo's colours as they are) undoes any filter
        int plain = 0;
        // Finds the first filter whose mapping keeps all four colours within 6 of themselves;
        // tapping it must restore the original colours to within 4.
        while (differ(mapAll(filter(plain), original), original)) {
            plain++;
        }
        tapFilter(plain);
        assertColors(original, quarters(AppFlow.capture(EditorExteActivity.centerContainer)));
    }

    private void openFilters(File photo) {
        editor = AppFlow.openEditor(photo).get();
        // The filter button must sit in the first main option slot and carry the FILTER tag.
        View filterButton = editor.findViewById(R.id.mainOption0);
        assertEquals(MagicEffect.FILTER, filterButton.getTag());
        filterButton.performClick();
        AppFlow.idle();
        row = editor.findViewById(R.id.footerRec);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertTrue(row.getAdapter() instanceof FilterAdapter);
    }

    private GPUImageFilter filter(int position) {
        // The filter is read from the editor's data list at the row position, so expected colours
        // come from the data behind that item.
        return (GPUImageFilter) editor.data.get(position).objectValue;
    }

    private ImageView item(int position) {
        // The row only creates holders for items it has laid out, so it scrolls to the item and
        // idles before looking up its holder.
        row.scrollToPosition(position);
        AppFlow.idle();
        RecyclerView.ViewHolder holder = row.findViewHolderForAdapterPosition(position);
        assertNotNull("row item " + position, holder);
        return holder.itemView.findViewById(R.id.sticker_image);
    }

    /** The preview Glide puts into the item's image once it has loaded. */
    private Bitmap thumbnail(int position) throws InterruptedException {
        ImageView image = item(position);
        AppFlow.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private void tapFilter(int position) {
        item(position).performClick();
        AppFlow.idle();
    }

    /** Colours at the centres of the four quarters: top left, top right, bottom left, bottom right. */
    private static int[] quarters(Bitmap b) {
        // For a 640 by 480 bitmap the samples are at (160, 120), (480, 120), (160, 360) and (480,
        // 360).
        int w = b.getWidth(), h = b.getHeight();
        return new int[]{b.getPixel(w / 4, h / 4), b.getPixel(3 * w / 4, h / 4),
                b.getPixel(w / 4, 3 * h / 4), b.getPixel(3 * w / 4, 3 * h / 4)};
    }

    private static int[] mapAll(GPUImageFilter filter, int[] colors) {
        int[] out = new int[colors.length];
        for (int q = 0; q < colors.length; q++) {
            out[q] = filter.map(colors[q]);
        }
        return out;
    }

    /**
     * Returns true as soon as one of the first four quarters differs by more than 6, so both
     * arrays need at least four entries.
     */
    private static boolean differ(int[] a, int[] b) {
        for (int q = 0; q < 4; q++) {
            if (distance(a[q], b[q]) > 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * The largest of the three channel differences: for example, 0xC8783C against 0xCB7A3C gives
     * 3, 2 and 0, so the distance is 3.
     */
    private static int distance(int a, int b) {
        return Math.max(Math.abs(Color.red(a) - Color.red(b)),
                Math.max(Math.abs(Color.green(a) - Color.green(b)), Math.abs(Color.blue(a) - Color.blue(b))));
    }

    private static void assertMapped(GPUImageFilter filter, int[] from, int[] actual) {
        assertColors(mapAll(filter, from), actual);
    }

    /**
     * Every quarter must be within 4 on each channel, which absorbs the small colour shifts that
     * JPEG compression introduces.
     */
    private static void assertColors(int[] expected, int[] actual) {
        for (int q = 0; q < 4; q++) {
            assertTrue("quarter " + q + ": expected " + Integer.toHexString(expected[q]) + " got "
                    + Integer.toHexString(actual[q]), distance(expected[q], actual[q]) <= 4);
        }
    }

    /** A JPEG of four mid-tone quarters, with the given EXIF orientation. */
    private static File photo(String name, int w, int h, int orientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        // Quarter i goes to column i % 2 and row i / 2; in a 640 by 480 image, i = 3 fills the
        // rectangle from (320, 240) to (640, 480).
        for (int i = 0; i < 4; i++) {
            p.setColor(QUADRANTS[i]);
            c.drawRect((i % 2) * w / 2f, (i / 2) * h / 2f, (i % 2 + 1) * w / 2f, (i / 2 + 1) * h / 2f, p);
        }
        File f = new File(AppFlow.app().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The orientation tag is written into the saved file afterwards, so the stored pixels stay
        // unrotated and only EXIF says how to turn them.
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return f;
    }
}
