/*
 * Drives the editor's drawing mode the way a user would. Each test opens an editor on a generated
 * JPEG and taps the draw button. It then sends strokes and tool taps to the work area, and checks
 * pixels of a capture of it along with the resource names of the undo, redo and clear icons. The
 * editor controller, its activity and the work area view live in fields set by openAndDraw, and
 * every non-static helper reads them, so start or openAndDraw must run first. tap, stroke, answer
 * and pick all end by calling AppFlow.idle, so each check sees the effect of the step before it.
 */
package com.SytaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.SytaRix.Comp.MyDialog;
import com.SytaRix.Comp.MyGridInfo;
import com.SytaRix.Help.Miscellaneous.MagicEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    /**
     * Hue 0 at full saturation and value is opaque pure red, 0xFFFF0000; palette cells and pixels
     * are matched against it exactly.
     */
    private static final int RED = Color.HSVToColor(new float[]{0, 1, 1});

    private ActivityController<EditorActivity> editor;
    private EditorActivity a;
    private View canvas;

    /**
     * The draw button is looked up by its tag among the seven main option slots rather than by a
     * fixed id, so the test does not depend on which slot holds it.
     */
    private void openAndDraw(String name, int w, int h) throws Exception {
        editor = AppFlow.openEditor(AppFlow.jpeg(name, w, h));
        a = editor.get();
        canvas = a.findViewById(R.id.workArea);
        tap(byTag(MagicEffect.DRAW, R.id.mainOption0, R.id.mainOption1, R.id.mainOption2, R.id.mainOption3, R.id.mainOption4, R.id.mainOption5, R.id.mainOption6));
    }

    private void start() throws Exception {
        // Every test starts from a fresh process with storage granted, on a 640 by 480 photo.
        AppFlow.freshProcess();
        AppFlow.grantStorage();
        openAndDraw("draw.jpg", 640, 480);
    }

    @Test
    public void drawButtonShowsToolsAndAStrokeDrawsALine() throws Exception {
        start();
        // The six tool slots must carry these tags in this order, and each must be visible once
        // draw mode is open.
        int[] tags = {MagicEffect.BRUSH, MagicEffect.DRAW_COLOR, MagicEffect.ERASE, MagicEffect.UNDO, MagicEffect.REDO, MagicEffect.CLEAR};
        int[] ids = {R.id.toolOption1, R.id.toolOption2, R.id.toolOption3, R.id.toolOption4, R.id.toolOption5, R.id.toolOption6};
        for (int i = 0; i < 6; i++) {
            assertEquals(tags[i], (int) a.findViewById(ids[i]).getTag());
            assertTrue(a.findViewById(ids[i]).isShown());
        }
        // Nothing has been drawn yet, so undo, redo and clear all show their disabled icons.
        assertIcons("icon_undo_button_disabled", "icon_redo_button_disabled", "icon_trash_disabled");
        // A horizontal line at y = 120; the column at x = 160 crosses it, which is where thickness
        // measures its height.
        stroke(40, 120, 280, 120);
        Bitmap shot = AppFlow.capture(canvas);
        assertEquals(Color.BLACK, shot.getPixel(160, 120));
        // The default brush's line must be CURRENT_BRUSH_STROKE pixels tall, give or take one.
        assertEquals(MagicEffect.CURRENT_BRUSH_STROKE, thickness(shot, 160, 0, shot.getHeight()), 1);
        // Away from the line the canvas stays fully transparent, and assertDrawn relies on that.
        assertEquals(0, Color.alpha(shot.getPixel(160, 60)));
        assertIcons("icon_undo_button", "icon_redo_button_disabled", "icon_trash");
    }

    @Test
    public void brushSizeAndPaletteShapeTheNextStroke() throws Exception {
        start();
        // The default size is read before any pick, so it stands for the starting brush.
        int thin = MagicEffect.CURRENT_BRUSH_STROKE;
        // sizes on the 320 px wide screen: 6, 9, 13, 21, 37 and 64 px
        pick(MagicEffect.BRUSH, i -> i.value.equals("64"));
        stroke(40, 60, 280, 60);
        Bitmap shot = AppFlow.capture(canvas);
        // Rows 0 to 119 hold only the stroke at y = 60: a 64 px line there spans about y = 28 to
        // 92, while the later stroke at y = 180 spans about 148 to 212 and is measured separately
        // in rows 120 to 239.
        assertEquals(64, thickness(shot, 160, 0, 120), 2);
        // Ensures the measured width could not have come from the default brush.
        assertTrue(64 > 4 * thin);
        // Before the colour pick the colour button shows no pure red pixel; after it, more than
        // twenty.
        assertEquals(0, count(bitmap(R.id.toolOption2), RED));
        pick(MagicEffect.DRAW_COLOR, i -> i.color == RED);
        assertTrue("colour button shows red", count(bitmap(R.id.toolOption2), RED) > 20);
        stroke(40, 180, 280, 180);
        shot = AppFlow.capture(canvas);
        assertEquals(RED, shot.getPixel(160, 180));
        assertEquals(64, thickness(shot, 160, 120, 240), 2);
        // The earlier black line keeps its colour, so a colour choice affects only strokes drawn
        // after it.
        assertEquals(Color.BLACK, shot.getPixel(160, 60));
    }

    @Test
    public void eraserSizesClearWhatWasDrawn() throws Exception {
        start();
        // First a 21 px black line along y = 120, then a vertical eraser stroke 37 px wide down x
        // = 160.
        pick(MagicEffect.BRUSH, i -> i.value.equals("21"));
        stroke(40, 120, 280, 120);
        pick(MagicEffect.ERASE, i -> i.value.equals("37"));
        assertTrue(EditorExteActivity.workArea.eraser);
        stroke(160, 30, 160, 210);
        Bitmap shot = AppFlow.capture(canvas);
        // Half of 37 is about 18, so x = 160 and x = 145 fall inside the erased band and x = 130
        // falls just outside it; x = 60 and x = 260 check that the line's far ends were not
        // touched.
        assertEquals(0, Color.alpha(shot.getPixel(160, 120)));
        assertEquals(0, Color.alpha(shot.getPixel(160 - 15, 120)));
        assertEquals(Color.BLACK, shot.getPixel(160 - 30, 120));
        assertEquals(Color.BLACK, shot.getPixel(60, 120));
        assertEquals(Color.BLACK, shot.getPixel(260, 120));
    }

    @Test
    public void undoRedoAndANewStrokeDropsTheRedoHistory() throws Exception {
        start();
        // Strokes at y = 60 and y = 180 go onto the history in that order, so one undo removes
        // only the lower one.
        stroke(40, 60, 280, 60);
        stroke(40, 180, 280, 180);
        tap(tool(MagicEffect.UNDO));
        assertDrawn(true, false, false);
        assertIcons("icon_undo_button", "icon_redo_button", "icon_trash");
        tap(tool(MagicEffect.REDO));
        assertDrawn(true, false, true);
        assertIcons("icon_undo_button", "icon_redo_button_disabled", "icon_trash");
        tap(tool(MagicEffect.UNDO));
        // A new stroke after an undo drops the redo entry, so the redo tap below changes nothing
        // and only y = 60 and y = 120 show.
        stroke(40, 120, 280, 120);
        assertIcons("icon_undo_button", "icon_redo_button_disabled", "icon_trash");
        tap(tool(MagicEffect.REDO));
        assertDrawn(true, true, false);
        // Two undos remove both remaining strokes; redo becomes available again, and clear keeps
        // its enabled icon.
        tap(tool(MagicEffect.UNDO));
        tap(tool(MagicEffect.UNDO));
        assertDrawn(false, false, false);
        assertIcons("icon_undo_button_disabled", "icon_redo_button", "icon_trash");
    }

    @Test
    public void clearAsksFirstAndOnlyWhenSomethingIsDrawn() throws Exception {
        start();
        // With nothing drawn, clear opens no confirmation dialog at all.
        tap(tool(MagicEffect.CLEAR));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        stroke(40, 60, 280, 60);
        stroke(40, 180, 280, 180);
        tap(tool(MagicEffect.CLEAR));
        // Declining the confirmation leaves both strokes in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertDrawn(true, false, true);
        tap(tool(MagicEffect.CLEAR));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertDrawn(false, false, false);
        // After a confirmed clear all three buttons show disabled icons, and the undo tap below
        // brings nothing back.
        assertIcons("icon_undo_button_disabled", "icon_redo_button_disabled", "icon_trash_disabled");
        tap(tool(MagicEffect.UNDO));
        assertDrawn(false, false, false);
    }

    @Test
    public void aSecondPhotoIsDrawnOnAndTheFinishedImageShowsIt() throws Exception {
        start();
        pick(MagicEffect.DRAW_COLOR, i -> i.color == RED);
        stroke(40, 60, 280, 60);
        // Back asks for confirmation, and accepting finishes the editor; the controller is then
        // taken down so that the next openAndDraw starts a new session.
        tap(a.findViewById(R.id.buttonBack));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        editor.pause().stop().destroy();

        openAndDraw("second.jpg", 480, 640);
        // a new session: nothing to undo, the brush back to black
        assertIcons("icon_undo_button_disabled", "icon_redo_button_disabled", "icon_trash_disabled");
        assertEquals(0, count(bitmap(R.id.toolOption2), RED));
        // The second photo is portrait, so positions are worked out from the work area's own size
        // rather than from fixed coordinates.
        int w = canvas.getWidth(), h = canvas.getHeight();
        // A line at a quarter of the height, from one eighth to seven eighths of the width; it is
        // black because the new session reset the colour.
        stroke(w / 8f, h / 4f, w * 7 / 8f, h / 4f);
        assertEquals(Color.BLACK, AppFlow.capture(canvas).getPixel(w / 2, h / 4));
        tap(a.findViewById(R.id.buttonFinish));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), next.getComponent().getClassName());
        // finishBitmap must keep the stroke at the same position it had on the canvas, so canvas
        // coordinates are valid in it.
        Bitmap done = MagicEffect.finishBitmap;
        assertEquals(Color.BLACK, done.getPixel(w / 2, h / 4));
        // A point above the stroke comes from the photo underneath; the check expects red above
        // 200 and green below 60 there, so the strokes were laid over the photo rather than
        // replacing it.
        int photo = done.getPixel(w / 4, h / 8);
        assertTrue(Integer.toHexString(photo), Color.red(photo) > 200 && Color.green(photo) < 60);
    }

    // ---- helpers ----

    private View tool(int tag) {
        // Tool buttons are found by their tag among the six tool slots.
        return byTag(tag, R.id.toolOption1, R.id.toolOption2, R.id.toolOption3, R.id.toolOption4, R.id.toolOption5, R.id.toolOption6);
    }

    /**
     * Returns the first listed view whose tag equals the given tag and skips views that have no
     * tag; if none matches, the test fails with an AssertionError.
     */
    private View byTag(int tag, int... ids) {
        for (int id : ids) {
            View v = a.findViewById(id);
            if (v.getTag() != null && (int) v.getTag() == tag) {
                return v;
            }
        }
        throw new AssertionError("no button tagged " + tag);
    }

    private static void tap(View v) {
        // performClick would also work on a hidden view, so visibility is asserted first to keep
        // taps to what a user could reach.
        assertTrue(v + " shown", v.isShown());
        v.performClick();
        AppFlow.idle();
    }

    /** A finger drawn across the canvas in steps. */
    private void stroke(float x0, float y0, float x1, float y1) {
        // All events share the down time t, with moves 20 ms apart and the up event at t + 260;
        // the twelve steps are equal, so a stroke from (40, 120) to (280, 120) puts its sixth move
        // at (160, 120).
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 12; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 12, y0 + (y1 - y0) * i / 12, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 260, MotionEvent.ACTION_UP, x1, y1, 0));
        AppFlow.idle();
    }

    /** Taps a tool that opens MyDialog, waits for its grid and taps the first cell that matches. */
    private void pick(int tag, Predicate<MyGridInfo> which) throws Exception {
        tap(tool(tag));
        // The latest dialog is the one the tool tap just opened; the cast fails if that tool shows
        // some other kind of dialog.
        MyDialog dialog = (MyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Focus is delivered by hand, so anything the dialog does on gaining focus runs before the
        // grid is read.
        dialog.onWindowFocusChanged(true);
        RecyclerView grid = dialog.findViewById(R.id.dialogGridView);
        // the user waits for the cells' pictures (they load on other threads) before tapping
        int placeholder = a.getResources().getIdentifier("no_picture", "drawable", a.getPackageName());
        AppFlow.waitFor(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                ImageView cell = grid.getChildAt(i).findViewById(R.id.imgQueue);
                if (shadowOf(cell.getDrawable()).getCreatedFromResId() == placeholder) {
                    return false;
                }
            }
            // An empty grid also counts as not ready, so the wait cannot end before any cell is
            // laid out.
            return grid.getChildCount() > 0;
        });
        int pos = 0;
        // Searches the adapter's data, not the visible cells, for the first match; that cell may
        // not be bound yet, which is why the grid scrolls and idles before the tap.
        while (!which.test(dialog.adapter.data.get(pos))) {
            pos++;
        }
        grid.scrollToPosition(pos);
        AppFlow.idle();
        tap(grid.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.imgQueue));
        // Choosing a cell must close the dialog.
        assertFalse(dialog.isShowing());
    }

    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        AppFlow.idle();
    }

    private void assertIcons(String undo, String redo, String clear) {
        assertEquals(undo, icon(MagicEffect.UNDO));
        assertEquals(redo, icon(MagicEffect.REDO));
        assertEquals(clear, icon(MagicEffect.CLEAR));
    }

    private String icon(int tag) {
        // Icons are compared by the name of the resource their drawable was created from, for
        // example icon_undo_button_disabled.
        int id = shadowOf(((ImageView) tool(tag)).getDrawable()).getCreatedFromResId();
        return a.getResources().getResourceEntryName(id);
    }

    /** Whether the strokes at y = 60, 120 and 180 show. */
    private void assertDrawn(boolean top, boolean middle, boolean bottom) {
        Bitmap shot = AppFlow.capture(canvas);
        // Each stroke line is sampled at x = 160, and any alpha above zero counts as drawn.
        assertEquals("y=60", top, Color.alpha(shot.getPixel(160, 60)) > 0);
        assertEquals("y=120", middle, Color.alpha(shot.getPixel(160, 120)) > 0);
        assertEquals("y=180", bottom, Color.alpha(shot.getPixel(160, 180)) > 0);
    }

    private Bitmap bitmap(int id) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * Counts the pixels in column x, rows y0 to y1 - 1, whose alpha is above 128, so faint edge
     * pixels are left out; a 64 px line yields about 64, which the callers accept within two.
     */
    private static int thickness(Bitmap b, int x, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            n += Color.alpha(b.getPixel(x, y)) > 128 ? 1 : 0;
        }
        return n;
    }

    /**
     * Counts only exact colour matches across the whole bitmap; pixels that are merely close to
     * the colour are not counted.
     */
    private static int count(Bitmap b, int colour) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                n += b.getPixel(x, y) == colour ? 1 : 0;
            }
        }
        return n;
    }
}
