package com.sonyericsson.scenic.geometry;

import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.math.BoundingVolume;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.util.NativeClass;

import java.util.ArrayList;

/**
 * A mesh (model) that can be rendered.
 */
public class Mesh extends NativeClass {

    /**
     * Semantics codes for setEntrySemantics; getEntrySemantics reports them back, and
     * getEntryBySemantics searches by them.
     */
    public static final int ATTRIB_SEMANTICS_UNKNOWN = -1;
    public static final int ATTRIB_SEMANTICS_POSV3 = 0;
    public static final int ATTRIB_SEMANTICS_NORMALV3 =  1;
    public static final int ATTRIB_SEMANTICS_TEXCOORDV2 = 2;
    public static final int ATTRIB_SEMANTICS_TANGENTV3 = 3;
    public static final int ATTRIB_SEMANTICS_BITANGENTV3 = 4;
    public static final int ATTRIB_SEMANTICS_TANGENTV4 = 5;
    public static final int ATTRIB_SEMANTICS_COLOR_DIFFUSE = 6;
    public static final int ATTRIB_SEMANTICS_COLOR_SPECULAR = 7;
    public static final int ATTRIB_SEMANTICS_BONE_WEIGHT = 8;
    public static final int ATTRIB_SEMANTICS_BONE_WEIGHT_INDEX  = 9;
    public static final int ATTRIB_SEMANTICS_POINT_SIZE = 10;
    public static final int ATTRIB_SEMANTICS_TEXCOORDV3 = 11;

    /**
     * DEFAULT_POS_ATTR_NAME is the name buildMetadata() falls back to when no entry carries the
     * matching semantics.
     */
    public static final String DEFAULT_POS_ATTR_NAME = "a_Position";
    public static final String DEFAULT_TEXCOORD_ATTR_NAME = "a_TexCoord0";

    /**
     * These are bit flags for setIgnoreFace, so FACE_FRONT | FACE_BACK names both faces.
     */
    public static final int FACE_NONE = 0;
    public static final int FACE_FRONT = 1 << 0;
    public static final int FACE_BACK = 1 << 1;

    /**
     * These values equal the OpenGL primitive enums GL_POINTS through GL_TRIANGLE_FAN, in the same
     * order.
     */
    public static final int TYPE_POINTS = 0;
    public static final int TYPE_LINES = 1;
    public static final int TYPE_LINE_LOOP = 2;
    public static final int TYPE_LINE_STRIP = 3;
    public static final int TYPE_TRIANGLES = 4;
    public static final int TYPE_TRIANGLE_STRIP = 5;
    public static final int TYPE_TRIANGLE_FAN = 6;

    /**
     * The vertex data.
     */
    private ArrayList<VertexBuffer> mVertexBuffers = new ArrayList<VertexBuffer>();

    /**
     * The index data.
     */
    private VertexBuffer mIndexBuffer;

    /**
     * @param ptr The pointer to the native object
     */
    protected Mesh(long ptr) {
        // Wraps an existing native object only; the mesh type is not initialised here.
        super(ptr);
    }

    /**
     * @param ptr The pointer to the native object
     * @param meshType Which Type of mesh is this instance.
     */
    protected Mesh(long ptr, int meshType) {
        // init needs the native object, so it runs only after the pointer has been stored.
        this(ptr);
        init(meshType);
    }

    /**
     * Creates a new mesh.
     * @param meshType Which Type of mesh is this instance.
     */
    public Mesh(int meshType) {
        // Allocates a fresh native mesh, then initialises its type.
        this(alloc());
        init(meshType);
    }

    /**
     * Creates a new mesh.
     */
    public Mesh() {
        // The int literal 0 selects Mesh(int) rather than Mesh(long). This therefore allocates a
        // native mesh of TYPE_POINTS, and subclasses set their own type afterwards.
        this(0);
    }

    /**
     * Takes one of the TYPE_ constants.
     */
    private native void init(int meshType);

