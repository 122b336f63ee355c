package com.sonyericsson.scenic.obj;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.sonyericsson.scenic.controller.TransformationPath;
import com.sonyericsson.scenic.fx.Effect;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.loader.ResourceLoader;
import com.sonyericsson.scenic.obj.parsers.DDSParser;
import com.sonyericsson.scenic.obj.readers.AnimationReader;
import com.sonyericsson.scenic.obj.readers.BitmapReader;
import com.sonyericsson.scenic.obj.readers.MaterialReader;
import com.sonyericsson.scenic.obj.readers.MeshReader;
import com.sonyericsson.scenic.obj.readers.ModelReader;
import com.sonyericsson.scenic.obj.readers.NodeReader;
import com.sonyericsson.scenic.obj.readers.TextureReader;
import com.sonyericsson.scenic.obj.scenicbin.ScenicBinaryReader;
import com.sonyericsson.scenic.obj.scenicx.ScenicxAnimationReference;
import com.sonyericsson.scenic.obj.scenicx.ScenicxBinaryShaderData;
import com.sonyericsson.scenic.obj.scenicx.ScenicxBitmapReference;
import com.sonyericsson.scenic.obj.scenicx.ScenicxMaterialReference;
import com.sonyericsson.scenic.obj.scenicx.ScenicxMeshReference;
import com.sonyericsson.scenic.obj.scenicx.ScenicxModelReference;
import com.sonyericsson.scenic.obj.scenicx.ScenicxNodeReference;
import com.sonyericsson.scenic.obj.scenicx.ScenicxShaderData;
import com.sonyericsson.scenic.obj.scenicx.ScenicxTextureReference;
import com.sonyericsson.scenic.obj.scenicx.parsers.ScenicxImportParser;
import com.sonyericsson.scenic.obj.scenicx.parsers.ScenicxLibraryAnimationsParser;
import com.sonyericsson.scenic.obj.scenicx.parsers.ScenicxLibraryEffectsParser;
import com.sonyericsson.scenic.obj.scenicx.parsers.ScenicxLibraryMaterialsParser;
import com.sonyericsson.scenic.obj.scenicx.parsers.ScenicxLibraryModelsParser;
import com.sonyericsson.scenic.obj.scenicx.parsers.ScenicxLibraryNodesParser;
import com.sonyericsson.scenic.obj.scenicx.parsers.ScenicxLibraryScenicParser;
import com.sonyericsson.scenic.obj.scenicx.parsers.ScenicxLibraryShadersParser;
import com.sonyericsson.scenic.obj.scenicx.parsers.ScenicxLibraryTexturesParser;
import com.sonyericsson.scenic.obj.scenicx.parsers.ScenicxXmlParser;
import com.sonyericsson.scenic.obj.scenicx.parsers.ScenicxXmlTagParser;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxAnimationDefinition;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxBitmapDefinition;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxDefinition;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxEffectDefinition;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxMaterialDefinition;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxMeshDefinition;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxModelDefinition;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxNodeDefinition;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxShaderDefinition;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxTextureDefinition;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.util.Logger;
import com.sonyericsson.scenic.util.SynchronizedTreeMap;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The resource library keeps track of all resources used in here.
 */
public class ResourceLibrary {
    /**
     * A url starting with this marks an id already in the library rather than a file: "!wheel"
     * looks up "wheel" in the map for that kind.
     */
    private static final String LIB_PREFIX = "!";

    /**
     * A prefix for ids to load from the apps resource folder .
     * The rest of the identifier is assumed to be a int (the ID used by <code>getResources().getXX()</code>).
     */
    public static final String RES_PROTO_PREFIX = "res://";

    /**
     * Caps reference hops per lookup, so a cycle such as "!a" pointing to "!b" and back to "!a"
     * ends with null instead of looping.
     */
    private static final int MAX_LINK_DEPTH = 30;
    /**
     * Every map and set here uses this comparator, so ids, urls and extensions match ignoring
     * case. "Wheel" and "wheel" are one id, and "PNG" picks the "png" reader.
     */
    private Comparator<String> caseInsensitive = String.CASE_INSENSITIVE_ORDER;
    private Map<String, ScenicxAnimationDefinition> mAnimations = new SynchronizedTreeMap<String, ScenicxAnimationDefinition>(caseInsensitive);
    private Map<String, ScenicxModelDefinition> mModels = new SynchronizedTreeMap<String, ScenicxModelDefinition>(caseInsensitive);
    private Map<String, ScenicxNodeDefinition> mNodes = new SynchronizedTreeMap<String, ScenicxNodeDefinition>(caseInsensitive);
    private Map<String, ScenicxShaderDefinition> mShaders = new SynchronizedTreeMap<String, ScenicxShaderDefinition>(caseInsensitive);
    private Map<String, ScenicxMeshDefinition> mMeshes = new SynchronizedTreeMap<String, ScenicxMeshDefinition>(caseInsensitive);
    private Map<String, ScenicxMaterialDefinition> mMaterials = new SynchronizedTreeMap<String, ScenicxMaterialDefinition>(caseInsensitive);
    private Map<String, ScenicxBitmapDefinition> mBitmaps = new SynchronizedTreeMap<String, ScenicxBitmapDefinition>(caseInsensitive);
    private Map<String, ScenicxTextureDefinition> mTextures = new SynchronizedTreeMap<String, ScenicxTextureDefinition>(caseInsensitive);
    private Map<String, ScenicxEffectDefinition> mEffects = new SynchronizedTreeMap<String, ScenicxEffectDefinition>(caseInsensitive);

    /**
     * Uris already passed to importScenicx. It is a plain TreeSet, so every access synchronizes on
     * the set.
     */
    private Set<String> mLoadedFiles = new TreeSet<String>(caseInsensitive);

