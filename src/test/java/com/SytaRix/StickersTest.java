/*
 * Drives the editor's sticker feature the way a user would under Robolectric, then checks the
 * canvas. Each test opens the editor on a 640x480 photo and picks a row from the footer sticker
 * list. It then sends synthetic MotionEvents straight to the static EditorExteActivity.workArea.
 * Checks cover the sticker's centre, scale, angle and flips, plus pixels of a capture of that area
 * alone. Counts and results sit in static fields such as MagicEffect.NUM_OF_STICKERS and
 * finishBitmap. The first sticker goes in through addFirst and later ones through add, because
 * once a sticker exists the tab shows the tools instead of the list.
 */
package com.SytaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.SytaRix.Adapter.StickersAdapter;
import com.SytaRix.Comp.WorkingArea;
import com.SytaRix.Help.Miscellaneous.MagicEffect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Stickers. The canvas of a 640x480 photo is 320x240, centre (160, 120). */
@RunWith(RobolectricTestRunner.class)
public class StickersTest {

    // rows of the sticker list: sticker_1 red disc, sticker_2 blue square, sticker_3 green
    // triangle (apex up), all 120x120 with clear margins
    private static final int DISC = 0, SQUARE = 1, TRIANGLE = 2;
    /**
     * Action for the second finger (pointer index 1) going down: the index is packed above
     * ACTION_POINTER_INDEX_SHIFT (8), so 5 | 0x100 gives 0x105; POINTER_2_UP does the same with
     * ACTION_POINTER_UP. Both are sent with two coordinate pairs, since the second finger must be
     * listed in the event.
     */
    private static final int POINTER_2_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int POINTER_2_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /**
     * Both are replaced in setUp, so every test starts on a newly opened editor.
     */
    private EditorActivity editor;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        AppFlow.freshProcess();
        AppFlow.grantStorage();
        // SAVE is a static flag and lives across tests in the same JVM, so it is cleared before
        // the editor opens and again after each test, including those that press Finish.
        EditorExteActivity.SAVE = false;
        // The canvas for this 640x480 photo is 320x240, which fixes every coordinate below: the
        // centre is (160, 120), and a 120x120 sticker placed there spans x 100..219 and y 60..179.
        editor = AppFlow.openEditor(AppFlow.jpeg("photo.jpg", 640, 480)).get();
        // VISIBLE means the sticker picker is open; GONE means the sticker tools show instead.
        list = editor.findViewById(R.id.footerRec);
    }

    @After
    public void tearDown() {
        EditorExteActivity.SAVE = false;
    }

    @Test
    public void pickedStickerLandsAtCentreSelectedAndTouchShowsRedBorder() {
        ImageView stickerButton = editor.findViewById(R.id.mainOption2);
        // The tag carries the button's role, so this proves mainOption2 is the sticker tab before
        // it is clicked.
        assertEquals(MagicEffect.STICKERS, stickerButton.getTag());
        stickerButton.performClick();
        AppFlow.idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(list.getAdapter() instanceof StickersAdapter);
        assertEquals(4, list.getAdapter().getItemCount());

        tapRow(TRIANGLE);
        WorkingArea.Img s = sticker();
        assertEquals(1, MagicEffect.NUM_OF_STICKERS);
        // A new sticker is centred on the 320x240 canvas, within half a pixel.
        assertEquals(160, s.getCenterX(), 0.5);
        assertEquals(120, s.getCenterY(), 0.5);
        assertSame(s, EditorExteActivity.workArea.getSelectedImage());
        assertTrue(EditorExteActivity.workArea.isImageSelected());
        assertEquals(View.GONE, list.getVisibility());
        int[] tools = {MagicEffect.ADD, MagicEffect.EDIT, MagicEffect.TRASH, MagicEffect.FLIPX, MagicEffect.FLIPY};
        for (int type : tools) {
            assertEquals(View.VISIBLE, tool(type).getVisibility());
        }
        Bitmap shot = items();
        // (160, 160) is 40 below the centre, inside the triangle's wide lower half, since its apex
        // points up.
        assertColor(0xFF43A047, shot.getPixel(160, 160));
        // (100, 150) lies on the sticker's left edge (x 100), where the border is drawn; it stays
        // clear until the sticker is touched.
        assertEquals("no border before a touch", 0, Color.alpha(shot.getPixel(100, 150)));

        // A tap inside the sticker draws a red border on its box; (160, 60) checks the top edge as
        // (100, 150) checks the left.
        tapCanvas(160, 150);
        shot = items();
        assertColor(Color.RED, shot.getPixel(100, 150));
        assertColor(Color.RED, shot.getPixel(160, 60));
        assertSame(EditorExteActivity.workArea.getLastImageByType(0), EditorExteActivity.workArea.getSelectedImage());
    }

    @Test
    public void oneFingerDragsTwoFingersPinchAndTurnWithinLimits() {
        addFirst(SQUARE);
        drag(160, 120, 210, 150);
        assertPose(210, 150, 1, 0);
        // (250, 170) is 40 right of and 20 below the new centre, inside the 120x120 square.
        assertColor(0xFF1E88E5, items().getPixel(250, 170));
        // A centre at x 460 would lie past the 320 wide canvas. The whole move is refused rather
        // than clamped, so the pose stays (210, 150).
        drag(210, 150, 460, 150); // would take it off the canvas on the right
        assertPose(210, 150, 1, 0);
        // Here the square spans x 150..269 and y 90..209, so a drag starting at (40, 40) misses it
        // and nothing moves.
        drag(40, 40, 80, 60); // starts off the sticker
        assertPose(210, 150, 1, 0);

        // The fingers spread from 60 to 120 apart in 20 px steps, then turn 30 degrees in 10
        // degree steps: scale 120 / 60 = 2, angle 30.
        twoFingers(210, 150, 60, 120, 30);
        assertPose(210, 150, 2, 30);
        // fingers 60 apart spread in 20 px steps: 80 (x 2.67) is taken, 100 (x 3.33) and on refused
        twoFingers(210, 150, 60, 280, 0);
        // Scale becomes 2 x 80 / 60, about 2.67. The angle stays 30 because this gesture ends
        // level and turns nothing.
        assertPose(210, 150, 2 * 80 / 60f, 30);
    }

    @Test
    public void editReplacesSelectedStickerInPlaceKeepingItsFlip() {
        addFirst(DISC);
        // Moved off the centre so that later checks show the edited sticker keeps its place, (180,
        // 130).
        drag(160, 120, 180, 130);
        tool(MagicEffect.FLIPY).performClick();
        AppFlow.idle();
        assertTrue(sticker().isFlipY());

        // Edit reopens the sticker list. A row picked now swaps the picture of the selected
        // sticker instead of adding one, so both counts stay 1.
        tool(MagicEffect.EDIT).performClick();
        AppFlow.idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(list.getAdapter() instanceof StickersAdapter);
        tapRow(TRIANGLE);
        assertEquals(1, MagicEffect.NUM_OF_STICKERS);
        assertEquals(1, EditorExteActivity.workArea.getNumOfImages());
        assertEquals("sticker_3", MagicEffect.CURRENT_STICKER);
        // Position, scale, angle and the Y flip all carry over to the new picture.
        assertPose(180, 130, 1, 0);
        assertTrue(sticker().isFlipY());
        tapCanvas(180, 130);
        // the triangle shows upside down: wide at the top, narrow at the bottom
        Bitmap shot = items();
        // (140, 85) is 40 left of and 45 above the centre (180, 130); (140, 175) is the same
        // offset below it.
        assertColor(0xFF43A047, shot.getPixel(140, 85));
        assertEquals(0, Color.alpha(shot.getPixel(140, 175)));
    }

    @Test
    public void flipXAndFlipYMirrorTheSelectedSticker() {
        addFirst(TRIANGLE);
        // Start and end gap are both 60, so no spread steps run; only the 30 degree turn happens,
        // leaving scale 1.
        twoFingers(160, 120, 60, 60, 30);
        assertPose(160, 120, 1, 30);
        Bitmap a = items();
        int cx = 160, cy = 120;
        // Compares the turned triangle with its own left-right mirror. More than 15% of green
        // samples differ, so the checks below can tell a mirrored image from an unchanged one.
        assertTrue("the turned triangle is not symmetric", mismatch(a, a, cx, cy, true) > 0.15);

        tool(MagicEffect.FLIPX).performClick();
        AppFlow.idle();
        assertTrue(sticker().isFlipX());
        Bitmap b = items();
        // After flip X, the new capture matches the old one mirrored about x = cx in at least 96%
        // of green samples.
        assertTrue("flip X mirrors left and right", mismatch(a, b, cx, cy, true) < 0.04);

        tool(MagicEffect.FLIPY).performClick();
        AppFlow.idle();
        assertTrue(sticker().isFlipY());
        Bitmap c = items();
        // Flip Y is compared against the flip X result, mirrored about y = cy.
        assertTrue("flip Y mirrors top and bottom", mismatch(b, c, cx, cy, false) < 0.04);
        assertEquals(1, MagicEffect.NUM_OF_STICKERS);
    }

    @Test
    public void flippedStickerStaysFlippedAfterDragAndWhenFinished() {
        addFirst(TRIANGLE);
        tool(MagicEffect.FLIPY).performClick();
        AppFlow.idle();
        drag(160, 120, 180, 130);
        assertPose(180, 130, 1, 0);
        // upside down: wide at the top, narrow at the bottom
        Bitmap shot = items();
        // Same sample points as the edit test: green 45 px above the centre (180, 130), clear 45
        // px below.
        assertColor(0xFF43A047, shot.getPixel(140, 85));
        assertEquals(0, Color.alpha(shot.getPixel(140, 175)));

        editor.findViewById(R.id.buttonFinish).performClick();
        // Finish leaves its result in the static finishBitmap.
        Bitmap done = MagicEffect.finishBitmap;
        assertColor(0xFF43A047, done.getPixel(140, 85));
        // The finished bitmap has the photo behind the sticker, so this point is tested for the
        // sticker's green rather than for zero alpha.
        assertFalse(green(done.getPixel(140, 175)));
    }

    @Test
    public void trashRemovesSelectedStickerAndShowsDisabledWhenNoneLeft() {
        addFirst(DISC);
        // Kept so the check below can show that the trash removes the selected square, not the
        // first sticker.
        WorkingArea.Img disc = sticker();
        add(SQUARE);
        assertEquals(2, MagicEffect.NUM_OF_STICKERS);

        tool(MagicEffect.TRASH).performClick();
        AppFlow.idle();
        assertEquals(1, MagicEffect.NUM_OF_STICKERS);
        assertSame("the square (selected) went, the disc stays", disc, sticker());
        // With one sticker left, the trash keeps its enabled icon.
        assertTrue(shows(tool(MagicEffect.TRASH), "icon_trash"));
        assertColor(0xFFE53935, items().getPixel(160, 120));

        tool(MagicEffect.TRASH).performClick();
        AppFlow.idle();
        assertEquals(0, MagicEffect.NUM_OF_STICKERS);
        // With no sticker left, getLastImageByType(0) gives null and the trash shows its disabled
        // icon.
        assertNull(EditorExteActivity.workArea.getLastImageByType(0));
        assertTrue(shows(tool(MagicEffect.TRASH), "icon_trash_disabled"));
        assertEquals(0, Color.alpha(items().getPixel(160, 120)));
    }

    @Test
    public void finishedImageShowsStickersWithoutSelectionBorder() {
        addFirst(TRIANGLE);
        // Selects the triangle. The border shows in a capture of centerContainer, which includes
        // the photo.
        tapCanvas(160, 150);
        assertColor(Color.RED, AppFlow.capture(EditorExteActivity.centerContainer).getPixel(100, 150));

        editor.findViewById(R.id.buttonFinish).performClick();
        Bitmap done = MagicEffect.finishBitmap;
        assertNotNull(done);
        assertColor(0xFF43A047, done.getPixel(160, 160));
        // (100, 150) and (219, 150) are the box's left and right edges; where the red border was,
        // the finished image shows the photo's own colours.
        assertColor("photo, not the border", Color.BLUE, done.getPixel(100, 150));
        assertColor(Color.YELLOW, done.getPixel(219, 150));
    }

    @Test
    public void stickerTabReopensListOnlyOnSecondTapAndRefusesTooMany() {
        addFirst(DISC);
        // Leaving for the frames tab and coming back makes the next sticker-tab tap a first tap
        // again.
        editor.findViewById(R.id.mainOption1).performClick(); // frames tab
        AppFlow.idle();
        editor.findViewById(R.id.mainOption2).performClick();
        AppFlow.idle();
        assertEquals("with a sticker, the tab shows its tools", View.GONE, list.getVisibility());
        editor.findViewById(R.id.mainOption2).performClick();
        AppFlow.idle();
        assertEquals("a second tap opens the list", View.VISIBLE, list.getVisibility());
        tapRow(SQUARE);

        // Adds triangles through the ADD tool until the MAX_PHOTOS limit is reached.
        while (MagicEffect.NUM_OF_STICKERS < MagicEffect.MAX_PHOTOS) {
            add(TRIANGLE);
        }
        assertEquals(MagicEffect.MAX_PHOTOS, EditorExteActivity.workArea.getNumOfImages());
        // Cleared so that the toast read below can only come from this click.
        ShadowToast.reset();
        tool(MagicEffect.ADD).performClick();
        AppFlow.idle();
        assertEquals(editor.getString(R.string.TooManyStickersMessage), ShadowToast.getTextOfLatestToast());
        // the list reopened from the tab takes no more either
        ShadowToast.reset();
        // The sticker tab is already current, so this single tap counts as the second tap and
        // opens the list.
        editor.findViewById(R.id.mainOption2).performClick();
        AppFlow.idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        tapRow(DISC);
        // Picking from the list at the limit gives the same toast, and both counts stay at
        // MAX_PHOTOS.
        assertEquals(editor.getString(R.string.TooManyStickersMessage), ShadowToast.getTextOfLatestToast());
        assertEquals(MagicEffect.MAX_PHOTOS, MagicEffect.NUM_OF_STICKERS);
        assertEquals(MagicEffect.MAX_PHOTOS, EditorExteActivity.workArea.getNumOfImages());
    }

    // ---- helpers

    private void addFirst(int row) {
        // With no sticker yet, one tap on the sticker tab opens the list; this only holds for the
        // first sticker.
        editor.findViewById(R.id.mainOption2).performClick();
        AppFlow.idle();
        tapRow(row);
    }

    private void add(int row) {
        tool(MagicEffect.ADD).performClick();
        AppFlow.idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        tapRow(row);
    }

    private void tapRow(int row) {
        // findViewHolderForAdapterPosition returns only rows that are laid out, so the assert
        // names the row when it is missing.
        RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(row);
        assertNotNull("row " + row, vh);
        vh.itemView.findViewById(R.id.sticker_image).performClick();
        AppFlow.idle();
    }

    private ImageView tool(int type) {
        ImageView v = editor.getImageViewByTypeInTag(type, false);
        assertNotNull("tool " + type, v);
        return v;
    }

    private static WorkingArea.Img sticker() {
        // Stickers are images of type 0; this returns the last one and fails if none exists.
        WorkingArea.Img s = EditorExteActivity.workArea.getLastImageByType(0);
        assertNotNull(s);
        return s;
    }

    private static void tapCanvas(float x, float y) {
        // Down and up at one point, 30 ms apart, with no MOVE between them.
        Touch t = new Touch();
        t.send(MotionEvent.ACTION_DOWN, x, y);
        t.send(MotionEvent.ACTION_UP, x, y);
    }

    private static void drag(float x0, float y0, float x1, float y1) {
        Touch t = new Touch();
        // A single MOVE covers the whole distance.
        t.send(MotionEvent.ACTION_DOWN, x0, y0);
        t.send(MotionEvent.ACTION_MOVE, x1, y1);
        t.send(MotionEvent.ACTION_UP, x1, y1);
    }

    /** Two fingers about (cx, cy), level and from apart: spread to apart in 20 px steps, then turned. */
    private static void twoFingers(float cx, float cy, float from, float to, int degrees) {
        // Finger 1 goes down on the left, then finger 2 on the right, both on the horizontal line
        // through (cx, cy).
        Touch t = new Touch();
        t.send(MotionEvent.ACTION_DOWN, cx - from / 2, cy);
        t.send(POINTER_2_DOWN, cx - from / 2, cy, cx + from / 2, cy);
        // Spread steps: for from 60 and to 120, the gaps sent are 80, 100 and 120. When to is
        // below from + 20, none are sent.
        for (float d = from + 20; d <= to; d += 20) {
            t.send(MotionEvent.ACTION_MOVE, cx - d / 2, cy, cx + d / 2, cy);
        }
        // Starts level at half the final gap, so the lifts below still have coordinates when
        // degrees is under 10.
        float dx = to / 2, dy = 0;
        // Turns in 10 degree steps on a circle of radius to / 2; 30 sends 10, 20 and 30, and a
        // value that is not a multiple of 10 stops at the multiple below it.
        for (int deg = 10; deg <= degrees; deg += 10) {
            dx = (float) (to / 2 * Math.cos(Math.toRadians(deg)));
            dy = (float) (to / 2 * Math.sin(Math.toRadians(deg)));
            t.send(MotionEvent.ACTION_MOVE, cx - dx, cy - dy, cx + dx, cy + dy);
        }
        // Finger 2 lifts first, with both fingers listed, then finger 1 lifts alone.
        t.send(POINTER_2_UP, cx - dx, cy - dy, cx + dx, cy + dy);
        t.send(MotionEvent.ACTION_UP, cx - dx, cy - dy);
    }

    private static void assertPose(float x, float y, float scale, float degrees) {
        WorkingArea.Img s = sticker();
        // Tolerances of 1.5 px, 0.05 scale and 1.5 degrees; only scaleX is checked, and the angle
        // comes back in radians.
        assertEquals(x, s.getCenterX(), 1.5);
        assertEquals(y, s.getCenterY(), 1.5);
        assertEquals(scale, s.getScaleX(), 0.05);
        assertEquals(degrees, Math.toDegrees(s.getAngle()), 1.5);
    }

    /** The sticker's own green, not its red selection border. */
    private static boolean green(int c) {
        // 0xFF43A047 passes, since its green of 160 beats its red of 67 by more than 40; red
        // border pixels and clear pixels fail.
        return Color.alpha(c) > 128 && Color.green(c) > Color.red(c) + 40;
    }

    /** Share of samples around (cx, cy) where b's green differs from a's mirror image. */
    private static double mismatch(Bitmap a, Bitmap b, int cx, int cy, boolean leftRight) {
        // Samples a 45x45 grid every 4 px, from -90 to 86 around the centre.
        int diff = 0, n = 0;
        for (int dy = -90; dy < 90; dy += 4) {
            for (int dx = -90; dx < 90; dx += 4) {
                int x = cx + dx, y = cy + dy;
                // Mirrors x about the centre line: for cx 160, x 70 maps to 249. leftRight chooses
                // which axis is mirrored.
                int mx = leftRight ? 2 * cx - 1 - x : x, my = leftRight ? y : 2 * cy - 1 - y;
                boolean inA = green(a.getPixel(mx, my)), inB = green(b.getPixel(x, y));
                // Only samples that are green in either image count, so the clear background does
                // not dilute the share.
                if (inA || inB) {
                    n++;
                    if (inA != inB) {
                        diff++;
                    }
                }
            }
        }
        // If no sample is green in either image, n is 0 and the result is NaN, which fails both <
        // and > comparisons.
        return diff / (double) n;
    }

    /** The WorkingArea (stickers, frame, text) drawn alone: clear where it shows nothing. */
    private static Bitmap items() {
        // Idles first so that clicks and touches that redraw have taken effect before the capture.
        AppFlow.idle();
        return AppFlow.capture(EditorExteActivity.workArea);
    }

    private static boolean shows(ImageView v, String drawable) {
        return AppFlow.shows(v, drawable);
    }

    private static void assertColor(int expected, int actual) {
        AppFlow.assertColor("", expected, actual);
    }

    private static void assertColor(String what, int expected, int actual) {
        AppFlow.assertColor(what, expected, actual);
    }

    /** One gesture on the WorkingArea; events 30 ms apart (past the controller's settle time). */
    private static final class Touch {
        /**
         * Every event of one gesture shares this down time, as the events of a real gesture do.
         */
        private final long down = SystemClock.uptimeMillis();
        private long time = down;

        void send(int action, float... xy) {
            // xy holds an x, y pair per finger; finger i gets pointer id i.
            int n = xy.length / 2;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
            for (int i = 0; i < n; i++) {
                props[i] = new MotionEvent.PointerProperties();
                props[i].id = i;
                props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = xy[2 * i];
                coords[i].y = xy[2 * i + 1];
                coords[i].pressure = 1;
                coords[i].size = 1;
            }
            // metaState and buttonState 0, precision 1, device 0, no edge flags, source
            // touchscreen, no flags.
            MotionEvent e = MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                    InputDevice.SOURCE_TOUCHSCREEN, 0);
            // Sent straight to the WorkingArea, not through the window.
            EditorExteActivity.workArea.dispatchTouchEvent(e);
            // The event comes from MotionEvent's pool and is returned to it after dispatch.
            e.recycle();
            time += 30;
        }
    }
}
