/*
 * Shows a full-screen picker over a dark translucent backdrop, with a grid of either plain colours
 * (six columns) or pattern textures (four columns), and uses the choice as a background. onCreate
 * reads the intent and picks the starting tab, and init builds the grid and the tab bar. The first
 * focus change then starts InitTask, which builds the item list off the main thread and hands it
 * to the shared DalogAdapter. Tapping an item applies it, either to an editor or to static fields
 * on ErasingController, then finishes. onStop recycles the adapter's bitmaps and re-arms loadFirst
 * so that the grid is rebuilt when the activity returns.
 */
package com.SytaRix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.SytaRix.Adapter.DalogAdapter;
import com.SytaRix.Comp.MyDialog;
import com.SytaRix.Comp.MyGridInfo;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import com.SytaRix.Help.Erasing.ErasingController;
import com.SytaRix.Help.Miscellaneous.MagicEffect;
import com.SytaRix.Help.Miscellaneous.PreferencesManager;
import com.SytaRix.Help.Miscellaneous.Resources;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class DialogActivity extends Activity {

    /**
     * Set to true once an item has been tapped, just before the activity finishes.
     */
    public boolean isSelected = false;
    DalogAdapter adapter;
    RecyclerView gridDialog;
    GridLayoutManager GridLayManager;
    Context cont;
    RelativeLayout header = null;
    ImageView back = null;
    ImageView cancel = null;
    LinearLayout bottom = null;
    ImageView paletteBtn = null;
    ImageView patternBtn = null;
    /**
     * Rotating image shown while InitTask runs and hidden again in onPostExecute or onCancelled.
     */
    public ImageView progressBar = null;
    LinearLayout paletteLay = null;
    LinearLayout patternLay = null;
    /**
     * Intent extra "buttom" asking for the palette/pattern tab bar; init clears it after the first
     * check.
     */
    boolean enableBottom;
    /**
     * True for the colour tab and false for the pattern tab; each InitTask reads it to choose the
     * column count and what to load.
     */
    boolean isPallete;
    int type;
    /**
     * True from onPreExecute to onPostExecute, so the tab buttons ignore taps while a load is
     * running.
     */
    public boolean inNewThread = false;
    /**
     * Reset to null in onCreate; each use below checks it for null before calling the editor.
     */
    EditorExteActivity editorExteActivity;
    /**
     * Makes onWindowFocusChanged start a load only once per start; onStop sets it back to true.
     */
    boolean loadFirst;
    /**
     * Parallel lists filled by listRaw: a drawable field name and its resource id at the same
     * index.
     */
    public ArrayList<String> names;
    public ArrayList<Integer> resources;
    ArrayList<Bitmap> bitmaps;
    /**
     * Static, so the last tapped position outlives this activity instance.
     */
    static int lastPosition = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.custom_dialog);
        progressBar = (ImageView) findViewById(R.id.progressBar);

        Intent intent = getIntent();
        if (intent != null) {
            type = intent.getIntExtra("type", 0);
            enableBottom = intent.getBooleanExtra("buttom", false);

        }
        MagicEffect.isDialogUp = true;
        cont = this;
        editorExteActivity = null;
        loadFirst = true;
        // A value of 1 means a texture was the last thing chosen (see the click callback), so the
        // picker reopens on the pattern tab; any other value opens the colour tab.
        if (ErasingController.CURRENT_BGD_SELECTED == 1) {
            isPallete = false;
        } else {
            isPallete = true;

        }


        init();
        darkSoftKey();
        // The colour #AA000000 is black with alpha 0xAA (170 of 255), so the screen behind shows
        // through.
        if (findViewById(R.id.root) != null) {
            findViewById(R.id.root).setBackgroundColor(Color.parseColor("#AA000000"));
        }
    }


    /**
     * Low-profile mode dims the system bars instead of hiding them.
     */
    public void darkSoftKey() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {


        // Runs only on the first focus change after a start, because the header and bottom bar
        // have no height before layout. onStop empties the grid, so the focus change after a
        // return loads it again; other focus changes must not restart the load.
        if (loadFirst) {
            // The top padding is 9.2% of the header height, e.g. a 200 px header gives 18 px; the
            // bottom padding equals the tab bar's height so the last row isn't covered.
            int topPadding = (int) (0.092f * header.getHeight());
            gridDialog.setPadding(0, topPadding, 0, paletteLay.getHeight());
            new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
            loadFirst = false;
        }
        super.onWindowFocusChanged(hasFocus);

    }

    /**
     * A lookup is tied to a single layout manager, so this must run again each time GridLayManager
     * is replaced.
     */
    private void setSpanSize() {
        if (GridLayManager != null) {
            GridLayManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Without native ads every cell spans one column. With ads, one position in
                    // every spanCount*3+1 takes the full row.
                    if (adapter != null && adapter.nativeAds != null && adapter.nativeAds.size() > 0) {
                        if (position == 0) {
                            return 1;
                        }
                        int itemsPerSection = GridLayManager.getSpanCount() * 3;
                        int spanSize = IsElementNative(position, itemsPerSection) ? GridLayManager.getSpanCount() : 1;
                        if (spanSize != 1) {
                            Log.i("TAGG", "" + position);
                        }
                        return spanSize;
                    } else {
                        return 1;
                    }
                }
            });
        }

    }

    /**
     * With 4 columns, itemsPerSection is 12, so positions 12, 25, 38… give (Position+1) % 13 == 0
     * and are full-width.
     */
    private boolean IsElementNative(int Position, int itemsPerSection) {
        return (Position + 1) % (itemsPerSection + 1) == 0;
    }

    /**
     * Finds the views, sets a column count that matches the tab, and attaches an adapter that is
     * still empty; the data arrive later from InitTask.
     */
    private void init() {
        gridDialog = (RecyclerView) findViewById(R.id.dialogGridView);

        if (isPallete) {
            GridLayManager = new GridLayoutManager(getApplicationContext(), 6);
            setSpanSize();

            gridDialog.setLayoutManager(GridLayManager);

            MyDialog.numOfColumns = 6;
        } else {
            GridLayManager = new GridLayoutManager(getApplicationContext(), 4);
            setSpanSize();
            gridDialog.setLayoutManager(GridLayManager);
            MyDialog.numOfColumns = 4;

        }

        // mCustomDialogInterface must already be set here; it is, because field initialisers run
        // before onCreate.
        adapter = new DalogAdapter(cont, type, true, null, mCustomDialogInterface);
        gridDialog.setAdapter(adapter);

        header = (RelativeLayout) findViewById(R.id.head);
        bottom = (LinearLayout) findViewById(R.id.bottomContainer);
        paletteLay = (LinearLayout) findViewById(R.id.palleteLayout);
        paletteLay.setBackgroundResource(cont.getResources().getIdentifier("pop_up_btn_left", "drawable", cont.getPackageName()));
        patternLay = (LinearLayout) findViewById(R.id.patternLayout);
        patternLay.setBackgroundResource(cont.getResources().getIdentifier("pop_up_btn_right", "drawable", cont.getPackageName()));
        paletteBtn = (ImageView) findViewById(R.id.palleteButton);
        paletteBtn.setBackgroundResource(cont.getResources().getIdentifier("text_color_tab", "drawable", cont.getPackageName()));
        paletteLay.setOnClickListener(buttonClickListener);
        patternBtn = (ImageView) findViewById(R.id.patternButton);
        patternBtn.setBackgroundResource(cont.getResources().getIdentifier("pattern_tab", "drawable", cont.getPackageName()));
        patternLay.setOnClickListener(buttonClickListener);
        back = (ImageView) header.findViewById(R.id.backButton);
        back.setOnClickListener(buttonClickListener);
        cancel = (ImageView) header.findViewById(R.id.cancelButton);
        cancel.setOnClickListener(buttonClickListener);

        // The tab bar appears only if the app has at least one drawable named with the
        // "frame_texture_" prefix; otherwise it is hidden.
        if (enableBottom) {
            listRaw("frame_texture_");
            if (resources.size() == 0) {
                bottom.setVisibility(View.GONE);
            } else {
                // The selected tab gets a transparent background and the other keeps its button
                // drawable; the click listener uses the same rule.
                if (isPallete) {
                    paletteLay.setBackgroundColor(Color.TRANSPARENT);
                    patternLay.setBackgroundResource(cont.getResources().getIdentifier("pop_up_btn_right", "drawable", cont.getPackageName()));
                } else {
                    patternLay.setBackgroundColor(Color.TRANSPARENT);
                    paletteLay.setBackgroundResource(cont.getResources().getIdentifier("pop_up_btn_left", "drawable", cont.getPackageName()));
                }
                bottom.setVisibility(View.VISIBLE);
                paletteBtn.setVisibility(View.VISIBLE);
                patternBtn.setVisibility(View.VISIBLE);
                back.setVisibility(View.VISIBLE);
                enableBottom = false;
            }
            // Cleared in both branches, so a later init call won't rebuild the tab bar.
            enableBottom = false;
        }
    }

    /**
     * Walks R.drawable's fields through reflection and keeps those whose names start with the
     * prefix. Both lists are replaced on each call, and an empty prefix would match every
     * drawable.
     */
    public void listRaw(String starts) {
        Field[] fields = R.drawable.class.getFields();
        resources = new ArrayList<>();
        names = new ArrayList<>();

        for (Field field : fields) {
            String drawableName = field.getName();


            if (drawableName.startsWith(starts)) {
                // The id is looked up by name instead of read from the field, which gives the same
                // drawable in this package.
                int id = cont.getResources().getIdentifier(field.getName(), "drawable", cont.getPackageName());
                names.add(field.getName());
                resources.add(id);
            }
        }
    }

    @Override
    public void onStop() {
        MagicEffect.isDialogUp = false;
        MagicEffect.isDialogFrameUp = false;

        if (editorExteActivity != null) {
            if (EditorExteActivity.currentMainType == MagicEffect.STICKERS && MagicEffect.NUM_OF_STICKERS == 0)
                editorExteActivity.solveMissingStickersTextOrPhotos();
        }


        // The grid is detached before the bitmaps are recycled, so that no bound cell draws a
        // recycled bitmap.
        gridDialog.setAdapter(null);
        if (adapter.bitmapArray != null) {
            for (int i = 0; i < adapter.bitmapArray.size(); i++) {
                if (adapter.bitmapArray.get(i) != null) {
                    adapter.bitmapArray.get(i).recycle();
                    adapter.bitmapArray.set(i, null);
                }
            }
        }
        if (adapter.data != null) {
            for (int i = 0; i < adapter.data.size(); i++) {
                if (adapter.data.get(i) != null) {
                    adapter.data.get(i).objectValue = null;
                    adapter.data.set(i, null);
                }
            }
            adapter.data.clear();
        }
        // onStop never reattaches the adapter; the next load after a return does that in
        // onPostExecute.
        loadFirst = true;
        super.onStop();
    }

    /**
     * Reloads the grid for the current tab. onPreExecute and onPostExecute run on the main thread,
     * doInBackground on a pool thread. Callers start it only while inNewThread is false, so only
     * one load runs at a time.
     */
    public class InitTask extends AsyncTask<Boolean, Integer, Boolean> {

        ArrayList<MyGridInfo> data;
        GPUImage gpuImage;
        Bitmap scaledBitmap;

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            inNewThread = true;
            progressBar.setVisibility(View.VISIBLE);
            Animation rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_picture);
            // 200 repeats keep the spinner turning through a long load; onPostExecute stops it
            // earlier.
            rotateAnimation.setRepeatCount(200);
            progressBar.startAnimation(rotateAnimation);
            // The grid lets go of the adapter while doInBackground replaces its data and bitmaps.
            gridDialog.setAdapter(null);


            // The manager is rebuilt because the tab may have changed, and 4 versus 6 columns
            // needs a new span count and span lookup.
            if (!isPallete) {
                GridLayManager = new GridLayoutManager(getApplicationContext(), 4);
                setSpanSize();
                gridDialog.setLayoutManager(GridLayManager);
                MyDialog.numOfColumns = 4;
            } else {
                GridLayManager = new GridLayoutManager(getApplicationContext(), 6);
                setSpanSize();
                gridDialog.setLayoutManager(GridLayManager);
                MyDialog.numOfColumns = 6;
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Boolean... booleen) {

            Resources resources = new Resources();
            // Bitmaps are built only for patterns; colour items need none.
            data = resources.getSourcePhotos(type, getApplicationContext(), isPallete);
            if (!isPallete)
                bitmaps = resources.populateBitmapArrayByTypeForAdapter(data, type, gpuImage);


            adapter.myType = type;
            adapter.isPalleteSelected = isPallete;

            // Any exception while swapping the data is only printed and the task still returns
            // true, so onPostExecute reattaches the adapter with whatever it holds.
            try {
                adapter.data.clear();
                adapter.clearBitmapArray();
                adapter.bitmapArray = bitmaps;
                adapter.setData(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressBar.setVisibility(View.GONE);
            progressBar.clearAnimation();
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
            }
            scaledBitmap = null;
            gridDialog.setVisibility(View.VISIBLE);
            inNewThread = false;
            // Reattaching the adapter makes the grid bind every cell again from the new data.
            gridDialog.setAdapter(adapter);

            gridDialog.invalidate();


        }

        @Override
        protected void onCancelled() {
            progressBar.setVisibility(View.GONE);
        }

    }


    /**
     * Back and cancel close the picker without a result. A tab tap hides the grid, swaps the tab
     * highlight, flips isPallete and starts a new load.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.backButton || view.getId() == R.id.cancelButton) {
                finish();
            } else if (view.getId() == R.id.palleteLayout) {
                // Taps during a load are dropped rather than queued, so two tasks never change the
                // adapter at once.
                if (!inNewThread) {
                    gridDialog.setVisibility(View.GONE);

                    paletteLay.setBackgroundColor(Color.TRANSPARENT);
                    patternLay.setBackgroundResource(cont.getResources().getIdentifier("pop_up_btn_right", "drawable", cont.getPackageName()));

                    isPallete = true;
                    new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
                }


            } else if (view.getId() == R.id.patternLayout) {
                if (!inNewThread) {
                    gridDialog.setVisibility(View.GONE);
                    patternLay.setBackgroundColor(Color.TRANSPARENT);
                    paletteLay.setBackgroundResource(cont.getResources().getIdentifier("pop_up_btn_left", "drawable", cont.getPackageName()));

                    isPallete = false;
                    new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
                }
            }
        }
    };


    /**
     * Colours the editor's canvas and keeps the colour as its current and saved background. The
     * editor's own background dialog (MyDialog) uses it too.
     */
    public static void setEditorBackground(EditorExteActivity editorExteActivity, int color) {
        EditorExteActivity.centerContainer.setBackgroundColor(color);
        editorExteActivity.isBackgroundChanged = true;
        MagicEffect.CURRENT_BACKGROUND = color;
        PreferencesManager.getInstance(editorExteActivity).setStringValue("BackGroundkey", String.valueOf(MagicEffect.CURRENT_BACKGROUND));
        MagicEffect.IS_COLLAGE_TEXTURE_SELECT = false;
    }

    /**
     * Called by the adapter when an item is tapped. It applies the choice and closes the picker
     * with RESULT_OK.
     */
    DalogAdapter.CustomDialogInterface mCustomDialogInterface = new DalogAdapter.CustomDialogInterface() {

        @Override
        public boolean onClick(MyGridInfo info, int currentPos) {
            lastPosition = currentPos;
            isSelected = true;
            // Colour items carry info.color, and texture items carry info.resource.
            if (isPallete) {
                if (editorExteActivity != null) {
                    setEditorBackground(editorExteActivity, info.color);
                } else {
                    // CURRENT_BGD_SELECTED is 0 after a colour and 1 after a texture; onCreate
                    // reads it to pick the starting tab next time.
                    ErasingController.CURRENT_BGD_SELECTED = 0;
                    ErasingController.CURRENT_BACKGROUND = info.color;
                }


            } else {
                if (editorExteActivity != null) {
                    editorExteActivity.makeFrame(info.resource);
                    MagicEffect.CURRENT_COLLAGE_TEXTURE = info.resource;
                    MagicEffect.IS_COLLAGE_TEXTURE_SELECT = true;
                } else {
                    ErasingController.CURRENT_BGD_SELECTED = 1;
                    ErasingController.CURRENT_ERASER_TEXTURE = info.resource;
                }
            }
            // The result is set before finish so the caller receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
            return true;
        }
    };
}
