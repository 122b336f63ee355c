package com.sonyericsson.album.online.common;

/**
 * Controller class that takes care of page loading iteration, it also keeps track of when to stop
 * pagin iteration due to empty result set returned or user manually stops it.
 */
public class PageController {
    private final Pager mPager;
    private boolean mIsStopped;

    /**
     * Constructor and stores pager reference.
     * @param pager to use.
     */
    public PageController(Pager pager) {
        mPager = pager;
        mIsStopped = false;
    }

    /**
     * Resets for a new iteration.
     */
    public void reset() {
        // Clears both the pager position and the stopped flag, so a stopped controller can iterate
        // again.
        mPager.reset();
        mIsStopped = false;
    }

    /**
     * Returns whether iteration isStopped or not, e.g. result previously was empty or user stop
     * signal was used.
     * @return true if stopped, else false.
     */
    public boolean isStopped() {
        return mIsStopped;
    }

    /**
     * Stops pagin iteration, e.g. if user takes some action.
     */
    public void stop() {
        mIsStopped = true;
    }

    /**
     * Gives access to pager instance.
     * @return pager used by this controller.
     */
    public Pager getPager() {
        return mPager;
    }

    /**
     * Returns true if pager index has been moved away from start index.
     * @return true if pagin has occured, else false.
     */
    public boolean isMoved() {
        // Compares positions, not history: after next() followed by previous() this is false
        // again.
        return mPager.getIndex() != mPager.getStartIndex();
    }

    /**
     * Method to check if iteration should continue. The pager is moved to the next page only if
     * the passed component size equals the pager limit.
     * @param componentSize to compare with pager limit.
     * @return true if pagin is allowed, else false.
     */
    public boolean moveToNext(int componentSize) {
        // A full page (size equal to the limit) means more items may follow. A shorter page,
        // including an empty one, is treated as the last page.
        if (mPager.getLimit() == componentSize) {
            mPager.next();
            return true;
        }

        return false;
    }

    /**
     * Method to check if iteration should continue. If passed component size differs from the
     * expected limit, page controller will be set to "done" state.
     * @param componentSize to compare with pager limit.
     * @return true if pagin is allowed, else false.
     */
    public boolean moveToNextOrStop(int componentSize) {
        if (moveToNext(componentSize)) {
            return true;
        }

        // Only a short page stops iteration here; moveToNext alone never sets the stopped flag.
        mIsStopped = true;
        return false;
    }

}