    /**
     * Allocates a new mesh.
     *
     * @return A pointer to the native object
     */
    private static native long alloc();

    /**
     * Gets the first vertex buffer.
     *
     * @return The vertex buffer or {@code null} if there is no vertex buffer.
     */
    public VertexBuffer getVertexData() {
        // Reads from the native side for buffer 0, not from mVertexBuffers. It returns null when
        // no buffer has been set.
        return getVertexData(0);
    }

    /**
     * Sets the first vertex buffer
     *
     * @param data The vertex buffer data
     */
    public void setVertexData(float[] data) {
        // Wraps the array in a new VertexBuffer on every call.
        setVertexData(new VertexBuffer(data));
    }

    /**
     * Sets the first vertex buffer.
     *
     * @param data The vertex buffer
     */
    public void setVertexData(VertexBuffer data) {
        setVertexData(0, data);
    }

    /**
     * Sets a vertex buffer.
     *
     * @param index The index of the vertex buffers
     * @param data The vertex buffer data
     */
    public void setVertexData(int index, float[] data) {
        setVertexData(index, new VertexBuffer(data));
    }

    /**
     * Sets a vertex buffer.
     *
     * @param index The index of the vertex buffer
     * @param data The vertex buffer data
     */
    public void setVertexData(int index, VertexBuffer data) {
        // Pads the list with null so that set() can address any index. For example, index 2 on an
        // empty list adds three slots and leaves slots 0 and 1 null.
        while (index >= mVertexBuffers.size()) {
            mVertexBuffers.add(null);
        }
        mVertexBuffers.set(index, data);
        // The Java list is updated before the native mesh receives the same VertexBuffer object.
        _setVertexData(index, data);
    }

    private native void _setVertexData(int index, VertexBuffer data);

    /**
     * Gets a vertex buffer.
     *
     * @param index The index of the vertex buffer
     * @return The vertex buffer data or {@code null} if there is no such vertex buffer
     */
    public native VertexBuffer getVertexData(int index);

    /**
     * Gets the number of vertex buffers.
     *
     * @return The number of vertex buffers
     */
    public native int getNumVertexBuffers();

    /**
     * Sets the index data.
     *
     * @param data The index data
     */
    public void setIndices(short[] data) {
        setIndices(new VertexBuffer(data));
    }

    /**
     * Sets the index data.
     *
     * @param data The index data
     */
    public void setIndices(VertexBuffer data) {
        // Keeps a Java reference next to the native copy. getIndices reads from the native side,
        // not from this field.
        mIndexBuffer = data;
        _setIndices(data);
    }

    private native void _setIndices(VertexBuffer data);

    /**
     * Gets the index data.
     *
     * @return The index data
     */
    public native VertexBuffer getIndices();

    /**
     * Gets the mesh type.
     *
     * @return TYPE_POINTS
     * @return TYPE_LINES
     * @return TYPE_LINE_LOOP
     * @return TYPE_LINE_STRIP
     * @return TYPE_TRIANGLES
     * @return TYPE_TRIANGLE_STRIP
     * @return TYPE_TRIANGLE_FAN
     */
    public native int getMeshType();

    /**
     * Sets the mesh type.
     *
     * @param meshType TYPE_POINTS<br/>
     * 				   TYPE_LINES<br/>
     * 				   TYPE_LINE_LOOP<br/>
     *  			   TYPE_LINE_STRIP<br/>
     *  			   TYPE_TRIANGLES<br/>
     *  			   TYPE_TRIANGLE_STRIP<br/>
     *  			   TYPE_TRIANGLE_FAN<br/>
     */
    public native void setMeshType(int meshType);

    /**
     * Gets the number of indices.
     *
     * @return The index count
     */
    public native int getNumIndices();

    /**
     * Gets the number of vertices.
     *
     * @return The vertex count
     */
    public native int getNumVertices();

