/*
 * A plain holder of one frame choice: the drawable or pattern settings come in through the
 * constructor, while the aspect, name and pixel size can be changed later through setters.
 */
package com.SytaRix.Help.Miscellaneous;

/**
 * A frame over the canvas: a drawable named prefix + W_H_ + number for the current aspect, or a
 * pattern mask filled with a colour or texture.
 */
public class Frame {

    int resource;
    String name;
    /**
     * Used when the no-argument constructor builds the frame; the full constructor replaces it.
     */
    String prefix = "frame_default_";
    String aspect;
    int redniBroj;
    boolean patern;
    int color;
    int textureResource;
    /**
     * Stay 0 until setFrameWidth and setFrameHeight are called, because no constructor sets them.
     */
    int frameWidth, frameHeight;

    /**
     * Leaves resource, colour and texture at 0, aspect and name null, and patern false.
     */
    public Frame() {
    }

    public Frame(int resource, String name, String prefix, String aspect, int redniBroj, boolean patern, int color, int textureResource) {
        this.resource = resource;
        this.name = name;
        this.prefix = prefix;
        this.aspect = aspect;
        this.redniBroj = redniBroj;
        this.patern = patern;
        this.color = color;
        this.textureResource = textureResource;
    }

    public int getResource() {
        return resource;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getRedniBroj() {
        return redniBroj;
    }

    public boolean isPatern() {
        return patern;
    }

    public int getColor() {
        return color;
    }

    public int getTextureResource() {
        return textureResource;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public void setAspect(String aspect) {
        this.aspect = aspect;
    }

    public void setName(String name) {
        this.name = name;
    }
}
