/*
 * Turns a parsed chunk file into a scene graph of geometry nodes. A ChunkFileReader is built with
 * this class, or with the nested ScenicxModelData, as its chunk resolver, and resolveChunkType
 * maps each chunk type id to a typed chunk object. createModelInstance then walks one mesh chunk
 * and builds an optional Skeleton, one Mesh or SkeletonMesh per submesh with its vertex slots and
 * attribute entries, and a GeometryNode carrying the material looked up by the submesh's material
 * name. readModel hands out lazy definitions that parse their file on first use and share parsed
 * readers through a soft-reference cache owned by this reader.
 */
package com.sonyericsson.scenic.obj.scenicbin;

import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.fx.Bone;
import com.sonyericsson.scenic.fx.Skeleton;
import com.sonyericsson.scenic.fx.SkeletonMesh;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Quat;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.ScenicxObject;
import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.readers.ModelReader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkFileReader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ReadableChunk;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxModelDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * This class reads Scenic binary data files.
 */
public class ScenicBinaryReader implements ChunkFileReader.ChunkResolver, ChunkFileReader.ReferenceResolver,
        ModelReader {

    /**
     * Bit masks tested in addEntries against a vertex buffer's flags; each set bit declares one
     * attribute entry, except texture coordinates, which may declare several.
     */
    private static final int VERTEX_FLAG_BITANGENT3F = 16;
    private static final int VERTEX_FLAG_TANGENT3F = 8;
    private static final int VERTEX_FLAG_NORMAL3F = 2;
    private static final int VERTEX_FLAG_POS3F = 1;
    private static final int VERTEX_FLAG_TEXCOORD = 4;
    private static final int VERTEX_FLAG_TANGENT4F = 32;
    private static final int VERTEX_FLAG_COLOR_DIFFUSE = 64;
    private static final int VERTEX_FLAG_COLOR_SPECULAR = 128;
    private static final int FLOAT_SIZE = 4;
    /**
     * Chunk type ids as found in chunk headers; resolveChunkType maps only some of them to chunk
     * classes, and the other eight (shared geometry, skeleton link, level of detail, animations,
     * poses, bones, bone hierarchy, animation links) are read as IgnoreBinaryData.
     */
    public static final int ID_MESH = 1;
    public static final int ID_SUBMESH = 2;
    public static final int ID_SUBMESHNAMES = 3;
    public static final int ID_GEOMETRY = 4;
    public static final int ID_SHAREDGEOMETRY = 5;
    public static final int ID_SKELETONLINK = 6;
    public static final int ID_LEVELOFDETAIL = 7;
    public static final int ID_ANIMATIONS = 8;
    public static final int ID_POSES = 9;
    public static final int ID_BONEASSIGNMENTS = 10;
    public static final int ID_SUBMESHES = 11;
    public static final int ID_VERTEXBUFFER = 12;
    public static final int ID_SKELETON = 13;
    public static final int ID_BONES = 14;
    public static final int ID_BONEHIERARCHY = 15;
    public static final int ID_ANIMATIONLINKS = 16;
    public static final int ID_SKELETONANIMATIONS = 17;
    public static final int ID_SKELETONANIMATION = 18;
    public static final int ID_SKELETONTRACK = 19;
    /**
     * Reader for the stream given to read; it is null before read and after reset, and
     * getModelInstance(ResourceLibrary) relies on it being set.
     */
    private ChunkFileReader mChunkFileReader;
    /**
     * Expected file identifier passed to every ChunkFileReader created in this file.
     */
    private static final int MAGIC_NUMBER = 0x05CE91CB;
    /**
     * Parsed files keyed by the item part of a model url, shared by all definitions that readModel
     * makes on this instance; soft references let the parsed data be dropped under memory
     * pressure, after which it is parsed again.
     */
    private HashMap<String, SoftReference<ChunkFileReader>> mFileCache =
            new HashMap<String, SoftReference<ChunkFileReader>>();

    /**
     * Replaces any earlier parse: each call makes a new reader, with this object resolving chunk
     * types and external references.
     */
    public void read(InputStream stream) throws IOException {
        mChunkFileReader = new ChunkFileReader(MAGIC_NUMBER, this, this);
        mChunkFileReader.read(stream);
    }

    /**
     * Drops the parsed data; read must be called again before getModelInstance(ResourceLibrary) is
     * used.
     */
    public void reset() {
        mChunkFileReader = null;
    }

    /**
     * Scans chunks in file order and builds the model from the first mesh chunk whose name string
     * equals url; returns null when no mesh chunk has that name.
     */
    private static ScenicxObject getModelInstance(ChunkFileReader cfr, ResourceLibrary materialLibrary,
            String url) {
        for (int i = 0; i < cfr.getNumChunks(); i++) {
            if (cfr.getChunkHeaderByIndex(i).mType == ID_MESH) {
                String modelName = cfr.getString(cfr.getChunkHeaderByIndex(i).mNameId);
                // The null check skips mesh chunks whose name id resolves to no string.
                if (modelName != null && modelName.equals(url)) {
                    return createModelInstance(url, materialLibrary, cfr,
                            (MeshBinary) cfr.getChunkByIndex(i));
                }
            }
        }
        return null;
    }

    /**
     * Builds the model from the first mesh chunk in file order, whatever its name; any later mesh
     * chunks are not used.
     */
    private static ScenicxObject getModelInstance(ChunkFileReader cfr, ResourceLibrary materialLibrary) {
        for (int i = 0; i < cfr.getNumChunks(); i++) {
            if (cfr.getChunkHeaderByIndex(i).mType == ID_MESH) {
                return createModelInstance(cfr.getString(cfr.getChunkHeaderByIndex(i).mNameId),
                        materialLibrary, cfr, (MeshBinary) cfr.getChunkByIndex(i));
            }
        }
        return null;
    }

    /**
     * Public form of the nameless lookup over the stream given to read; read must have been called
     * since the last reset.
     */
    public SceneNode getModelInstance(ResourceLibrary materialLibrary) {
        for (int i = 0; i < mChunkFileReader.getNumChunks(); i++) {
            if (mChunkFileReader.getChunkHeaderByIndex(i).mType == ID_MESH) {
                String modelName = mChunkFileReader.getString(mChunkFileReader.getChunkHeaderByIndex(i).mNameId);
                return createModelInstance(modelName, materialLibrary, mChunkFileReader,
                        (MeshBinary) mChunkFileReader.getChunkByIndex(i));
            }
        }
        return null;
    }

    /**
     * Returns null when the mesh has no submeshes chunk or an empty submesh list, or when a
     * ParseException is raised, such as for a missing material; one failed submesh therefore
     * discards the whole model rather than leaving a partial group.
     */
    private static ScenicxObject createModelInstance(String url, ResourceLibrary materialLibrary,
            ChunkFileReader cfr, MeshBinary meshChunk) {
        try {
            SkeletonBinary skeletonChunk = meshChunk.getSkeleton();
            Skeleton skeleton = null;
            // The skeleton is built once and shared: it is added to the root group and set on
            // every submesh's SkeletonMesh.
            if (skeletonChunk != null) {
                skeleton = createSkeletonInstance(skeletonChunk);
            }
            SubMeshesBinary subMeshesChunk = meshChunk.getSubMeshes();
            if (subMeshesChunk == null) {
                return null;
            }
            GeometryBinary sharedGeometry = meshChunk.getSharedGeometry();
            // Stays null when the mesh has no shared geometry; slot numbering then starts with the
            // submesh's own buffers.
            VertexBufferBinary[] sharedVertexBuffers = null;
            if (sharedGeometry != null) {
                sharedVertexBuffers = sharedGeometry.getVertexBuffers();
            }
            SubMeshBinary[] subMeshChunks = subMeshesChunk.getSubMeshes();
            if (subMeshChunks == null || subMeshChunks.length <= 0) {
                return null;
            }
            ScenicxObject group = new ScenicxObject("Model-Root");
            if (skeleton != null) {
                group.addSkeleton(skeleton);
            }
            for (int i = 0; i < subMeshChunks.length; i++) {
                Mesh mesh;
                SkeletonMesh skeletonMesh = null;
                // Without a skeleton each submesh becomes a plain Mesh; with one it becomes a
                // SkeletonMesh, kept in a second variable so skinning settings can be applied
                // later while mesh serves the common setup.
                if (skeleton == null) {
                    mesh = new Mesh();
                } else {
                    skeletonMesh = new SkeletonMesh();
                    mesh = skeletonMesh;
                    skeletonMesh.setSkeleton(skeleton);
                }
                // Index data is loaded as 16-bit values through setShortData.
                ByteBuffer indices = subMeshChunks[i].getIndices();
                VertexBuffer vertexIndices = new VertexBuffer();
                vertexIndices.setShortData(indices);
                mesh.setIndices(vertexIndices);
                mesh.setMeshType(subMeshChunks[i].getPrimitiveType());
                // Vertex slots are numbered in one running sequence: shared buffers first, then
                // the submesh's buffers, then mesh-level bone assignments, then submesh-level
                // ones. For example, two shared buffers, one submesh buffer and both kinds of bone
                // assignment give slots 0, 1, 2, 3 and 4.
                int currentVertexBuffer = 0;
                // Shared buffers are attached to every submesh's mesh in the same low slots, since
                // the counter restarts at zero for each submesh.
                if (sharedVertexBuffers != null) {
                    for (; currentVertexBuffer < sharedVertexBuffers.length; currentVertexBuffer++) {
                        mesh.setVertexData(currentVertexBuffer, sharedVertexBuffers[currentVertexBuffer]
                                .getVertexBuffer());
                        addEntries(currentVertexBuffer, mesh, sharedVertexBuffers[currentVertexBuffer]);
                    }
                }
                GeometryBinary geometry = subMeshChunks[i].getGeometry();
                if (geometry != null) {
                    VertexBufferBinary[] vertexBuffers = geometry.getVertexBuffers();
                    if (vertexBuffers != null) {
                        // The slot index continues after the shared buffers
                        for (int j = 0; j < vertexBuffers.length; j++, currentVertexBuffer++) {
                            mesh.setVertexData(currentVertexBuffer,
                                    vertexBuffers[j].getVertexBuffer());
                            addEntries(currentVertexBuffer, mesh, vertexBuffers[j]);
                        }
                    }
                }
                // Mesh-level bone assignments come from the mesh chunk, not the submesh, so every
                // submesh gets the same skin data; the buffer is requested with the mesh's vertex
                // count at this point, which is why this block follows the geometry slots.
                BoneAssignmentsBinary boneAssignments = meshChunk.getBoneAssignments();
                if (boneAssignments != null) {
                    mesh.setVertexData(currentVertexBuffer,
                            boneAssignments.getVertexBuffer(mesh.getNumVertices()));
                    // Index entries are all declared before weight entries in the same slot; for
                    // numVec4 = 2 the order is a_skinIndex0, a_skinIndex1, a_skinWeight0,
                    // a_skinWeight1, each of four floats.
                    int numVec4 = boneAssignments.getNumVec4();
                    for (int k = 0; k < numVec4; k++) {
                        mesh.addEntry(currentVertexBuffer, "a_skinIndex" + k,
                                VertexBuffer.Precision.Float, 4);
                    }
                    for (int k = 0; k < numVec4; k++) {
                        mesh.addEntry(currentVertexBuffer, "a_skinWeight" + k,
                                VertexBuffer.Precision.Float, 4);
                    }
                    // Only a SkeletonMesh takes a weights-per-vertex count; on a plain mesh the
                    // skin entries are still declared but no count is set.
                    if (skeletonMesh != null) {
                        skeletonMesh.setNumWeightsPerVertex(boneAssignments.getNumWeightPerVertex());
                    }
                    // Advances the slot so submesh-level bone assignments, if present, go in the
                    // next slot instead of overwriting this one.
                    currentVertexBuffer++;
                }
                // Handled like the mesh-level block; if both kinds exist, the weights-per-vertex
                // count from this one is the last one set.
                BoneAssignmentsBinary subMeshBoneAssignments = subMeshChunks[i].getBoneAssignments();
                if (subMeshBoneAssignments != null) {
                    mesh.setVertexData(currentVertexBuffer,
                            subMeshBoneAssignments.getVertexBuffer(mesh.getNumVertices()));
                    int numVec4 = subMeshBoneAssignments.getNumVec4();
                    for (int k = 0; k < numVec4; k++) {
                        mesh.addEntry(currentVertexBuffer, "a_skinIndex" + k,
                                VertexBuffer.Precision.Float, 4);
                    }
                    for (int k = 0; k < numVec4; k++) {
                        mesh.addEntry(currentVertexBuffer, "a_skinWeight" + k,
                                VertexBuffer.Precision.Float, 4);
                    }
                    if (skeletonMesh != null) {
                        skeletonMesh.setNumWeightsPerVertex(subMeshBoneAssignments.getNumWeightPerVertex());
                    }
                }
                // The material name also becomes the geometry node's name.
                String materialName = subMeshChunks[i].getMaterial();
                Material material = materialLibrary.getMaterialInstance(materialName);
                // A missing material raises ParseException, which the catch below turns into a
                // null result for the whole model.
                if (material == null) {
                    throw new ChunkFileReader.ParseException("Couldn't find material with name " + materialName);
                }
                // The bounding box is computed only after all vertex slots are attached.
                mesh.calculateAABB();
                GeometryNode geometryNode = new GeometryNode();
                geometryNode.setMesh(mesh);
                geometryNode.setMaterial(material);
                geometryNode.setName(materialName);
                group.addChild(geometryNode);
            }
            return group;
        } catch (ChunkFileReader.ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a Skeleton from a skeleton chunk in three steps: bones, then parent links, then
     * keyframe animations.
     */
    private static Skeleton createSkeletonInstance(SkeletonBinary skeletonChunk) {
        // Scratch values filled by the chunk getters for each bone; the translation vector is also
        // used to read scale.
        Vector3 translation = new Vector3();
        Quat rotation = new Quat();
        int numBones = skeletonChunk.getNumBones();
        Skeleton skeleton = new Skeleton();
        for (int i = 0; i < numBones; i++) {
            // A bone's index equals its position in the chunk, which is what parent indices and
            // animation tracks refer to.
            Bone newBone = new Bone(i, skeletonChunk.getName(i));
            if (skeletonChunk.hasTranslate(i)) {
                skeletonChunk.getTranslate(i, translation);
                newBone.setBoneTranslation(translation);
            }
            if (skeletonChunk.hasRotate(i)) {
                skeletonChunk.getRotate(i, rotation);
                newBone.setBoneRotation(rotation);
            }
            if (skeletonChunk.hasScale(i)) {
                skeletonChunk.getScale(i, translation);
                newBone.setBoneScale(translation);
            }
            skeleton.addBone(newBone);
        }

        // Parents are linked in a second pass so a bone may name a parent with a higher index; -1
        // marks a root. For example, parent indices [-1, 0, 0] make bone 0 the root with bones 1
        // and 2 attached to it.
        for (int i = 0; i < numBones; i++) {
            int parentIndex = skeletonChunk.getParentIndex(i);
            if (parentIndex != -1) {
                skeleton.getBone(parentIndex).attachBone(skeleton.getBone(i));
            }
        }

        // Called only once every bone has been created and attached to its parent.
        skeleton.setPose();

        SkeletonAnimationsBinary skeletonAnimationsChunk = skeletonChunk.getAnimations();
        int numAnimations = skeletonAnimationsChunk.getNumAnimations();
        for (int i = 0; i < numAnimations; i++) {
            SkeletonAnimationBinary skeletonAnimationChunk = skeletonAnimationsChunk.getAnimation(i);
            String animationName = skeletonAnimationChunk.getName();
            float animationLength = skeletonAnimationChunk.getLengthSeconds();
            int numTracks = skeletonAnimationChunk.getNumTracks();

            SkeletonKeyframeAnimation skeletonAnimation =
                    new SkeletonKeyframeAnimation(animationName, animationLength);

            for (int j = 0; j < numTracks; j++) {
                SkeletonTrackBinary skeletonTrackChunk = skeletonAnimationChunk.getTrack(j);

                // Tracks name their bone; the name is turned into the bone's index for the
                // keyframe animation.
                skeletonAnimation.setBoneTrack(skeleton.getBoneByName(skeletonTrackChunk.getBoneName())
                        .getIndex(), skeletonTrackChunk.getTime(), skeletonTrackChunk.getTranslation(),
                        skeletonTrackChunk.getRotation(), skeletonTrackChunk.getScale());
            }
            skeleton.addAnimation(skeletonAnimation);
        }
        return skeleton;
    }

    /**
     * Declares attribute entries in slot currentVertexBuffer for each flag bit set on vbc, in a
     * fixed order: position, normal, texture coordinates, tangent, bitangent, 4-component tangent,
     * diffuse, specular. For flags 7 (1 + 2 + 4) with one two-dimensional texture coordinate set,
     * the slot gets a_Position (3 floats), a_Normal (3) and a_TexCoord0 (2).
     */
    private static void addEntries(int currentVertexBuffer, Mesh mesh, VertexBufferBinary vbc) {
        int flags = vbc.getFlags();
        if ((flags & VERTEX_FLAG_POS3F) != 0) {
            mesh.addEntry(currentVertexBuffer, "a_Position", VertexBuffer.Precision.Float, 3);
            // getNumEntries() - 1 addresses the entry just added, so each semantics call must
            // directly follow its addEntry.
            mesh.setEntrySemantics(mesh.getNumEntries() - 1, Mesh.ATTRIB_SEMANTICS_POSV3);
        }
        if ((flags & VERTEX_FLAG_NORMAL3F) != 0) {
            mesh.addEntry(currentVertexBuffer, "a_Normal", VertexBuffer.Precision.Float, 3);
            mesh.setEntrySemantics(mesh.getNumEntries() - 1, Mesh.ATTRIB_SEMANTICS_NORMALV3);
        }
        if ((flags & VERTEX_FLAG_TEXCOORD) != 0) {
            // One entry per texture coordinate set, each with its own dimension count; every one
            // is tagged with the two-component texcoord semantics whatever numDims is.
            for (int i = 0; i < vbc.getNumTexCoordDimensions(); i++) {
                int numDims = vbc.getTexCoordDimension(i);
                mesh.addEntry(currentVertexBuffer, "a_TexCoord" + i,
                        VertexBuffer.Precision.Float, numDims);
                mesh.setEntrySemantics(mesh.getNumEntries() - 1, Mesh.ATTRIB_SEMANTICS_TEXCOORDV2);
            }
        }
        if ((flags & VERTEX_FLAG_TANGENT3F) != 0) {
            mesh.addEntry(currentVertexBuffer, "a_Tangent", VertexBuffer.Precision.Float, 3);
            mesh.setEntrySemantics(mesh.getNumEntries() - 1, Mesh.ATTRIB_SEMANTICS_TANGENTV3);
        }
        if ((flags & VERTEX_FLAG_BITANGENT3F) != 0) {
            mesh.addEntry(currentVertexBuffer, "a_Bitangent", VertexBuffer.Precision.Float, 3);
            mesh.setEntrySemantics(mesh.getNumEntries() - 1, Mesh.ATTRIB_SEMANTICS_BITANGENTV3);
        }
        // When both tangent bits are set, two entries named a_Tangent are declared, one with 3 and
        // one with 4 floats.
        if ((flags & VERTEX_FLAG_TANGENT4F) != 0) {
            mesh.addEntry(currentVertexBuffer, "a_Tangent", VertexBuffer.Precision.Float, 4);
            mesh.setEntrySemantics(mesh.getNumEntries() - 1, Mesh.ATTRIB_SEMANTICS_TANGENTV4);
        }
        if ((flags & VERTEX_FLAG_COLOR_DIFFUSE) != 0) {
            mesh.addEntry(currentVertexBuffer, "a_Diffuse", VertexBuffer.Precision.Float, 4);
            mesh.setEntrySemantics(mesh.getNumEntries() - 1, Mesh.ATTRIB_SEMANTICS_COLOR_DIFFUSE);
        }
        if ((flags & VERTEX_FLAG_COLOR_SPECULAR) != 0) {
            mesh.addEntry(currentVertexBuffer, "a_Specular", VertexBuffer.Precision.Float, 4);
            mesh.setEntrySemantics(mesh.getNumEntries() - 1, Mesh.ATTRIB_SEMANTICS_COLOR_SPECULAR);
        }
    }

    /**
     * Factory for empty chunk objects by header type id; any id not listed gets IgnoreBinaryData.
     */
    private static ReadableChunk resolveChunkType(int typeId) {
        switch (typeId) {
            case ID_VERTEXBUFFER:
                return new VertexBufferBinary();
            case ID_BONEASSIGNMENTS:
                return new BoneAssignmentsBinary();
            case ID_SUBMESHES:
                return new SubMeshesBinary();
            case ID_SUBMESH:
                return new SubMeshBinary();
            case ID_SUBMESHNAMES:
                return new SubMeshNamesBinary();
            case ID_SKELETON:
                return new SkeletonBinary();
            case ID_MESH:
                return new MeshBinary();
            case ID_GEOMETRY:
                return new GeometryBinary();
            case ID_SKELETONANIMATIONS:
                return new SkeletonAnimationsBinary();
            case ID_SKELETONANIMATION:
                return new SkeletonAnimationBinary();
            case ID_SKELETONTRACK:
                return new SkeletonTrackBinary();
            default:
                return new IgnoreBinaryData();
        }
    }

    /**
     * Resolver for the reader made in read; it delegates to the shared factory so both resolvers
     * map types the same way.
     */
    @Override
    public ReadableChunk resolve(int typeId) {
        return resolveChunkType(typeId);
    }

    /**
     * This top-level reader follows no external references: close does nothing and open returns
     * null for every url.
     */
    @Override
    public void closeReference(String url, InputStream stream) throws IOException {
    }

    @Override
    public InputStream openReference(String url) throws IOException,
            ChunkFileReader.InvalidExternalReferenceException {
        return null;
    }

    /**
     * Parsing is deferred: the returned definition reads ref only when a model instance is first
     * requested.
     */
    @Override
    public ScenicxModelDefinition readModel(DataReference ref) {
        return new ScenicxModelData(ref, mFileCache);
    }

    /**
     * Lazy model definition for one data reference; its name, root path and url getters return
     * null and isReference returns false.
     */
    private static class ScenicxModelData implements ScenicxModelDefinition, ChunkFileReader.ChunkResolver,
            ChunkFileReader.ReferenceResolver {

        private DataReference mRef;
        private DataReference mOpenReference;
        private HashMap<String, SoftReference<ChunkFileReader>> mGlobalCache;
        /**
         * This definition's own soft handle on its parsed file, checked before the shared cache.
         */
        private SoftReference<ChunkFileReader> mCfr;

        private ScenicxModelData(DataReference ref, HashMap<String, SoftReference<ChunkFileReader>> globalCache) {
            mRef = ref;
            mGlobalCache = globalCache;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public String getRootPath() {
            return null;
        }

        @Override
        public String getUrl() {
            return null;
        }

        @Override
        public boolean isReference() {
            return false;
        }

        @Override
        public com.sonyericsson.scenic.obj.ScenicxObject createModelInstance(
                ResourceLibrary materialLibrary) {
            // The cache key is the item part of the url, so urls that differ only in their
            // parameter share one parsed file, and the parameter then picks the mesh.
            String key = materialLibrary.parseUrlItem(mRef.getUrl());
            ChunkFileReader cfr = null;
            // Lookup order: own soft reference, then the shared cache, then a fresh parse of the
            // raw stream; a soft reference whose object was collected yields null and falls
            // through to the next source.
            if (mCfr != null) {
                cfr = mCfr.get();
            }
            if (cfr == null) {
                SoftReference<ChunkFileReader> sl = mGlobalCache.get(key);
                if (sl != null) {
                    cfr = sl.get();
                }
            }
            if (cfr == null) {
                InputStream stream = mRef.openRaw();
                if (stream != null) {
                    try {
                        cfr = new ChunkFileReader(MAGIC_NUMBER, this, this);
                        cfr.read(stream);
                        // The same soft reference is stored both in the field and in the shared
                        // map.
                        mCfr = new SoftReference<ChunkFileReader>(cfr);
                        mGlobalCache.put(key, mCfr);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mCfr = null;
                    } finally {
                        // The raw stream is closed through mRef whether or not parsing succeeded.
                        mRef.close();
                    }
                }
            }
            if (cfr != null) {
                String lookup = materialLibrary.parseUrlParameter(mRef.getUrl());
                // Without a url parameter the first mesh chunk is used; with one, the mesh chunk
                // named by it.
                if (lookup == null) {
                    return ScenicBinaryReader.getModelInstance(cfr, materialLibrary);
                } else {
                    return ScenicBinaryReader.getModelInstance(cfr, materialLibrary, lookup);
                }
            }
            return null;
        }

        @Override
        public ReadableChunk resolve(int typeId) {
            return resolveChunkType(typeId);
        }

        /**
         * Closes the reference opened by the last openReference; the url and stream arguments are
         * not used.
         */
        @Override
        public void closeReference(String url, InputStream stream) throws IOException {
            mOpenReference.close();
            mOpenReference = null;
        }

        @Override
        public InputStream openReference(String url) throws IOException,
                ChunkFileReader.InvalidExternalReferenceException {
            // Resolves url relative to this definition's reference and keeps it in mOpenReference,
            // which holds one reference at a time until closeReference.
            mOpenReference = mRef.getAbsoluteReference(url);
            InputStream stream = mOpenReference.openRaw();
            if (stream == null) {
                throw new IOException("Couldn't open reference " + mRef.getUrl());
            }
            return stream;
        }
    }
}
