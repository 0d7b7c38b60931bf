package com.SytaRix.Help.Miscellaneous;

/**
 * Drag, pinch and rotate of canvas objects, through osmdroid's multitouch controller. The canvas
 * is also told when nothing is selected any more.
 */
public class MultiTouchController<T> extends org.metalev.multitouch.controller.MultiTouchController<T> {

    public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
        super(objectCanvas);
    }

    public interface MultiTouchObjectCanvas<T> extends org.metalev.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas<T> {
        void nothingSelected();
    }
}
