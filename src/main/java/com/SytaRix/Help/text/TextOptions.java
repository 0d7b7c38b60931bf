package com.SytaRix.Help.text;

/**
 * How a text on the canvas is drawn: fill colour and opacity, outline colour, opacity and width.
 */
public class TextOptions {

    public String text;
    public String font;
    public int textColor, textOpacity;
    public int outlineColor, outlineOpacity;
    public float outlineWidth;

    public TextOptions(String text, String font, int textColor, int textOpacity, int outlineColor, int outlineOpacity, float outlineWidth) {
        this.text = text;
        this.font = font;
        this.textColor = textColor;
        this.textOpacity = textOpacity;
        this.outlineColor = outlineColor;
        this.outlineOpacity = outlineOpacity;
        this.outlineWidth = outlineWidth;
    }

    public TextOptions copy() {
        return new TextOptions(text, font, textColor, textOpacity, outlineColor, outlineOpacity, outlineWidth);
    }
}
