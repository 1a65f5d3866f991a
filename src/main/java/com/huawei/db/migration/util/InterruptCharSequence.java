/*
 * Wraps a CharSequence so that every charAt first checks the current thread's interrupt flag and
 * MigrationProcessor.isInterrupted(), throwing a MigrationServiceException with a timeout message
 * if either is set; handed to a regex matcher, this lets a long match be stopped.
 */
package com.huawei.db.migration.util;

import com.huawei.db.migration.common.handlers.MigrationProcessor;
import com.huawei.db.migration.exception.MigrationServiceException;

/**
 *
 * This calss implements CharSequence interface. It wraps the actual CharSequence
 * supplied by user and polls the Interrupt status on every character access.
 */
public class InterruptCharSequence implements CharSequence {

    private CharSequence mInner;

    public InterruptCharSequence(CharSequence innerChar) {
        mInner = innerChar;
    }

    @Override
    public char charAt(int index) {
        if (Thread.currentThread().isInterrupted() || MigrationProcessor.isInterrupted()) {
            throw new MigrationServiceException(new InterruptedException(
                    "[DSC_ERR_004_001] " + MessageLoader.getMessage("DSC_ERR_004_001")
                    + " Timeout value : " + QueryConversionUtility.getApplicationTimeout() + " hours."
            ));
        }
        return mInner.charAt(index);
    }

    @Override
    public int length() {
        return mInner.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // Slices are wrapped again so they keep checking.
        return new InterruptCharSequence(mInner.subSequence(start, end));
    }

    @Override
    public String toString() {
        // Returns the inner text without any interrupt check.
        return mInner.toString();
    }

}
