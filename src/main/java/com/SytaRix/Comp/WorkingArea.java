/*
 * Builds a collage editor as an Android View. It holds a list of Img layers (photos, an optional
 * frame, stickers, text and a cursor) and draws them in a fixed order by type. Above them sits a
 * freehand drawing and erasing layer, kept in an offscreen bitmap, with undo and redo stacks of
 * paths and paints. Touches go to the stroke handlers while the static DRAW_MODE is set; otherwise
 * they go to a MultiTouchController, which works through the interface methods here to select,
 * move, scale and rotate layers. Positions pass through shared static fields (lastX, lastY,
 * lastScaleX, lastScaleY, lastAngle, lookAtLastValues, firstInit), so callers must set them before
 * an Img.load or setPos call. Photos from paths are decoded off the UI thread by InitTask and
 * added to the list only in onPostExecute.
 */
package com.SytaRix.Comp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.SytaRix.EditorExteActivity;
import com.SytaRix.Help.Miscellaneous.ExifUtil;
import com.SytaRix.Help.Miscellaneous.Frame;
import com.SytaRix.Help.Miscellaneous.ImageHelper;
import com.SytaRix.Help.Miscellaneous.MagicEffect;
import com.SytaRix.Help.Miscellaneous.MultiTouchController;
import com.SytaRix.Help.text.TextOptions;
import com.SytaRix.Model.Constants;
import com.SytaRix.R;

import java.util.ArrayList;
import java.util.Arrays;

public class WorkingArea extends View implements MultiTouchController.MultiTouchObjectCanvas<WorkingArea.Img> {

    /**
     * True after setErase and false after setDraw. touch_up, onClickUndo and onClickRedo use it to
     * decide which paint setup to restore, and onDraw shows the live path only when it is false.
     */
    public boolean eraser;
    /**
     * List order is the z-order within each type: onDraw draws each type in list order, and the
     * selection methods move the chosen item to the end. clearWorkArea sets it to null, and the
     * methods that null-check it then skip their work.
     */
    public ArrayList<Img> images = new ArrayList<Img>();

    /**
     * Static; setScale overwrites it with widthPixels / 10 - 10, for example 1080 / 10 - 10 = 98.
     * Img.setPos rejects a move that would leave less than this margin of the image inside the
     * container.
     */
    private static float SCREEN_MARGIN = 100;

    /**
     * Static, so it is shared by every instance. When true, onTouchEvent feeds pointer 0 into the
     * stroke handlers, and getDraggableObjectAtPoint and selectObject do nothing.
     */
    public static boolean DRAW_MODE = false;
    /**
     * Density-based factor set by setScale; Img.load multiplies it into the target decode sizes.
     */
    float scale = 0;
    Context context;
    /**
     * Id of the selected Img, matched against Img.id; it is -1 until something is selected.
     */
    public int currentImageId = -1;
    /**
     * Incremented before each new Img is created, so ids are positive and grow over the life of
     * the view.
     */
    protected int nextImageID = 0;
    /**
     * Draws into bitmap. onSizeChanged, onClickUndo and onClickRedo replace it together with
     * bitmap, so the two always point at the same pixels.
     */
    public Canvas mCanvas;
    private Bitmap bitmap;
    /**
     * Scratch bitmap for makeBitmapByText, which recycles it and sets it back to null at the end
     * of each call.
     */
    Bitmap bmpForText;
    /**
     * Set true by touch_up and false by touch_start. While it is true, every onDraw draws the
     * newest stored path into the bitmap again.
     */
    public boolean touchUp;
    public Paint paint;
    /**
     * paths and paints are parallel lists: path i is drawn with paint i. Undo and redo move one
     * entry of each together, which keeps the indexes paired.
     */
    public ArrayList<Path> paths;
    public ArrayList<Path> undonePaths;
    public ArrayList<Paint> paints;
    public ArrayList<Paint> undonePaints;
    /**
     * The stroke in progress. touch_up stores this object in paths and then starts a fresh Path,
     * so a stored path is never changed again.
     */
    public Path path;
    EditorExteActivity editorExteActivity;
    OnSelectInterface listener;

    /**
     * The last accepted position. It is written by Img.setPos and the select methods, or seeded by
     * callers before a load. setPos falls back to these values when it rejects a move.
     */
    public static float lastX = 0, lastY = 0;
    public static float lastScaleX = 1, lastScaleY = 1;
    public static float lastAngle = 0;
    /**
     * One-shot flag. The next Img.load reads the last* values instead of its defaults and then
     * clears the flag.
     */
    public static boolean lookAtLastValues = false;
    public static boolean isImageSelected = false;
    /**
     * True only while InitTask lays photos out in a grid. While set, Img.load fits each photo to a
     * grid cell and Img.setPos skips its scale limits.
     */
    public static boolean firstInit = false;

    public Paint bitmapPaint;

    public float mX, mY;

    private static final float TOUCH_TOLERANCE = 8;
    /**
     * Static, so only the first size change in the process (or a view with no bitmap yet)
     * allocates the drawing bitmap.
     */
    public static boolean firstCanvasInit = true;
    /**
     * True until makeBitmapByText adds the first text image. After that, calls to makeBitmapByText
     * rebuild the topmost text image instead of adding another.
     */
    public static boolean isFirstText = true;

    /**
     * The TYPE_FRAME Img currently in images, or null. onDraw draws it between photos and
     * stickers.
     */
    public Img frame;
    /**
     * Values of Img.resourceType. They decide the draw order in onDraw and the hit-test priority
     * in getDraggableObjectAtPoint.
     */
    public static final int TYPE_STICKER = 0, TYPE_PHOTO = 1, TYPE_TEXT = 2, TYPE_FRAME = 3, TYPE_CURSOR = 4;

    /**
     * Grid cell size computed by InitTask; Img.load scales each photo so it covers one cell.
     */
    protected static float imageWidth = 0, imageHeight = 0;

    /**
     * Bit flags tested with & against UIMode.
     */
    private static final int UI_MODE_ROTATE = 1, UI_MODE_ANISOTROPIC_SCALE = 2;

    /**
     * Both other constructors end up here through this(...) and then repeat the same setup, so any
     * field added here should be set there as well.
     */
    public WorkingArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        setScale();
        frame = null;
        path = new Path();
        paint = new Paint();

