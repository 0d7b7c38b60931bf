package com.SytaRix.Comp;

/**
 * One cell of a picker grid or list: a drawable, a colour, a value such as "4:3" or a brush
 * width, or an object such as a filter.
 */
public class MyGridInfo {

    public int type;
    public int resource;
    public String resourceName;
    public String value;
    public int color;
    public boolean hasColor;
    public int redniBroj;
    public Object objectValue;
    public boolean isSeleted;
    public long timestamp;

    public MyGridInfo() {
    }

    public MyGridInfo(int type, Object objectValue) {
        this.type = type;
        this.objectValue = objectValue;
    }
}