    /**
     * removes all entries, removes mapping and semantics information.
     * Will not free buffers;
     */
    public native void clearEntries();

    /**
     * Adds attribute entry to the mesh.
     *
     * @param name The name of the attribute. This is the name we will look for as we bind to a shader.
     * @param precision The precision of the attribute value. Normally floating precision will be used.
     * If we want to use fixed or byte precision. (eg shorts, ints etc)
     * @param size The number of data items for each attribute. This is the size of the tuple for each index in the
     * buffer. (eg: float4 vertex position - size = 4, double3 normal vector - size = 3);
     */
    public void addEntry(String name, VertexBuffer.Precision precision, int size) {
        // Every entry added through this overload goes to entry index 0, the first buffer, with
        // the stride read from that buffer.
        addEntry(0, name, precision, size);
    }

    /**
     * Adds attribute entry to the mesh.
     *
     * @param name The name of the attribute. This is the name we will look for as we bind to a shader.
     * @param precision The precision of the attribute value. Normally floating precision will be used.
     * If we want to use fixed or byte precision. (eg shorts, ints etc)
     * @param size The number of data items for each attribute. This is the size of the tuple for each index in the
     * buffer. (eg: float4 vertex position - size = 4, double3 normal vector - size = 3);
     * @param stride You can access each buffer ( attribute loops ) by stride. This is specially useful if we want to
     * pack multiple attribute streams into one buffer.
     */
    public void addEntry(String name, VertexBuffer.Precision precision, int size, int stride) {
        // Like the overload above, this always uses entry index 0, but the stride is given
        // explicitly.
        addEntry(0, name, precision, size, stride);
    }

    /**
     * Adds a buffer attribute current mesh. The stride is taken from the existing buffer, or is 0 if
     * there is no such buffer.
     *
     * @param entryIndex Index to the entry which is to be added. This should be the same index as the index of its
     * containing buffer. (eg 0)
     * @param name The name of the attribute. This is the name we will look for as we bind to a shader.
     * @param precision The precision of the attribute value. Normally floating precision will be used.
     * If we want to use fixed or byte precision. (eg shorts, ints etc)
     * @param size The number of data items for each attribute. This is the size of the tuple for each index in the
     * buffer. (eg: float4 vertex position - size = 4, double3 normal vector - size = 3)
     */
    public void addEntry(int entryIndex, String name, VertexBuffer.Precision precision, int size) {
        // The stride comes from the existing buffer when getNumVertexBuffers counts one at call
        // time, and is 0 otherwise. clearEntries does not free buffers, so re-adding entries after
        // an earlier setVertexData can pick up the old buffer's stride.
        addEntry(entryIndex, name, precision, size, entryIndex < getNumVertexBuffers() ? getStride(entryIndex) : 0);
    }

    /**
     * Adds a buffer attribute current mesh.
     *
     * @param entryIndex Index to the entry which is to be added. This should be the same index as the index of its
     * containing buffer. (eg 0)
     * @param name The name of the attribute. This is the name we will look for as we bind to a shader.
     * @param precision The precision of the attribute value. Normally floating precision will be used.
     * If we want to use fixed or byte precision. (eg shorts, ints etc)
     * @param size The number of data items for each attribute. This is the size of the tuple for each index in the
     * buffer. (eg: float4 vertex position - size = 4, double3 normal vector - size = 3);
     * @param stride You can access each buffer ( attribute loops ) by stride. This is specially useful if we want to
     * pack multiple attribute streams into one buffer.
     */
    public void addEntry(int entryIndex, String name, VertexBuffer.Precision precision, int size, int stride) {
        // The precision enum is converted to its GL constant before it is passed to native code.
        _addEntry(entryIndex, name, VertexBuffer.getGLPrecision(precision), size, stride);
    }