    private Map<String, AnimationReader> mAnimationReaders = new SynchronizedTreeMap<String, AnimationReader>(caseInsensitive);
    private Map<String, ModelReader> mModelReaders = new SynchronizedTreeMap<String, ModelReader>(caseInsensitive);
    private Map<String, NodeReader> mNodeReaders = new SynchronizedTreeMap<String, NodeReader>(caseInsensitive);
    private Map<String, TextureReader> mTextureReaders = new SynchronizedTreeMap<String, TextureReader>(caseInsensitive);
    private Map<String, MeshReader> mMeshReaders = new SynchronizedTreeMap<String, MeshReader>(caseInsensitive);
    private Map<String, MaterialReader> mMaterialReaders = new SynchronizedTreeMap<String, MaterialReader>(caseInsensitive);
    private Map<String, BitmapReader> mBitmapReaders = new SynchronizedTreeMap<String, BitmapReader>(caseInsensitive);

    private ScenicxXmlParser mScenicxParser;

    private Context mContext;

    private ResourceLoader mLoader;

    /**
     * Per-url caches of definitions read from files, keyed by the resolved url. Only non-null
     * results are put. These are plain TreeMaps, so every access synchronizes on the map itself.
     */
    private Map<String, ScenicxAnimationDefinition> mAnimationCache = new TreeMap<String, ScenicxAnimationDefinition>(caseInsensitive);
    private Map<String, ScenicxModelDefinition> mModelCache = new TreeMap<String, ScenicxModelDefinition>(caseInsensitive);
    private Map<String, ScenicxNodeDefinition> mNodeCache = new TreeMap<String, ScenicxNodeDefinition>(caseInsensitive);
    private Map<String, ScenicxTextureDefinition> mTextureCache = new TreeMap<String, ScenicxTextureDefinition>(caseInsensitive);
    private Map<String, ScenicxMaterialDefinition> mMaterialCache = new TreeMap<String, ScenicxMaterialDefinition>(caseInsensitive);
    private Map<String, ScenicxMeshDefinition> mMeshCache = new TreeMap<String, ScenicxMeshDefinition>(caseInsensitive);
    private Map<String, ScenicxBitmapDefinition> mBitmapCache = new TreeMap<String, ScenicxBitmapDefinition>(caseInsensitive);


    /**
     * Create a new resource library.
     * @param context The context to use to resolve names and locate assets
     * as well as the graphics context to load textures etc.
     */
    public ResourceLibrary(Context context) {
        mContext = context;
        mLoader = new ResourceLoader(context);
        mLoadedFiles = new TreeSet<String>(caseInsensitive);
        init();
    }

    /**
     * Does not store into mScenicxParser itself; init does that. After init this returns that
     * stored instance, so root parsers added through addXmlRootParser reach the parser that
     * importScenicx uses. Each root element name maps to the parser for that section.
     */
    private ScenicxXmlParser getScenicxXmlParser() {
        ScenicxXmlParser scenicxParser = mScenicxParser;
        if(scenicxParser == null) {
            ScenicxXmlParser xmlParser = new ScenicxXmlParser();
            // Register parsers for the sections in the scenicx file
            xmlParser.registerRootParser("library_models", new ScenicxLibraryModelsParser());
            xmlParser.registerRootParser("library_animations", new ScenicxLibraryAnimationsParser());
            xmlParser.registerRootParser("library_nodes", new ScenicxLibraryNodesParser());
            xmlParser.registerRootParser("library_shaders", new ScenicxLibraryShadersParser());
            xmlParser.registerRootParser("library_scenic", new ScenicxLibraryScenicParser());
            xmlParser.registerRootParser("library_textures", new ScenicxLibraryTexturesParser());
            xmlParser.registerRootParser("library_materials", new ScenicxLibraryMaterialsParser());
            xmlParser.registerRootParser("library_effects", new ScenicxLibraryEffectsParser());
            xmlParser.registerRootParser("import", new ScenicxImportParser());
            scenicxParser = xmlParser;
        }
        return scenicxParser;
    }

    /**
     * Default readers by extension. None are registered for materials or meshes, and only "txt"
     * for animations and nodes.
     */
    private void init() {
        mAnimationReaders.put("txt", new AnimationLoader(mContext));
        mModelReaders.put("scenic", new ScenicLoader());
        mModelReaders.put("scb", new ScenicBinaryReader());

        mNodeReaders.put("txt", new ScenicContainerLoader());
        // One TextureStore instance serves tga, jpg and png for both textures and bitmaps.
        TextureStore store = new TextureStore();
        mTextureReaders.put("tga", store);
        mTextureReaders.put("jpg", store);
        mTextureReaders.put("png", store);
        DDSParser ddsParser = new DDSParser();
        // dds is registered for textures only, so a dds bitmap url finds no reader.
        mTextureReaders.put("dds", ddsParser);
        // When support more texture formats implement a BitmapReader interface and add those fallbacks.
        mBitmapReaders.put("tga", store);
        mBitmapReaders.put("jpg", store);
        mBitmapReaders.put("png", store);
        // Must be set before any importScenicx call, which synchronizes on this field and would
        // fail on null.
        mScenicxParser = getScenicxXmlParser();
    }

    /**
     * Associate a BitmapReader with an extension.
     * @param ext The extension to be handeled by the reader.
     * @param reader The reader that handles the extension.
     */
    public void setBitmapParser(String ext, BitmapReader reader) {
        // Replaces any reader already mapped to ext, ignoring case, including the defaults from
        // init.
        mBitmapReaders.put(ext, reader);
    }

    /**
     * Associate a modelreader with an extension.
     * @param ext The extension to be handeled by the loader.
     * @param reader The loader that handles the extension.
     */
    public void setModelParser(String ext, ModelReader reader) {
        // Replaces any reader already mapped to ext, ignoring case, including "scenic" and "scb"
        // from init.
        mModelReaders.put(ext, reader);
    }

    /**
     * Associate a texturereader with an extension.
     * @param ext The extension to be handeled by the loader.
     * @param reader The loader that handles the extension.
     */
    public void setTextureParser(String ext, TextureReader reader) {
        // Replaces any reader already mapped to ext, ignoring case, including the defaults from
        // init.
        mTextureReaders.put(ext, reader);
    }

