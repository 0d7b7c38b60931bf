/*
 * Keeps the editor's session in static fields that screens read and write directly: tool codes,
 * current text, font, colours, frame, counts of placed objects and the finished bitmap.
 * resetToDefaults puts a subset of them, along with WorkingArea's statics, back to their start
 * values, and clearAllBitmaps frees the finished image. The single instance carries only
 * CURRENT_COLLAGE and that method.
 */
package com.SytaRix.Help.Miscellaneous;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.SytaRix.Comp.WorkingArea;

/**
 * Process-wide editor state. Main menu types lie in -2..8 and tool row actions outside it; sorting
 * by value gives the toolbar order (background, frame, aspect; add, edit, trash, flip; brush,
 * draw colour, eraser, undo, redo, clear).
 */
public class MagicEffect {

    /**
     * The three groups of codes start at 0, 10 and 20, so no tool row code collides with a main
     * menu code.
     */
    public static final int FILTER = 0, FORMAT = 1, BACKGROUND = 2, FRAME = 3, TEXT = 4, ASPECT = 5,
            STICKERS = 6, DRAW = 7, COLOR = 8;
    public static final int ADD = 10, EDIT = 11, TRASH = 12, FLIPX = 13, FLIPY = 14, DUPLICATE = 15;
    public static final int BRUSH = 20, DRAW_COLOR = 21, ERASE = 22, UNDO = 23, REDO = 24, CLEAR = 25;
    public static final int ERASER_FIRST = 2;
    public static final int MAX_PHOTOS = 10;

    public static boolean LOADING = true, LOADING_HIDE, isCameraOn, FIRST_ERASER, scratchEditor;
    public static int counter, countTop;
    public static String[] allPaths;
    public static Bitmap finishBitmap;
    public static boolean backFromEditor, backFromFinish, backFromMain, isStartedFromEditor, WANT_TO_ADD_NEW_IMAGES;
    public static int KEYBOARD_MAX, CURRENT_KEYBOARD_TOP;

    public static String CURRENT_ASPECT = "1:1";
    public static String CURRENT_TEXT = "Sample text";
    public static String CURRENT_FONT, DEFAULT_FONT;
    public static String CURRENT_STICKER = "";
    public static String selectedPath;
    public static int CURRENT_FONT_POSITION;
    public static int CURRENT_TEXT_COLOR = Color.WHITE, CURRENT_OUTLINE_COLOR = Color.BLACK, DEFAULT_OUTLINE_COLOR = Color.BLACK;
    public static final float DEFAULT_OUTLINE_WIDTH = 2;
    public static float CURRENT_OUTLINE_WIDTH = DEFAULT_OUTLINE_WIDTH;
    public static int CURRENT_BACKGROUND, CURRENT_COLLAGE_TEXTURE;
    public static boolean IS_COLLAGE_TEXTURE_SELECT, IS_TEXTURE_SELECT;
    public static int CURRENT_DRAW_COLOR = Color.BLACK, SELECTED_DRAW_COLOR;
    public static int CURRENT_BRUSH_STROKE, CURRENT_ERASE_STROKE;
    /**
     * Starts at -1, and resetToDefaults sets it back to -1, while SELECTED_FRAME_RESOURCE goes
     * back to 0.
     */
    public static int CURRENT_FRAME_RESOURCE = -1, SELECTED_FRAME_RESOURCE;
    public static int NUM_OF_SELECTED_IMAGES, NUM_OF_STICKERS, NUM_OF_TEXT, NUM_OF_FRAMES;
    public static boolean isDialogUp, isDialogFrameUp, changeAspect, dontDrawText;

    private static MagicEffect ourInstance;
    public int CURRENT_COLLAGE;

    public static MagicEffect getInstance() {
        if (ourInstance == null) {
            ourInstance = new MagicEffect();
        }
        return ourInstance;
    }

    public void clearAllBitmaps() {
        // Recycling and then clearing the field makes a second call do nothing and keeps a
        // recycled bitmap from being handed out again.
        if (finishBitmap != null) {
            finishBitmap.recycle();
            finishBitmap = null;
        }
    }

    /**
     * Puts back the start value of every static a new editing session reads, so a second photo
     * is edited like the first.
     */
    public static void resetToDefaults() {
        // Counts of placed images, stickers, texts and frames restart at 0; ErasingArea.addImage
        // raises NUM_OF_SELECTED_IMAGES for each photo it loads.
        NUM_OF_SELECTED_IMAGES = NUM_OF_STICKERS = NUM_OF_TEXT = NUM_OF_FRAMES = 0;
        CURRENT_TEXT = "Sample text";
        CURRENT_STICKER = "";
        CURRENT_FRAME_RESOURCE = -1;
        SELECTED_FRAME_RESOURCE = 0;
        CURRENT_OUTLINE_WIDTH = DEFAULT_OUTLINE_WIDTH;
        CURRENT_DRAW_COLOR = Color.BLACK;
        SELECTED_DRAW_COLOR = 0;
        selectedPath = null;
        isDialogUp = isDialogFrameUp = changeAspect = dontDrawText = false;
        IS_COLLAGE_TEXTURE_SELECT = false;
        // WorkingArea's fields are static, so they outlive its views and are reset here as well;
        // LOADING, isCameraOn, counter, CURRENT_ASPECT, the font, the text colours and the
        // background are not touched.
        WorkingArea.firstCanvasInit = true;
        WorkingArea.DRAW_MODE = false;
        WorkingArea.lookAtLastValues = false;
        WorkingArea.isImageSelected = false;
        WorkingArea.firstInit = false;
        WorkingArea.isFirstText = true;
    }
}