    /**
     * Adds a buffer attribute current mesh.
     *
     * @param entryIndex Index to the entry which is to be added. This should be the same index as the index of its
     * containing buffer. (eg 0)
     * @param name The name of the attribute. This is the name we will look for as we bind to a shader.
     * @param precision The GL precision of the attribute value.
     * @param size The number of data items for each attribute. This is the size of the tuple for each index in the
     * buffer. (eg: float4 vertex position - size = 4, double3 normal vector - size = 3);
     * @param stride You can access each buffer ( attribute loops ) by stride. This is specially useful if we want to
     * pack multiple attribute streams into one buffer.
     */
    private native void _addEntry(int entryIndex, String name, int precision, int size, int stride);

    /**
     * Get the number of attribute entries.
     *
     * @return The entry count
     */
    public native int getNumEntries();

    /**
     * Gets the name of an entry.
     *
     * @param index The attribute entry index
     * @return The name
     */
    public native String getEntryName(int index);

    /**
     * Gets the index of an entry by name.
     *
     * @param name The name
     * @return The index of the entry or {@code -1} if no entry has the given name
     */
    public native int getEntryIndex(String name);

    /**
     * Gets the size of an entry.
     *
     * @param index The attribute entry index
     * @return The size
     */
    public native int getEntrySize(int index);

    /**
     * Gets the size of an entry.
     *
     * @param name The name
     * @return The size
     */
    public native int getEntrySize(String name);

    /**
     * get attribute byte offset.
     *
     * @param name The name
     * @return The offset
     */
    public native int getEntryOffset(String name);

    /**
     * get index to the buffer that has this attribute.
     *
     * @param name The name
     * @return The vertex buffer index
     */
    public native int getEntryBufferIndex(String name);

    /**
     * sets the semantics type for the entry.
     *
     * @param index The attribute entry index
     * @param semantics The semantics type
     */
    public native void setEntrySemantics(int index, int semantics);

    /**
     * gets an entry by semantics.
     *
     * @param semantics The semantics type
     * @return The attribute entry index or {@code -1} if not found
     */
    public native int getEntryBySemantics(int semantics);

    /**
     * Gets the name of an attribute entry by semantics.
     *
     * @param semantics The semantics type
     * @return The name
     */
    public String getEntryNameBySemantics(int semantics) {
        // Returns null instead of throwing when no entry has the given semantics.
        final int index = getEntryBySemantics(semantics);
        return ((index != -1) ? getEntryName(index) : null);
    }

    /**
     * Gets the semantics of an entry.
     *
     * @param index The attribute entry index
     * @return The semantics
     */
    public native int getEntrySemantics(int index);

    /**
     * Gets the mapping type of an entry.
     *
     * @param name The name
     * @return The mapping type
     */
    public native int getEntryMapping(String name);

    /**
     * Gets the type of an entry.
     *
     * @param name The name
     * @return The type
     */
    public VertexBuffer.Precision getEntryType(String name) {
        // 5122 is GL_SHORT
        return (_getEntryType(name) == 5122
                ? VertexBuffer.Precision.Short
                : VertexBuffer.Precision.Float);
    }

    private native int _getEntryType(String name);

    /**
     * Gets the number of bytes between each vertex in the first buffer.
     *
     * @return The number of bytes or {@code 0} if there is no vertex buffer
     */
    public int getStride() {
        // The stride is in bytes; divide by 4 for float data. For example, 5 floats per vertex
        // give 20.
        return getStride(0);
    }

    /**
     * Gets the number of bytes between each vertex in the <code>buffer</code>.
     *
     * @param buffer The index of the buffer
     * @return The number of bytes or {@code 0} if there is no such vertex buffer
     */
    public native int getStride(int buffer);

    /**
     * Sets the number of bytes between each vertex in buffer <code>buffer</code>.
     *
     * @param buffer  The index of the buffer
     * @param stride  number of bytes between each index element in buffer <code>buffer</code>.
     */
    public native void setStride(int buffer, int stride);

    /**
     * Calculates normals for the vertex positions.
     */
    public native void calculateNormals(String positionName, String normalsName);

