// Stand-in for the GL surface GPUImage renders into: no renderer is set, nothing is drawn.
package com.SytaRix.Help.Miscellaneous;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GPUImageGLSurfaceView extends GLSurfaceView {
    public GPUImageGLSurfaceView(Context context) {
        super(context);
    }

    public GPUImageGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
