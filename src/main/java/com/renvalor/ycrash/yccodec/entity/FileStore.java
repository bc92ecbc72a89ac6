package com.renvalor.ycrash.yccodec.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A store for file names.
 */
public class FileStore {
    /**
     * Shared by all callers. Duplicates are skipped and insertion order is kept.
     */
    private static List<String> fileNames = new ArrayList<>();

    /**
     * Add a file name to the store.
     *
     * @param fileName the file name to add
     */
    public static void addFileName(String fileName) {
        if (!fileNames.contains(fileName)) {
            fileNames.add(fileName);
        }
    }

    /**
     * Get the list of file names.
     *
     * @return the list of file names
     */
    public static List<String> getFileNames() {
        // Returns the live list, so changes made by callers change the store.
        return fileNames;
    }
}
