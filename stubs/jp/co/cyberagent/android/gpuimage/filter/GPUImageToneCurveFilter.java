// Stand-in for GPUImage's tone curve filter: control points become 256-entry lookup tables
// (natural cubic spline through the sorted points, clamped to 0..255), applied on the CPU.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Each setter replaces a whole 256-entry table, and a null array or fewer than two distinct x
 * values gives identity; where points share an x, the later one in sorted order wins. In map, the
 * composite table is applied to each channel's output. For example, if red maps 100 to 120 and
 * composite maps 120 to 130, the output red is 130.
 */
public class GPUImageToneCurveFilter extends GPUImageFilter {
    private int[] rgb = identity();
    private int[] red = identity();
    private int[] green = identity();
    private int[] blue = identity();

    public GPUImageToneCurveFilter() {
    }

    public void setRgbCompositeControlPoints(PointF[] points) {
        rgb = curve(points);
    }

    public void setRedControlPoints(PointF[] points) {
        red = curve(points);
    }

    public void setGreenControlPoints(PointF[] points) {
        green = curve(points);
    }

    public void setBlueControlPoints(PointF[] points) {
        blue = curve(points);
    }

    @Override
    public int map(int argb) {
        // Per-channel curves first, then the composite curve.
        int r = rgb[red[(argb >> 16) & 0xFF]];
        int g = rgb[green[(argb >> 8) & 0xFF]];
        int b = rgb[blue[argb & 0xFF]];
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    private static int[] identity() {
        int[] t = new int[256];
        for (int i = 0; i < 256; i++) t[i] = i;
        return t;
    }

    /** Builds a lookup table from points in 0..1; fewer than two usable points give identity. */
    private static int[] curve(PointF[] points) {
        if (points == null) return identity();
        List<PointF> sorted = new ArrayList<PointF>();
        for (PointF p : points) if (p != null) sorted.add(p);
        PointF[] ps = sorted.toArray(new PointF[0]);
        Arrays.sort(ps, new Comparator<PointF>() {
            @Override
            public int compare(PointF a, PointF b) {
                return Float.compare(a.x, b.x);
            }
        });
        // Scale to 0..255 and drop points with the same x as the previous one.
        double[] xs = new double[ps.length];
        double[] ys = new double[ps.length];
        int n = 0;
        for (PointF p : ps) {
            double x = Math.max(0, Math.min(1, p.x)) * 255.0;
            double y = Math.max(0, Math.min(1, p.y)) * 255.0;
            if (n > 0 && x - xs[n - 1] < 1e-6) n--;
            xs[n] = x;
            ys[n] = y;
            n++;
        }
        if (n < 2) return identity();

        // Natural cubic spline: solve for second derivatives m (m[0] = m[n-1] = 0).
        double[] m = new double[n];
        double[] c = new double[n];
        double[] d = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double h0 = xs[i] - xs[i - 1], h1 = xs[i + 1] - xs[i];
            double diag = 2 * (h0 + h1) - h0 * c[i - 1];
            double rhs = 6 * ((ys[i + 1] - ys[i]) / h1 - (ys[i] - ys[i - 1]) / h0);
            c[i] = h1 / diag;
            d[i] = (rhs - h0 * d[i - 1]) / diag;
        }
        for (int i = n - 2; i >= 1; i--) m[i] = d[i] - c[i] * m[i + 1];

        int[] table = new int[256];
        int seg = 0;
        for (int x = 0; x < 256; x++) {
            double y;
            if (x <= xs[0]) {
                y = ys[0];
            } else if (x >= xs[n - 1]) {
                y = ys[n - 1];
            } else {
                while (x > xs[seg + 1]) seg++;
                double h = xs[seg + 1] - xs[seg];
                double a = (xs[seg + 1] - x) / h, b = (x - xs[seg]) / h;
                y = a * ys[seg] + b * ys[seg + 1]
                        + ((a * a * a - a) * m[seg] + (b * b * b - b) * m[seg + 1]) * h * h / 6.0;
            }
            table[x] = (int) Math.max(0, Math.min(255, Math.round(y)));
        }
        return table;
    }
}
