package glcamera;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * Runs the filters of the list in order, each on the output of the one before.
 */
public class FilterGroup extends GPUImageFilterGroup {

    @SuppressWarnings("unchecked")
    public FilterGroup(List filters) {
        super(filters);
    }
}
