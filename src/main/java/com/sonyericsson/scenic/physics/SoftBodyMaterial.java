package com.sonyericsson.scenic.physics;

/**
 * Material parameters for the soft-body.
 */
public class SoftBodyMaterial {

    /** Linear stiffness coefficient [0,1]. */
    public float m_kLST;

    /** Area / angular stiffness coefficient [0,1]. */
    public float m_kAST;

    /** Volume stiffness coefficient [0,1]. */
    public float m_kVST;
}
