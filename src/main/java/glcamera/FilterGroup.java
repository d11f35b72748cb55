/*
 * Filter group that also tells each recording filter inside it whether its input arrives upside
 * down.
 */
package glcamera;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * Runs the filters of the list in order, each on the output of the one before.
 */
public class FilterGroup extends GPUImageFilterGroup {

    @SuppressWarnings("unchecked")
    public FilterGroup(List filters) {
        // The superclass builds the merged list that is read below, so this call has to come
        // first.
        super(filters);
        // Each pass into a framebuffer turns the picture over, and only the last filter is drawn
        // upright: a recorder at an odd place before the last gets its input upside down.
        List<GPUImageFilter> merged = getMergedFilters();
        for (int i = 0; i < merged.size(); i++) {
            if (merged.get(i) instanceof RecordingFilter) {
                ((RecordingFilter) merged.get(i)).setFlipped(i % 2 == 1 && i < merged.size() - 1);
            }
        }
    }
}
