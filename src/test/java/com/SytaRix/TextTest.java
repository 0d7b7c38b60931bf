/*
 * Exercises the editor's text tool under Robolectric the way a user would. It taps the footer
 * button tagged TEXT, types into the hidden field hidenEdit, switches panel tabs textOption2 to
 * textOption6, and drags or pinches on the canvas. The soft keyboard is imitated by shrinking the
 * root layout and running a layout pass. Results come from the static EditorExteActivity.workArea:
 * its images counted by resourceType (2 for texts, 4 for the blinking cursor), each text's
 * TextOptions, and pixel counts of a capture. Each test calls open itself, so one test can alter
 * the font list first.
 */
package com.SytaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.SytaRix.Adapter.FontAdapter;
import com.SytaRix.Adapter.TextColorAdapter;
import com.SytaRix.Comp.MyGridInfo;
import com.SytaRix.Comp.WorkingArea;
import com.SytaRix.Help.Miscellaneous.MagicEffect;
import com.SytaRix.Help.Miscellaneous.PreferencesManager;
import com.SytaRix.Help.Miscellaneous.Resources;
import com.SytaRix.Help.text.TextOptions;
import com.SytaRix.Model.Constants;
import com.SytaRix.Model.Font;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.IntPredicate;

@RunWith(RobolectricTestRunner.class)
public class TextTest {

    /**
     * WHITE needs a near-opaque pixel. GREEN and RED accept any alpha above 0, so text faded by an
     * opacity setting still counts and alphaOf can read its alpha.
     */
    private static final IntPredicate WHITE = p -> Color.alpha(p) > 200 && Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200;
    private static final IntPredicate GREEN = p -> Color.alpha(p) > 0 && Color.green(p) > 200 && Color.red(p) < 80 && Color.blue(p) < 80;
    private static final IntPredicate RED = p -> Color.alpha(p) > 0 && Color.red(p) > 200 && Color.green(p) < 80 && Color.blue(p) < 80;
    /**
     * Hue 120 and hue 0 at full saturation and value give opaque 0xFF00FF00 and 0xFFFF0000;
     * pickColour looks up these exact values in the colour grid.
     */
    private static final int PURE_GREEN = Color.HSVToColor(new float[]{120, 1, 1}), PURE_RED = Color.HSVToColor(new float[]{0, 1, 1});

    /**
     * The controller is kept, not only the activity, so a test can pause, stop and destroy one
     * editor and then open a second.
     */
    private ActivityController<EditorActivity> editor;
    private EditorActivity a;

    /**
     * Each test opens its own editor on a 640x480 photo under its own file name.
     */
    private void open(String name) throws Exception {
        AppFlow.freshProcess();
        AppFlow.grantStorage();
        editor = AppFlow.openEditor(AppFlow.jpeg(name, 640, 480));
        a = editor.get();
    }

