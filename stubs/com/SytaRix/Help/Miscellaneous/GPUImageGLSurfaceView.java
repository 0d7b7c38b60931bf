// Stand-in for the GL surface GPUImage renders into: a plain View, nothing is drawn.
package com.SytaRix.Help.Miscellaneous;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GPUImageGLSurfaceView extends View {
    public GPUImageGLSurfaceView(Context context) {
        super(context);
    }

    public GPUImageGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
