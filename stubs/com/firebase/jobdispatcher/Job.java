// Stand-in for Firebase JobDispatcher (not served by any registry): a job to schedule.
package com.firebase.jobdispatcher;

/**
 * A job to schedule: the service to start, its tag and trigger.
 */
public final class Job implements JobParameters {

    private final Class<? extends JobService> mService;
    private final String mTag;
    private final JobTrigger mTrigger;
    private final int mLifetime;
    private final boolean mReplaceCurrent;

    private Job(Builder builder) {
        mService = builder.mService;
        mTag = builder.mTag;
        mTrigger = builder.mTrigger;
        mLifetime = builder.mLifetime;
        mReplaceCurrent = builder.mReplaceCurrent;
    }

    /** @return the service that runs the job */
    public Class<? extends JobService> getService() {
        return mService;
    }

    @Override
    public String getTag() {
        return mTag;
    }

    /** @return when the job runs */
    public JobTrigger getTrigger() {
        return mTrigger;
    }

    /** @return 1 until the next boot, 2 forever */
    public int getLifetime() {
        return mLifetime;
    }

    /** @return whether it replaces a pending job with the same tag */
    public boolean shouldReplaceCurrent() {
        return mReplaceCurrent;
    }

    /**
     * Builds a job.
     */
    public static final class Builder {

        private Class<? extends JobService> mService;
        private String mTag;
        private JobTrigger mTrigger;
        private int mLifetime = 1;
        private boolean mReplaceCurrent;

        Builder() {
        }

        /** @param service the service that runs the job @return this builder */
        public Builder setService(Class<? extends JobService> service) {
            mService = service;
            return this;
        }

        /** @param tag the job's tag @return this builder */
        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        /** @param trigger when the job runs @return this builder */
        public Builder setTrigger(JobTrigger trigger) {
            mTrigger = trigger;
            return this;
        }

        /** @param lifetime 1 until the next boot, 2 forever @return this builder */
        public Builder setLifetime(int lifetime) {
            mLifetime = lifetime;
            return this;
        }

        /** @param replaceCurrent whether to replace a pending job @return this builder */
        public Builder setReplaceCurrent(boolean replaceCurrent) {
            mReplaceCurrent = replaceCurrent;
            return this;
        }

        /** @return the job; service and tag are required */
        public Job build() {
            if (mService == null || mTag == null) {
                throw new IllegalStateException("A job needs a service and a tag");
            }
            return new Job(this);
        }
    }
}