    @Test
    public void textButtonTypesOnCanvasAndClosingKeepsIt() throws Exception {
        open("text.jpg");
        // The text button opens the panel, focuses the hidden field and shows the soft input and
        // the cursor, all before any typing.
        tap(footer(MagicEffect.TEXT));
        assertEquals(View.VISIBLE, a.findViewById(R.id.textManipulateLayout).getVisibility());
        assertTrue(a.findViewById(R.id.hidenEdit).isFocused());
        assertTrue(shadowOf(a.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        assertTrue("blinking cursor", cursorShows());
        keyboard(200);
        type("Hello");
        // Once text is on the canvas, the cursor image (type 4) is gone.
        assertEquals("typing stops the cursor", 0, images(4));
        assertEquals("Hello", options().text);
        // White pixel count of the drawn Hello, kept to show that closing the panel leaves the
        // text drawn the same.
        int white = count(WHITE);
        assertTrue("text pixels " + white, white > 40);
        closePanel();
        assertEquals(View.GONE, a.findViewById(R.id.textManipulateLayout).getVisibility());
        assertTrue(a.findViewById(R.id.mainManuLayout).isShown());
        assertEquals(1, images(2));
        assertEquals(white, count(WHITE));
        // reopened: closed with nothing typed, then typed and erased: neither leaves a text
        tap(footer(MagicEffect.TEXT));
        keyboard(200);
        closePanel();
        tap(footer(MagicEffect.TEXT));
        keyboard(200);
        type("x");
        // Typing x adds a second text while the panel is open. Emptying the field and closing
        // drops it again, so the count returns to 1.
        assertEquals(2, images(2));
        type("");
        closePanel();
        assertEquals(1, images(2));
        assertEquals(0, images(4));
        assertEquals("Hello", options().text);
        assertEquals(1, MagicEffect.NUM_OF_TEXT);
    }

    @Test
    public void fontListRedrawsTextAndIsTheNextDefault() throws Exception {
        open("font.jpg");
        newText("Hello");
        tab(R.id.textOption2);
        ListView list = a.findViewById(R.id.fontListView);
        assertTrue(list.isShown());
        FontAdapter adapter = (FontAdapter) list.getAdapter();
        String[] fonts = {"normal", "bold", "italic", "DejaVuSerif.ttf", "DejaVuSansMono.ttf"};
        // getChildCount counts only rows that are laid out, so all five must fit on screen for
        // this to hold.
        assertEquals(fonts.length, list.getChildCount());
        for (int i = 0; i < fonts.length; i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.fontTextView);
            assertEquals(fonts[i], row.getTag());
            assertEquals("Hello", row.getText().toString());
            // Each row previews the current text in its own font, with the same Typeface instance
            // the adapter holds.
            assertSame(adapter.getItem(i).typeface, row.getTypeface());
        }
        // Captured before picking, so a redraw shows up as a different bitmap.
        Bitmap before = AppFlow.capture(EditorExteActivity.workArea);
        // Row 1 is bold; the position doubles as the item id.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppFlow.idle();
        assertEquals("bold", options().font);
        assertEquals("Hello", options().text);
        assertFalse(before.sameAs(AppFlow.capture(EditorExteActivity.workArea)));
        assertEquals("bold", PreferencesManager.getInstance(a).getStringValue("Fontkey", ""));
        closePanel();
        // Tears the first editor down completely. No freshProcess follows, so its statics and
        // preferences remain for the next editor.
        editor.pause().stop().destroy();
        // a second editor starts with the chosen font
        editor = AppFlow.openEditor(AppFlow.jpeg("font2.jpg", 480, 640));
        a = editor.get();
        // The new editor starts with bold as the current font and applies it to a new text.
        assertEquals("bold", MagicEffect.CURRENT_FONT);
        newText("Yo");
        assertEquals("bold", options().font);
    }

    @Test
    public void backClosesOnlyThePanelAndAnUnreadableFontIsLeftOut() throws Exception {
        try {
            // Adds a font whose file cannot be loaded to the shared font list before the editor
            // opens; the finally block restores the settings even when an assert fails.
            Constants.getInstance(AppFlow.app()).getFonts().add(new Font("Gone", "Gone.ttf"));
            open("back.jpg");
            newText("Hi");
            assertEquals("Hi", options().text);
            tab(R.id.textOption2);
            ListView list = a.findViewById(R.id.fontListView);
            // Five rows, the same as without the added font, so the unloadable font is left out.
            assertEquals("the fonts that load", 5, list.getChildCount());
            // The first back closes only the text panel; the text stays and the activity keeps
            // running.
            a.onBackPressed();
            AppFlow.idle();
            assertFalse(a.isFinishing());
            assertEquals(View.GONE, a.findViewById(R.id.textManipulateLayout).getVisibility());
            assertTrue(a.findViewById(R.id.mainManuLayout).isShown());
            assertEquals(1, images(2));
            // the next back asks before leaving
            a.onBackPressed();
            // The second back, with no panel open, shows a confirmation dialog instead of
            // finishing.
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertFalse(a.isFinishing());
        } finally {
            Constants.resetSettings();
        }
    }

    @Test
    public void colourOutlineWidthAndOpacity() throws Exception {
        open("colour.jpg");
        newText("Hello");
        tab(R.id.textOption3);
        RecyclerView grid = a.findViewById(R.id.gridTextColor);
        assertTrue(grid.isShown());
        assertTrue(grid.getAdapter() instanceof TextColorAdapter);
        pickColour(PURE_GREEN);
        assertEquals(PURE_GREEN, options().textColor);
        assertTrue(count(GREEN) > 40);
        // Green replaces white entirely, so no white pixel remains.
        assertEquals(0, count(WHITE));
        assertEquals(255, alphaOf(GREEN));
        slide(R.id.opacitySeekBar, 100);
        assertEquals(100, options().textOpacity);
        // Opacity progress 100 draws the text at alpha 100, so progress is used as the alpha on
        // 0..255.
        assertEquals(100, alphaOf(GREEN));

        // On the outline tab, picking a colour sets outlineColor and leaves textColor alone.
        tab(R.id.textOption4);
        pickColour(PURE_RED);
        assertEquals(PURE_RED, options().outlineColor);
        assertEquals(PURE_GREEN, options().textColor);
        int thin = count(RED);
        assertTrue("outline pixels " + thin, thin > 0);
        // Outline progress 500 gives a width of 10, and the red pixel count at least doubles over
        // the thin outline.
        slide(R.id.outlineSeekBar, 500);
        assertEquals(10f, options().outlineWidth, 0f);
        int thick = count(RED);
        assertTrue(thin + " -> " + thick, thick > 2 * thin);
        assertEquals(255, alphaOf(RED));
        // The same opacitySeekBar now acts on the outline: outlineOpacity becomes 80, textOpacity
        // stays 100, and red pixels draw at alpha 80.
        slide(R.id.opacitySeekBar, 80);
        assertEquals(80, options().outlineOpacity);
        assertEquals(100, options().textOpacity);
        assertEquals(80, alphaOf(RED));
    }

    @Test
    public void editReopensSelectedTextWithItsOwnOptions() throws Exception {
        open("edit.jpg");
        newText("One");
        tab(R.id.textOption2);
        pickFont(2); // italic
        tab(R.id.textOption3);
        pickColour(PURE_GREEN);
        tab(R.id.textOption4);
        slide(R.id.outlineSeekBar, 500);
        closePanel();
        WorkingArea.Img one = EditorExteActivity.workArea.getLastImageByType(2);
        // Moves One 60 px left and 40 px up before the second text is made.
        drag(one, -60, -40);
        tap(footer(MagicEffect.TEXT));
        keyboard(200);
        type("Two");
        tab(R.id.textOption2);
        pickFont(1); // bold
        tab(R.id.textOption3);
        pickColour(PURE_RED);
        closePanel();
        // After Two, the current outline width is 2, not the 10 that One was given.
        assertEquals(2f, MagicEffect.CURRENT_OUTLINE_WIDTH, 0f);

        // A zero-length drag is a tap at One's centre, which selects it.
        drag(one, 0, 0); // a tap selects it
        // Edit loads One's own font, colour and outline width into the current values and into the
        // outline slider.
        tap(tool(MagicEffect.EDIT));
        assertEquals(View.VISIBLE, a.findViewById(R.id.textManipulateLayout).getVisibility());
        assertEquals("italic", MagicEffect.CURRENT_FONT);
        assertEquals(PURE_GREEN, MagicEffect.CURRENT_TEXT_COLOR);
        assertEquals(10f, MagicEffect.CURRENT_OUTLINE_WIDTH, 0f);
        assertEquals(500, ((SeekBar) a.findViewById(R.id.outlineSeekBar)).getProgress());
        keyboard(200);
        // Typing now changes only One's text; its font, colour and outline stay as One had them.
        type("One!");
        TextOptions edited = (TextOptions) one.characteristic;
        assertEquals("One!", edited.text);
        assertEquals("italic", edited.font);
        assertEquals(PURE_GREEN, edited.textColor);
        assertEquals(10f, edited.outlineWidth, 0f);
        assertEquals(2, images(2));
        // Index 0 of the images list holds Two here, which keeps its own text and font.
        TextOptions two = (TextOptions) EditorExteActivity.workArea.images.get(0).characteristic;
        assertEquals("Two", two.text);
        assertEquals("bold", two.font);
    }

    @Test
    public void textMovesScalesTurnsIsTrashedAndStopsAtThirtyCharacters() throws Exception {
        open("trash.jpg");
        String thirty = "abcdefghijklmnopqrstuvwxyz0123";
        newText(thirty);
        WorkingArea.Img text = EditorExteActivity.workArea.getLastImageByType(2);
        Bitmap drawn = text.b;
        // A 31st character is refused: the text is unchanged and its bitmap is the same instance,
        // so it was not redrawn.
        type(thirty + "4");
        assertEquals(thirty, options().text);
        assertSame(drawn, text.b);
        // setText replaces the whole field, so the text becomes Hi.
        type("Hi");
        closePanel();
        // Pose before the gestures; the checks below are relative to it.
        float x = text.getCenterX(), y = text.getCenterY(), scale = text.getScaleX();
        drag(text, -40, 30);
        assertEquals(x - 40, text.getCenterX(), 2);
        assertEquals(y + 30, text.getCenterY(), 2);
        // A gap going from 40 to 80 at a fixed angle doubles the scale.
        twoFingers(text, 40, 80, 0, 0);
        assertEquals(2 * scale, text.getScaleX(), 0.1);
        // A gap fixed at 80 while turning from 0 to 90 degrees gives an angle of pi/2 radians.
        twoFingers(text, 80, 80, 0, 90);
        assertEquals(Math.PI / 2, text.getAngle(), 0.1);
        assertTrue(count(WHITE) > 0);
        tap(tool(MagicEffect.TRASH));
        assertEquals(0, images(2));
        assertEquals(0, MagicEffect.NUM_OF_TEXT);
        // After the trash, the canvas has no pixel with alpha above 0.
        assertEquals(0, count(p -> Color.alpha(p) > 0));
    }

    @Test
    public void everyLineShowsAndSelectionBorderIsNotSaved() throws Exception {
        open("lines.jpg");
        // the longest line second: no line runs past the text's right or bottom edge
        newText("i\nWWWW");
        Bitmap b = EditorExteActivity.workArea.getLastImageByType(2).b;
        // Every pixel of the text bitmap's last row and last column is transparent, so no glyph is
        // cut off at those edges.
        for (int x = 0; x < b.getWidth(); x++) assertEquals("bottom edge at " + x, 0, Color.alpha(b.getPixel(x, b.getHeight() - 1)));
        for (int y = 0; y < b.getHeight(); y++) assertEquals("right edge at " + y, 0, Color.alpha(b.getPixel(b.getWidth() - 1, y)));
        closePanel();
        drag(EditorExteActivity.workArea.getLastImageByType(2), 0, 0); // a tap selects it
        assertTrue("selection border", count(RED) > 0);
        // Finish draws the final image without the border; the canvas capture has no red left.
        a.findViewById(R.id.buttonFinish).performClick();
        assertEquals("no border in the finished image", 0, count(RED));
        // SAVE is static and this class has no @After, so it is cleared here after Finish.
        EditorExteActivity.SAVE = false;
    }

    // ---- the user's hands, and the system's keyboard ----

    private View footer(int tag) {
        // Finds the footer button whose tag is the given MagicEffect type, among the seven main
        // options.
        return byTag(tag, R.id.mainOption0, R.id.mainOption1, R.id.mainOption2, R.id.mainOption3, R.id.mainOption4, R.id.mainOption5, R.id.mainOption6);
    }

    private View tool(int tag) {
        // The same lookup among the six tool buttons.
        return byTag(tag, R.id.toolOption1, R.id.toolOption2, R.id.toolOption3, R.id.toolOption4, R.id.toolOption5, R.id.toolOption6);
    }

    private View byTag(int tag, int... ids) {
        for (int id : ids) {
            View v = a.findViewById(id);
            // Untagged views are skipped; a tag is compared as an Integer.
            if (v.getTag() != null && (int) v.getTag() == tag) return v;
        }
        throw new AssertionError("no button tagged " + tag);
    }

    /** A user can only tap what is shown. */
    private static void tap(View v) {
        // performClick works on hidden views too, so the assert limits the test to what a user can
        // see.
        assertTrue(v + " shown", v.isShown());
        v.performClick();
    }

    /**
     * What adjustResize does when the soft keyboard shows (px > 0) or hides: the window's content
     * loses the keyboard's height and a layout pass runs. The activity reports its focused view.
     */
    private void keyboard(int px) {
        View decor = a.getWindow().getDecorView(), root = a.findViewById(R.id.rootLayout);
        ViewGroup.LayoutParams lp = root.getLayoutParams();
        // A keyboard of px takes px off the decor height; px 0 restores MATCH_PARENT.
        lp.height = px == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : decor.getHeight() - px;
        root.setLayoutParams(lp);
        int exactly = View.MeasureSpec.EXACTLY;
        // Measures and lays out at the decor's own size, exactly, so only the root's new height
        // changes the result.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), exactly), View.MeasureSpec.makeMeasureSpec(decor.getHeight(), exactly));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        // Global layout listeners run as they would after a real resize.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // The shadow activity reports whichever view holds focus after the layout.
        shadowOf(a).setCurrentFocus(decor.findFocus());
    }

    /** Lets the blinking cursor run (it re-posts itself at once, so the looper is never idled). */
    private boolean cursorShows() {
        // Up to 40 rounds of 50 ms, 2 s of clock in all, each running one queued task; it stops as
        // soon as a cursor image appears.
        for (int i = 0; i < 40 && images(4) == 0; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return images(4) > 0;
    }

    /**
     * setText replaces the field's whole content, so type("") erases it.
     */
    private void type(String s) {
        ((TextView) a.findViewById(R.id.hidenEdit)).setText(s);
    }

    private void newText(String s) {
        tap(footer(MagicEffect.TEXT));
        keyboard(200);
        type(s);
        AppFlow.idle();
    }

    /** A tab of the text panel (the first one puts the keyboard away), or its close button. */
    private void tab(int id) {
        // Taps the tab, then imitates the keyboard hiding and lets the redraw run.
        tap(a.findViewById(id));
        keyboard(0);
        AppFlow.idle();
    }

    private void closePanel() {
        // The sixth tab is the panel's close button.
        tab(R.id.textOption6);
    }

    private void pickFont(int position) {
        ListView list = a.findViewById(R.id.fontListView);
        // The position doubles as the item id; the row must be laid out for getChildAt to return
        // it.
        list.performItemClick(list.getChildAt(position), position, position);
        AppFlow.idle();
    }

    private void pickColour(int colour) {
        // Finds the colour's position in the colour list Resources gives for MagicEffect.COLOR; a
        // colour that is not in the list makes get throw.
        ArrayList<MyGridInfo> colours = new Resources().getSourcePhotos(MagicEffect.COLOR, a, true);
        int pos = 0;
        while (colours.get(pos).color != colour) pos++;
        RecyclerView grid = a.findViewById(R.id.gridTextColor);
        // Scrolls first so the row is laid out; otherwise findViewHolderForAdapterPosition returns
        // null.
        grid.scrollToPosition(pos);
        AppFlow.idle();
        tap(grid.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.imgQueue));
        AppFlow.idle();
    }

    private void slide(int id, int progress) {
        SeekBar bar = a.findViewById(id);
        assertTrue(bar.isShown());
        // setProgress from code fires the bar's change listener with fromUser false, and the panel
        // still acts on it.
        bar.setProgress(progress);
        AppFlow.idle();
    }

    /** One finger from the image's centre, moved by (dx, dy) in small steps. */
    private void drag(WorkingArea.Img img, float dx, float dy) {
        float x = img.getCenterX(), y = img.getCenterY();
        long t = SystemClock.uptimeMillis();
        // Down at the centre, then ten MOVEs 30 ms apart, each adding a tenth of (dx, dy), then up
        // at 330 ms.
        touch(t, t, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) touch(t, t + 30 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        touch(t, t + 330, MotionEvent.ACTION_UP, x + dx, y + dy);
        AppFlow.idle();
    }

    /** Two fingers across the image's centre, from gap g0 to g1 while turning from d0 to d1 degrees. */
    private void twoFingers(WorkingArea.Img img, float g0, float g1, float d0, float d1) {
        long t = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        float[] p = fingers(img, g0, d0);
        touch(t, t, MotionEvent.ACTION_DOWN, p[0], p[1]);
        // The second finger goes down 10 ms later, with index 1 packed above
        // ACTION_POINTER_INDEX_SHIFT.
        touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, p);
        // 21 MOVEs from i = 0 interpolate gap and angle linearly. The fingers are placed around
        // the image's current centre each time, so they follow it as it moves.
        for (int i = 0; i <= 20; i++) {
            p = fingers(img, g0 + (g1 - g0) * i / 20, d0 + (d1 - d0) * i / 20);
            touch(t, t + 100 + 30 * i, MotionEvent.ACTION_MOVE, p);
        }
        // Finger 2 lifts at 800 ms, then finger 1 lifts alone.
        touch(t, t + 800, MotionEvent.ACTION_POINTER_UP | second, p);
        touch(t, t + 810, MotionEvent.ACTION_UP, p[0], p[1]);
        AppFlow.idle();
    }

    private static float[] fingers(WorkingArea.Img img, float gap, float degrees) {
        // The fingers sit on a line through the centre at the given angle, gap / 2 on each side:
        // gap 80 at 90 degrees puts them at (cx, cy - 40) and (cx, cy + 40).
        float dx = (float) (gap / 2 * Math.cos(Math.toRadians(degrees))), dy = (float) (gap / 2 * Math.sin(Math.toRadians(degrees)));
        return new float[]{img.getCenterX() - dx, img.getCenterY() - dy, img.getCenterX() + dx, img.getCenterY() + dy};
    }

    /** One touch event on the canvas with a finger at each (x, y). */
    private static void touch(long down, long t, int action, float... xy) {
        int n = xy.length / 2;
        int[] ids = new int[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = coords[i].size = 1;
        }
        // Uses the pointer-id overload of obtain: metaState 0, precision 1, device, edge flags,
        // source and flags all 0, sent straight to the WorkingArea.
        EditorExteActivity.workArea.dispatchTouchEvent(MotionEvent.obtain(down, t, action, n, ids, coords, 0, 1, 1, 0, 0, 0, 0));
    }

    // ---- what the canvas holds and shows ----

    private static int images(int type) {
        int n = 0;
        // Counts images of one resourceType: 2 for texts, 4 for the cursor.
        for (WorkingArea.Img img : EditorExteActivity.workArea.images) n += img.resourceType == type ? 1 : 0;
        return n;
    }

    private static TextOptions options() {
        WorkingArea.Img img = EditorExteActivity.workArea.getLastImageByType(2);
        assertNotNull("a text on the canvas", img);
        return (TextOptions) img.characteristic;
    }

    /** How many pixels of the canvas p picks. */
    private static int count(IntPredicate p) {
        // Index 256 of the histogram holds the total.
        return alphas(p)[256];
    }

    /** The most common alpha among the pixels of the canvas that p picks. */
    private static int alphaOf(IntPredicate p) {
        int[] seen = alphas(p);
        int most = 0;
        // Mode of the histogram; ties keep the lower alpha, and when nothing is picked the result
        // is 0.
        for (int i = 1; i < 256; i++) most = seen[i] > seen[most] ? i : most;
        return most;
    }

    private static int[] alphas(IntPredicate p) {
        Bitmap b = AppFlow.capture(EditorExteActivity.workArea);
        // 257 slots: one per alpha 0..255, plus the total at 256.
        int[] seen = new int[257];
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                if (p.test(c)) {
                    seen[Color.alpha(c)]++;
                    seen[256]++;
                }
            }
        }
        return seen;
    }
}
