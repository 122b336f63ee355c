/*
 * Parses a little-endian binary model stream into meshes and material descriptions, then builds
 * scene graphs from them. After a magic number and a version, the stream holds a mesh count and
 * that many mesh records, then a material count and that many material property lists, all read in
 * that order by loadstuff through the LEIS byte-swapping reader. Each successful parse is stored
 * in modelCache under its id, and load(String, InputStream) turns cached or freshly parsed data
 * into a SceneNode with one GeometryNode per mesh. ScenicModel parses lazily from a DataReference,
 * keeps the result behind a SoftReference, and also assigns materials obtained from a
 * ResourceLibrary.
 */
package com.sonyericsson.scenic.obj;

import android.util.Log;

import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.ScenicMesh;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.readers.ModelReader;
import com.sonyericsson.scenic.obj.scenicx.ScenicxTextureReference;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxMaterialDefinition;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxModelDefinition;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Loader for loading and converting native scenic content into a renderable format.
 */
public class ScenicLoader implements ModelReader {
  /**
   * Result of one parse; the mesh and material lists are stored as passed in, so node trees built
   * from the same data share the same ScenicMesh objects.
   */
  public class ScenicModelData {
    private final String name;
    private final List<ScenicMesh> meshes;
    private final List<ScenicMaterialData> materials;

    public ScenicModelData(String name, List<ScenicMesh> meshes, List<ScenicMaterialData> materials) {
      this.name = name;
      this.meshes = meshes;
      this.materials = materials;
    }

    public String getName() {
      return name;
    }

    public List<ScenicMesh> getMeshes() {
      return meshes;
    }

    public List<ScenicMaterialData> getMaterials() {
      return materials;
    }
  }

  /**
   * Keyed by the id handed to loadstuff; entries are only added after a parse succeeds, and only
   * load(String, InputStream) reads them, so ScenicModel relies on its own soft reference instead.
   */
  private final HashMap<String, ScenicModelData> modelCache = new HashMap<String, ScenicModelData>();

  /**
   * Running millisecond totals added by each successful loadstuff call, split into the mesh phase
   * and the material phase.
   */
  private int totalMeshTime = 0;
  private int totalMaterialTime = 0;

  /**
   * Interleaved vertex layout: each entry's offset is the stride reached before it was added, and
   * the final stride is the byte size of one vertex.
   */
  private class VertexConfig {
    private final HashMap<String, Entry> entries = new HashMap<String, Entry>();
    private int stride = 0;

    /**
     * Example: a Float entry of size 3 gets offset 0 and makes the stride 12; a Short entry of
     * size 2 added next gets offset 12 and makes the stride 16. A repeated name replaces the map
     * entry, but the stride still grows.
     */
    private void addEntry(String name, VertexBuffer.Precision type, int size) {
      entries.put(name, new Entry(name, type, size, stride));
      stride += size * getTypeSize(type);
    }

    /**
     * Any precision other than Short counts as 4 bytes, including the null that getPrecision
     * returns for unmapped codes.
     */
    private int getTypeSize(VertexBuffer.Precision type) {
      return type == VertexBuffer.Precision.Short ? 2 : 4;
    }

    private int getStride() {
      return stride;
    }

    /**
     * Iteration follows HashMap order, not file order; each entry carries its own offset, so
     * callers rely on that rather than on position.
     */
    private Collection<Entry> getEntries() {
      return entries.values();
    }

    private class Entry {
      private final String name;
      private final VertexBuffer.Precision type;
      private final int size;
      private final int offset;

