// Stand-in for GPUImage's base filter: a per-pixel colour mapping run on the CPU (identity here).
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageFilter {
    public GPUImageFilter() {
    }

    /** Maps one ARGB pixel; GPUImage keeps the source alpha whatever this returns. */
    public int map(int argb) {
        return argb;
    }
}
