package com.sonyericsson.scenic.physics;

/**
 * This Spring models a mass-spring-damper system.
 */
public class Spring {
    /**
     * Fixed integration step. RK_H_6 and RK_H_2 are RK_H divided by 6 and by 2, and must be kept
     * in step with it.
     */
    private static final float RK_H = 0.01f;
    private static final float RK_H_6 = 0.0016666666f;
    private static final float RK_H_2 = 0.005f;
    private static final float ACTIVE_THRESHOLD = 0.001f;

    private float _x0 = 0.0f;
    private float _k;
    private float _b;
    private float _x = 0;
    private float _a = 0;
    private float _v = 0;
    private boolean _isActive;

    public Spring(float k, float b) {

        // Instantiate the variables to defaults
        _k = k;
        _b = b;
        _isActive = false;
    }

    public void set(float k, float b) {

        _x = 0;
        _a = 0;
        _v = 0;

        _k = k;
        _b = b;
        _isActive = false;
    }

    /**
     * Acceleration for a unit mass: spring force -k*x plus damping -b*v.
     */
    private float dv(float x, float v) {
        return -_k * x - _b * v;
    }

    /**
     * One fourth-order Runge-Kutta step of length RK_H, returning the time advanced. k1v reads the
     * cached _a instead of calling dv.
     */
    private float rungeKutta() {

        float k1x = _v;
        float k1v = _a;
        float k2x = _v + k1v * RK_H_2;
        float k2v = dv(_x + k1x * RK_H_2, _v + k1v * RK_H_2);
        float k3x = _v + k2v * RK_H_2;
        float k3v = dv(_x + k2x * RK_H_2, _v + k2v * RK_H_2);
        float k4x = _v + k3v * RK_H;
        float k4v = dv(_x + k3x * RK_H, _v + k3v * RK_H);

        // Update the position & velocity
        _x += RK_H_6 * (k1x + 2f * k2x + 2f * k3x + k4x);
        _v += RK_H_6 * (k1v + 2f * k2v + 2f * k3v + k4v);
        _a = dv(_x, _v);

        return RK_H;
    }

    public void step(float dt) {

        if (_isActive) {
            // Store "old" values, with these we check if we are "done", when they are to similar
            // to the new, then the spring is not "active"
            float la = _a;
            float lv = _v;
            float lx = _x;

            // Takes whole RK_H steps until at least dt has passed, so time can overshoot. A dt of
            // 0.025 runs three steps. A dt of zero or less runs none.
            for (float elapsed = 0f; elapsed < dt; elapsed += rungeKutta()) {
            }

            // The spring stays active only while acceleration, velocity or stretch moved by more
            // than ACTIVE_THRESHOLD during this call.
            _isActive = Math.abs(_a - la) > ACTIVE_THRESHOLD
                    || Math.abs(_v - lv) > ACTIVE_THRESHOLD
                    || Math.abs(_x - lx) > ACTIVE_THRESHOLD;
        }
    }

    public float getVelocity() {
        return _v;
    }

    public float getAcceleration() {
        return _a;
    }

    public float getStretch() {
        return _x;
    }

    public void updateStretch(float u) {
        _x = u;
        _a = dv(_x, _v);
        _isActive = true;
    }

    public void updateVelocity(float v) {
        _v = v;
        _a = dv(_x, _v);
        _isActive = true;
    }

    public void setStretch(float u) {
        _x = u;
        _v = 0;

        _a = dv(_x, _v);
        _isActive = true;
    }

    /**
     * Sets the point where spring tension is equal to zero.
     * 
     * @param p point
     */
    public void setAttachmentPoint(float p) {
        // Shifts the stretch so the tip stays where it was. With x0 0, stretch 2 and p 1, the
        // stretch becomes 1. Velocity is reset to zero.
        setStretch(getStretch() - (p - _x0));
        _x0 = p;
    }

    /**
     * Gets the point where the spring tension is zero.
     * 
     * @return the point
     */
    public float getAttachmentPoint() {
        return _x0;
    }

    /**
     * Returns the point where the spring end is.
     * 
     * @return the point
     */
    public float getSpringTip() {
        return _x0 + getStretch();
    }

    /**
     * Sets the point where the spring end is.
     * 
     * @param p point
     */
    public void setSpringTip(float p) {
        setStretch(p - _x0);
    }

    public boolean isActive() {
        return _isActive;
    }
}
