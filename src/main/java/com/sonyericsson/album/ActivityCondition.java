package com.sonyericsson.album;

/**
 * Interface defining what the Activity should provide for Presentations.
 */
public interface ActivityCondition {
    /**
     * Returns if fragment transaction is allowed or not.
     * Fragment transactions should not be done after onSaveInstanceState is called on the
     * containing activity. To avoid unintended modification of the fragment manager.
     * Subclasses override this method to customize the conditions for which fragment transaction
     * is allowed or not.
     * @return true if fragment transaction is allowed.
     */
    public boolean isFragmentTransactionAllowed();
}
