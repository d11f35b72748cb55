/*
 * A process-wide list of album file paths, read from disk when first requested and kept newest
 * first. refresh rereads the folder, while addPath puts a new capture at the front without a
 * reread. Every access to the list goes through the instance's monitor.
 */
package helpers;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The app's album: the photos and videos in Pictures/folderName, newest first.
 */
public class PhotoStore {

    /** The album folder under Pictures; the same name as the string album_name. */
    public static final String folderName = "Night Vision Telescope";

    private static PhotoStore instance;

    private final List<String> paths = new ArrayList<>();

    private PhotoStore() {
        refresh();
    }

    public static synchronized PhotoStore getInstance() {
        if (instance == null) {
            instance = new PhotoStore();
        }
        return instance;
    }

    /** Reads the album folder again: its .jpg and .mp4 files, newest first. */
    public synchronized void refresh() {
        paths.clear();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        // The suffix test is case-sensitive, so names ending in .JPG are left out.
        File[] files = dir.listFiles((folder, name) -> name.endsWith(".jpg") || name.endsWith(".mp4"));
        // A missing or unreadable folder gives null here and leaves the list empty.
        if (files == null) {
            return;
        }
        // reversed() also turns the tie-break around: newest first, and among files with equal
        // times b.jpg comes before a.jpg.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
    }

    /** The i-th path, 0 being the newest, or null where there is none. */
    public synchronized String getPath(int i) {
        return i >= 0 && i < paths.size() ? paths.get(i) : null;
    }

    /** How many items the album holds; the argument is not used. */
    public synchronized int getCount(int unused) {
        return paths.size();
    }

    public synchronized void addPath(String path) {
        // No duplicate check is made; a path added twice shows twice until the next refresh.
        paths.add(0, path);
    }

    public void addFile(File file) {
        // Not synchronized itself; it locks through addPath.
        addPath(file.getAbsolutePath());
    }
}
