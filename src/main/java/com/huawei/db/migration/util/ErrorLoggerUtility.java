package com.huawei.db.migration.util;

import com.huawei.db.migration.exception.MigrationServiceException;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is used to updates the query conversion status.
 *
 */
public class ErrorLoggerUtility {

    /**
     * A set, so a file that fails several times is counted once; the concurrent set and atomic
     * counters allow updates from several threads.
     */
    protected static final Set<String> FAILED_FILES = ConcurrentHashMap.newKeySet(5);
    /**
     * These counters are process-wide and nothing in this class resets them.
     */
    private static final AtomicInteger FAILED_QUERIES = new AtomicInteger(0);
    private static final AtomicInteger QUERY_COUNT = new AtomicInteger(0);

    public static void updateQryCnt() {
        QUERY_COUNT.incrementAndGet();
    }

    /**
     * Returns the live counter, so a caller can change the failed count.
     */
    public static AtomicInteger getFailedQueries() {
        return FAILED_QUERIES;
    }

    public static int totalQryCnt() {
        return QUERY_COUNT.intValue();
    }

    /**
     *
     * @return  total failed file count
     */
    public static int totalFailedFiles() {
        return FAILED_FILES.size();
    }

    public static void failedQryCnt() {
        FAILED_QUERIES.incrementAndGet();
    }

    /**
     * Increment failed file count.
     *
     * @param fileName If  Failed File Name String parameter
     */
    public static void failedFileCnt(String fileName) {
        FAILED_FILES.add(fileName);

    }

    /**
     *
     * @return  Failed Queries Count
     */
    public static int getFailedQueryCount() {
        return FAILED_QUERIES.intValue();
    }

    /**
     * Common method for getting exception details.
     *
     * @param throwable is the exception whose details are retrieved
     * @return exception detail information
     */
    public static String getExceptionDetails(Throwable throwable) {
        StackTraceElement[] traces = throwable.getStackTrace();
        for (StackTraceElement ele : traces) {
            // Reports the first stack frame in a com.huawei class, e.g.
            // "[Foo.java:run:42:message]"; returns "" when there is none.
            if (ele.getClassName().startsWith("com.huawei")) {
                // The message text is left out for MigrationServiceException and included for
                // every other exception.
                String msg = throwable instanceof MigrationServiceException ? "" : ":" + throwable.getMessage();
                return "[" + ele.getFileName() + ":" + ele.getMethodName() + ":" + ele.getLineNumber() + msg + "]";
            }
        }
        return "";
    }

}
