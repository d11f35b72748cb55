/*
 * Passes the 4x4 matrix straight to GPUImage's setTransform3D.
 */
package glcamera;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageTransformFilter;

/**
 * Transforms the picture by a 4x4 matrix (the preview's digital zoom).
 */
public class TransformFilter extends GPUImageTransformFilter {

    public void setTransform(float[] matrix) {
        setTransform3D(matrix);
    }
}