      private Entry(String name, VertexBuffer.Precision type, int size, int offset) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.offset = offset;
      }
    }

  }

  private static final boolean TRACE_SCENIC_LOADER = false;

  /**
   * Only codes 1 and 2 are mapped by getPrecision; any other code, 3 included, yields null.
   */
  private static final byte SCENIC_PREC_FLOAT = 2;
  private static final byte SCENIC_PREC_SHORT = 1;
  private static final byte SCENIC_PREC_HALF_FLOAT = 3;

  private static final byte SCENIC_TRIANGLE_LIST = 1; // GL_TRIANGLES
  private static final byte SCENIC_TRIANGLE_STRIP = 2; // GL_TRIANGLE_STRIP
  private static final byte SCENIC_TRIANGLE_FAN = 3; // GL_TRIANGLE_FAN

  private static final int SCENIC_HDR_MAGIC = 0x05CE91C0;

  private static final int READ_CHUNK_SIZE = 8192;

  /**
   * Loops because a single read may return fewer bytes than asked; a length of 0 returns an empty
   * array, and running out of input throws EOFException. Example: 20000 bytes, with reads that
   * fill each buffer, arrive as chunks of 8192, 8192 and 3616.
   */
  private byte[] readBytes(LEIS leis, long length) throws IOException {
    // Rejects negative lengths, such as a negative length word read by readInt, and anything that
    // cannot fit in a Java array.
    if (length < 0 || length > Integer.MAX_VALUE) {
      throw new IOException("Invalid data length: " + length);
    }
    // The initial capacity is capped at one chunk so a large declared length does not allocate up
    // front.
    ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(length, READ_CHUNK_SIZE));
    long remaining = length;
    while (remaining > 0) {
      byte[] chunk = new byte[(int) Math.min(remaining, READ_CHUNK_SIZE)];
      int n = leis.read(chunk);
      if (n < 0) {
        throw new EOFException("Unexpected end of data");
      }
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  private VertexBuffer.Precision getPrecision(int v) {
    switch (v) {
      case SCENIC_PREC_SHORT:
        return VertexBuffer.Precision.Short;
      case SCENIC_PREC_FLOAT:
        return VertexBuffer.Precision.Float;
      default:
        return null;
    }
  }

  /**
   * Reads the vertex configuration.
   *
   * @param leis the input stream
   * @return the vertex configuration
   * @throws IOException on read failure
   */
  private VertexConfig loadHeader(LEIS leis) throws IOException {
    VertexConfig config = new VertexConfig();
    // The count is a signed byte, so a value above 127 reads as negative and the loop adds no
    // entries.
    byte elementCount = leis.readByte();
    for (int i = 0; i < elementCount; i++) {

      // Read the text length
      byte[] namedata = readBytes(leis, leis.readByte() & 0xFF);

      String name = new String(namedata, "UTF-8");
      // Each element record is: name, an ignored byte, a precision code, then the component count
      // used for both size and stride.
      leis.readByte(); // number of elements, unused
      byte elementType = leis.readByte();
      byte elementSize = leis.readByte();
      config.addEntry(name, getPrecision(elementType), elementSize);
    }

    return config;
  }

  private int anonymousLoadCount = 0;

  /**
   * The id is fresh on every call, so the cache lookup in load(String, InputStream) hits only if a
   * caller used that same id explicitly before.
   */
  public SceneNode load(InputStream inputStream) {
    // Each call gets a new numeric suffix, e.g. 0, 1, 2.
    String id = "scenic-mesh-" + (anonymousLoadCount++);
    return load(id, inputStream);
  }

  /**
   * On a cache hit the stream is not read at all; a failed parse returns null, and a success
   * returns a new node tree over the cached meshes.
   */
  public SceneNode load(String id, InputStream inputStream) {
    ScenicModelData md = modelCache.get(id);
    if (md == null) {
      md = loadstuff(id, inputStream);
    }
    return md != null ? createSceneNode(id, md) : null;
  }

  /**
   * Children are named id-0, id-1 and so on in mesh order; no materials are assigned on this path.
   */
  private static SceneNode createSceneNode(String id, ScenicModelData md) {
    SceneNode root = new SceneNode(id);
    List<ScenicMesh> meshes = md.getMeshes();
    for (int i = 0; i < meshes.size(); i++) {
      ScenicMesh mesh = meshes.get(i);
      GeometryNode geometry = new GeometryNode(id + "-" + i);
      geometry.setMesh(mesh);
      root.addChild(geometry);
    }
    return root;
  }

  /**
   * One length byte (0..255) followed by that many UTF-8 bytes.
   */
  private String loadString(LEIS leis) throws IOException {
    byte[] namedata = readBytes(leis, leis.readByte() & 0xFF);
    return new String(namedata, "UTF-8");
  }

  /**
   * Mesh record order: an optional name (only when version is above 2), the vertex layout, the
   * primitive code, the material index byte, the indices, then the vertex data.
   */
  private void loadMesh(LEIS leis, List<ScenicMesh> target, int version) throws IOException {

    String name = null;
    if (version > 2) {
      name = loadString(leis);
    }

    VertexConfig config = loadHeader(leis);

    int meshType = getPrimitiveType(leis.readByte());
    ScenicMesh sceneMesh = new ScenicMesh(name);
    // Stored as a signed byte; ScenicModel masks it with 0xFF before using it as a list index.
    sceneMesh.setMaterialIndex(leis.readByte());
    sceneMesh.setMeshType(meshType);
    Iterator<VertexConfig.Entry> itr = config.getEntries().iterator();
    // Clears the mesh's entries before copying the layout into it.
    sceneMesh.clearEntries();
    while (itr.hasNext()) {
      VertexConfig.Entry entry = itr.next();
      sceneMesh.addEntry(entry.name, entry.type, entry.size, entry.offset);
    }

    // Each index takes two bytes and the count is unsigned 16-bit; the widening to long keeps the
    // product exact. Example: 300 indices read 600 bytes.
    int ni = leis.readUnsignedShort();
    byte[] indices = readBytes(leis, (long) ni * 2);

    sceneMesh.setIndices(new VertexBuffer(VertexBuffer.Precision.Short, indices));

    int nv = leis.readUnsignedShort();
    // Example: 100 vertices with a stride of 20 read 2000 bytes; the buffer is tagged Float, while
    // per-attribute precision comes from the entries copied above.
    byte[] vertices = readBytes(leis, (long) nv * config.getStride());

    sceneMesh.setVertexData(new VertexBuffer(VertexBuffer.Precision.Float, vertices));

    // Runs after the vertex data is set, since the bounding box is computed from that data.
    sceneMesh.calculateAABB();

    target.add(sceneMesh);
  }

  private List<ScenicMesh> loadMeshes(LEIS leis, int version) throws IOException {
    // A zero or negative count reads no mesh records and gives an empty list.
    int numMeshes = leis.readInt();
    List<ScenicMesh> meshes = new ArrayList<ScenicMesh>();
    for (int i = 0; i < numMeshes; i++) {
      loadMesh(leis, meshes, version);
    }
    return meshes;
  }

  /**
   * Any IOException, including a magic mismatch or early end of data, is logged and yields null,
   * and nothing is cached. The stream is wrapped but not closed here.
   */
  private ScenicModelData loadstuff(String id, InputStream inputStream) {
    long startTime = System.currentTimeMillis();
    // The directory part of the id becomes the base folder for texture file names found in the
    // materials.
    String pathname = getPathName(id);
    ScenicModelData result = null;
    try {
      LEIS leis = new LEIS(new DataInputStream(new BufferedInputStream(inputStream)));
      int magic = leis.readInt();
      if (magic != SCENIC_HDR_MAGIC) {
        throw new IOException("Magic mismatch: " + Integer.toHexString(magic));
      }
      int version = leis.readInt();
      List<ScenicMesh> meshes = loadMeshes(leis, version);
      // Both timings start at startTime, so the material time is the total elapsed time minus the
      // mesh time.
      int meshTime = (int) (System.currentTimeMillis() - startTime);
      totalMeshTime += meshTime;

      // Materials follow all mesh records in the stream, so they can only be read after every mesh
      // has been consumed.
      ArrayList<ScenicMaterialData> materials = loadMaterials(pathname, leis, version);
      int matTime = (int) (System.currentTimeMillis() - startTime) - meshTime;
      totalMaterialTime += matTime;

      result = new ScenicModelData(id, meshes, materials);
      modelCache.put(id, result);

    } catch (IOException e) {
      Logger.e("Failed to parse scenic file", e);
    }
    return result;
  }

  /**
   * Internal ids for material property keys; loadMaterial acts only on the name, texture file,
   * three colors, and three discarded float keys.
   */
  private static final int KEY_NAME = 1;
  private static final int KEY_TWOSIDED = 2;
  private static final int KEY_SHADING_MODEL = 3;
  private static final int KEY_ENABLE_WIREFRAME = 4;
  private static final int KEY_BLEND_FUNC = 5;
  private static final int KEY_OPACITY = 6;
  private static final int KEY_BUMPSCALING = 7;
  private static final int KEY_SHININESS = 8;
  private static final int KEY_REFLECTIVITY = 9;
  private static final int KEY_SHININESS_STRENGTH = 10;
  private static final int KEY_REFRACTI = 11;
  // colors
  private static final int KEY_COLOR_DIFFUSE = 12;
  private static final int KEY_COLOR_AMBIENT = 13;
  private static final int KEY_COLOR_SPECULAR = 14;
  private static final int KEY_COLOR_EMISSIVE = 15;
  private static final int KEY_COLOR_TRANSPARENT = 16;
  private static final int KEY_COLOR_REFLECTIVE = 17;
  // background
  private static final int KEY_GLOBAL_BACKGROUND_IMAGE = 18;
  // textures
  private static final int KEY_TEXTURE_BASE = 19;
  private static final int KEY_UVWSRC_BASE = 20;
  private static final int KEY_TEXOP_BASE = 21;
  private static final int KEY_MAPPING_BASE = 22;
  private static final int KEY_TEXBLEND_BASE = 23;
  private static final int KEY_MAPPINGMODE_U_BASE = 24;
  private static final int KEY_MAPPINGMODE_V_BASE = 25;
  private static final int KEY_TEXMAP_AXIS_BASE = 26;
  private static final int KEY_UVTRANSFORM_BASE = 27;
  private static final int KEY_TEXBASE_FLAGS = 28;

  /**
   * Requires an exact, case-sensitive match; null or an unknown key gives -1, which matches no
   * case in loadMaterial, so that value is skipped whole.
   */
  private int getKeyIdFromName(String keystring) {
    if (keystring == null) {
      return -1;
    }
    if (keystring.equals("?mat.name")) {
      return KEY_NAME;
    } else if (keystring.equals("$mat.twosided")) {
      return KEY_TWOSIDED;
    } else if (keystring.equals("$mat.shadingm")) {
      return KEY_SHADING_MODEL;
    } else if (keystring.equals("$mat.wireframe")) {
      return KEY_ENABLE_WIREFRAME;
    } else if (keystring.equals("$mat.blend")) {
      return KEY_BLEND_FUNC;
    } else if (keystring.equals("$mat.opacity")) {
      return KEY_OPACITY;
    } else if (keystring.equals("$mat.bumpscaling")) {
      return KEY_BUMPSCALING;
    } else if (keystring.equals("$mat.shininess")) {
      return KEY_SHININESS;
    } else if (keystring.equals("$mat.reflectivity")) {
      return KEY_REFLECTIVITY;
    } else if (keystring.equals("$mat.shinpercent")) {
      return KEY_SHININESS_STRENGTH;
    } else if (keystring.equals("$mat.refracti")) {
      return KEY_REFRACTI;
    } else if (keystring.equals("$clr.diffuse")) {
      return KEY_COLOR_DIFFUSE;
    } else if (keystring.equals("$clr.ambient")) {
      return KEY_COLOR_AMBIENT;
    } else if (keystring.equals("$clr.specular")) {
      return KEY_COLOR_SPECULAR;
    } else if (keystring.equals("$clr.emissive")) {
      return KEY_COLOR_EMISSIVE;
    } else if (keystring.equals("$clr.transparent")) {
      return KEY_COLOR_TRANSPARENT;
    } else if (keystring.equals("$clr.reflective")) {
      return KEY_COLOR_REFLECTIVE;
    } else if (keystring.equals("?bg.global")) {
      return KEY_GLOBAL_BACKGROUND_IMAGE;
    } else if (keystring.equals("$tex.file")) {
      return KEY_TEXTURE_BASE;
    } else if (keystring.equals("$tex.uvwsrc")) {
      return KEY_UVWSRC_BASE;
    } else if (keystring.equals("$tex.op")) {
      return KEY_TEXOP_BASE;
    } else if (keystring.equals("$tex.mapping")) {
      return KEY_MAPPING_BASE;
    } else if (keystring.equals("$tex.blend")) {
      return KEY_TEXBLEND_BASE;
    } else if (keystring.equals("$tex.mapmodeu")) {
      return KEY_MAPPINGMODE_U_BASE;
    } else if (keystring.equals("$tex.mapmodev")) {
      return KEY_MAPPINGMODE_V_BASE;
    } else if (keystring.equals("$tex.mapaxis")) {
      return KEY_TEXMAP_AXIS_BASE;
    } else if (keystring.equals("$tex.uvtrafo")) {
      return KEY_UVTRANSFORM_BASE;
    } else if (keystring.equals("$tex.flags")) {
      return KEY_TEXBASE_FLAGS;
    } else {
      return -1;
    }
  }

  /**
   * Collects the material values parsed from the stream; createMaterialInstance turns them into a
   * new Material on each call.
   */
  private static class ScenicMaterialData implements ScenicxMaterialDefinition {

    private String mName;
    private float mDiffuseR;
    private float mDiffuseG;
    private float mDiffuseB;
    private float mDiffuseA;
    private float mSpecularR;
    private float mSpecularG;
    private float mSpecularB;
    private float mSpecularA;
    private float mAmbientR;
    private float mAmbientG;
    private float mAmbientB;
    private float mAmbientA;
    private ArrayList<TextureRef> mTextures;

    private void setName(String name) {
      mName = name;
    }

    @Override
    public Material createMaterialInstance(ResourceLibrary resourceLibrary) {
      Material m = new Material();
      m.setName(mName);
      if (mTextures != null) {
        for (int i = 0, n = mTextures.size(); i < n; ++i) {
          TextureRef texRef = mTextures.get(i);

          Texture t = resourceLibrary.getTextureInstance(texRef.mTexture);
          if (t != null) {
            m.addTexture(texRef.mShaderRef, t);
          }
        }
      }
      m.setDiffuse(mDiffuseR, mDiffuseG, mDiffuseB, mDiffuseA);
      m.setAmbient(mAmbientR, mAmbientG, mAmbientB, mAmbientA);
      m.setSpecular(mSpecularR, mSpecularG, mSpecularB, mSpecularA);
      return m;
    }

    @Override
    public String getName() {
      return mName;
    }

    @Override
    public String getUrl() {
      return null;
    }

    @Override
    public boolean isReference() {
      return false;
    }

    /**
     * Pairs a shader sampler name with the texture reference to resolve for it.
     */
    private static class TextureRef {
      String mShaderRef;
      ScenicxTextureReference mTexture;
    }

    private void setDiffuse(float r, float g, float b, float a) {
      mDiffuseR = r;
      mDiffuseG = g;
      mDiffuseB = b;
      mDiffuseA = a;
    }

    private void setAmbient(float r, float g, float b, float a) {
      mAmbientR = r;
      mAmbientG = g;
      mAmbientB = b;
      mAmbientA = a;
    }

    private void setSpecular(float r, float g, float b, float a) {
      mSpecularR = r;
      mSpecularG = g;
      mSpecularB = b;
      mSpecularA = a;
    }

    /**
     * The list is created on the first texture, so a material without texture keys keeps mTextures
     * null.
     */
    private void addTexture(String shaderRef, ScenicxTextureReference texture) {
      if (mTextures == null) {
        mTextures = new ArrayList<TextureRef>();
      }
      TextureRef tr = new TextureRef();
      tr.mShaderRef = shaderRef;
      tr.mTexture = texture;

      mTextures.add(tr);
    }

    @Override
    public String getRootPath() {
      return null;
    }

  }

  /**
   * Each property is: a key length int, the key bytes, four ints of which the third is the byte
   * size of the value, then the value itself. Unhandled or partly read values are skipped using
   * that size.
   */
  private ScenicMaterialData loadMaterial(String pathname, LEIS leis, int version) throws IOException {
    ScenicMaterialData mat = new ScenicMaterialData();
    mat.setAmbient(1.0f, 1.0f, 1.0f, 1.0f);
    mat.setDiffuse(1.0f, 1.0f, 1.0f, 1.0f);

    int kvPairs = leis.readInt();

    for (int k = 0; k < kvPairs; k++) {

      // Holds the value bytes still unread; handled cases subtract what they consume. Example: a
      // diffuse value with a declared size of 16 has 12 bytes read, leaving 4 to skip.
      int advance = 0;

      // The key length is a full int; a negative one makes readBytes throw, which aborts the whole
      // parse.
      byte[] keystring = readBytes(leis, leis.readInt());
      int len = keystring.length;

      String key = new String(keystring, "UTF-8");
      int theKey = getKeyIdFromName(key);
      leis.readInt();
      leis.readInt();
      // Size of the value data that follows
      advance = leis.readInt();
      leis.readInt();

      switch (theKey) {
        // String values carry their own int length, so both the 4-byte length and the string bytes
        // come off advance.
        case KEY_NAME: {
          int strLength = leis.readInt();
          advance -= 4;
          byte[] namebuf = readBytes(leis, strLength);
          len = namebuf.length;
          advance -= len;
          String name = new String(namebuf, "UTF-8");
          mat.setName(name);
          break;
        }
        case KEY_TEXTURE_BASE: {
          int strLength = leis.readInt();
          advance -= 4;
          byte[] fnamebuf = readBytes(leis, strLength);
          len = fnamebuf.length;
          advance -= len;
          String filename = new String(fnamebuf, "UTF-8");
          // Example: a pathname of models/car and a file named paint.tga give
          // models/car/paint.png. The file name itself is passed unchanged as the first argument.
          String extname = getExtension(filename);
          String relativename = null;

          if (pathname == null || pathname.length() == 0) {
            relativename = filename; // only file name reference.
          } else if (pathname.endsWith("/")) {
            relativename = pathname + filename;
          } else {
            relativename = pathname + "/" + filename;
          }

          if (extname != null && extname.equalsIgnoreCase("tga")) {
            relativename = stripExtension(relativename) + ".png";
          }
          mat.addTexture("s_Texture", new ScenicxTextureReference(filename, null, relativename));
          break;
        }
        case KEY_COLOR_DIFFUSE:
          // Three floats are read in red, green, blue order, and alpha is forced to 1.0.
          mat.setDiffuse(leis.readFloat(), leis.readFloat(), leis.readFloat(), 1.0f);
          advance -= 12;
          break;
        case KEY_COLOR_AMBIENT:
          mat.setAmbient(leis.readFloat(), leis.readFloat(), leis.readFloat(), 1.0f);
          advance -= 12;
          break;
        case KEY_COLOR_SPECULAR:
          mat.setSpecular(leis.readFloat(), leis.readFloat(), leis.readFloat(), 1.0f);
          advance -= 12;
          break;
        case KEY_OPACITY:
        case KEY_SHININESS:
        case KEY_REFRACTI:
          // Read only to consume the value; the setting is not kept.
          leis.readFloat(); // value
          advance -= 4;
          break;
      }
      // skip may return fewer bytes or 0; reading one byte then forces progress or throws
      // EOFException at end of input. If advance went negative, nothing is skipped.
      while (advance > 0) {
        long skipped = leis.skip(advance);
        if (skipped <= 0) {
          leis.readByte();
          skipped = 1;
        }
        advance -= skipped;
      }
    }

    return mat;
  }

  private ArrayList<ScenicMaterialData> loadMaterials(String path, LEIS leis, int version) throws IOException {
    ArrayList<ScenicMaterialData> materials = new ArrayList<ScenicMaterialData>();
    // The count is little-endian; zero or a negative value gives an empty list.
    int materialsCount = leis.readInt();
    for (int matIdx = 0; matIdx < materialsCount; ++matIdx) {
      materials.add(loadMaterial(path, leis, version));
    }
    return materials;
  }

  /**
   * Example: models/car/car.bin gives models/car; a name without a slash gives an empty string.
   */
  private String getPathName(String filename) {
    int iptr = filename.lastIndexOf('/');
    if (iptr == -1) {
      return "";
    } else {
      return filename.substring(0, iptr);
    }
  }

  private String stripExtension(String filename) {
    // Example: models/car/paint.tga gives models/car/paint, cut at the last dot.
    int iptr = filename.lastIndexOf('.');
    if (iptr == -1) {
      return filename;
    } else {
      return filename.substring(0, iptr);
    }
  }

  /**
   * Returns the extension (the word after the last .)
   * 
   * @param filename the file name
   * @return The extracted extension (without the . char) or null if no extension found.
   */
  private String getExtension(String filename) {
    // Example: a.b.tga gives tga, and file. gives an empty string.
    int lastIndex = filename.lastIndexOf('.');
    if (lastIndex == -1) {
      return null;
    }
    return filename.substring(lastIndex + 1);
  }

  /**
   * DataInputStream decodes big-endian, so the multi-byte reads here swap the bytes to get the
   * stream's little-endian values. Example: bytes 01 02 03 04 come back from readInt as
   * 0x04030201.
   */
  class LEIS {
    private final DataInputStream dis;

    LEIS(DataInputStream dis) {
      this.dis = dis;
    }

    public byte readByte() throws IOException {
      return dis.readByte();
    }

    public int readInt() throws IOException {
      return swizzle(dis.readInt());
    }

    public short readShort() throws IOException {
      return swizzle(dis.readShort());
    }

    /**
     * Example: bytes 2C 01 are read as 0x2C01 and swapped to 0x012C, which is 300.
     */
    public int readUnsignedShort() throws IOException {
      return lowSwizzle(dis.readUnsignedShort());
    }

    public float readFloat() throws IOException {
      return Float.intBitsToFloat(readInt());
    }

    /**
     * May fill only part of the array or return -1; readBytes handles both cases.
     */
    public int read(byte[] data) throws IOException {
      return dis.read(data);
    }

    public long skip(long bytes) throws IOException {
      return dis.skip(bytes);
    }

    private int lowSwizzle(int val) {
      return ((val & 0xFF) << 8) | ((val & 0xFF00) >> 8);
    }

    private int swizzle(int val) {
      // The last term masks after the shift so the sign bit of the top byte does not spread into
      // the result.
      return ((val & 0xFF) << 24) | ((0xFF00 & val) << 8) | ((0xFF0000 & val) >> 8) | ((val >> 24) & 0xFF);
    }

    private short swizzle(short val) {
      return (short) (((val << 8) & 0xFF00) | (short) ((val >> 8) & 0xFF));
    }
  }

  /**
   * Unknown codes map to 0.
   */
  private int getPrimitiveType(byte i) {
    switch (i) {
      case SCENIC_TRIANGLE_LIST:
        return Mesh.TYPE_TRIANGLES;
      case SCENIC_TRIANGLE_STRIP:
        return Mesh.TYPE_TRIANGLE_STRIP;
      case SCENIC_TRIANGLE_FAN:
        return Mesh.TYPE_TRIANGLE_FAN;
      default:
        return 0;
    }
  }

  /**
   * Wraps a copied DataReference and parses only when an instance is first requested; the soft
   * reference lets the collector drop the parsed data, after which the next call parses the stream
   * again.
   */
  private class ScenicModel implements ScenicxModelDefinition {
    private final DataReference mRef;
    private SoftReference<ScenicModelData> mModel;

    public ScenicModel(DataReference reference) {
      mRef = reference.copy();
    }

    @Override
    public String getName() {
      return mRef.getUrl();
    }

    @Override
    public String getRootPath() {
      return null;
    }

    @Override
    public ScenicxObject createModelInstance(ResourceLibrary context) {
      // Locking on this instance means concurrent calls parse one reference at most once while the
      // cached data is still held.
      synchronized (this) {
        ScenicModelData modelData = null;
        if (mModel != null) {
          modelData = mModel.get();
          if (modelData != null) {
            Log.i("ScenicLoader", "Model data " + mRef.getUrl() + " found in cache.");
          } else {
            Log.i("ScenicLoader", "Model data " + mRef.getUrl() + " was cached, but got thrown out.");
          }
        }
        if (modelData == null) {
          // If openRaw returns null nothing is parsed, but close is still called before returning
          // null.
          InputStream stream = mRef.openRaw();
          if (stream != null) {
            modelData = loadstuff(mRef.getUrl(), stream);
          }
          mRef.close();
          if (modelData != null) {
            mModel = new SoftReference<ScenicModelData>(modelData);
          }
        }
        if (modelData == null) {
          return null;
        }
        // Node names come from the model id; meshes without a name fall back to id-index, for
        // example id-0.
        String id = modelData.getName();
        SceneNode root = new SceneNode(id);
        List<ScenicMesh> meshes = modelData.getMeshes();
        for (int i = 0; i < meshes.size(); i++) {
          ScenicMesh mesh = meshes.get(i);
          String name = mesh.getName();
          if (name == null) {
            name = id + "-" + i;
          }
          GeometryNode geometry = new GeometryNode(name);
          geometry.setMesh(mesh);
          // Ask the resource library for a material instance and assign it to the geometry.
          int materialIndex = mesh.getMaterialIndex() & 0xFF;
          if (materialIndex < modelData.getMaterials().size()) {
            Material m = context.getMaterialInstance(modelData.getMaterials().get(materialIndex));
            if (m != null) {
              geometry.setMaterial(m);
            }
          } else {
            geometry.setMaterial(new Material());
          }
          root.addChild(geometry);
        }
        ScenicxObject scenicObject = new ScenicxObject(id);
        scenicObject.addChild(root);
        return scenicObject;
      }
    }

    @Override
    public String getUrl() {
      return null;
    }

    @Override
    public boolean isReference() {
      return false;
    }
  }

  @Override
  public ScenicxModelDefinition readModel(DataReference reference) {
    return new ScenicModel(reference);
  }

  /**
   * Parses at once; the reference is closed only when a stream was opened, and null is returned on
   * failure.
   */
  public ScenicModelData read(DataReference reference) {
    InputStream stream = reference.openRaw();
    if (stream != null) {
      ScenicModelData modelData = loadstuff(reference.getUrl(), stream);
      reference.close();
      return modelData;
    }
    return null;
  }
}
