/*
 * Produces unit-sized quad GeometryNode items for an item pool, each with a new grey Material
 * bound to the ShaderProgram given at construction, and reports the UNKNOWN item type for all of
 * them.
 */
package com.sonyericsson.album.fullscreen;

import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.common.ItemPoolFactory;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Vector4;
import com.sonyericsson.scenic.shaders.ShaderProgram;

/**
 * A factory class for GeometryNode.
 */
public class GeometryNodeFactory implements ItemPoolFactory<GeometryNode> {
    /**
     * The same index array instance is passed to every quad this factory creates.
     */
    private short[] indices = new short[] {
        0, 1, 2, 3
    };

    private ShaderProgram mShaderProgram;

    public GeometryNodeFactory(ShaderProgram mShaderProgram) {
        this.mShaderProgram = mShaderProgram;
    }

    @Override
    public GeometryNode create() {
        // A new Material for each node, so changing one item's material does not reach the others;
        // only the shader program is shared between them.
        Material imageMaterial = new Material();
        Vector4 diffuse = new Vector4(0.5f, 0.5f, 0.5f, 1.0f);
        Vector4 specular = new Vector4(0.5f, 0.5f, 0.5f, 0.5f);
        imageMaterial.setDiffuse(diffuse);
        imageMaterial.setSpecular(specular);

        imageMaterial.setShader(mShaderProgram);

        GeometryNode item = new GeometryNode();
        Quad q = new Quad(1.0f, 1.0f);
        q.setIndices(indices);
        item.setMesh(q);
        item.setMaterial(imageMaterial);

        return item;
    }

    @Override
    public ItemTypes getType() {
        // This factory produces a single item type, the first one.
        return ItemTypes.UNKNOWN;
    }

}
