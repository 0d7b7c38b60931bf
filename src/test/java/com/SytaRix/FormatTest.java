/*
 * Drives the editor's frame list, aspect dialog and background palette through their views, then
 * checks rendered canvas pixels and the static fields of MagicEffect, ErasingController and
 * EditorExteActivity. Most tests call open on a generated 640x480 (4:3) photo. They tap cells by
 * adapter position through the helpers at the end, which fail fast if a cell is not laid out. The
 * assertions expect the photo to read red in its top-left quadrant, yellow in its bottom-right,
 * blue along the left edge and green along the right. setUp and tearDown reset the shared static
 * fields so that one test's values do not carry into the next.
 */
package com.SytaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.SytaRix.Adapter.DalogAdapter;
import com.SytaRix.Adapter.FrameAdapter;
import com.SytaRix.Comp.MyDialog;
import com.SytaRix.Comp.WorkingArea;
import com.SytaRix.Help.Erasing.ErasingController;
import com.SytaRix.Help.Miscellaneous.MagicEffect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Frames, aspect and background colour. */
@RunWith(RobolectricTestRunner.class)
public class FormatTest {

    // frame_default_W_H_N border colours: 1 amber, 3 teal
    private static final int AMBER = 0xFFFFC107, TEAL = 0xFF00897B;

    /**
     * Editor under test, set by open; every test except dialogActivityStoresPickedColourForEraser
     * calls open before using it.
     */
    private EditorActivity editor;

    @Before
    public void setUp() throws Exception {
        // Storage is granted up front so that the editor opens without a permission prompt getting
        // in the way.
        AppFlow.freshProcess();
        AppFlow.grantStorage();
        // Both eraser fields start at 0; dialogActivityStoresPickedColourForEraser and the
        // DialogActivity cancel check rely on that starting value.
        ErasingController.CURRENT_BGD_SELECTED = 0;
        ErasingController.CURRENT_BACKGROUND = 0;
    }

    @After
    public void tearDown() {
        ErasingController.CURRENT_BGD_SELECTED = 0;
        ErasingController.CURRENT_BACKGROUND = 0;
        // SAVE is static and would otherwise stay set for whichever test runs next.
        EditorExteActivity.SAVE = false;
    }

    @Test
    public void frameButtonListsFramesAndShowsPickedFrameOverPhoto() throws Exception {
        // A 4:3 photo, so the canvas starts at the 4:3 aspect that the aspect dialog shows as
        // checked.
        open(640, 480);
        ImageView frameButton = editor.findViewById(R.id.mainOption1);
        assertEquals(MagicEffect.FRAME, frameButton.getTag());
        frameButton.performClick();
        AppFlow.idle();
        RecyclerView list = editor.findViewById(R.id.footerRec);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(list.getAdapter() instanceof FrameAdapter);
        assertEquals("no_frame and the three frames", 4, list.getAdapter().getItemCount());

        // Row 3 is the third frame, whose border is TEAL.
        tapRow(list, 3);
        Bitmap shot = canvasShot();
        int w = shot.getWidth(), h = shot.getHeight();
        // The canvas keeps the photo's 4:3 shape within 8 pixels, e.g. 320x240 gives 4*240 = 960 =
        // 3*320.
        assertEquals(4 * h, 3 * w, 8);
        // all four borders of the canvas take the frame colour, the middle still shows the photo
        assertColor(TEAL, shot.getPixel(1, 3 * h / 4));
        // Each border probe sits one or two pixels inside an edge, at a quarter or three-quarter
        // position, so it misses the corners and reads a single border.
        assertColor(TEAL, shot.getPixel(w - 2, h / 4));
        assertColor(TEAL, shot.getPixel(w / 4, 1));
        assertColor(TEAL, shot.getPixel(3 * w / 4, h - 2));
        // Quarter points fall inside the photo's red and yellow quadrants, well clear of the
        // border.
        assertColor(Color.RED, shot.getPixel(w / 4, h / 4));
        assertColor(Color.YELLOW, shot.getPixel(3 * w / 4, 3 * h / 4));

        // Row 1 is the amber frame; picking it swaps the frame instead of stacking a second one,
        // so the count stays at 1.
        tapRow(list, 1);
        shot = canvasShot();
        assertColor(AMBER, shot.getPixel(1, 3 * h / 4));
        assertEquals("a second frame replaces the first", 1, MagicEffect.NUM_OF_FRAMES);

        // Row 0 is no_frame; with the border gone, the edge probes read the photo's own blue and
        // green edges again.
        tapRow(list, 0);
        shot = canvasShot();
        assertColor(Color.BLUE, shot.getPixel(1, 3 * h / 4));
        assertColor(Color.GREEN, shot.getPixel(w - 2, h / 4));
        assertEquals("no_frame removes the frame", 0, MagicEffect.NUM_OF_FRAMES);
        // The assertion message names images with resourceType 3 as frames; none may remain in the
        // work area after no_frame.
        for (WorkingArea.Img img : EditorExteActivity.workArea.images) {
            assertFalse("no frame left on the canvas", img.resourceType == 3);
        }
        // A frame can be added again after no_frame has removed the previous one.
        tapRow(list, 3);
        assertColor(TEAL, canvasShot().getPixel(1, 3 * h / 4));
        assertEquals(1, MagicEffect.NUM_OF_FRAMES);
    }