    /**
     * Associate an animationreader with an extension.
     * @param ext The extension to be handeled by the loader.
     * @param reader The loader that handles the extension.
     */
    public void setAnimationParser(String ext, AnimationReader reader) {
        mAnimationReaders.put(ext, reader);
    }

    /**
     * Associate a nodereader with an extension.
     * @param ext The extension to be handeled by the loader.
     * @param reader The loader that handles the extension.
     */
    public void setNodeParser(String ext, NodeReader reader) {
        mNodeReaders.put(ext, reader);
    }

    /**
     * Associate a Materialreader with an extension.
     * @param ext The extension to be handeled by the loader.
     * @param reader The loader that handles the extension.
     */
    public void setMaterialParser(String ext, MaterialReader reader) {
        mMaterialReaders.put(ext, reader);
    }

    /**
     * Associate a Meshreader with an extension.
     * @param ext The extension to be handeled by the loader.
     * @param reader The loader that handles the extension.
     */
    public void setMeshParser(String ext, MeshReader reader) {
        mMeshReaders.put(ext, reader);
    }

    /**
     * Register a new parser for an extra root element.
     * @param name The name of the root element (without angle brackets).
     * @param parser The parser that will be passed the root element and all children until the matching end element.
     */
    public void addXmlRootParser(String name, ScenicxXmlTagParser parser) {
        // Adding a parser under an existing root name goes to the same shared parser used by every
        // later import.
        ScenicxXmlParser scenicxXmlParser = getScenicxXmlParser();
        scenicxXmlParser.registerRootParser(name, parser);
    }

    /**
     * Flush out everything loaded.
     */
    public void clear() {
        mAnimations.clear();
        mModels.clear();
        mNodes.clear();
        mShaders.clear();
        mMeshes.clear();
        mTextures.clear();
        mMaterials.clear();
        mBitmaps.clear();
        mEffects.clear();
        // The cache and loaded-file collections are plain, so each is cleared under its own lock,
        // as everywhere else.
        synchronized(mLoadedFiles) {
            mLoadedFiles.clear();
        }
        synchronized(mAnimationCache) {
            mAnimationCache.clear();
        }
        synchronized(mModelCache) {
            mModelCache.clear();
        }
        synchronized(mNodeCache) {
            mNodeCache.clear();
        }
        synchronized(mTextureCache) {
            mTextureCache.clear();
        }
        synchronized(mMaterialCache) {
            mMaterialCache.clear();
        }
        synchronized(mMeshCache) {
            mMeshCache.clear();
        }
        synchronized(mBitmapCache) {
            mBitmapCache.clear();
        }
    }

    /**
     * Import an scenicx library file.
     * Changes to a imported file will not cause the library to be updated with the
     * changes. Items in the library already will not be replaced by newer versions.
     * @param uri The uri to the scenix file.
     * @return True on success. False on failure.
     */
    public boolean importScenicx(String uri) {
        boolean success = false;
        boolean load;
        // The uri is recorded before parsing starts, under the parser lock, so exactly one caller
        // parses a given uri at a time. Callers arriving while the parse runs wait for it. Later
        // callers get true at once, unless the parse failed, in which case the uri is parsed again.
        synchronized(mScenicxParser) {
            synchronized(mLoadedFiles) {
                load = (!mLoadedFiles.contains(uri));
                if(load)  {
                    mLoadedFiles.add(uri);
                }
            }
            if(load) {
                // All imports of this library share one parser. Holding its lock serializes parses,
                // and setLibrary is set again each time so definitions found while parsing go into
                // this library.
                mScenicxParser.setLibrary(this);
                success = mLoader.load(uri, mScenicxParser);
                if(!success) {
                    synchronized(mLoadedFiles) {
                        mLoadedFiles.remove(uri);
                    }
                }
            } else {
                success = true;
            }
        }
        return success;
    }

    /**
     * Import an scenicx library file.
     * Changes to a imported file will not cause the library to be updated with the
     * changes. Items in the library already will not be replaced by newer versions.
     * @param ref The reference to the resource.
     * @return True on success. False on failure.
     */
    public boolean importScenicx(DataReference ref) {
        boolean success = false;
        boolean load;
        // Same rule as the String overload, keyed by ref.getUrl(): one caller parses at a time,
        // and later callers with that url get true unless the parse failed.
        synchronized(mScenicxParser) {
            synchronized(mLoadedFiles) {
                load = (!mLoadedFiles.contains(ref.getUrl()));
                if(load)  {
                    mLoadedFiles.add(ref.getUrl());
                }
            }
            if(load) {
                mScenicxParser.setLibrary(this);
                success = mScenicxParser.parseData(ref);
                if(!success) {
                    synchronized(mLoadedFiles) {
                        mLoadedFiles.remove(ref.getUrl());
                    }
                }
            } else {
                success = true;
            }
        }
        return success;
    }


    /**
     * Import an scenicx library file.
     * Changes to a imported file will not cause the library to be updated with the
     * changes. Items in the library already will not be replaced by newer versions.
     * @param androidResId The Android resource ID to a scenicx-file.
     * @return True on success. False on failure.
     */
    public boolean importScenicx(int androidResId) {
        String uri = getNameFromResource(androidResId);
        if (uri != null)  {
            return importScenicx(uri);
        } else {
            return false;
        }
    }

    /**
     * Create a data reference from given resource uri.
     * @param uri The uri to the resource.
     * @return A DataReference to the resource given otherwise null.
     */
    public DataReference createDataReference(String uri) {
        if(uri.startsWith(RES_PROTO_PREFIX)) {
            Integer resId = Integer.parseInt(uri.substring(RES_PROTO_PREFIX.length()));
            return mLoader.createDataReference(resId.intValue());
        } else {
            return mLoader.createDataReference(uri);
        }
    }

    /**
     * Create a data reference resolving the relative URL from the parent file.
     * @param parent The parent uri.
     * @param src The relative path to the resource to load.
     * @return The data reference to the resource given otherwise null.
     */
    public DataReference createDataReference(String parent, String src) {
        // src is resolved against parent before the prefix check, so "./" paths become paths
        // beside the parent file.
        String uri = resolveRelativeUrl(parent, src);
        return createDataReference(uri);
    }