    /**
     * Define range of indices to be used on draw call.
     *
     * @param index The first index element to use
     * @param count The number of indices to use
     */
    public native void setDrawIndexRange(int index, int count);

    /**
     * Calculate tangents and bitangents.
     * The parameters defines in which attributes
     * the data will be saved.
     *
     * @param position The position attribute name
     * @param normal The normal attribute name
     * @param texcoord The texcoord attribute name
     * @param tangent The tangent attribute name
     * @param bitangent The bitangent attribute name
     */
    public native void calculateTangentsBitangents(String position, String normal, String texcoord, String tangent, String bitangent);

    /**
     * Calculates the bounding volume from the vertices and overwrites the current one.
     */
    public native void calculateAABB();

    /**
     * Calculates the bounding volume from the vertices and overwrites the current one.
     *
     * @param attributeName Vertices attribute Name.
     */
    public native void calculateAABB(String attributeName);

    /**
     * Sets the octree leaf size.
     *
     * @param leafSize The octree leaf size
     */
    public native void setOctreeLeafSize(int leafSize);

    /**
     * Sets the octree maximum depth.
     *
     * @param depth The octree maximum depth
     */
    public native void setOctreeMaxDepth(int depth);

    /**
     * Gets the bounding volume.
     *
     * @return bindingVolume The BoundingVolume object.
     */
    public native BoundingVolume getBoundingVolume();

    /**
     * Sets the bounding volume.
     *
     * @param boundingVolume The new BoundingVolume.
     */
    public native void setBoundingVolume(BoundingVolume boundingVolume);

    /**
     * Sets the face to ignore.
     * @param face The face(s) to ignore. Use FACE_NONE to accept both.
     */
    public native void setIgnoreFace(int face);

    /**
     * Tests an object-space ray against the mesh.
     *
     * @param ray    The ray
     * @param matrix The world matrix
     * @param hit    The hit point, or {@code null}
     * @param uvw    Hit point's uv-coordinates, or {@code null}
     * @return The index of the face hit or {@code -1} if nothing was hit
     */
    public native int hitTest(Ray ray, Matrix4 matrix, Vector3 hit, float[] uvw);

    /**
     * Builds the metadata, or preparation, used for hittests and AABB calculations.
     *
     * @param positionAttribName The name of the position attribute. Must be 3D.
     * @param texCoordAttribName The name of the tex coord attribute. Can be 2D or 3D.
     */
    public void buildMetadata(String positionAttribName, String texCoordAttribName) {
        // Both lookups run before either check, and position is checked first. When both are
        // missing, the exception names the position attribute.
        final int positionIndex = getEntryIndex(positionAttribName);
        final int texCoordIndex = getEntryIndex(texCoordAttribName);
        if (positionIndex == -1) {
            throw new IllegalArgumentException("The position attribute can't be found.");
        }
        if (texCoordIndex == -1) {
            throw new IllegalArgumentException("The texcoord attribute can't be found.");
        }
        buildMetadata(positionIndex, texCoordIndex);
    }

    /**
     * Builds the metadata, or preparation, used for hittests and AABB calculations. This method
     * finds the attributes by their semantics and falls back to the <code>a_Position</code>
     * attribute for both when no semantics are set.
     */
    public void buildMetadata() {
        // Semantics take precedence over names: an entry found by semantics is used even if a
        // different entry is called a_Position.
        int positionIndex = getEntryBySemantics(ATTRIB_SEMANTICS_POSV3);
        if (positionIndex == -1) {
           positionIndex = getEntryIndex(DEFAULT_POS_ATTR_NAME);
        }
        int texCoordIndex = getEntryBySemantics(ATTRIB_SEMANTICS_TEXCOORDV2);
        if (texCoordIndex == -1) {
            // As this method's doc states, the texcoord fallback looks up the position name. A
            // mesh with only a_Position therefore passes the same index for both.
            texCoordIndex = getEntryIndex(DEFAULT_POS_ATTR_NAME);
        }
        // Throws IllegalArgumentException only when neither the semantics nor the default name
        // finds an entry.
        if (positionIndex == -1) {
            throw new IllegalArgumentException("The position attribute can't be found.");
        }
        if (texCoordIndex == -1) {
            throw new IllegalArgumentException("The texcoord attribute can't be found.");
        }
        buildMetadata(positionIndex, texCoordIndex);
    }

