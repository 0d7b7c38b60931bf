// Stand-in for GPUImage's two-input (blend) filter base; no second texture exists here.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageTwoInputFilter extends GPUImageFilter {
    public GPUImageTwoInputFilter() {
    }
}