    /**
     * Builds "type/entry.type", for example type "raw" and entry "scene" give "raw/scene.raw".
     * Resources throws Resources.NotFoundException for an id it does not know.
     */
    private String getNameFromResource(int resourceId) {
        Resources resources = mContext.getResources();
        String resType = resources.getResourceTypeName(resourceId);
        return resType + "/" + resources.getResourceEntryName(resourceId) + "." + resType;
    }

    /**
     * Add a model that should be lazy loaded on access.
     * @param id Id of model.
     * @param src The reference to the model to lazy load.
     * @return True everytime.
     */
    public boolean importModel(String id, String src) {
        // Only records a reference; nothing is read until getModelInstance. It returns true
        // without checking src.
        ScenicxModelReference ref = new ScenicxModelReference(id, null, src);
        addModelToLibrary(id, ref);
        return true;
    }

    /**
     * Add a animation that should be lazy loaded on access.
     * @param id Id of animation.
     * @param src The reference to the animation to lazy load.
     * @return True everytime.
     */
    public boolean importAnimation(String id, String src) {
        ScenicxAnimationReference ref = new ScenicxAnimationReference(id, null, src);
        addAnimationToLibrary(id, ref);
        return true;
    }

    /**
     * Add a node that should be lazy loaded on access.
     * @param id Id of node.
     * @param src The reference to the node to lazy load.
     * @return True everytime.
     */
    public boolean importNode(String id, String src) {
        ScenicxNodeReference ref = new ScenicxNodeReference(id, null, src);
        addNodeToLibrary(id, ref);
        return true;
    }

    /**
     * Add a texture that should be lazy loaded on access.
     * @param id Id of texture.
     * @param src The reference to the texture to lazy load.
     * @return True everytime.
     */
    public boolean importTexture(String id, String src) {
        ScenicxTextureReference ref = new ScenicxTextureReference(id, null, src);
        addTextureToLibrary(id, ref);
        return true;
    }

    /**
     * Add a texture from a resource that should be lazy loaded on access.
     * @param id Id of texture.
     * @param resId The reference to the texture to lazy load.
     * @return True everytime.
     */
    public boolean importTexture(String id, int resId) {
        ScenicxTextureReference ref = new ScenicxTextureReference(id, null, RES_PROTO_PREFIX + resId);
        addTextureToLibrary(id, ref);
        return true;
    }

    /**
     * Add a bitmap that should be lazy loaded on access.
     * @param id Id of bitmap.
     * @param src The reference to the bitmap to lazy load.
     * @return True everytime.
     */
    public boolean importBitmap(String id, String src) {
        ScenicxBitmapReference ref = new ScenicxBitmapReference(id, null, src);
        addBitmapToLibrary(id, ref);
        return true;
    }

    /**
     * Add a material that should be lazy loaded on access.
     * @param id Id of material.
     * @param ref The reference to the material to lazy load.
     * @return True everytime.
     */
    public boolean importMaterial(String id, String ref) {
        ScenicxMaterialReference mat = new ScenicxMaterialReference(id, null, ref);
        addMaterialToLibrary(id, mat);
        return true;
    }

    /**
     * Add a shader definition from a file.
     * @param id Id of the shaderprogram.
     * @param vertexShader Resource reference to the vertex shader source.
     * @param fragmentShader Resource reference to the fragment shader source.
     * @return True everytime.
     */
    public boolean importShader(String id, String vertexShader, String fragmentShader) {
        // Shader urls are stored as given and are not checked or read here.
        ScenicxShaderData shader = new ScenicxShaderData(id);
        shader.setUrl(null, vertexShader, fragmentShader);
        addShaderToLibrary(id, shader);
        return true;
    }

    /**
     * Add a shader definition from a file.
     * @param id Id of the shaderprogram.
     * @param vertexShader Resource reference to the vertex shader source.
     * @param fragmentShader Resource reference to the fragment shader source.
     * @param effectDeclarations Special effect declarations to be injected into the shader.
     * @return True everytime.
     */
    public boolean importShader(String id, String vertexShader, String fragmentShader,String effectDeclarations) {
        ScenicxShaderData shader = new ScenicxShaderData(id);
        shader.setUrl(null, vertexShader, fragmentShader);
        shader.setEffectUrl(effectDeclarations);
        addShaderToLibrary(id, shader);
        return true;
    }

    /**
     * Add a precompiled shader binary to the library.
     * @param id Id of the shaderprogram.
     * @param binary The shader binary.
     * @param format The format of the binary.
     * @return True everytime.
     */
    public boolean addShaderBinaryToLibrary(String id, byte[] binary, int format) {
        // Stored under id like any other shader, so it replaces an earlier shader with that id.
        addShaderToLibrary(id, new ScenicxBinaryShaderData(id, binary, format));
        return true;
    }

    /**
     * Add a mesh definition from a file.
     * @param id Id of the mesh.
     * @param ref Reference to mesh.
     * @return True everytime.
     */
    public boolean importMesh(String id, String ref) {
        ScenicxMeshReference mesh = new ScenicxMeshReference(id, null, ref);
        addMeshToLibrary(id, mesh);
        return true;
    }

    /**
     * Add an animation to the library.
     * @param id Id of animation.
     * @param animation The animation.
     */
    public void addAnimationToLibrary(String id, ScenicxAnimationDefinition animation) {
        // put replaces an existing entry with the same id, ignoring case.
        mAnimations.put(id, animation);
    }

    /**
     * Add a model to the library.
     * @param id Id of the model.
     * @param model The model.
     */
    public void addModelToLibrary(String id, ScenicxModelDefinition model) {
        mModels.put(id, model);
    }

    /**
     * Add a node to the library.
     * @param id Id of the node.
     * @param node The node.
     */
    public void addNodeToLibrary(String id, ScenicxNodeDefinition node) {
        mNodes.put(id, node);
    }

    /**
     * Add a shader to the library.
     * @param id Id of the shader.
     * @param shader The shader.
     */
    public void addShaderToLibrary(String id, ScenicxShaderDefinition shader) {
        mShaders.put(id, shader);
    }

