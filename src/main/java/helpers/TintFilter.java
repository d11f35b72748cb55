package helpers;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;

/**
 * Tints the picture with one colour: GPUImage's monochrome filter.
 */
public class TintFilter extends GPUImageMonochromeFilter {

    public TintFilter(float intensity, float[] rgba) {
        super(intensity, rgba);
    }
}
