package com.pelralio.java.core;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Run-wide values shared by the Android and iOS supports, so that both platforms report into one
 * run: one build id, one start time, one summary key, one init, and the summed counts.
 */
public class GlobalRunContext {

    private static final String BUILD_ID = DigyUtils.resolveAttribute("pelralio.buildId");
    private static final long START_TIME = System.currentTimeMillis();
    private static final AtomicBoolean INIT_FLAG = new AtomicBoolean(false);
    private static final AtomicInteger PASSED_COUNT = new AtomicInteger();
    private static final AtomicInteger FAILED_COUNT = new AtomicInteger();
    private static final AtomicInteger SKIPPED_COUNT = new AtomicInteger();

    /**
     * Resolved once, so an auto build id is the same for every caller.
     */
    public static String getBuildId() {
        return BUILD_ID;
    }

    public static long getStartTime() {
        return START_TIME;
    }

    /**
     * The "project#team#build" key that ties results to their summary.
     */
    public static String getResultSummaryId() {
        return DigyUtils.resolveAttribute("pelralio.projectName") + '#'
                + DigyUtils.resolveAttribute("pelralio.teamName") + '#' + BUILD_ID;
    }

    public static boolean getInitFlag() {
        return INIT_FLAG.get();
    }

    public static void enableInitFlag() {
        INIT_FLAG.set(true);
    }

    public static void addPassedCount(int count) {
        PASSED_COUNT.addAndGet(count);
    }

    public static void addFailedCount(int count) {
        FAILED_COUNT.addAndGet(count);
    }

    public static void addSkippedCount(int count) {
        SKIPPED_COUNT.addAndGet(count);
    }

    public static int getPassedCount() {
        return PASSED_COUNT.get();
    }

    public static int getFailedCount() {
        return FAILED_COUNT.get();
    }

    public static int getSkippedCount() {
        return SKIPPED_COUNT.get();
    }
}