    @Test
    public void aspectDialogListsAspectsAndResizesCanvasKeepingItemOffsets() throws Exception {
        open(640, 480);
        // The grid fills asynchronously, so the checks below wait on dialogGrid before reading any
        // cell.
        editor.openDialog(MagicEffect.ASPECT, false);
        RecyclerView grid = dialogGrid(3);
        DalogAdapter adapter = (DalogAdapter) grid.getAdapter();
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            listed.add(adapter.data.get(i).value);
            // Only the 4:3 entry is checked at first, because that is the photo's aspect; each
            // item's value serves as the failure message.
            assertEquals(listed.get(i), "4:3".equals(listed.get(i)), checked(grid, i));
        }
        assertEquals(3, listed.size());
        assertTrue(listed.containsAll(Arrays.asList("1:1", "4:3", "3:4")));

        // Picking 1:1 closes the dialog and keeps the 320 width, so the container becomes 320x320.
        tapAspect(grid, "1:1");
        assertFalse(MagicEffect.isDialogUp);
        assertEquals("1:1", MagicEffect.CURRENT_ASPECT);
        assertEquals(320, EditorExteActivity.centerContainer.getWidth());
        assertEquals(320, EditorExteActivity.centerContainer.getHeight());
        // the format button (the dialog's button when opened first) shows the chosen aspect
        assertSame(editor.findViewById(R.id.mainOption1), EditorExteActivity.currentImage);
        assertTrue(shows(EditorExteActivity.currentImage, "icon_aspect_1_1"));

