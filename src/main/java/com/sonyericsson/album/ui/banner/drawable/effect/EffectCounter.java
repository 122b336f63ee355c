/*
 * Counts down as dependencies finish. Each setIsDependent(true) adds one to the count. Each
 * onNotifyDependent subtracts one and passes the new count to the subclass's onCountDown. Its
 * other effect members do nothing, its name is null, and it always reports loaded.
 */
package com.sonyericsson.album.ui.banner.drawable.effect;

/**
 * Effect that counts down as the effects it depends on finish.
 */
public abstract class EffectCounter implements Effect {
    private int mCollectCount;

    @Override
    public void layout() {
    }

    @Override
    public void update() {
    }

    @Override
    public void addDependent(Effect effect) {
        //EffectCounter does not support dependents
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setIsDependent(boolean isDependent) {
        if (isDependent) {
            mCollectCount++;
        }
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public boolean isDependent() {
        return false;
    }

    public abstract void onCountDown(int count);

    /**
     * Example: after two attachments the count is 2. The first finish calls onCountDown(1), and
     * the second calls onCountDown(0), which makes isFinished true. The count has no floor, so
     * extra notifications make it negative.
     */
    @Override
    public void onNotifyDependent() {
        mCollectCount--;
        onCountDown(mCollectCount);
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void disable() {
    }

    @Override
    public void onMove(float posX, float posY, float posZ) {
        // Override to do anything
    }

    public void setCount(int count) {
        mCollectCount = count;
    }

    public int getCount() {
        return mCollectCount;
    }

    public boolean isFinished() {
        return mCollectCount == 0;
    }

}