    /**
     * Add a mesh to the library.
     * @param id Id of the mesh.
     * @param mesh The mesh.
     */
    public void addMeshToLibrary(String id, ScenicxMeshDefinition mesh) {
        mMeshes.put(id, mesh);
    }

    /**
     * Add a material to the library.
     * @param id Id of the material.
     * @param material The material.
     */
    public void addMaterialToLibrary(String id, ScenicxMaterialDefinition material) {
        mMaterials.put(id, material);
    }

    /**
     * Add a effect to the library.
     * @param id Id of the effect.
     * @param material The effect.
     */
    public void addEffectToLibrary(String id, ScenicxEffectDefinition material) {
        mEffects.put(id, material);
    }

    /**
     * Add a texture to the library.
     * @param id Id of the texture.
     * @param texture The texture.
     */
    public void addTextureToLibrary(String id, ScenicxTextureDefinition texture) {
        mTextures.put(id, texture);
    }

    /**
     * Add a bitmap to the library.
     * @param id Id of the bitmap.
     * @param bitmap The bitmap.
     */
    public void addBitmapToLibrary(String id, ScenicxBitmapDefinition bitmap) {
        mBitmaps.put(id, bitmap);
    }

    /**
     * Get an animationslot instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param def The ScenicxAnimationDefinition.
     * @return The animation or null.
     */
    public TransformationPath getAnimationInstance(ScenicxAnimationDefinition def) {
        int deep = MAX_LINK_DEPTH;
        ScenicxAnimationDefinition resolved = def;
        // Post-decrement on the hop budget: a definition that is not a reference leaves deep at
        // 29, and each resolve hop costs one more. A chain of 29 or more hops ends with deep at 0
        // or below, so it returns null even when the last hop reached a concrete definition. For
        // example, 28 hops leave deep at 1 and succeed, while 29 hops leave it at 0 and fail.
        while(deep-- > 0 && resolved != null && resolved.isReference()) {
            resolved = resolve(resolved);
        }
        // The budget is tested before resolved, so running out of hops returns null whatever
        // resolved holds.
        if (deep <= 0)  {
            // If we ended up too deep, it seems there is a cycle. So we admit defeat.
            return null;
        } else if(resolved != null) {
            return resolved.createAnimationInstance(this);
        } else {
            return null;
        }
    }

    /**
     * Get an animationslot instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param id The id of the animation.
     * @return The animation or null.
     */
    public TransformationPath getAnimationInstance(String id) {
        // An unknown id returns null without logging.
        ScenicxAnimationDefinition animation = mAnimations.get(id);
        if(animation != null) {
            return getAnimationInstance(animation);
        }
        return null;
    }

    /**
     * Get a geometry model instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param def The ScenicxModelDefinition.
     * @return The model or null.
     */
    public ScenicxObject getModelInstance(ScenicxModelDefinition def) {
        int deep = MAX_LINK_DEPTH;
        ScenicxModelDefinition resolved = def;
        // Same hop budget as getAnimationInstance: 29 or more reference hops give null.
        while(deep-- > 0 && resolved != null && resolved.isReference()) {
            resolved = resolve(resolved);
        }
        if (deep <= 0)  {
            // If we ended up too deep, it seems there is a cycle. So we admit defeat.
            return null;
        }
        ScenicxObject created = null;
        if(resolved != null) {
            created = resolved.createModelInstance(this);
        }
        // Logs both a failed resolution and a failed creation, naming the original definition and
        // its url.
        if (created == null)  {
            Logger.e("Failed loading model "+def.getName()+" ("+def.getUrl()+")");
        }
        return created;
    }

    /**
     * Get a geometry model instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param id The id of the model.
     * @return The model or null.
     */
    public ScenicxObject getModelInstance(String id) {
        // An unknown id returns null without logging; only a known id that fails to build is
        // logged.
        ScenicxModelDefinition model = mModels.get(id);
        if(model != null) {
            return getModelInstance(model);
        }
        return null;
    }

    /**
     * Get a node instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param def The ScenicxNodeDefinition.
     * @return The node or null.
     */
    public ScenicxObject getNodeInstance(ScenicxNodeDefinition def) {
        int deep = MAX_LINK_DEPTH;
        ScenicxNodeDefinition resolved = def;
        // Same hop budget as getAnimationInstance: 29 or more reference hops give null.
        while(deep-- > 0 && resolved != null && resolved.isReference()) {
            resolved = resolve(resolved);
        }
        if (deep <= 0)  {
            // If we ended up too deep, it seems there is a cycle. So we admit defeat.
            return null;
        } else if(resolved != null) {
            return resolved.createNodeInstance(this);
        } else {
            return null;
        }
    }

    /**
     * Get a node instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param id The id of the node.
     * @return The node or null.
     */
    public ScenicxObject getNodeInstance(String id) {
        ScenicxNodeDefinition node = mNodes.get(id);
        if(node != null) {
            return getNodeInstance(node);
        }
        return null;
    }

    /**
     * Get an shaderslot instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param def The ScenicxShaderDefinition.
     * @return The shaderslot or null.
     */
    public ShaderProgram getShaderInstance(ScenicxShaderDefinition def) {
        int deep = MAX_LINK_DEPTH;
        ScenicxShaderDefinition resolved = def;
        // Same hop budget as getAnimationInstance: 29 or more reference hops give null.
        while(deep-- > 0 && resolved != null && resolved.isReference()) {
            resolved = resolve(resolved);
        }
        if (deep <= 0)  {
            // If we ended up too deep, it seems there is a cycle. So we admit defeat.
            return null;
        } else if(resolved != null) {
            return resolved.createShaderInstance(this);
        } else {
            return null;
        }
    }


    /**
     * Get an shaderslot instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param id The id of the shader.
     * @return The shaderslot or null.
     */
    public ShaderProgram getShaderInstance(String id) {
        ScenicxShaderDefinition shader = mShaders.get(id);
        if(shader != null) {
            return getShaderInstance(shader);
        }
        return null;
    }