    /**
     * Takes entry indices, not names; the String form and the no-argument form both resolve their
     * attributes to indices and call this.
     */
    public native void buildMetadata(int positionAttribIndex, int texCoordAttribIndex);

    /**
     * Checks if this mesh has been prepared for hittests.
     *
     * @return {@code true} if this mesh is ready for hittests, or else {@code false}
     */
    public native boolean hasMetadata();

    /**
     * Tests a world-space ray against the mesh.
     *
     * @param ray       The ray
     * @param transform The transform of the mesh or {@code null} if the mesh is already in world
     *                  space
     * @param hit       The hit point, or {@code null}
     * @param uvw       Hit point's uv-coordinates, or {@code null}
     * @return The index of the face hit or {@code -1} if nothing was hit
     */
    public int hitTest(Ray ray, Transform transform, Vector3 hit, float[] uvw) {
        // A null transform becomes a null matrix, which means the mesh is already in world space.
        // A caller passing a bare null must cast it, because null matches both the Matrix4 and the
        // Transform overloads.
        return hitTest(ray, transform == null ? null : transform.getMatrix(), hit, uvw);
    }

    /**
     * Gets hit point on a specific face.
     *
     * @param ray    The ray
     * @param matrix The transformation matrix of the mesh or {@code null} if the mesh is already in
     *               world space
     * @param index  The index of the face
     * @param hit    The hit point, or {@code null}
     * @param uvw    The uv-coordinates of the hit point, or {@code null}
     * @return {@code true} if the ray hit the <code>n</code>th face or else {@code false}
     */
    public native boolean getFaceHit(Ray ray, Matrix4 matrix, int index, Vector3 hit, float[] uvw);

    /**
     * Gets hit point on a specific face.
     *
     * @param ray       The ray
     * @param transform The transform of the mesh or {@code null} if the mesh is already in world
     *                  space
     * @param index     The index of the face
     * @param hit       The hit point, or {@code null}
     * @param uvw       The uv-coordinates of the hit point, or {@code null}
     * @return {@code true} if the ray hit the <code>n</code>th face or else {@code false}
     */
    public boolean getFaceHit(Ray ray,
                              Transform transform,
                              int index,
                              Vector3 hit,
                              float[] uvw) {
        // Same null handling as hitTest; a bare null argument needs a cast to pick an overload.
        return getFaceHit(ray, transform == null ? null : transform.getMatrix(), index, hit, uvw);
    }

    @Override
    public String toString() {
        // Every count is read from the native object at call time, and the string is built by
        // concatenation.
        String str = "Vertices: " + getNumVertices() + "\n";
        str += "Mesh Indices : "+getNumIndices()+"\n";
        str += "Mesh Vertices : "+getNumVertices()+"\n";
        str += "Mesh Type : "+getMeshType()+"\n";
        str += "Num Vertex buffers : "+getNumVertexBuffers()+"\n";
        for(int i=0; i<getNumVertexBuffers();i++) {
            str+="  "+i+": "+getVertexData(i).toString()+"\n";
        }
        str += "Num Attribute Entries: " + getNumEntries() + "\n";
        for(int i =0; i <getNumEntries();i++) {
            str+="  "+i+"- Name: "+getEntryName(i)+", Semantics: "+getEntrySemantics(i)+"\n";
        }
        str += "Bounding Volume: " + getBoundingVolume() + "\n";
        return str;
    }
}
