/*
 * Passes the exposure value straight to GPUImage's exposure filter constructor.
 */
package glcamera;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;

/**
 * Brightens or darkens the picture by an exposure value in stops.
 */
public class ExposureFilter extends GPUImageExposureFilter {

    public ExposureFilter(float exposure) {
        super(exposure);
    }
}