        paths = new ArrayList<Path>();
        undonePaths = new ArrayList<Path>();
        paints = new ArrayList<Paint>();
        undonePaints = new ArrayList<Paint>();
    }

    public void setEditorExteActivity(EditorExteActivity editorExteActivity) {
        this.editorExteActivity = editorExteActivity;
    }

    public WorkingArea(Context context) {
        this(context, null);
        this.context = context;
        frame = null;
        paths = new ArrayList<Path>();
        undonePaths = new ArrayList<Path>();
        paints = new ArrayList<Paint>();
        undonePaints = new ArrayList<Paint>();
    }

    public void setListener(OnSelectInterface imgSelectListener) {
        this.listener = imgSelectListener;
    }

    /**
     * Works out the screen diagonal in inches as the pixel width and height divided by dpi. For
     * example, 1080x1920 at 480 dpi gives 2.25 x 4 in, a diagonal of about 4.6, so scale stays at
     * density (3.0). A diagonal over 6 uses density x 1.5, and one over 9 uses density x 2.
     */
    public void setScale() {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        double wi = (double) metrics.widthPixels / (double) metrics.densityDpi;
        double hi = (double) metrics.heightPixels / (double) metrics.densityDpi;
        double x = Math.sqrt(wi * wi + hi * hi);
        scale = metrics.density;
        if (x > 9) {
            scale = metrics.density * 2f;
        } else if (x > 6) {
            scale = (float) (metrics.density * 1.5);
        }
        // Integer division: a 1080 px wide screen gives 108 - 10 = 98.
        SCREEN_MARGIN = metrics.widthPixels / 10 - 10;
    }

    /**
     * Runs the three-argument constructor first, so setScale and the list setup happen twice.
     */
    public WorkingArea(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        setScale();
        frame = null;
        path = new Path();
        paint = new Paint();

        paths = new ArrayList<Path>();
        undonePaths = new ArrayList<Path>();
        paints = new ArrayList<Paint>();
        undonePaints = new ArrayList<Paint>();
    }

    /**
     * Recycles every image bitmap and the drawing bitmap, empties the undo and redo stacks, and
     * then sets images to null. After this call, onDraw skips the image layers.
     */
    public void clearWorkArea() {
        unloadImages();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (path != null) {
            paths.clear();
        }
        if (paints != null) {
            paints.clear();
        }
        if (undonePaths != null) {
            undonePaths.clear();
        }
        if (undonePaints != null) {
            undonePaints.clear();
        }
        if (images != null) {
            images.clear();
        }
        images = null;
    }

    /**
     * Size of the area the collage fills. InitTask divides it into grid cells, so it must be set
     * before init is called.
     */
    public float centerContainerWidth, centerContainerHeight;

    public void setCenterContainerWidth(float width) {
        centerContainerWidth = width;
    }

    public void setCenterContainerHeight(float height) {
        centerContainerHeight = height;
    }

    /**
     * Runs InitTask on the thread pool, so several inits can run in parallel. rez holds the number
     * of grid columns and rows, or null for no grid.
     */
    public void init(ArrayList<String> paths, int[] rez) {
        new InitTask(paths, rez).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                (Boolean[]) null);
    }

    /**
     * Decodes the photos at the given paths in doInBackground. It publishes them to the view only
     * in onPostExecute, so images is changed only on the UI thread.
     */
    public class InitTask extends AsyncTask<Boolean, Void, Boolean> {

        ArrayList<String> imagesPath;
        /**
         * rez[0] is the number of columns and rez[1] the number of rows. A value of zero or less
         * counts as one cell along that axis.
         */
        int rez[];
        // Filled and loaded off the UI thread; onPostExecute adds it to the view's list.
        ArrayList<Img> images = new ArrayList<Img>();

        public InitTask(ArrayList<String> paths, int rez[]) {
            imagesPath = paths;
            this.rez = rez;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

            Resources r = context.getResources();

            if (imagesPath != null) {
                // The id counter moves once before the loop and once after each image, so the
                // first photo of a batch skips one id.
                nextImageID++;
                if (rez != null) {
                    // Only a call with a grid turns on grid fitting for Img.load and turns off the
                    // scale limits in setPos.
                    firstInit = true;
                }
                for (int i = 0; i < imagesPath.size(); i++) {

                    images.add(new Img(nextImageID, imagesPath.get(i), -1, r,
                            TYPE_PHOTO, imagesPath.get(i)));
                    nextImageID++;
                }

            }

            int size = images.size();

            ArrayList<Pair<Integer, Integer>> centerPoints = new ArrayList<Pair<Integer, Integer>>();

            // Cell centres are listed column by column. For example, a 1000x600 container with rez
            // {2, 3} gives cells of 500x200 and centres (250,100), (250,300), (250,500),
            // (750,100), (750,300), (750,500).
            if (firstInit && rez != null) {
                imageWidth = (rez[0] > 0 ? centerContainerWidth / rez[0]
                        : centerContainerWidth);
                imageHeight = (rez[1] > 0 ? centerContainerHeight / rez[1]
                        : centerContainerHeight);

                for (int i = 0; i < (rez[0] > 0 ? rez[0] : 1); i++) {
                    for (int j = 0; j < (rez[1] > 0 ? rez[1] : 1); j++) {
                        Pair<Integer, Integer> pair = new Pair<Integer, Integer>(
                                (int) (imageWidth / 2 + i * imageWidth),
                                (int) (imageHeight / 2 + j * imageHeight));
                        centerPoints.add(pair);
                    }
                }
                // Image i goes to cell i modulo the number of cells, so with 6 cells the seventh
                // photo shares the first cell. Setting lastX, lastY and lookAtLastValues just
                // before load makes that load use this centre.
                for (int i = 0; i < size; i++) {
                    Pair<Integer, Integer> cell = centerPoints.get(i % centerPoints.size());
                    lastX = cell.first;
                    lastY = cell.second;
                    lookAtLastValues = true;
                    images.get(i).load(r);
                }
            } else {
                for (int i = 0; i < size; i++) {
                    images.get(i).load(r);
                }
            }

            // Cleared after the batch so later loads and moves use the normal placement and scale
            // limits.
            firstInit = false;
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (imagesPath != null) {
                paint = new Paint();
                path = new Path();
                bitmapPaint = new Paint(Paint.DITHER_FLAG);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            WorkingArea.this.images.addAll(images);
            if (WorkingArea.this.images.size() > 0) {
                selectLastImageByType(TYPE_PHOTO);
            }
            invalidate();
            editorExteActivity.progressBar.setVisibility(View.GONE);
            editorExteActivity.progressBar.clearAnimation();
        }

        @Override
        protected void onCancelled() {
        }
    }

    public int getNumOfImages() {
        return images.size();
    }

    public Img getImage(int ind) {
        return images.get(ind);
    }

    /**
     * Returns the replaced image without unloading it, so the caller owns its bitmaps.
     */
    public Img changeImageAt(int ind, Img picture) {
        Img imgBack = images.get(ind);
        images.set(ind, picture);
        return imgBack;
    }

    /**
     * Recycles each image's bitmaps but leaves the entries in the list, where they draw nothing
     * until they are loaded again.
     */
    public void unloadImages() {
        if (images != null) {
            int size = images.size();
            for (int i = 0; i < size; i++) {
                images.get(i).unload();
            }
        }
    }

    public void loadImages(int[] rez) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (images != null) {
            int size = images.size();
            // While saving, every image is drawn from its own bitmap, without a selection border.
            if (EditorExteActivity.SAVE) {
                resetStickerStroke();
            }
            for (int i = 0; i < size; i++) {
                if (images.get(i).resourceType == TYPE_PHOTO) {
                    images.get(i).draw(canvas);
                }
            }

            // draw frame
            if (frame != null) {
                frame.draw(canvas);
            }

            // draw stickers
            for (int i = 0; i < size; i++) {
                if (images.get(i).resourceType == TYPE_STICKER) {
                    images.get(i).draw(canvas);
                }
            }

            // draw text
            for (int i = 0; i < size; i++) {
                if (images.get(i).resourceType == TYPE_TEXT) {
                    images.get(i).draw(canvas);
                }
            }

            // draw cursor -> must be top
            for (int i = size - 1; i >= 0; i--) {
                if (images.get(i).resourceType == TYPE_CURSOR) {
                    images.get(i).draw(canvas);
                    break;
                }
            }

        }
        // Set by undo and redo after they allocate an empty bitmap. Every stored path is replayed
        // into that bitmap once, and the flag is then cleared so later frames add only the newest
        // stroke.
        if (this.drawAll) {
            int pathsSize = paths.size();
            for (int i = 0; i < pathsSize; i++) {
                mCanvas.drawPath(paths.get(i), paints.get(i));
            }
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            this.drawAll = false;
        } else {
            // touch_up has already drawn this path, but it is drawn again into the bitmap on each
            // frame until the next touch starts.
            if (touchUp) {
                if (paths.size() > 0) {
                    mCanvas.drawPath(paths.get(paths.size() - 1),
                            paints.get(paints.size() - 1));
                }
            }
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            }

            // The stroke in progress is shown on the screen canvas only when drawing. Eraser
            // strokes go straight into mCanvas in touch_start and touch_move, because a CLEAR
            // paint drawn on the screen canvas would not show what has been erased.
            if (!eraser) {
                canvas.drawPath(path, paint);
            }
        }
    }

    /**
     * Restores each sticker's bitmap from nativeBitmap, mirrored by its flip flags, and shows every
     * other image's own bitmap again, so the red selection border is not drawn while saving.
     */
    private void resetStickerStroke() {
        int size = images.size();
        for (int i = 0; i < size; i++) {
            if (images.get(i).resourceType == TYPE_STICKER) {
                Bitmap img = images.get(i).nativeBitmap;
                Matrix m = new Matrix();
                // A -1 scale mirrors the axis. Rebuilding from nativeBitmap means a sticker's
                // shown bitmap always starts from its original pixels, with its flips applied.
                m.setScale(images.get(i).flipX ? -1 : 1, images.get(i).flipY ? -1 : 1);
                images.get(i).b = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), m, true);
                images.get(i).drawable = new BitmapDrawable(getResources(),
                        images.get(i).b);
            } else if (images.get(i).b != null) {
                // Other types get a drawable from their own b again, which drops any bordered copy
                // made by drawSelectObj.
                images.get(i).drawable = new BitmapDrawable(getResources(), images.get(i).b);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        if (DRAW_MODE) {
            float xx = event.getX(0);
            float yy = event.getY(0);

            int action = event.getAction();
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                touch_start(xx, yy);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(xx, yy);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
            }

            return multiTouchController.onTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN && images != null) {
            for (int i = images.size() - 1; i >= 0; i--) {
                Img img = images.get(i);
                if (img.resourceType != TYPE_FRAME) {
                    if (img.containsPoint(x, y)) {
                        return multiTouchController.onTouchEvent(event);
                    }
                }
            }
        }
        return multiTouchController.onTouchEvent(event);
    }

    private void touch_start(float x, float y) {
        // Starting a stroke shows the trash icon on the drawing tool, enables undo and disables
        // redo. It also clears the redo stacks, because a new stroke ends the redo history.
        ImageView imgView = editorExteActivity.getImageViewByNumber(
                Constants.drawResIDs.size(), false);
        imgView.setImageResource(getResources().getIdentifier(
                "icon_trash", "drawable", editorExteActivity.getPackageName()));
        touchUp = false;
        undonePaths.clear();
        undonePaints.clear();
        editorExteActivity.toolOption4.setImageResource(context
                .getResources().getIdentifier("icon_undo_button", "drawable",
                        context.getPackageName()));
        editorExteActivity.toolOption5.setImageResource(context
                .getResources().getIdentifier("icon_redo_button_disabled",
                        "drawable", context.getPackageName()));
        path.reset();
        path.moveTo(x, y);
        // The tiny quad from (x, y) to (x + 1, y + 1) gives the path a length, so a tap with no
        // movement still leaves a round dot.
        path.quadTo(x, y, x + 1, y + 1);
        // The eraser paint carries CLEAR mode from setErase. A filled circle of half the erase
        // width clears a round spot under the finger at once; the style then goes back to STROKE
        // for the lines.
        if (eraser) {
            paint.setStyle(Paint.Style.FILL);
            mCanvas.drawCircle(x, y, MagicEffect.CURRENT_ERASE_STROKE / 2f, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
        mX = x;
        mY = y;
    }

    /**
     * Each step uses the previous point as the control point and the midpoint as the end, which
     * smooths the curve. For example, from (100,100) to (110,104), dx is 10, which is at least 8,
     * so the curve ends at (105,102). Smaller moves are ignored until the tolerance is reached.
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (eraser) {
            // The eraser uses a 2 px threshold and also draws each segment straight into mCanvas,
            // so pixels clear while the finger moves.
            if (dx >= 2 || dy >= 2) {
                mCanvas.drawLine(mX, mY, x, y, paint);
                path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
            }
        } else if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up() {
        // Ends the path at the last accepted point, draws it into the bitmap, and stores it with a
        // copy of the paint. A copy is needed because setErase changes the shared paint in place,
        // and the stored stroke must keep its own colour, width and mode when undo or redo replays
        // it.
        touchUp = true;
        path.lineTo(mX, mY);

        mCanvas.drawPath(path, paint);

        paths.add(path);

        Paint newPaint = new Paint();
        newPaint.setStyle(paint.getStyle());
        newPaint.setAntiAlias(true);
        newPaint.setDither(true);
        newPaint.setStrokeJoin(Paint.Join.ROUND);
        newPaint.setStrokeCap(Paint.Cap.ROUND);

        newPaint.setXfermode(paint.getXfermode());
        newPaint.setAlpha(paint.getAlpha());
        newPaint.setColor(paint.getColor());
        newPaint.setStrokeWidth(paint.getStrokeWidth());
        paints.add(newPaint);

        // A new Path object keeps the stored one from being reset by the next touch_start.
        path = new Path();
        if (eraser) {
            setErase();
        } else {
            setDraw();
        }
    }

    /**
     * Needs bitmap to exist. It allocates an empty bitmap of the same size, moves the newest
     * undone path and paint back, and sets drawAll so onDraw replays every stored stroke into the
     * new bitmap.
     */
    public void onClickRedo() {
        if (!eraser) {
            setDraw();
        } else {
            setErase();
        }
        if (undonePaths.size() > 0) {

            bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(bitmap);
            paths.add(undonePaths.remove(undonePaths.size() - 1));
            paints.add(undonePaints.remove(undonePaints.size() - 1));
            // Redo is greyed out once its stack is empty; undo is always enabled after a redo.
            if (undonePaths.size() == 0) {
                editorExteActivity.toolOption5.setImageResource(context
                        .getResources().getIdentifier(
                                "icon_redo_button_disabled", "drawable",
                                context.getPackageName()));
            }
            editorExteActivity.toolOption4.setImageResource(context
                    .getResources().getIdentifier("icon_undo_button",
                            "drawable", context.getPackageName()));
            drawAll = true;
            invalidate();
        }
    }

    boolean drawAll = false;
    /**
     * One-shot flag that lets addImage show its limit toast only once, until a later successful
     * add sets it back to true.
     */
    boolean toast = true;

    public void onClickUndo() {

        if (paths.size() > 0) {
            bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(bitmap);
            undonePaths.add(paths.remove(paths.size() - 1));
            undonePaints.add(paints.remove(paints.size() - 1));
            if (paths.size() == 0) {
                editorExteActivity.toolOption4.setImageResource(context
                        .getResources().getIdentifier(
                                "icon_undo_button_disabled", "drawable",
                                context.getPackageName()));
            }
            editorExteActivity.toolOption5.setImageResource(context
                    .getResources().getIdentifier("icon_redo_button",
                            "drawable", context.getPackageName()));
            drawAll = true;
            invalidate();
        }
        // Restores the paint for the current mode even when there was nothing to undo.
        if (!eraser) {
            setDraw();
        } else {
            setErase();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // firstCanvasInit is static, so only the first size change in the process, or one of a view
        // without an offscreen bitmap yet, creates it. Later resizes keep using that bitmap.
        if (firstCanvasInit || bitmap == null) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(bitmap);
            firstCanvasInit = false;
        }
    }

    /**
     * Builds a new paint from the current MagicEffect colour and brush width. A null Xfermode
     * means strokes paint normally rather than clearing.
     */
    public void setDraw() {
        DRAW_MODE = true;
        eraser = false;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(MagicEffect.CURRENT_DRAW_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setStrokeWidth(MagicEffect.CURRENT_BRUSH_STROKE);

        paint.setXfermode(null);
    }

    /**
     * Changes the existing paint in place. CLEAR mode makes the covered pixels of the drawing
     * bitmap transparent, so the image layers under it show through.
     */
    public void setErase() {
        DRAW_MODE = true;
        eraser = true;
        paint.setXfermode(null);
        paint.setAlpha(0);
        paint.setColor(Color.TRANSPARENT);
        paint.setStrokeWidth(MagicEffect.CURRENT_ERASE_STROKE);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    // Multitouch stuff part
    @Override
    public Img getDraggableObjectAtPoint(MultiTouchController.PointInfo touchPoint) {

        int size = images.size();
        if (!DRAW_MODE) {
            float x = touchPoint.getX();
            float y = touchPoint.getY();
            for (int i = size - 1; i >= 0; i--) {
                if (images.get(i).resourceType == TYPE_TEXT) {
                    Img im = images.get(i);

                    if (im.containsPoint(x, y)) {
                        images.remove(im);
                        images.add(im);
                        EditorExteActivity.startFromEditText = true;
                        editorExteActivity.hidenEdit.setText(((TextOptions) im.characteristic).text);
                        editorExteActivity.hidenEdit
                                .setSelection(editorExteActivity.hidenEdit
                                        .getText().toString().length());
                        return im;
                    }
                }
            }

            for (int i = size - 1; i >= 0; i--) {
                if (images.get(i).resourceType == TYPE_STICKER) {
                    Img im = images.get(i);
                    if (im.containsPoint(x, y)) {
                        return im;
                    }
                }
            }

            // This pass covers photos, cursors and text again; frames are never returned, so a
            // touch can't move the frame.
            for (int i = size - 1; i >= 0; i--) {
                if ((images.get(i).resourceType != TYPE_STICKER && images
                        .get(i).resourceType != TYPE_FRAME)) {
                    Img im = images.get(i);

                    if (im.containsPoint(x, y)) {
                        return im;
                    }
                }
            }

            return null;
        }
        return null;

    }

    public boolean isImageSelected() {
        return isImageSelected;
    }

    public void setIsImageSelected(boolean mIsImageSelected) {
        isImageSelected = mIsImageSelected;
    }

    /**
     * Linear search by id; returns null when nothing has currentImageId, for example after the
     * selected image was removed.
     */
    public Img getSelectedImage() {
        for (Img img : images) {
            if (img.id == currentImageId) {
                return img;
            }
        }
        return null;
    }

    /**
     * Selects the topmost non-frame image: it tells the listener, moves the image to the end, and
     * copies its position into the last* statics so a later rejected setPos falls back to it.
     * Returns null when only frames or nothing remain.
     */
    public Img selectLastImage() {
        int size = images.size();
        for (int m = size - 1; m >= 0; m--) {
            Img im = images.get(m);
            if (im.resourceType != TYPE_FRAME) {
                currentImageId = im.id;
                if (listener != null) {
                    listener.onSelectImage(currentImageId);
                }
                images.remove(im);
                images.add(im);
                if (im.path != null) {
                    MagicEffect.selectedPath = im.path;
                }
                lastX = im.getCenterX();
                lastY = im.getCenterY();
                lastScaleX = im.getScaleX();
                lastScaleY = im.getScaleY();
                lastAngle = im.getAngle();
                WorkingArea.isImageSelected = true;
                return im;
            }
        }
        return null;
    }

    /**
     * Same steps as selectLastImage, limited to one resourceType.
     */
    public Img selectLastImageByType(int type) {
        int size = images.size();
        for (int m = size - 1; m >= 0; m--) {
            Img im = images.get(m);
            if (im.resourceType == type) {
                currentImageId = im.id;
                if (listener != null) {
                    listener.onSelectImage(currentImageId);
                }
                images.remove(im);
                images.add(im);
                if (im.path != null) {
                    MagicEffect.selectedPath = im.path;
                }
                lastX = im.getCenterX();
                lastY = im.getCenterY();
                lastScaleX = im.getScaleX();
                lastScaleY = im.getScaleY();
                lastAngle = im.getAngle();
                WorkingArea.isImageSelected = true;
                return im;
            }
        }
        return null;
    }

    @Override
    public void selectObject(Img im, MultiTouchController.PointInfo touchPoint) {
        if (!DRAW_MODE) {
            currTouchPoint.set(touchPoint);
            if (im != null) {
                currentImageId = im.id;
                if (listener != null) {
                    listener.onSelectImage(currentImageId);
                }
                Img newImg = drawSelectObj(im);
                images.remove(im);
                images.add(newImg);
                if (im.path != null) {
                    MagicEffect.selectedPath = im.path;
                }
                lastX = im.getCenterX();
                lastY = im.getCenterY();
                lastScaleX = im.getScaleX();
                lastScaleY = im.getScaleY();
                lastAngle = im.getAngle();
                WorkingArea.isImageSelected = true;
                if (im.resourceType == TYPE_PHOTO) {
                    MagicEffect.selectedPath = im.path;
                    EditorExteActivity.permissionToCloseTextOptions = true;
                } else if (im.resourceType == TYPE_STICKER) {
                    EditorExteActivity.permissionToCloseTextOptions = true;
                    editorExteActivity.populateStickerFooter();
                    // A sticker's characteristic holds its name as a String, which becomes the
                    // current sticker choice.
                    if (im.characteristic != null) {
                        MagicEffect.CURRENT_STICKER = (String) im.characteristic;
                    }
                } else if (im.resourceType == TYPE_TEXT) {
                    // When the keyboard is hidden, the cursor is told to go back to its last place
                    // and the current text is taken from this image's options.
                    if (!EditorExteActivity.isKeyboardVisible) {
                        EditorExteActivity.cursorLookAtLastPlace = true;
                        MagicEffect.CURRENT_TEXT = ((TextOptions) im.characteristic).text;
                    }
                    editorExteActivity.onTextSelected();
                }
            }
            invalidate();
        }

    }

    /**
     * Rebuilds every sticker's shown bitmap (resetStickerStroke), which removes old borders. It
     * then paints a 2 px red border into a copy of the chosen image's bitmap.
     */
    private Img drawSelectObj(Img im) {
        resetStickerStroke();
        // The border goes into a copy, so b keeps its plain pixels and a later resetStickerStroke
        // can remove the border by building a new drawable from b.
        Bitmap bm = Bitmap.createBitmap(im.b);
        Canvas c = new Canvas(bm);
        Paint p = new Paint();
        p.setColor(Color.RED);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2);
        c.drawRect(0, 0, bm.getWidth(), bm.getHeight(), p);
        im.drawable = new BitmapDrawable(getResources(), bm);
        return im;
    }

    /**
     * Returns the topmost image of any type, or null when the list is empty.
     */
    public Img getLastImage() {
        if (images.size() > 0) {
            return images.get(images.size() - 1);
        }
        return null;
    }

    /**
     * Searches from the top, so the most recently added or selected image of the type is found
     * first.
     */
    public Img getLastImageByType(int type) {
        if (images != null) {
            for (int i = images.size() - 1; i >= 0; i--) {
                if (images.get(i).resourceType == type) {
                    return images.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Matches by identity, not equals, and removes only the topmost match after recycling its
     * bitmaps. The MagicEffect counts are left as they are.
     */
    public void removeImage(Img im) {
        for (int i = images.size() - 1; i >= 0; i--) {
            if (images.get(i) == im) {
                images.get(i).unload();
                images.remove(i);
                return;
            }
        }
    }

    /**
     * Each call unloads and removes only the last image; on an empty list the clear changes
     * nothing.
     */
    public void removeAllImages() {
        if (images != null) {
            int size = images.size() - 1;
            if (size >= 0) {
                images.get(size).unload();
                images.remove(size);
            } else {
                images.clear();
            }

        }
    }

    public void removeLastImageByType(int type) {
        for (int i = images.size() - 1; i >= 0; i--) {
            if (images.get(i).resourceType == type) {
                // Cursor images are removed from the list without recycling their bitmaps.
                if (type != TYPE_CURSOR) {
                    images.get(i).unload();
                }
                images.remove(i);
                invalidate();
                return;
            }
        }
    }

    // =========================================================
    // multi touch

    private MultiTouchController<Img> multiTouchController = new MultiTouchController<Img>(
            this);

    // Pointer to the current point (and its previous state) that is used for
    // dragging. A single PointInfo object is reused and modified at every
    // step rather than creating a new one on each step.
    private MultiTouchController.PointInfo currTouchPoint = new MultiTouchController.PointInfo();

    /**
     * Set to rotate only, so the anisotropic bit is off: layers scale uniformly and can rotate.
     */
    private int UIMode = UI_MODE_ROTATE;

    @Override
    public void getPositionAndScale(Img im,
            MultiTouchController.PositionAndScale objPosAndScaleOut) {
        objPosAndScaleOut
                .set(im.getCenterX(), im.getCenterY(),
                        (UIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
                        (im.getScaleX() + im.getScaleY()) / 2, (UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,
                        im.getScaleX(), im.getScaleY(),
                        (UIMode & UI_MODE_ROTATE) != 0, im.getAngle());
    }

    @Override
    public boolean setPositionAndScale(Img im,
            MultiTouchController.PositionAndScale newImgPosAndScale,
            MultiTouchController.PointInfo touchPoint) {
        currTouchPoint.set(touchPoint);
        boolean ok = im.setPos(newImgPosAndScale);
        if (ok) {
            invalidate();
        }
        return ok;
    }

    public boolean addImage(Bitmap b, int resourceType, Object obj) {
        // && binds tighter than ||, so this is true when any one limit is reached: photos or
        // stickers at MAX_PHOTOS, or text at MAX_PHOTOS while isFirstText is still set. All three
        // counts share the same MAX_PHOTOS limit.
        if ((MagicEffect.NUM_OF_SELECTED_IMAGES >= MagicEffect.MAX_PHOTOS
                && resourceType == TYPE_PHOTO)
                || (MagicEffect.NUM_OF_STICKERS >= MagicEffect.MAX_PHOTOS
                        && resourceType == TYPE_STICKER || (MagicEffect.NUM_OF_TEXT >= MagicEffect.MAX_PHOTOS
                        && resourceType == TYPE_TEXT && isFirstText))) {
            if (toast) {
                toast = false;
                try {
                    if (resourceType == TYPE_PHOTO) {
                        Toast.makeText(context,
                                context.getString(R.string.too_many_photos),
                                Toast.LENGTH_SHORT).show();
                    } else if (resourceType == TYPE_STICKER) {
                        Toast.makeText(
                                context,
                                context.getString(R.string.TooManyStickersMessage),
                                Toast.LENGTH_SHORT).show();
                    } else if (resourceType == TYPE_TEXT) {
                        Toast.makeText(
                                context,
                                context.getString(R.string.TooManyTextMessage),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(
                            context,
                            "You have too many photos on your work area",
                            Toast.LENGTH_SHORT).show();
                }
            }

            return false;

        }
        // A successful add sets the flag again, so the next limit hit shows a toast.
        toast = true;
        nextImageID++;
        // Text options are copied, so later changes to the caller's object don't change this
        // image.
        if (resourceType == TYPE_TEXT && obj != null) {
            images.add(new Img(nextImageID, b, 0, context.getResources(),
                    resourceType, ((TextOptions) obj).copy()));
        } else {
            images.add(new Img(nextImageID, b, 0, context.getResources(),
                    resourceType, obj));
        }

        // load positions the new image from the last* values when lookAtLastValues is set,
        // otherwise at the centre.
        images.get(images.size() - 1).load(b);

        // Only sticker and photo counts change here; makeBitmapByText counts text images itself.
        if (resourceType == TYPE_STICKER) {
            MagicEffect.NUM_OF_STICKERS++;
        } else if (resourceType == TYPE_PHOTO) {
            MagicEffect.NUM_OF_SELECTED_IMAGES++;
        }

        invalidate();
        return true;
    }

    /**
     * Unloads the frame image, removes it and lowers the frame count; it does nothing when there
     * is no frame.
     */
    public void removeFrame() {
        if (frame != null) {
            removeImage(frame);
            frame = null;
            MagicEffect.NUM_OF_FRAMES--;
            invalidate();
        }
    }

    public void addFrame(Frame frame) {
        // Only one frame is kept: the previous frame leaves the list, and its bitmaps are not
        // recycled here.
        if (MagicEffect.NUM_OF_FRAMES > 0) {
            images.remove(this.frame);
            MagicEffect.NUM_OF_FRAMES--;
        }
        // A pattern frame is built from a mask: the frame resource is drawn into a blank bitmap,
        // and then a texture (or a plain colour fill) is drawn over it with SRC_IN. SRC_IN keeps
        // the texture only where the mask is opaque, so the frame shape shows the texture.
        if (frame.isPatern()) {
            Bitmap b = BitmapFactory.decodeResource(context.getResources(),
                    frame.getResource());
            if (b == null) {
                // Returns without adding a frame if decoding fails; by then any earlier frame has
                // already been taken out of the list.
                return;
            }

            Bitmap mask = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mask);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(false);

            canvas.drawBitmap(b, new Matrix(), paint);
            Matrix matrix = new Matrix();
            Bitmap textureBitmap;

            if (frame.getTextureResource() != 0) {
                Bitmap bMask = BitmapFactory.decodeResource(
                        context.getResources(), frame.getTextureResource());

                textureBitmap = EditorExteActivity.getInstance()
                        .makeFrameBM(bMask);

            } else {
                textureBitmap = Bitmap.createBitmap(b.getWidth(),
                        b.getHeight(), Bitmap.Config.ARGB_8888);
                try {
                    textureBitmap.eraseColor(frame.getColor());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(textureBitmap, matrix, paint);

            // realWidth and realHeight give setPos the frame's size, so the frame is placed at
            // (0,0) and covers that area.
            realWidth = frame.getFrameWidth();
            realHeight = frame.getFrameHeight();

            nextImageID++;

            // The Img gets its own mask copy, and load replaces b with a second copy. Both stay
            // valid after the temporary b, mask and texture bitmaps are recycled below.
            images.add(new Img(nextImageID, mask.copy(mask.getConfig(), true),
                    0, context.getResources(), TYPE_FRAME, frame));

            images.get(images.size() - 1).load(
                    mask.copy(mask.getConfig(), true));
            this.frame = images.get(images.size() - 1);
            MagicEffect.NUM_OF_FRAMES++;
            invalidate();

            if (textureBitmap != null) {
                textureBitmap.recycle();
            }
            if (b != null) {
                b.recycle();
            }
            if (mask != null) {
                mask.recycle();
            }


        } else {

            // A plain frame keeps the resource id and an empty path; load(Resources) then decodes
            // it from resources.
            realWidth = frame.getFrameWidth();
            realHeight = frame.getFrameHeight();
            nextImageID++;

            images.add(new Img(nextImageID, "", frame.getResource(),
                    context.getResources(), TYPE_FRAME, frame));

            images.get(images.size() - 1).load(context.getResources());
            this.frame = images.get(images.size() - 1);
            MagicEffect.NUM_OF_FRAMES++;
            invalidate();
        }
        // selectLastImage skips frames, so the newest frame is never the selection.
        selectLastImage();
    }

    /**
     * Finds the selected image by id, lowers the count for its type, puts the default sample text
     * back if it was text, unloads it, and notifies the listener through nothingSelected. Frames
     * and cursors change no count here.
     */
    public void removeSelected() {
        int size = images.size();
        for (int i = 0; i < size; i++) {
            if (currentImageId == images.get(i).id) {
                if (images.get(i).resourceType == TYPE_STICKER) {
                    MagicEffect.NUM_OF_STICKERS--;
                } else if (images.get(i).resourceType == TYPE_PHOTO) {
                    MagicEffect.NUM_OF_SELECTED_IMAGES--;
                } else if (images.get(i).resourceType == TYPE_TEXT) {
                    MagicEffect.NUM_OF_TEXT--;
                }

                if (images.get(i).resourceType == TYPE_TEXT) {
                    MagicEffect.CURRENT_TEXT = "Sample text";
                }
                images.get(i).unload();
                images.remove(i);
                nothingSelected();
                break;
            }
        }
    }


    /**
     * Renders text into a bitmap in two passes with the same layout: first a stroked outline in
     * the fore colour, then a fill in the back colour. It then either rebuilds the topmost text
     * image, keeping its flips, centre, scale and angle, or adds a first text image. Text over 30
     * characters or a set dontDrawText flag leaves everything unchanged.
     */
    public void makeBitmapByText(String text, int backAlpha, int backColor,
                                 String commingFont, int foreAlpha, int foreColor,
                                 float textBorderWidth, boolean firstPosition) {

        if (MagicEffect.dontDrawText) {
            return;
        }

        if (text != null) {
            if (text.length() > 30) {
                return;
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.context
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        int dpi = metrics.densityDpi;

        double wi = (double) w / (double) dpi;
        double hi = (double) h / (double) dpi;
        double diagonal = Math.sqrt((wi * wi) + (hi * hi));
        // Truncated, so a 9.7 inch diagonal counts as 9 and still doubles the text size.
        int td = (int) diagonal;
        int textSize = Integer.parseInt(context
                .getString(R.string.DefaultFontSize));
        // For example, a default size of 20 becomes 40, and 80 on screens of 9 inches or more.
        textSize *= 2;
        if (td >= 9) {
            textSize *= 2;
        }
        Paint mPaint = new Paint();
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // A fore colour of 0 means unset and gives opaque black, ignoring foreAlpha. Since
        // Color.TRANSPARENT is also 0, it falls into this case too.
        if (foreColor == 0) {
            mPaint.setColor(Color.BLACK);
        } else {
            mPaint.setColor(foreColor);
            mPaint.setAlpha(foreAlpha);
        }

        Typeface myTypeFace = null;
        // "normal", "bold" and "italic" pick styles of the default family. Any other name is
        // loaded from the fonts folder in assets, and a load error falls back to normal. A null
        // font leaves the typeface null, so the paint uses the default.
        if (commingFont != null) {
            if (commingFont.equals("normal")) {
                myTypeFace = Typeface.create(myTypeFace, Typeface.NORMAL);
            } else if (commingFont.equals("bold")) {
                myTypeFace = Typeface.create(myTypeFace, Typeface.BOLD);
            } else if (commingFont.equals("italic")) {
                myTypeFace = Typeface.create(myTypeFace, Typeface.ITALIC);
            } else {
                try {
                    myTypeFace = Typeface.createFromAsset(context.getAssets(),
                            "fonts/" + commingFont);
                } catch (Exception e) {
                    myTypeFace = Typeface.create(myTypeFace, Typeface.NORMAL);
                }
            }
        }

        mPaint.setTypeface(myTypeFace);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(textBorderWidth);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // On API levels 19 and 20 the text size is capped at 256.
        if (textSize > 256 && Build.VERSION.SDK_INT > 18
                && Build.VERSION.SDK_INT < 21) {
            textSize = 256;
        }
        mPaint.setTextSize(textSize);

        Rect mBounds = new Rect();
        // Bounds of the whole text as one run; their height sets the bitmap height and the first
        // baseline.
        mPaint.getTextBounds(text, 0, text.length(), mBounds);
        int biggestString = 0;
        String longestLine = "";
        // The longest line is counted in characters, not measured in pixels.
        for (String s : text.split("\n")) {
            if (biggestString < s.length()) {
                biggestString = s.length();
                longestLine = s;
            }
        }

        int width, height;
        Rect mBoundsForWidth = new Rect();
        // Width comes from the line with the most characters, plus textSize/2. Height is one
        // bounds-height, plus textSize for each further line (the step between lines below), plus
        // textSize/2. For example, bounds 300×40, two lines and textSize 80 give 340×160.
        mPaint.getTextBounds(longestLine, 0,
                biggestString, mBoundsForWidth);
        // An empty longest line measures zero width, so a 1x1 bitmap is used instead.
        if (mBoundsForWidth.width() == 0) {
            bmpForText = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        } else {
            try {
                width = mBoundsForWidth.width() + textSize / 2;

                height = (mBounds.height() + textSize * (text.split("\n").length - 1))
                        + textSize / 2;

                bmpForText = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_4444);

            } catch (Exception e) {
                bmpForText = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
            }
        }
        Canvas textCanvas = new Canvas(bmpForText);

        // These reduce to -left and height - bottom, which equals -top. They place the first
        // line's glyph box at (0,0), and each line is then shifted by textSize / 4. For example,
        // with left 3, top -30 and textSize 80, line one is drawn at (17, 50) and line two at (17,
        // 130).
        double textXCoordinate = mBoundsForWidth.width() / 2.0f
                - mBoundsForWidth.width() / 2.0f - mBoundsForWidth.left;
        double textYCoordinate = mBounds.height() / 2.0f
                + mBounds.height() / 2.0f - mBounds.bottom;
        int offset = 0;
        int lineIndex = 0;

        for (String line : text.split("\n")) {
            offset = textSize / 4;
            textCanvas.drawText(line, (int) textXCoordinate + offset,
                    (int) textYCoordinate + lineIndex * textSize + offset, mPaint);
            lineIndex++;
        }

        // Second pass: the same positions, filled, so the fill lies over the outline.
        mPaint.setStrokeWidth(0);
        mPaint.setStyle(Paint.Style.FILL);

        // A back colour of 0 means unset and gives cyan.
        if (backColor == 0) {
            mPaint.setColor(Color.CYAN);
        } else {
            mPaint.setColor(backColor);
            mPaint.setAlpha(backAlpha);
        }
        mPaint.setTextSize(textSize);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        lineIndex = 0;
        offset = 0;
        for (String line : text.split("\n")) {
            offset = textSize / 4;
            textCanvas.drawText(line, (int) textXCoordinate + offset,
                    (int) textYCoordinate + lineIndex * textSize + offset, mPaint);
            lineIndex++;
        }

        if (!isFirstText) {
            // Edits the existing text image. Nothing is loaded in this branch, so lookAtLastValues
            // stays set, and the centre and 0.5 scale written here are picked up by the next
            // Img.load.
            lookAtLastValues = true;
            if (!firstPosition) {
                lastY = EditorExteActivity.centerContainer.getHeight() / 2;
                lastX = EditorExteActivity.centerContainer.getWidth() / 2;
                lastScaleX = 0.5f;
                lastScaleY = 0.5f;
            }
            Img im = getLastImageByType(TYPE_TEXT);
            Matrix m = new Matrix();

            // The matrix collects both flips. When both flipX and flipY are set, the second
            // createBitmap uses scale (-1, -1), so the result is mirrored on both axes.
            Bitmap newBitmap = bmpForText.copy(bmpForText.getConfig(), true);
            if (im.flipX) {
                m.preScale(-1, 1);
                newBitmap = Bitmap.createBitmap(
                        bmpForText.copy(bmpForText.getConfig(), true), 0, 0,
                        bmpForText.getWidth(), bmpForText.getHeight(), m, true);
            }

            if (im.flipY) {
                m.preScale(1, -1);
                newBitmap = Bitmap.createBitmap(
                        bmpForText.copy(bmpForText.getConfig(), true), 0, 0,
                        bmpForText.getWidth(), bmpForText.getHeight(), m, true);
            }

            im.b = newBitmap;
            im.drawable = new BitmapDrawable(getResources(), im.b);
            // The size is taken from the new bitmap, and setPos recomputes the bounds around the
            // image's current centre, scale and angle. If setPos rejects them, the image takes the
            // last* values instead.
            im.width = im.drawable.getIntrinsicWidth();
            im.height = im.drawable.getIntrinsicHeight();
            TextOptions textOptions = new TextOptions(text, commingFont,
                    backColor, backAlpha, foreColor, foreAlpha, textBorderWidth);
            im.characteristic = textOptions;
            im.setPos(im.centerX, im.centerY, im.scaleX, im.scaleY, im.angle);
            invalidate();
        } else {
            // First text image: addImage stores a copy of the bitmap and of the options, and the
            // text count goes up only when the add succeeded.
            lookAtLastValues = true;
            if (!firstPosition) {
                lastY = EditorExteActivity.centerContainer.getHeight() / 2;
                lastX = EditorExteActivity.centerContainer.getWidth() / 2;
                lastScaleX = 0.5f;
                lastScaleY = 0.5f;
            }

            TextOptions textOptions = new TextOptions(text, commingFont,
                    backColor, backAlpha, foreColor, foreAlpha, textBorderWidth);
            boolean isAdded = addImage(bmpForText.copy(bmpForText.getConfig(),
                    true), TYPE_TEXT, textOptions);
            if (isFirstText && isAdded) {
                MagicEffect.NUM_OF_TEXT++;
            }
            isFirstText = false;
        }
        // Both branches hold their own copies, so the scratch bitmap can be recycled here.
        bmpForText.recycle();
        bmpForText = null;
        MagicEffect.CURRENT_TEXT = text;
    }

    @Override
    public void nothingSelected() {
        if (listener != null) {
            listener.onSelectImage(currentImageId);
        }
        WorkingArea.isImageSelected = false;
        invalidate();
    }

    /**
     * One layer. It holds a bitmap b and the drawable actually shown (which may be a bordered copy
     * of b). Its placement is a centre, a scale per axis and an angle in radians, and setPos turns
     * these into the unrotated box minX..maxX, minY..maxY that draw and containsPoint use.
     */
    public class Img {
        public float angle;
        /**
         * nativeBitmap is set only by the Bitmap constructor, and resetStickerStroke rebuilds
         * stickers from it.
         */
        public Bitmap b, bSel, nativeBitmap;
        public int id;
        private int resourceId;
        public Drawable drawable;
        public int width, height;
        public int displayWidth, displayHeight;
        public float centerX, centerY;
        public float scaleX, scaleY;
        public float minX, minY, maxX, maxY;
        /**
         * Each load variant does its work only the first time, so a second load call on the same
         * Img does nothing.
         */
        private boolean firstLoad = true;
        public int resourceType;
        /**
         * TextOptions for text, a String name for stickers and a Frame for frames, matching the
         * casts and arguments used in this class.
         */
        public Object characteristic;
        public boolean flipX;
        public boolean flipY;
        public String path;
        public int filterPosition = 38;

        public boolean isFlipY() {
            return flipY;
        }

        public boolean isFlipX() {
            return flipX;
        }

        /**
         * b and nativeBitmap start as the same bitmap object; load(Bitmap) later sets b again.
         */
        public Img(int id, Bitmap b, int resourceId, Resources r,
                int resourceType, Object obj) {
            this.id = id;
            this.b = b;
            this.nativeBitmap = b;
            this.resourceId = resourceId;
            this.resourceType = resourceType;
            this.firstLoad = true;
            this.characteristic = obj;
            this.flipY = false;
            this.flipX = false;
            filterPosition = 38;
            getMetrics(r);
        }

        /**
         * Keeps only the path; the bitmap is decoded later by load.
         */
        public Img(int id, String path, int resourceId, Resources r,
                int resourceType, Object characteristic) {
            this.id = id;
            this.path = path;
            this.resourceId = resourceId;
            this.resourceType = resourceType;
            this.characteristic = characteristic;
            this.flipY = false;
            this.flipX = false;
            this.nativeBitmap = null;
            filterPosition = 38;
            getMetrics(r);
        }

        /**
         * Orients the display size to the current orientation. For a 1080x1920 screen, portrait
         * gives 1080 wide by 1920 high, and landscape gives 1920 by 1080.
         */
        private void getMetrics(Resources r) {
            DisplayMetrics metrics = r.getDisplayMetrics();
            displayWidth = (r.getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? Math
                    .max(metrics.widthPixels, metrics.heightPixels) : Math
                    .min(metrics.widthPixels, metrics.heightPixels));
            displayHeight = (r.getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? Math
                    .min(metrics.widthPixels, metrics.heightPixels) : Math
                    .max(metrics.widthPixels, metrics.heightPixels));
        }

        /**
         * Resources decode toward scale x 250 px and file paths toward scale x 125 px, with +0.5
         * for rounding; for example, scale 3 gives 750 and 375. The bitmap is then rotated by the
         * file's EXIF orientation whenever path is set.
         */
        public void load(Resources r) {
            if (firstLoad) {
                getMetrics(r);

                if (resourceId > 0) {
                    b = ImageHelper.decodeSampledBitmapFromResource(r,
                            resourceId, (int) (scale * 250 + 0.5),
                            (int) (scale * 250 + 0.5));
                    if (path != null) {
                        b = ExifUtil.rotateBitmap(context, path, b);
                    }

                } else {
                    b = ImageHelper.decodeSampledBitmapFromResource(path,
                            (int) (scale * 125 + 0.5), (int) (scale * 125 + 0.5));
                    if (path != null) {
                        b = ExifUtil.rotateBitmap(context, path, b);
                    }

                }
                drawable = new BitmapDrawable(getResources(), b);
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();

                float x = EditorExteActivity.centerContainer.getLayoutParams().width / 2;
                float y = EditorExteActivity.centerContainer.getLayoutParams().height / 2;
                float preScale = 1;
                // Grid fit: preScale grows by 10% until the image covers the cell in both
                // directions, then shrinks by 0.5% until one side no longer exceeds the cell. For
                // example, a 300x200 image in a 500x300 cell grows to about 1.77 (531x354) and
                // shrinks to about 1.66 (498x332).
                if (firstInit) {
                    while (width * preScale < imageWidth
                            || height * preScale < imageHeight) {
                        preScale = (float) (preScale * 1.1);
                    }
                    while (width * preScale > imageWidth
                            && height * preScale > imageHeight) {
                        preScale = (float) (preScale - 0.005 * preScale);
                    }
                }
                firstLoad = false;
                // Placement order: grid cell with the fitted scale, then the last* values, then
                // the container centre at the computed preScale.
                if (firstInit && lookAtLastValues) {
                    setPos(lastX, lastY, preScale, preScale, 0);
                    lookAtLastValues = false;
                } else if (lookAtLastValues) {
                    setPos(lastX, lastY, lastScaleX, lastScaleY, lastAngle);
                    lookAtLastValues = false;
                } else {
                    setPos(x, y, preScale, preScale, 0);
                }
            }
        }

        /**
         * Text goes near the display centre with up to 10 px of random horizontal offset, so
         * repeated adds don't sit exactly on top of each other. Other types go to the container
         * centre. Both use scale 1 unless lookAtLastValues is set.
         */
        public void load(Bitmap btm) {
            if (firstLoad) {
                b = btm;
                drawable = new BitmapDrawable(getResources(), b);
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();

                float x, y;
                if (resourceType == TYPE_TEXT) {
                    x = displayWidth / 2 + ((float) Math.random()) * 10;
                    y = displayHeight / 2;
                } else {
                    x = EditorExteActivity.centerContainer.getLayoutParams().width / 2;
                    y = EditorExteActivity.centerContainer.getLayoutParams().height / 2;
                }
                firstLoad = false;
                if (lookAtLastValues) {
                    setPos(lastX, lastY, lastScaleX, lastScaleY, lastAngle);
                    lookAtLastValues = false;
                } else {
                    setPos(x, y, 1, 1, 0);
                }
            }
        }

        /**
         * Decodes toward scale x 180 px and applies the EXIF rotation. It then shrinks the image
         * so its width is at most a third of the container: a 450 px wide image in a 900 px
         * container gets preScale 300 / 450 = 0.67.
         */
        public void load(String path) {
            if (firstLoad) {
                b = ImageHelper.decodeSampledBitmapFromResource(path,
                        (int) (scale * 180 + 0.5), (int) (scale * 180 + 0.5));
                if (path != null) {
                    b = ExifUtil.rotateBitmap(context, path, b);
                }
                drawable = new BitmapDrawable(getResources(), b);
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();
                float x = EditorExteActivity.centerContainer.getLayoutParams().width / 2;
                float y = EditorExteActivity.centerContainer.getLayoutParams().height / 2;
                float preScale = 1;
                if (width > EditorExteActivity.centerContainer
                        .getLayoutParams().width / 3) {
                    preScale = (float) (EditorExteActivity.centerContainer
                            .getLayoutParams().width / 3) / width;
                }
                firstLoad = false;
                if (lookAtLastValues) {
                    setPos(lastX, lastY, lastScaleX, lastScaleY, lastAngle);
                    lookAtLastValues = false;
                } else {
                    setPos(x, y, preScale, preScale, 0);
                }
            }
        }

        /**
         * Recycles both bitmaps and drops the drawable and options, so draw only logs until the
         * image is loaded again.
         */
        public void unload() {
            drawable = null;
            if (b != null) {
                b.recycle();
                b = null;
            }

            if (nativeBitmap != null) {
                nativeBitmap.recycle();
                nativeBitmap = null;
            }

            characteristic = null;
        }

        /**
         * With the anisotropic bit off, the controller's uniform scale is used for both axes.
         */
        public boolean setPos(MultiTouchController.PositionAndScale newImgPosAndScale) {
            return setPos(
                    newImgPosAndScale.getXOff(),
                    newImgPosAndScale.getYOff(),
                    (UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale
                            .getScaleX() : newImgPosAndScale.getScale(),
                    (UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale
                            .getScaleY() : newImgPosAndScale.getScale(),
                    newImgPosAndScale.getAngle());
        }

        /**
         * Computes the unrotated box from half the size times the scale; width / 2 is integer
         * division. A frame is always pinned to (0,0) with no rotation. Other types are rejected
         * when their box would leave less than SCREEN_MARGIN inside the container, unless
         * changeAspect is set. They are also rejected when a scale goes above 1.5 for text or 3
         * for other types, or below 0.1 (these scale limits are off while firstInit is set). A
         * rejected call copies the last* values into this image and returns false.
         */
        public boolean setPos(float centerX, float centerY, float scaleX,
                float scaleY, float angle) {

            float halfWidth = (width / 2) * scaleX;
            float halfHeight = (height / 2) * scaleY;
            float minX = centerX - halfWidth;
            float minY = centerY - halfHeight;
            float maxX = centerX + halfWidth;
            float maxY = centerY + halfHeight;
            if (resourceType == TYPE_FRAME) {
                // a frame always covers the whole work area, unrotated
                if (realWidth == 0) {
                    centerX = EditorExteActivity.centerContainer.getWidth() / 2;
                    centerY = EditorExteActivity.centerContainer.getHeight() / 2;
                    maxX = EditorExteActivity.centerContainer.getWidth();
                    maxY = EditorExteActivity.centerContainer.getHeight();
                } else {
                    centerX = realWidth / 2;
                    centerY = realHeight / 2;
                    maxX = realWidth;
                    maxY = realHeight;
                }

                minX = 0;
                minY = 0;
                angle = 0;
            } else if (((minX > EditorExteActivity.centerContainer
                    .getLayoutParams().width - SCREEN_MARGIN
                    || maxX < SCREEN_MARGIN)
                    || (minY > EditorExteActivity.centerContainer
                            .getLayoutParams().height - SCREEN_MARGIN || maxY < SCREEN_MARGIN))
                    && !MagicEffect.changeAspect) {
                this.centerX = lastX;
                this.centerY = lastY;
                this.scaleX = lastScaleX;
                this.scaleY = lastScaleY;
                this.angle = lastAngle;
                return false;
            } else {
                float maxSize = resourceType == TYPE_TEXT ? 1.5f : 3f;

                if ((scaleX > maxSize && !firstInit)
                        || (scaleY > maxSize && !firstInit)
                        || (scaleX < 0.1 && !firstInit)
                        || (scaleY < 0.1 && !firstInit)) {
                    this.centerX = lastX;
                    this.centerY = lastY;
                    this.scaleX = lastScaleX;
                    this.scaleY = lastScaleY;
                    this.angle = lastAngle;
                    return false;
                }
            }
            // Accepted values become the new fallback for every image, because the last* fields
            // are static.
            lastX = centerX;
            lastY = centerY;
            lastScaleX = scaleX;
            lastScaleY = scaleY;
            lastAngle = angle;
            this.centerX = centerX;
            this.centerY = centerY;
            // Stored scales are capped at 3, but the bounds above use the scale as passed.
            this.scaleX = scaleX > 3 ? 3 : scaleX;
            this.scaleY = scaleY > 3 ? 3 : scaleY;
            this.angle = angle;
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
            return true;
        }

        /**
         * Tests a point against a rotated rect by mapping the point through the inverse rotation
         * about the rect centre and checking it against the unrotated rect. If the matrix can't be
         * inverted, the result is false.
         */
        public boolean pointInRotatedRect(float[] point, RectF rect,
                float degrees) {

            boolean contains = false;

            Matrix matrix = new Matrix();
            float[] rotationPoint = Arrays.copyOf(point, 2);

            matrix.setRotate(degrees, rect.centerX(), rect.centerY());
            Matrix inverseMatrix = new Matrix();
            if (matrix.invert(inverseMatrix)) {
                inverseMatrix.mapPoints(rotationPoint);
                contains = inclusiveContains(rect, rotationPoint[0],
                        rotationPoint[1]);
            }

            return contains;
        }

        /**
         * Edges count as inside, unlike RectF.contains, which leaves out the right and bottom
         * edges.
         */
        public boolean inclusiveContains(RectF rect, float x, float y) {
            if (x > rect.right || x < rect.left || y > rect.bottom
                    || y < rect.top) {
                return false;
            }
            return true;
        }

        /**
         * angle is stored in radians and converted to degrees for the matrix rotation.
         */
        public boolean containsPoint(float x, float y) {
            return pointInRotatedRect(
                    new float[] { x, y },
                    new RectF(minX, minY, maxX, maxY),
                    (float) (angle * 180D / Math.PI));
        }

        /**
         * The drawable is given the unrotated box, and the canvas is rotated about the box centre.
         * save and restore keep the rotation from reaching layers drawn later.
         */
        public void draw(Canvas canvas) {
            if (drawable != null) {
                canvas.save();
                float cx = (maxX + minX) / 2;
                float cy = (maxY + minY) / 2;
                drawable.setBounds((int) minX, (int) minY, (int) maxX,
                        (int) maxY);
                canvas.translate(cx, cy);
                canvas.rotate((float) (angle * 180.0f / Math.PI));
                canvas.translate(-cx, -cy);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                Log.v("testLog", "drawable null");
            }
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAngle() {
            return angle;
        }

    }

    /**
     * Size of the most recently added frame; 0 makes setPos size a frame to the container.
     */
    public int realWidth = 0, realHeight = 0;

    /**
     * Called with currentImageId whenever an image is selected, and again from nothingSelected.
     */
    public interface OnSelectInterface {
        public void onSelectImage(int id);
    }
}