        // a sticker moved off the centre keeps its offset from the centre of the new canvas
        addSticker(0);
        // The drag starts at (160,160), the centre of the 320x320 canvas, and ends 40 right and 20
        // up.
        drag(160, 160, 200, 140);
        assertCentre(200, 140);
        editor.openDialog(MagicEffect.ASPECT, false);
        grid = dialogGrid(3);
        assertTrue("the current aspect is checked", checked(grid, listed.indexOf("1:1")));
        assertFalse(checked(grid, listed.indexOf("4:3")));
        // At 4:3 the canvas is 320x240, centred at (160,120); the kept offset (+40,-20) puts the
        // sticker at (200,100).
        tapAspect(grid, "4:3");
        assertEquals(240, EditorExteActivity.centerContainer.getHeight());
        assertCentre(200, 100);
    }

    @Test
    public void backgroundPaletteColoursCanvasAndFinishedImage() throws Exception {
        open(640, 480);
        // A square canvas leaves a band below the 4:3 photo, and only that band shows the
        // background colour.
        pickAspect("1:1");

        editor.openDialog(MagicEffect.BACKGROUND, true);
        RecyclerView grid = dialogGrid(1);
        DalogAdapter adapter = (DalogAdapter) grid.getAdapter();
        // Positions are looked up by colour, so the assertions do not depend on where the palette
        // orders its entries.
        int white = indexOf(adapter, Color.WHITE), cyan = indexOf(adapter, Color.CYAN);
        // the current (default white) background is the checked colour
        assertTrue(checked(grid, white));
        // cell needs a laid-out view holder, and the cyan entry can sit off screen until the grid
        // is scrolled to it.
        grid.scrollToPosition(cyan);
        AppFlow.idle();
        assertFalse(checked(grid, cyan));

        int picked = Color.CYAN;
        tap(grid, cyan);
        assertEquals(picked, MagicEffect.CURRENT_BACKGROUND);
        // The colour is also saved to the PhotoStudio preferences, as its decimal string under
        // BackGroundkey.
        assertEquals(String.valueOf(picked), AppFlow.app().getSharedPreferences("PhotoStudio", 0).getString("BackGroundkey", ""));
        Bitmap shot = canvasShot();
        // Row 300 lies below the photo's 240 rows and reads the background; (80,60) lies in the
        // photo's red top-left quadrant (160x120).
        assertColor(picked, shot.getPixel(160, 300));
        assertColor(Color.RED, shot.getPixel(80, 60));

        // The finish button produces MagicEffect.finishBitmap, which is checked at the 1:1 size of
        // 320x320.
        editor.findViewById(R.id.buttonFinish).performClick();
        Bitmap done = MagicEffect.finishBitmap;
        assertEquals(320, done.getHeight());
        // the 4:3 photo covers the top 240 rows; the band below shows the picked colour
        assertColor(picked, done.getPixel(20, 300));
        assertColor(picked, done.getPixel(300, 250));
        // (240,180) lies in the photo's bottom-right quadrant (x 160 to 320, y 120 to 240), which
        // is yellow.
        assertColor(Color.YELLOW, done.getPixel(240, 180));
    }

    @Test
    public void dialogActivityStoresPickedColourForEraser() throws Exception {
        // A non-zero start value shows that picking a colour resets CURRENT_BGD_SELECTED to 0.
        ErasingController.CURRENT_BGD_SELECTED = 2;
        ActivityController<DialogActivity> c = Robolectric.buildActivity(DialogActivity.class,
                new Intent().putExtra("type", MagicEffect.BACKGROUND)).setup();
        // Window focus is delivered before waiting for cells, just as dialogGrid does for
        // MyDialog.
        c.windowFocusChanged(true);
        DialogActivity dialog = c.get();
        RecyclerView grid = dialog.findViewById(R.id.dialogGridView);
        AppFlow.waitFor(() -> grid.getChildCount() > 0);
        // sent to the background (Home) and back: the palette shows again
        c.pause().stop().restart().start().resume().windowFocusChanged(true);
        AppFlow.waitFor(() -> grid.getChildCount() > 0);
        DalogAdapter adapter = (DalogAdapter) grid.getAdapter();
        assertEquals("palette", 222, adapter.getItemCount());
        // The colour is read from the adapter before the tap, so the test does not depend on any
        // fixed palette value.
        int picked = adapter.data.get(5).color;
        tap(grid, 5);
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(0, ErasingController.CURRENT_BGD_SELECTED);
        assertEquals(picked, ErasingController.CURRENT_BACKGROUND);
    }

    @Test
    public void frameFollowsAspectAndDialogsOpenOneAtATime() throws Exception {
        open(640, 480);
        editor.findViewById(R.id.mainOption1).performClick();
        AppFlow.idle();
        // This puts the TEAL frame on the 4:3 canvas before the aspect changes.
        tapRow(editor.findViewById(R.id.footerRec), 3);

        editor.openDialog(MagicEffect.ASPECT, false);
        MyDialog first = (MyDialog) ShadowDialog.getLatestDialog();
        // While the aspect dialog is up, a second openDialog leaves the latest dialog unchanged.
        editor.openDialog(MagicEffect.BACKGROUND, true);
        assertSame("no second dialog while one is up", first, ShadowDialog.getLatestDialog());
        // The tap goes to the first dialog, which is still the latest one.
        tapAspect(dialogGrid(3), "1:1");

        // the frame is rebuilt for the square canvas: its border runs along the new bottom edge
        Bitmap shot = canvasShot();
        assertEquals(320, shot.getHeight());
        // Probes two pixels inside the bottom and right edges of the 320x320 canvas, so they read
        // only if the frame was rebuilt at the new size.
        assertColor(TEAL, shot.getPixel(160, 318));
        assertColor(TEAL, shot.getPixel(318, 160));
        assertColor(Color.RED, shot.getPixel(80, 60));

        // cancel closes the dialog and keeps the aspect
        editor.openDialog(MagicEffect.ASPECT, false);
        MyDialog second = (MyDialog) ShadowDialog.getLatestDialog();
        assertNotNull(second);
        // Cancel dismisses the dialog without touching CURRENT_ASPECT.
        second.findViewById(R.id.cancelButton).performClick();
        assertFalse(second.isShowing());
        assertEquals("1:1", MagicEffect.CURRENT_ASPECT);

        // DialogActivity: cancel ends it without a result and stores nothing
        ActivityController<DialogActivity> c = Robolectric.buildActivity(DialogActivity.class,
                new Intent().putExtra("type", MagicEffect.BACKGROUND)).setup();
        c.get().findViewById(R.id.cancelButton).performClick();
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
        // CURRENT_BACKGROUND keeps the 0 that setUp gave it, so nothing was stored.
        assertEquals(0, ErasingController.CURRENT_BACKGROUND);
    }

    // ---- helpers

    private void open(int w, int h) throws Exception {
        // Generates a JPEG of the given size and opens the editor on it; the resulting canvas
        // sizes the tests assert follow from this photo.
        editor = AppFlow.openEditor(AppFlow.jpeg("photo.jpg", w, h)).get();
    }

    private static Bitmap canvasShot() {
        // Pending main-looper work runs first, so the capture shows the latest tap.
        AppFlow.idle();
        return AppFlow.capture(EditorExteActivity.centerContainer);
    }

    /** The latest MyDialog's grid once its AsyncTask has filled at least n cells. */
    private static RecyclerView dialogGrid(int n) throws Exception {
        MyDialog d = (MyDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Focus is delivered by hand before the wait that follows.
        d.onWindowFocusChanged(true);
        RecyclerView grid = d.findViewById(R.id.dialogGridView);
        // The adapter is checked as well as the child count, because the cells come from an
        // AsyncTask.
        AppFlow.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() >= n);
        return grid;
    }

    private void pickAspect(String aspect) throws Exception {
        editor.openDialog(MagicEffect.ASPECT, false);
        tapAspect(dialogGrid(3), aspect);
    }

    /** Taps the aspect once the grid shows its icons (loaded by UIL), as a user sees them. */
    private static void tapAspect(RecyclerView grid, String aspect) throws Exception {
        DalogAdapter adapter = (DalogAdapter) grid.getAdapter();
        // Waits until no cell still shows the no_picture placeholder; cell asserts that every
        // position is laid out, so this only passes once all icons are on screen.
        AppFlow.waitFor(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (shows((ImageView) cell(grid, i).findViewById(R.id.imgQueue), "no_picture")) {
                    return false;
                }
            }
            return true;
        });
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (aspect.equals(adapter.data.get(i).value)) {
                tap(grid, i);
                return;
            }
        }
        // The missing aspect's name becomes the failure message.
        throw new AssertionError(aspect);
    }

    private static int indexOf(DalogAdapter adapter, int color) {
        for (int i = 0; i < adapter.data.size(); i++) {
            if (adapter.data.get(i).color == color) {
                return i;
            }
        }
        // The colour in hex becomes the failure message when it is not in the palette.
        throw new AssertionError(Integer.toHexString(color));
    }

    private static View cell(RecyclerView grid, int pos) {
        // The lookup returns null for a position that is not bound, and the assertion turns that
        // into a clear failure naming the position.
        RecyclerView.ViewHolder vh = grid.findViewHolderForAdapterPosition(pos);
        assertNotNull("cell " + pos, vh);
        return vh.itemView;
    }

    private static boolean checked(RecyclerView grid, int pos) {
        // A cell counts as checked when its check overlay is visible.
        return cell(grid, pos).findViewById(R.id.imgCheckDialog).getVisibility() == View.VISIBLE;
    }

    private static void tap(RecyclerView grid, int pos) {
        // The click goes to the image inside the cell, not to the item view itself.
        cell(grid, pos).findViewById(R.id.imgQueue).performClick();
        AppFlow.idle();
    }

    private static void tapRow(RecyclerView list, int pos) {
        cell(list, pos).findViewById(R.id.sticker_image).performClick();
        AppFlow.idle();
    }

    /**
     * mainOption2 opens the sticker list in the same footer RecyclerView that the frames use.
     */
    private void addSticker(int row) {
        editor.findViewById(R.id.mainOption2).performClick();
        AppFlow.idle();
        tapRow(editor.findViewById(R.id.footerRec), row);
    }

    private static void drag(float x0, float y0, float x1, float y1) {
        View area = EditorExteActivity.workArea;
        // All three events share one downTime; the single MOVE at +30 ms jumps straight to the end
        // point, and the UP at +40 ms releases it there.
        long t = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x1, y1, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y1, 0));
        AppFlow.idle();
    }

    private static void assertCentre(float x, float y) {
        // Reads the most recent type-0 image (the sticker from addSticker) and allows 1 pixel of
        // rounding.
        WorkingArea.Img s = EditorExteActivity.workArea.getLastImageByType(0);
        assertEquals(x, s.getCenterX(), 1);
        assertEquals(y, s.getCenterY(), 1);
    }

    private static boolean shows(ImageView v, String drawable) {
        return AppFlow.shows(v, drawable);
    }

    private static void assertColor(int expected, int actual) {
        AppFlow.assertColor("", expected, actual);
    }
}
