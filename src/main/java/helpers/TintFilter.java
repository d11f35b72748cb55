/*
 * Monochrome filter that keeps the intensity and colour it was built with.
 */
package helpers;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;

/**
 * Tints the picture with one colour: GPUImage's monochrome filter.
 */
public class TintFilter extends GPUImageMonochromeFilter {

    /**
     * Kept so they can be applied again after initialization.
     */
    private final float intensity;
    private final float[] rgba;

    public TintFilter(float intensity, float[] rgba) {
        super(intensity, rgba);
        this.intensity = intensity;
        this.rgba = rgba;
    }

    /** GPUImage's init sets its own default intensity and colour: this tint's are set again. */
    @Override
    public void onInitialized() {
        super.onInitialized();
        setIntensity(intensity);
        setColor(rgba);
    }
}
