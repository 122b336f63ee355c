package com.sonyericsson.scenic.physics;

/**
 * Configuration parameters of a soft-body.
 */
public class SoftBodyConfig {
    /** velocities solver iterations. */
    public int viterations;
    /** positions solver iterations. */
    public int piterations;
    /** drift solver iterations. */
    public int diterations;
    /** cluster solver iterations. */
    public int citerations;
    /** timescale. This is a scaling factor for the time step.  */
    public float timescale;
    /** Maximum volume ratio for pose matching. */
    public float maxvolume;
    /** damping coefficient */
    public float kDP;
    /** drag coefficient */
    public float kDG;
    /** lift coefficient */
    public float kLF;
    /** pressure coefficient */
    public float kPR;
    /** volume conservation coefficient */
    public float kVC;
    /** dynamic friction coefficient */
    public float kDF;
    /** pose matching coefficient */
    public float kMT;
    /** rigid contacts hardness (hard surface 1, soft surface 0) */
    public float kCHR;
    /** kinetic contacts hardness (hard surface 1, soft surface 0) */
    public float kKHR;
    /** soft contacts hardness (hard surface 1, soft surface 0) */
    public float kSHR;
    /** anchor hardness */
    public float kAHR;
    /** soft vs rigid hardness (cluster collision) */
    public float kSRHR_CL;
    /** soft vs kinetic hardness (cluster collision) */
    public float kSKHR_CL;
    /** soft vs soft hardness (cluster collision) */
    public float kSSHR_CL;
    /** soft vs rigid impulse split (cluster collision) */
    public float kSR_SPLT_CL;
    /** soft vs kinetic impulse split (cluster collision) */
    public float kSK_SPLT_CL;
    /** soft vs soft impulse split (cluster collision) */
    public float kSS_SPLT_CL;
    /** velocities correction factor (Baumgarte) */
    public float kVCF;
    /** Bitwise set of: {@link SoftBody#SDF_RS SDF_RS} {@link SoftBody#CL_RS CL_RS} {@link SoftBody#VF_SS VF_SS} {@link SoftBody#CL_SS CL_SS} {@link SoftBody#CL_SELF CL_SELF} */
    public int collisions;
}