    /**
     * Get an effectslot instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param def The ScenicxEffectDefinition.
     * @return The effect or null.
     */
    public Effect getEffectInstance(ScenicxEffectDefinition def) {
        int deep = MAX_LINK_DEPTH;
        ScenicxEffectDefinition resolved = def;
        // Same hop budget as getAnimationInstance: 29 or more reference hops give null.
        while(deep-- > 0 && resolved != null && resolved.isReference()) {
            resolved = resolve(resolved);
        }
        if (deep <= 0)  {
            // If we ended up too deep, it seems there is a cycle. So we admit defeat.
            return null;
        } else if(resolved != null) {
            return resolved.createEffectInstance(this);
        } else {
            return null;
        }
    }


    /**
     * Get an Effectslot instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param id The id of the effect.
     * @return The effect or null.
     */
    public Effect getEffectInstance(String id) {
        ScenicxEffectDefinition shader = mEffects.get(id);
        if(shader != null) {
            return getEffectInstance(shader);
        }
        return null;
    }


    /**
     * Get a texture instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param def The ScenicxTextureDefinition.
     * @return The texture or null.
     */
    public Texture getTextureInstance(ScenicxTextureDefinition def) {
        int deep = MAX_LINK_DEPTH;
        ScenicxTextureDefinition resolved = def;
        // Same hop budget as getAnimationInstance: 29 or more reference hops give null.
        while(deep-- > 0 && resolved != null && resolved.isReference()) {
            resolved = resolve(resolved);
        }
        if (deep <= 0)  {
            // If we ended up too deep, it seems there is a cycle. So we admit defeat.
            return null;
        } else if(resolved != null) {
            return resolved.createTextureInstance(this);
        } else {
            return null;
        }
    }

    /**
     * Get a texture instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param id The id of the texture.
     * @return The texture or null.
     */
    public Texture getTextureInstance(String id) {
        ScenicxTextureDefinition texture = mTextures.get(id);
        if(texture != null) {
            return getTextureInstance(texture);
        }
        return null;
    }

    /**
     * Get a texture data instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param definition The ScenicxTextureDefinition.
     * @return The texturedata or null.
     */
    public TextureData getTextureData(ScenicxTextureDefinition definition) {
        // Goes through getTextureInstance, so the same reference resolution and hop budget apply.
        // It gives null when no texture results.
        Texture texture = getTextureInstance(definition);
        if(texture != null) {
            return texture.getData();
        }
        return null;
    }

    /**
     * Get a texturedata instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param id The id of the texture.
     * @return The texturedata or null.
     */
    public TextureData getTextureData(String id) {
        Texture texture = getTextureInstance(id);
        if(texture != null) {
            return texture.getData();
        }
        return null;
    }

    /**
     * Get an material instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param def The ScenicxMaterialDefinition.
     * @return The material or null.
     */
    public Material getMaterialInstance(ScenicxMaterialDefinition def) {
        int deep = MAX_LINK_DEPTH;
        ScenicxMaterialDefinition resolved = def;
        // Same hop budget as getAnimationInstance: 29 or more reference hops give null.
        while(deep-- > 0 && resolved != null && resolved.isReference()) {
            resolved = resolve(resolved);
        }
        if (deep <= 0)  {
            // If we ended up too deep, it seems there is a cycle. So we admit defeat.
            return null;
        } else if(resolved != null) {
            return resolved.createMaterialInstance(this);
        } else {
            return null;
        }

    }

    /**
     * Get an material instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param id The id of the material.
     * @return The material or null.
     */
    public Material getMaterialInstance(String id) {
        ScenicxMaterialDefinition material = mMaterials.get(id);
        if(material != null) {
            return getMaterialInstance(material);
        }
        return null;
    }

    /**
     * Get a Bitmap instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param def The ScenicxBitmapDefinition.
     * @return The bitmap or null.
     */
    public Bitmap getBitmapInstance(ScenicxBitmapDefinition def) {
        int deep = MAX_LINK_DEPTH;
        ScenicxBitmapDefinition resolved = def;
        // Same hop budget as getAnimationInstance: 29 or more reference hops give null.
        while(deep-- > 0 && resolved != null && resolved.isReference()) {
            resolved = resolve(resolved);
        }
        if (deep <= 0)  {
            // If we ended up too deep, it seems there is a cycle. So we admit defeat.
            return null;
        } else if(resolved != null) {
            return resolved.createBitmapInstance(this);
        } else {
            return null;
        }

    }

    /**
     * Get a Bitmap instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param id The id of the Bitmap.
     * @return The bitmap or null.
     */
    public Bitmap getBitmapInstance(String id) {
        ScenicxBitmapDefinition material = mBitmaps.get(id);
        if(material != null) {
            return getBitmapInstance(material);
        }
        return null;
    }

    /**
     * Get a mesh instance from the library.
     * The method will autoload/resolve an item as needed.
     * The default object will be retained for all instances.
     * @param def The ScenicxMeshDefinition.
     * @return The mesh or null.
     */
    public  Mesh getMeshInstance(ScenicxMeshDefinition def){
        int deep = MAX_LINK_DEPTH;
        ScenicxMeshDefinition resolved = def;
        // Same hop budget as getAnimationInstance: 29 or more reference hops give null.
        while(deep-- > 0 && resolved != null && resolved.isReference()) {
            resolved = resolve(resolved);
        }
        if (deep <= 0)  {
            // If we ended up too deep, it seems there is a cycle. So we admit defeat.
            return null;
        } else if(resolved != null) {
            return resolved.createMeshInstance(this);
        } else {
            return null;
        }
    }
    // resolving
    private  String resolveRelativeUrl(String parent, String src) {
        if((src != null) && src.startsWith("./")) {
            String child = src.substring(2);
            if (parent == null) {
                return child;
            } else {
                int edx = parent.lastIndexOf('/');
                if (edx == -1) {
                    return child;
                }
                return parent.substring(0, edx+1) + child;
            }
        }
        return src;
    }

