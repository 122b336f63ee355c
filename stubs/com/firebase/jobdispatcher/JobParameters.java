// Stand-in for Firebase JobDispatcher (not served by any registry): what a started job is told.
package com.firebase.jobdispatcher;

/**
 * What a started job is told about itself.
 */
public interface JobParameters {

    /** @return the job's tag */
    String getTag();
}
