package com.SytaRix.Help.Miscellaneous;

import android.content.Context;
import android.graphics.Typeface;

/**
 * One row of the font list: the built-in styles normal, bold and italic, or a font file from
 * assets/fonts.
 */
public class FontItem {

    public int id;
    public String name;
    public String font;
    public Typeface typeface;

    public FontItem(int id, String name, String font, Context context) {
        this.id = id;
        this.name = name;
        this.font = font;
        if (font.equals("normal")) {
            typeface = Typeface.create((Typeface) null, Typeface.NORMAL);
        } else if (font.equals("bold")) {
            typeface = Typeface.create((Typeface) null, Typeface.BOLD);
        } else if (font.equals("italic")) {
            typeface = Typeface.create((Typeface) null, Typeface.ITALIC);
        } else {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
        }
    }
}