    /**
     * The url of a reference is resolved against its root path before any prefix test.
     */
    private String resolveReferenceUrl(ScenicxDefinition ref) {
        String src = ref.getUrl();
        String modelParent = ref.getRootPath();
        return resolveRelativeUrl(modelParent, src);
    }
    /**
     * Effects can only refer into the library. Any other url, or a missing id, returns null
     * without logging.
     */
    private ScenicxEffectDefinition resolve( ScenicxEffectDefinition definition){
        if(definition.isReference()){
            String url = resolveReferenceUrl(definition);
            if(url != null){
                if(url.startsWith(LIB_PREFIX)){
                    String id = url.substring(1);
                    return mEffects.get(id);
                }
            }
        }
        return null;
    }
    private ScenicxAnimationDefinition resolve(ScenicxAnimationDefinition definition) {
        if(definition.isReference()) {
            String url = resolveReferenceUrl(definition);
            if(url != null) {
                // "!walk" looks up "walk" in mAnimations. Any other url is read as a file through
                // the cache.
                if(url.startsWith(LIB_PREFIX)) {
                    String id = url.substring(1);
                    return mAnimations.get(id);
                }
                return loadAnimationData(url);
            }
        }
        return null;
    }

    private ScenicxModelDefinition resolve(ScenicxModelDefinition definition) {
        if(definition.isReference()) {
            String url = resolveReferenceUrl(definition);
            if(url != null) {
                // A "!" id missing from mModels gives null, and the caller then logs the failure.
                if(url.startsWith(LIB_PREFIX)) {
                    String id = url.substring(1);
                    return mModels.get(id);
                }
                return loadModelData(url);
            }
        }
        return null;
    }

    private ScenicxNodeDefinition resolve(ScenicxNodeDefinition definition) {
        if(definition.isReference()) {
            String url = resolveReferenceUrl(definition);
            if(url != null) {
                if(url.startsWith(LIB_PREFIX)) {
                    String id = url.substring(1);
                    return mNodes.get(id);
                }
                return loadNodeData(url);
            }
        }
        return null;
    }

    private ScenicxShaderDefinition resolve(ScenicxShaderDefinition definition) {
        if(definition.isReference()) {
            String url = resolveReferenceUrl(definition);
            if(url != null) {
                if(url.startsWith(LIB_PREFIX)) {
                    String id = url.substring(1);
                    return mShaders.get(id);
                }
                // Shader references must point into the library. A file url is logged and gives
                // null.
                Logger.e("A shader ("+definition.getName()+") cannot be in one file.");
                return null;
            }
        }
        return null;
    }

    private ScenicxTextureDefinition resolve(ScenicxTextureDefinition definition) {
        if (definition.isReference()) {
            String url = resolveReferenceUrl(definition);
            if(url != null) {
                if(url.startsWith(LIB_PREFIX)) {
                    String id = url.substring(1);
                    return mTextures.get(id);
                }
                return loadTextureData(url);
            }
        }
        return null;
    }

    private ScenicxMaterialDefinition resolve(ScenicxMaterialDefinition definition) {
        if (definition.isReference()) {
            String url = resolveReferenceUrl(definition);
            if(url != null) {
                if(url.startsWith(LIB_PREFIX)) {
                    String id = url.substring(1);
                    return mMaterials.get(id);
                }
                return loadMaterialData(url);
            }
        }
        return null;
    }

    private ScenicxBitmapDefinition resolve(ScenicxBitmapDefinition definition) {
        if (definition.isReference()) {
            String url = resolveReferenceUrl(definition);
            if(url != null) {
                if(url.startsWith(LIB_PREFIX)) {
                    String id = url.substring(1);
                    return mBitmaps.get(id);
                }
                return loadBitmapData(url);
            }
        }
        return null;
    }

    private ScenicxMeshDefinition resolve(ScenicxMeshDefinition definition){
        if (definition.isReference()) {
            String url = resolveReferenceUrl(definition);
            if(url != null){
                if(url.startsWith(LIB_PREFIX)){
                    String id = url.substring(1);
                    return mMeshes.get(id);
                }
                return loadMeshData(url);
            }
        }
        return null;
    }
    private ScenicxAnimationDefinition loadAnimationData(String url) {
        // The cache lock is released while the file is read. Two threads missing the same url may
        // both read it, and the later put replaces the earlier entry.
        synchronized(mAnimationCache) {
            // A key holding null is dropped, and the file is read again below.
            if(mAnimationCache.containsKey(url)) {
                ScenicxAnimationDefinition animation = mAnimationCache.get(url);
                if(animation != null) {
                    return animation;
                } else {
                    mAnimationCache.remove(url);
                }
            }
        }
        ScenicxAnimationDefinition animation = null;
        // The extension is the text after the last '.', so "walk.txt" gives "txt". A url without a
        // '.' finds no reader, is logged and returns null.
        int extDx = url.lastIndexOf('.');
        if(extDx != -1) {
            String ext = url.substring(extDx+1);
            AnimationReader loader = mAnimationReaders.get(ext);
            if(loader != null) {
                DataReference in = createDataReference(url);
                if(in != null) {
                    animation = loader.readAnimation(in);
                    if(animation != null) {
                        synchronized(mAnimationCache) {
                            mAnimationCache.put(url, animation);
                        }
                    }
                }
            }
        }
        if(animation == null) {
            Logger.e("Failed loading animation: "+url);
        }
        return animation;
    }
    private ScenicxModelDefinition loadModelData(String url) {
        synchronized(mModelCache) {
            if(mModelCache.containsKey(url)) {
                ScenicxModelDefinition model = mModelCache.get(url);
                if(model != null) {
                    return model;
                } else {
                    mModelCache.remove(url);
                }
            }
        }
        ScenicxModelDefinition model = null;
        // Model and texture extensions come from ResourceLoader.parseUrlExt, not the last-dot
        // rule. A null extension counts as no reader.
        String ext = parseUrlExt(url);
        if(ext != null) {
            ModelReader loader = mModelReaders.get(ext);
            if(loader != null) {
                DataReference in = createDataReference(url);
                if(in != null) {
                    model = loader.readModel(in);
                    if(model != null) {
                        synchronized(mModelCache) {
                            mModelCache.put(url, model);
                        }
                    }
                }
            }
        }
        if(model == null) {
            Logger.e("Failed loading model: "+url);
        }
        return model;
    }
    /**
     * Public for callers that need the same url rules ResourceLoader applies.
     */
    public String parseUrlExt(String url) {
        return ResourceLoader.parseUrlExt(url);
    }
    public String parseUrlItem(String url) {
        return ResourceLoader.parseUrlItem(url);
    }
    public String parseUrlParameter(String url) {
        return ResourceLoader.parseUrlParameter(url);
    }

