/*
 * Gathers flags from repeated setter calls during a delete and derives one error verdict from
 * them. Each boolean setter latches. The null-parent and error flags stick once true. The before
 * and after expectation flags stick once false, so one bad report outweighs later good ones.
 * isErrorOccurWhileDeleting reads four flags together, so all of them should be set before it is
 * asked.
 */
package com.sonyericsson.album.selection;

public class DeleteContentsMetadataForGa {

    /**
     * Boolean rather than boolean so null can mark a flag no setter has reported yet; the error
     * verdict treats null as a failure.
     */
    private Boolean mIsNullParentExist;
    private Boolean mIsExpectConditionBeforeDelete;
    private int mDeleteCount = 0;
    private Boolean mIsExpectConditionAfterDelete;
    private Boolean mIsErrorOccurWhileDeleting;

    void setIsNullParentExist(boolean isNullParentExist) {
        // Only null or false is replaced, so true latches: calls with true then false leave it
        // true.
        if (mIsNullParentExist == null || !mIsNullParentExist) {
            mIsNullParentExist = isNullParentExist;
        }
    }

    Boolean isNullParentExist() {
        return mIsNullParentExist;
    }

    void setIsExpectConditionBeforeDelete(boolean isExpectConditionBeforeDelete) {
        // Only null or true is replaced, so false latches: true, false, true ends false.
        if (mIsExpectConditionBeforeDelete == null || mIsExpectConditionBeforeDelete) {
            mIsExpectConditionBeforeDelete = isExpectConditionBeforeDelete;
        }
    }

    Boolean isExpectConditionBeforeDelete() {
        return mIsExpectConditionBeforeDelete;
    }

    void setDeleteCount(int deleteCount) {
        // Overwritten, not summed; the last count passed is the one kept.
        mDeleteCount = deleteCount;
    }

    int getDeleteCount() {
        return mDeleteCount;
    }

    void setIsExpectConditionAfterDelete(boolean isExpectConditionAfterDelete) {
        // Same false latch as the before-delete flag.
        if (mIsExpectConditionAfterDelete == null || mIsExpectConditionAfterDelete) {
            mIsExpectConditionAfterDelete = isExpectConditionAfterDelete;
        }
    }

    Boolean isExpectConditionAfterDelete() {
        return mIsExpectConditionAfterDelete;
    }

    void setIsErrorOccurWhileDeleting(boolean isErrorOccurWhileDeleting) {
        // Same true latch as the null-parent flag: once an error is reported it is never cleared.
        if (mIsErrorOccurWhileDeleting == null || !mIsErrorOccurWhileDeleting) {
            mIsErrorOccurWhileDeleting = isErrorOccurWhileDeleting;
        }
    }

    Boolean isErrorOccurWhileDeleting() {
        // Any unknown or unexpected condition counts as an error
        if (mIsNullParentExist != null && !mIsNullParentExist
                && mIsExpectConditionBeforeDelete != null && mIsExpectConditionBeforeDelete
                && mIsExpectConditionAfterDelete != null && mIsExpectConditionAfterDelete) {
            // All three conditions passed, so the error flag alone decides, with null read as no
            // error.
            return mIsErrorOccurWhileDeleting != null && mIsErrorOccurWhileDeleting;
        }

        // Also reached when any of the three flags is still null, for example a null-parent flag
        // that was never set.
        return true;
    }

}
