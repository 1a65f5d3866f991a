/*
 * Tracks how many files of a batch are done and prints one console progress line that overwrites
 * itself. A single shared instance is used, and the total must be set before any display call,
 * because the percentage divides by it.
 */
package com.huawei.db.migration.splitter;

import com.huawei.db.migration.util.QueryConversionUtility;

public class SplitterProgressUtil {

    private static SplitterProgressUtil instance = new SplitterProgressUtil();
    private int totalFileCount;
    private int fileCounter;
    private final Object lock = new Object();

    public static SplitterProgressUtil getInstance() {
        return instance;
    }

    public void displayProgress() {
        synchronized (lock) {
            fileCounter++;
            // Integer percentage: after 3 of 8 files, 300/8 gives 37.
            int currentPercentage = (fileCounter * 100) / totalFileCount;
            printConsoleMessage(currentPercentage, fileCounter, false);
        }
    }

    public void displayInitialProgress() {
        // Prints the current count without advancing it, to show the starting line before any task
        // completes.
        int currentPercentage = (fileCounter * 100) / totalFileCount;
        printConsoleMessage(currentPercentage, fileCounter, false);
    }

    public void printConsoleMessage(int currentPercentage, int currFileCount, boolean newLine) {
        // The leading carriage return rewrites the same console line on each update.
        QueryConversionUtility.printConsoleMessage("\rParsing File(s) ............... " + currentPercentage
                + "% completed [File(" + currFileCount + "/" + totalFileCount + ")]", newLine);
    }

    public void setTotalFileCount(int totalFileCount) {
        this.totalFileCount = totalFileCount;
    }


}
