// Stand-in for GPUImage's two-input (blend) filter base; no second texture exists here.
package com.SytaRix.GpuImage;

public class GPUImageTwoInputFilter extends GPUImageFilter {
    public GPUImageTwoInputFilter() {
    }
}
