/*
 * Registers mesh and material definitions in the resource library that point, by index, into an
 * external scenic model file. A scenic element names the file and creates a shared lazy reference.
 * The mesh and material elements after it record a name and an index against that reference, and a
 * shader element inside a material attaches a shader reference to it. The model file is read only
 * when a mesh or material instance is first requested, and its data is cached in the reference, so
 * every definition from one file shares a single successful read. One loader per parser instance
 * serves all references.
 */
package com.sonyericsson.scenic.obj.scenicx.parsers;

import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.ScenicLoader;
import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.scenicx.ScenicxShaderReference;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxMaterialDefinition;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxMeshDefinition;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML tag parser for scenic model references inside a library file.
 * @see ScenicxXmlTagParser
 */
public class ScenicxLibraryScenicParser implements ScenicxXmlTagParser {

    private static final String TAG_SCENIC = "scenic";
    private static final String TAG_MESH = "mesh";
    private static final String TAG_MATERIAL = "material";
    private static final String TAG_SHADER = "shader";

    private static final String ATTRIBUTE_URL = "url";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_IDX = "idx";

    /**
     * The scenic loader instance used to read all referenced models.
     */
    private ScenicLoader mLoader;

    /**
     * This is the reference from the last scenic element whose url resolved. Mesh and material
     * elements bind to it and are skipped while it is null.
     */
    private ScenicReference mScenic;
    private String mUrl;

    /**
     * This is the material whose element is still open, and the target of a nested shader element.
     * It is cleared when the material closes.
     */
    private ScenicMaterial inMaterial;

    /**
     * Construct a new scenic library scenic parser.
     */
    public ScenicxLibraryScenicParser() {
        // This single loader is shared by every reference this parser creates, across all
        // documents it parses.
        mLoader = new ScenicLoader();
    }

    /**
     * {@inheritDoc}
     */
    public void begin(String xmlPath) {
        // Resetting here keeps mesh and material elements of a new document from binding to a
        // reference or material left over from the previous one.
        inMaterial = null;
        mUrl = null;
        mScenic = null;
    }

    /**
     * {@inheritDoc}
     */
    public void beginTag(String name, ResourceLibrary library, XmlPullParser parser) throws IOException,
            XmlPullParserException {

        if (name.equalsIgnoreCase(TAG_SCENIC)) {
            mUrl = parser.getAttributeValue(null, ATTRIBUTE_URL);
            if (mUrl != null) {
                // If the library cannot resolve the url, no reference is created.
                DataReference ref = library.createDataReference(mUrl);
                if (ref != null) {
                    mScenic = new ScenicReference(mLoader, ref);
                }
            }
        } else if (name.equalsIgnoreCase(TAG_MESH)) {
            if (mScenic != null) {
                String id = parser.getAttributeValue(null, ATTRIBUTE_NAME);
                String idx = parser.getAttributeValue(null, ATTRIBUTE_IDX);
                if (id != null && idx != null) {
                    // The idx value must be an integer, or Integer.parseInt throws
                    // NumberFormatException. For example, idx="2" selects the element at position
                    // 2 of the model's mesh list.
                    Integer myidx = Integer.parseInt(idx);
                    // Registration does not touch the model file. Loading is deferred until
                    // createMeshInstance.
                    library.addMeshToLibrary(id, new ScenicMesh(id, mScenic, myidx));
                }
            }
        } else if (name.equalsIgnoreCase(TAG_MATERIAL)) {
            String id = parser.getAttributeValue(null, ATTRIBUTE_NAME);
            String idx = parser.getAttributeValue(null, ATTRIBUTE_IDX);
            // A material missing its name or idx is skipped, and inMaterial stays as it was, so a
            // shader element nested inside it is ignored.
            if (mScenic != null && id != null && idx != null) {
                Integer myidx = Integer.parseInt(idx);
                ScenicMaterial mat = new ScenicMaterial(id, mScenic, myidx);
                library.addMaterialToLibrary(id, mat);
                inMaterial = mat;
            }
        } else if (name.equalsIgnoreCase(TAG_SHADER) && inMaterial != null) {
            String url = parser.getAttributeValue(null, ATTRIBUTE_URL);
            // The url doubles as the shader reference's name. A later shader element inside the
            // same material replaces this one.
            inMaterial.mShader = new ScenicxShaderReference(url, url);
        }

    }

    /**
     * {@inheritDoc}
     */
    public void endTag(String name, ResourceLibrary library, XmlPullParser parser) throws IOException,
            XmlPullParserException {

        // After this, shader elements outside a material element are ignored.
        if (name.equalsIgnoreCase(TAG_MATERIAL)) {
            inMaterial = null;
        }
    }

    /**
     * This mesh definition is resolved purely by index into the shared scenic model, so it reports
     * no url or root path.
     */
    private static class ScenicMesh implements ScenicxMeshDefinition {

        private String mName;
        private ScenicReference mScenic;
        private int mIdx;

        public ScenicMesh(String id, ScenicReference ref, int idx) {
            mScenic = ref;
            mIdx = idx;
            mName = id;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isReference() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getName() {
            return mName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getUrl() {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getRootPath() {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Mesh createMeshInstance(ResourceLibrary library) {
            // Loads the referenced scenic model and returns the mesh at mIdx.
            if (mScenic.load()) {
                return mScenic.getMesh(mIdx);
            }
            // Null is returned when the scenic model could not be read.
            return null;
        }

    }

    /**
     * This has the same shape as ScenicMesh, plus an optional shader that the outer parser assigns
     * directly while the material element is open.
     */
    private static class ScenicMaterial implements ScenicxMaterialDefinition {

        private String mName;
        private ScenicReference mScenic;
        private int mIdx;

        private ScenicxShaderReference mShader;

        public ScenicMaterial(String id, ScenicReference ref, int idx) {
            mScenic = ref;
            mIdx = idx;
            mName = id;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isReference() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getName() {
            return mName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getUrl() {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getRootPath() {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Material createMaterialInstance(ResourceLibrary library) {
            if (mScenic.load()) {
                // Creates a material instance from the material at mIdx of the loaded
                // scenic model, applying the shader if one is set.
                Material m = library.getMaterialInstance(mScenic.getMaterial(mIdx));
                if (mShader != null) {
                    // The shader given in the library file is applied to the instance returned by
                    // the library.
                    m.setShader(library.getShaderInstance(mShader));
                }
                return m;
            }
            // Null is returned when the scenic model could not be read.
            return null;
        }

    }

    /**
     * This holds one model file location and loads it lazily, sharing the result among every mesh
     * and material bound to it.
     */
    private static class ScenicReference {

        private ScenicLoader mLoader;
        private DataReference mRef;

        private ScenicLoader.ScenicModelData mModelData;

        public ScenicReference(ScenicLoader loader, DataReference ref) {
            mLoader = loader;
            mRef = ref;
        }

        boolean load() {
            // After one successful read, later calls reuse the cached data. A failed read leaves
            // the field null, so the next call tries to read again.
            if (mModelData == null) {
                mModelData = mLoader.read(mRef);
            }
            return mModelData != null;
        }

        /**
         * This is valid only after load() has returned true; before that the model data is null.
         */
        public Mesh getMesh(int idx) {
            return (Mesh)mModelData.getMeshes().get(idx);
        }

        /**
         * The stored definition is cast and returned, and the library turns it into an instance.
         * Like getMesh, this requires a successful load() first.
         */
        public ScenicxMaterialDefinition getMaterial(int idx) {
            return (ScenicxMaterialDefinition)mModelData.getMaterials().get(idx);
        }

    }

}
