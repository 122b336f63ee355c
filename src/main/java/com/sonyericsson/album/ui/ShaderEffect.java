/*
 * Contract for effects bound to a node, material and parallax item, released by disable.
 */
package com.sonyericsson.album.ui;

import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.material.Material;

public interface ShaderEffect {

    public abstract void enable(GeometryNode node, Material material, ParallaxItem item);

    public abstract void disable();

}