    private ScenicxTextureDefinition loadTextureData(String url) {
        synchronized(mTextureCache) {
            if(mTextureCache.containsKey(url)) {
                ScenicxTextureDefinition textureData = mTextureCache.get(url);
                if (textureData != null) {
                    return textureData;
                } else {
                    mTextureCache.remove(url);
                }
            } else {
                // Logs every texture cache miss at info level, including the first load of each
                // url.
                Logger.i(url+" not in cache");
            }
        }
        // As with animations, the lock is not held while reading, so concurrent misses on one url
        // may both read the file.
        ScenicxTextureDefinition textureData = null;
        String ext = parseUrlExt(url);
        if(ext != null) {
            TextureReader loader = mTextureReaders.get(ext);
            if(loader != null) {
                DataReference in = createDataReference(url);
                if(in != null) {
                    textureData = loader.readTexture(in);
                    if(textureData != null) {
                        synchronized(mTextureCache) {
                            mTextureCache.put(url, textureData);
                        }
                    }
                }
            }
        }
        if(textureData == null) {
            Logger.e("Failed loading texture: "+url);
        }
        return textureData;
    }

    private ScenicxMaterialDefinition loadMaterialData(String url) {
        synchronized(mMaterialCache) {
            if(mMaterialCache.containsKey(url)) {
                ScenicxMaterialDefinition materialData = mMaterialCache.get(url);
                if (materialData != null) {
                    return materialData;
                } else {
                    mMaterialCache.remove(url);
                }
            }
        }
        ScenicxMaterialDefinition materialData = null;
        // No material readers are registered by init, so file urls fail here unless
        // setMaterialParser was called first.
        int extDx = url.lastIndexOf('.');
        if(extDx != -1) {
            String ext = url.substring(extDx+1);
            MaterialReader loader = mMaterialReaders.get(ext);
            if(loader != null) {
                DataReference in = createDataReference(url);
                if(in != null) {
                    materialData = loader.readMaterial(in);
                    if(materialData != null) {
                        synchronized(mMaterialCache) {
                            mMaterialCache.put(url, materialData);
                        }
                    }
                }
            }
        }
        if(materialData == null) {
            Logger.e("Failed loading material: "+url);
        }
        return materialData;
    }

    private ScenicxBitmapDefinition loadBitmapData(String url) {
        synchronized(mBitmapCache) {
            if(mBitmapCache.containsKey(url)) {
                ScenicxBitmapDefinition bitmapData = mBitmapCache.get(url);
                if (bitmapData != null) {
                    return bitmapData;
                } else {
                    mBitmapCache.remove(url);
                }
            }
        }
        ScenicxBitmapDefinition bitmapData = null;
        int extDx = url.lastIndexOf('.');
        if(extDx != -1) {
            String ext = url.substring(extDx+1);
            BitmapReader loader = mBitmapReaders.get(ext);
            if(loader != null) {
                DataReference in = createDataReference(url);
                if(in != null) {
                    bitmapData = loader.readBitmap(in);
                    if(bitmapData != null) {
                        synchronized(mBitmapCache) {
                            mBitmapCache.put(url, bitmapData);
                        }
                    }
                }
            }
        }
        if(bitmapData == null) {
            Logger.e("Failed loading bitmap: "+url);
        }
        return bitmapData;
    }

    private ScenicxNodeDefinition loadNodeData(String url) {
        synchronized(mNodeCache) {
            if(mNodeCache.containsKey(url)) {
                ScenicxNodeDefinition nodeData = mNodeCache.get(url);
                if (nodeData != null) {
                    return nodeData;
                } else {
                    mNodeCache.remove(url);
                }
            }
        }
        ScenicxNodeDefinition nodeData = null;
        int extDx = url.lastIndexOf('.');
        if(extDx != -1) {
            String ext = url.substring(extDx+1);
            NodeReader loader = mNodeReaders.get(ext);
            if(loader != null) {
                DataReference in = createDataReference(url);
                if(in != null) {
                    nodeData = loader.readNode(in);
                    if(nodeData != null) {
                        synchronized(mNodeCache) {
                            mNodeCache.put(url, nodeData);
                        }
                    }
                }
            }
        }
        if(nodeData == null) {
            Logger.e("Failed loading node: "+url);
        }
        return nodeData;
    }

    private ScenicxMeshDefinition loadMeshData(String url){
        synchronized(mMeshCache) {
            if(mMeshCache.containsKey(url)) {
                ScenicxMeshDefinition meshData = mMeshCache.get(url);
                if (meshData != null) {
                    return meshData;
                } else {
                    mMeshCache.remove(url);
                }
            }
        }
        ScenicxMeshDefinition meshData = null;
        // No mesh readers are registered by init, so file urls fail here unless setMeshParser was
        // called first.
        int extDx = url.lastIndexOf('.');
        if(extDx != -1) {
            String ext = url.substring(extDx+1);
            MeshReader loader = mMeshReaders.get(ext);
            if(loader != null) {
                DataReference in = createDataReference(url);
                if(in != null) {
                    meshData = loader.readMesh(in);
                    if(meshData != null) {
                        synchronized(mMeshCache) {
                            mMeshCache.put(url, meshData);
                        }
                    }
                }
            }
        }
        if(meshData == null) {
            Logger.e("Failed loading mesh: "+url);
        }
        return meshData;
    }
}
