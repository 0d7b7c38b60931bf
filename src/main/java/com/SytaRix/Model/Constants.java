/*
 * Holds the app's photo-editor settings as one shared instance, built on first request by parsing
 * the bundled XML settings through SettingsParse. getInstance sets the instance before parsing
 * because the parser reads and writes it through getInstance during the parse. The parser fills
 * the boolean flags, the locked counts, the aspect, font and color lists, the raw key/value map
 * and the static lists of (drawable id, effect code) pairs. Each list is then sorted by effect
 * code. resetSettings drops the instance so the next getInstance builds and parses again.
 */
package com.SytaRix.Model;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.SytaRix.Parser.SettingsParse;

import java.util.ArrayList;
import java.util.HashMap;

public class Constants {

    /**
     * Null until the first getInstance call, and again after resetSettings.
     */
    private static Constants ourInstance = null;
    static SettingsParse settingsParse;
    HashMap<String, String> settings;
    /**
     * Each flag is true only when its XML element's text is exactly YES; running is set from the
     * backgroundEraser element.
     */
    boolean photo, stickers, text;
    boolean draw, frame, background, singlePhoto, flip, duplicate, running;
    int lockedFrames, lockedFramesResizable, lockedPatterns, lockedStickers, dialyUnlock;
    ArrayList<String> aspects = new ArrayList<>();
    ArrayList<Font> fonts = new ArrayList<>();
    ArrayList<String> colors = new ArrayList<>();
    String selectedFontColor;
    /**
     * The parser raises mainCount, formatCount and photoCount once per entry it adds to
     * mainResIDs, formatResIDs and photoResIDs, so each matches its list's size after a load.
     */
    public int drawCount = 0, textCount = 0, stickersCount = 0, photoCount = 0, formatCount = 0, mainCount = 0;

    /**
     * Pairs of (drawable resource id, effect code), appended by the parser in XML order and sorted
     * by the code once loading finishes.
     */
    public static ArrayList<Pair<Integer, Integer>> mainResIDs;
    public static ArrayList<Pair<Integer, Integer>> formatResIDs;
    public static ArrayList<Pair<Integer, Integer>> photoResIDs;
    public static ArrayList<Pair<Integer, Integer>> drawResIDs;
    public static ArrayList<Pair<Integer, Integer>> stickersResIDs;
    public static String fontSelectionSelectedBackgroundColor, fontSelectionSelectedColor,
            fontSelectionNotSelectedColor, defaultBackgroundColor, defaultDrawingColor, defaultFontColor,
            defaultFontStrokeColor, pipLivePreviewEffectsBgd;
    /**
     * Set true only when the parser closes the settings element, and set false when loading
     * throws.
     */
    public static boolean parseSuccess = false;

    /**
     * Leaves the static lists and color strings in place; the next getInstance replaces the lists
     * with empty ones before parsing again.
     */
    public static void resetSettings() {
        ourInstance = null;
    }

    public static Constants getInstance(Context context) {
        if (ourInstance == null) {
            // Must be assigned before loadSettings, because every parser callback calls
            // getInstance; if ourInstance were still null there, each call would build and parse
            // anew.
            ourInstance = new Constants(context);
            settingsParse = new SettingsParse(context);
            try {
                settingsParse.loadSettings();

                // Orders each menu by effect code, so the position of an icon depends on its
                // MagicEffect value and not on the XML order.
                BubbleSort(mainResIDs);
                BubbleSort(formatResIDs);
                BubbleSort(photoResIDs);
                BubbleSort(drawResIDs);
                BubbleSort(stickersResIDs);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Figures", "Exception parse xml :" + e);
                parseSuccess = false;
            }
        }
        return ourInstance;
    }

    private Constants(Context context) {
        // Creates fresh static lists on every construction, so a reparse after resetSettings does
        // not append to the entries of the previous load.
        mainResIDs = new ArrayList<>();
        formatResIDs = new ArrayList<>();
        photoResIDs = new ArrayList<>();
        drawResIDs = new ArrayList<>();
        stickersResIDs = new ArrayList<>();
        settings = new HashMap<>();
    }

    /**
     * Repeats passes over the list until a pass makes no swap. For example, with codes [3,1,2],
     * pass one swaps to [1,3,2] and then [1,2,3], and pass two makes no swap and stops. An empty
     * or one-item list does no comparisons.
     */
    public static void BubbleSort(ArrayList<Pair<Integer, Integer>> list) {
        int j;
        boolean flag = true;
        Pair<Integer, Integer> temp;

        while (flag) {
            flag = false;
            for (j = 0; j < list.size() - 1; j++) {
                // A strict greater-than leaves pairs with equal codes in their original order.
                if (list.get(j).second > list.get(j + 1).second) {
                    temp = list.get(j);                //swap elements
                    list.set(j, list.get(j + 1));
                    list.set(j + 1, temp);
                    flag = true;
                }
            }
        }
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public boolean isFrame() {
        return frame;
    }

    public void setFrame(boolean frame) {
        this.frame = frame;
    }

    public boolean isPhoto() {
        return photo;
    }

    public void setPhoto(boolean photo) {
        this.photo = photo;
    }

    public boolean isStickers() {
        return stickers;
    }

    public void setStickers(boolean stickers) {
        this.stickers = stickers;
    }

    public boolean isText() {
        return text;
    }

    public void setText(boolean text) {
        this.text = text;
    }

    public boolean isDraw() {
        return draw;
    }

    public void setDraw(boolean draw) {
        this.draw = draw;
    }

    public boolean isSinglePhoto() {
        return singlePhoto;
    }

    public void setSinglePhoto(boolean singlePhoto) {
        this.singlePhoto = singlePhoto;
    }

    public boolean isFlip() {
        return flip;
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public void setLockedFrames(int lockedFrames) {
        this.lockedFrames = lockedFrames;
    }

    public void setLockedFramesResizable(int lockedFramesResizable) {
        this.lockedFramesResizable = lockedFramesResizable;
    }

    public void setLockedPatterns(int lockedPatterns) {
        this.lockedPatterns = lockedPatterns;
    }

    public void setLockedStickers(int lockedStickers) {
        this.lockedStickers = lockedStickers;
    }

    public void setDialyUnlock(int dialyUnlock) {
        this.dialyUnlock = dialyUnlock;
    }

    public ArrayList<String> getAspects() {
        return aspects;
    }

    public ArrayList<Font> getFonts() {
        return fonts;
    }

    public ArrayList<String> getColors() {
        return colors;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setSelectedFontColor(String selectedFontColor) {
        this.selectedFontColor = selectedFontColor;
    }

    /**
     * Keys are element names, so a later element with the same name overwrites the earlier text.
     * Returns false only if the put itself throws.
     */
    public boolean putValue(String key, String value) {
        try {
            settings.put(key, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null for a name that never appeared in the XML.
     */
    public String getValue(String key) {
        return settings.get(key);
    }
}
