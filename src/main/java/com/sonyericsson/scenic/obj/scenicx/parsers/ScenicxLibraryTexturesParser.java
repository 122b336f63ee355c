/*
 * Builds texture definitions from the texture, image, cube, filter and wrapmode tags of a Scenicx
 * XML file and stores them in a ResourceLibrary. A texture start tag creates a LibraryTextureData
 * record in mTextureData. Nested tags seen before the matching end tag fill that record, and the
 * texture end tag hands it to the library when it has an image. Image urls are registered in the
 * library as bitmap references while parsing. createTextureInstance later fetches those bitmaps
 * back from the library to build a Texture. begin must be called before beginTag so that mXmlPath
 * is set for the bitmap references it creates.
 */
package com.sonyericsson.scenic.obj.scenicx.parsers;

import android.graphics.Bitmap;

import com.sonyericsson.scenic.graphicsdata.texture.BitmapTextureData;
import com.sonyericsson.scenic.graphicsdata.texture.CubeBitmapTextureData;
import com.sonyericsson.scenic.graphicsdata.texture.CubeBitmapsTextureData;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.scenicx.ScenicxBitmapReference;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxBitmapDefinition;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxTextureDefinition;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.util.Logger;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Scenicx  parser for texture, cube and image tags
 */
public class ScenicxLibraryTexturesParser implements ScenicxXmlTagParser {

    /** Image tag */
    private static final String TAG_IMAGE = "image";

    /** Cube tag. */
    private static final String TAG_CUBE = "cube";

    /**
     * Child tag whose min and mag attributes set the texture filters; each attribute is optional
     * and unknown values fall back to linear.
     */
    private static final String TAG_FILTER = "filter";

    /**
     * Child tag whose s and t attributes set the wrap modes; each attribute is optional and
     * unknown values fall back to repeat.
     */
    private static final String TAG_WRAP_MODE = "wrapmode";

    private static final String TAG_TEXTURE = "texture";

    private static final String ATTRIBUTE_WIDTH = "width";

    private static final String ATTRIBUTE_HEIGHT = "height";

    /**
     * The twelve attributes from pxx to nzy are all required integers on a cube tag, passed in
     * this order together with width and height to CubeBitmapTextureData.
     */
    private static final String ATTRIBUTE_PXX = "pxx";

    private static final String ATTRIBUTE_PYX = "pyx";

    private static final String ATTRIBUTE_PZX = "pzx";

    private static final String ATTRIBUTE_PXY = "pxy";

    private static final String ATTRIBUTE_PYY = "pyy";

    private static final String ATTRIBUTE_PZY = "pzy";

    private static final String ATTRIBUTE_NXX = "nxx";

    private static final String ATTRIBUTE_NXY = "nxy";

    private static final String ATTRIBUTE_NYX = "nyx";

    private static final String ATTRIBUTE_NYY = "nyy";

    private static final String ATTRIBUTE_NZX = "nzx";

    private static final String ATTRIBUTE_NZY = "nzy";

    private static final String ATTRIBUTE_MIN = "min";

    private static final String ATTRIBUTE_MAG = "mag";

    private static final String ATTRIBUTE_S = "s";

    private static final String ATTRIBUTE_T = "t";

    private static final String ATTRIBUTE_U = "u";

    private static final String ATTRIBUTE_NAME = "name";

    private static final String ATTRIBUTE_URL = "url";

    private static final String ATTRIBUTE_TYPE = "type";

    /**
     * The attributes fr, bk, lf, rt, up and dn each give an optional url for a separate cube face
     * image, registered under the texture name, an underscore and the attribute name, for example
     * "sky_fr" for a texture named "sky".
     */
    private static final String ATTRIBUTE_FR = "fr";

    private static final String ATTRIBUTE_BK = "bk";

    private static final String ATTRIBUTE_LF = "lf";

    private static final String ATTRIBUTE_RT = "rt";

    private static final String ATTRIBUTE_UP = "up";

    private static final String ATTRIBUTE_DN = "dn";

    /**
     * All filter and wrap mode names are matched ignoring case, so "Linear" and "LINEAR" both
     * select GL_LINEAR.
     */
    private static final String FILTER_NEAREST = "nearest";

    private static final String FILTER_LINEAR = "linear";

    private static final String FILTER_NEAREST_MIPMAP_NEAREST = "nearest_mipmap_nearest";

    private static final String FILTER_LINEAR_MIPMAP_NEAREST = "linear_mipmap_nearest";

    private static final String FILTER_NEAREST_MIPMAP_LINEAR = "nearest_mipmap_linear";

    private static final String FILTER_LINEAR_MIPMAP_LINEAR = "linear_mipmap_linear";

    private static final String WRAPMODE_REPEAT = "repeat";

    private static final String WRAPMODE_CLAMP_TO_EDGE = "clamp_to_edge";

    private static final String WRAPMODE_MIRRORED_REPEAT = "mirrored_repeat";

    private static final String ATTRIBUTE_GENERATE_MIPMAP = "generate_mipmap";

    private static final String ATTRIBUTE_GAMMA = "gamma";

    private static final String ATTRIBUTE_NUM_MIPMAPS = "num_mipmaps";

    private static final String ATTRIBUTE_MIPMAP_UNLIMITED = "mipmap_unlimited";

    private static final String ATTRIBUTE_ALPHA = "alpha";

    /**
     * Compared ignoring case; any other value of generate_mipmap, such as "yes", turns mipmap
     * generation off.
     */
    private static final String VALUE_TRUE = "true";

    /**
     * Set by begin and passed to every ScenicxBitmapReference created while parsing.
     */
    private String mXmlPath;

    /**
     * Texture being built between its start and end tags; null when no texture is open, when the
     * type was not recognized or after a child tag failed, so later child tags are ignored.
     */
    private LibraryTextureData mTextureData;

    @Override
    public void begin(String filePath) {
        mXmlPath = filePath;
    }

    /**
     * Integer.parseInt throws NumberFormatException both for a missing attribute, where the value
     * is null, and for non-numeric text; the cube branch catches it.
     */
    private int parseIntAttribute(XmlPullParser xmlParser, String attribute) {
        return Integer.parseInt(xmlParser.getAttributeValue(null, attribute));
    }

    /**
     * Falls back to GL_LINEAR for unknown text, so "Nearest" gives GL_NEAREST but "cubic" gives
     * GL_LINEAR. Callers must pass non-null text.
     */
    private int parseTextureFilter(String text) {
        int value = GL10.GL_LINEAR;
        if (text.equalsIgnoreCase(FILTER_NEAREST)) {
            value = GL10.GL_NEAREST;
        } else if (text.equalsIgnoreCase(FILTER_LINEAR)) {
            value = GL10.GL_LINEAR;
        } else if (text.equalsIgnoreCase(FILTER_NEAREST_MIPMAP_NEAREST)) {
            value = GL10.GL_NEAREST_MIPMAP_NEAREST;
        } else if (text.equalsIgnoreCase(FILTER_LINEAR_MIPMAP_NEAREST)) {
            value = GL10.GL_LINEAR_MIPMAP_NEAREST;
        } else if (text.equalsIgnoreCase(FILTER_NEAREST_MIPMAP_LINEAR)) {
            value = GL10.GL_NEAREST_MIPMAP_LINEAR;
        } else if (text.equalsIgnoreCase(FILTER_LINEAR_MIPMAP_LINEAR)) {
            value = GL10.GL_LINEAR_MIPMAP_LINEAR;
        }
        return value;
    }

    /**
     * Falls back to GL_REPEAT for unknown text; mirrored repeat comes from GL11ExtensionPack
     * because GL10 has no such constant.
     */
    private int parseWrapMode(String text) {
        int value = GL10.GL_REPEAT;
        if (text.equalsIgnoreCase(WRAPMODE_REPEAT)) {
            value = GL10.GL_REPEAT;
        } else if (text.equalsIgnoreCase(WRAPMODE_CLAMP_TO_EDGE)) {
            value = GL10.GL_CLAMP_TO_EDGE;
        } else if (text.equalsIgnoreCase(WRAPMODE_MIRRORED_REPEAT)) {
            value = GL11ExtensionPack.GL_MIRRORED_REPEAT;
        }
        return value;
    }

    @Override
    public void beginTag(String tag, ResourceLibrary library, XmlPullParser xmlParser)
            throws IOException, XmlPullParserException {

        // A new texture tag replaces any record still held, so an unfinished earlier texture is
        // discarded.
        if (tag.equalsIgnoreCase(TAG_TEXTURE)) {
            String name = xmlParser.getAttributeValue(null, ATTRIBUTE_NAME);
            String type = xmlParser.getAttributeValue(null, ATTRIBUTE_TYPE);
            String generateMipMapString = xmlParser.getAttributeValue(null, ATTRIBUTE_GENERATE_MIPMAP);
            // A target of 0 marks a missing or unknown type; mTextureData is then null and every
            // child tag is ignored until the next texture tag.
            int target = 0;
            if ("cube".equalsIgnoreCase(type)) {
                target = GL11ExtensionPack.GL_TEXTURE_CUBE_MAP;
            } else if ("2d".equalsIgnoreCase(type)) {
                target = GL10.GL_TEXTURE_2D;
            }
            if (target != 0) {
                mTextureData = new LibraryTextureData(name, target);
            } else {
                mTextureData = null;
            }
            
            // generate_mipmap only overrides the constructor default when the attribute is
            // present.
            if (generateMipMapString != null && mTextureData != null) {
                if (generateMipMapString.equalsIgnoreCase(VALUE_TRUE)) {
                    mTextureData.generateMipMap = true;
                } else {
                    mTextureData.generateMipMap = false;
                }
            }
            
        } else if (mTextureData != null) {
            if (tag.equalsIgnoreCase(TAG_CUBE)) {
                try {
                    // The integer reads come before any face registration, so a malformed cube
                    // drops the texture before any face bitmap reaches the library.
                    mTextureData.width = parseIntAttribute(xmlParser, ATTRIBUTE_WIDTH);
                    mTextureData.height = parseIntAttribute(xmlParser, ATTRIBUTE_HEIGHT);
                    mTextureData.pxx = parseIntAttribute(xmlParser, ATTRIBUTE_PXX);
                    mTextureData.pxy = parseIntAttribute(xmlParser, ATTRIBUTE_PXY);
                    mTextureData.nxx = parseIntAttribute(xmlParser, ATTRIBUTE_NXX);
                    mTextureData.nxy = parseIntAttribute(xmlParser, ATTRIBUTE_NXY);
                    mTextureData.pyx = parseIntAttribute(xmlParser, ATTRIBUTE_PYX);
                    mTextureData.pyy = parseIntAttribute(xmlParser, ATTRIBUTE_PYY);
                    mTextureData.nyx = parseIntAttribute(xmlParser, ATTRIBUTE_NYX);
                    mTextureData.nyy = parseIntAttribute(xmlParser, ATTRIBUTE_NYY);
                    mTextureData.pzx = parseIntAttribute(xmlParser, ATTRIBUTE_PZX);
                    mTextureData.pzy = parseIntAttribute(xmlParser, ATTRIBUTE_PZY);
                    mTextureData.nzx = parseIntAttribute(xmlParser, ATTRIBUTE_NZX);
                    mTextureData.nzy = parseIntAttribute(xmlParser, ATTRIBUTE_NZY);
                    
    
                    // Face urls are optional; a face left null gets no bitmap reference, and only
                    // the front face decides later whether the texture is kept.
                    mTextureData.mFr = xmlParser.getAttributeValue(null, ATTRIBUTE_FR);
                    mTextureData.mBk = xmlParser.getAttributeValue(null, ATTRIBUTE_BK);
                    mTextureData.mLf = xmlParser.getAttributeValue(null, ATTRIBUTE_LF);
                    mTextureData.mRt = xmlParser.getAttributeValue(null, ATTRIBUTE_RT);
                    mTextureData.mUp = xmlParser.getAttributeValue(null, ATTRIBUTE_UP);
                    mTextureData.mDn = xmlParser.getAttributeValue(null, ATTRIBUTE_DN);
    
                    if (mTextureData.mFr != null) {
                        //Register the cube face image.
                        String name = mTextureData.mName + "_" + ATTRIBUTE_FR;
                        mTextureData.mImageFr = new ScenicxBitmapReference(name, mXmlPath, mTextureData.mFr);
                        library.addBitmapToLibrary(mTextureData.mName + "_" + ATTRIBUTE_FR, mTextureData.mImageFr);
                    } 
                    if (mTextureData.mBk != null) {
                        //Register the cube face image.
                        String name = mTextureData.mName + "_" + ATTRIBUTE_BK;
                        mTextureData.mImageBk = new ScenicxBitmapReference(name, mXmlPath, mTextureData.mBk);
                        library.addBitmapToLibrary(mTextureData.mName + "_" + ATTRIBUTE_BK, mTextureData.mImageBk);
                    } 
                    if (mTextureData.mLf != null) {
                        //Register the cube face image.
                        String name = mTextureData.mName + "_" + ATTRIBUTE_LF;
                        mTextureData.mImageLf = new ScenicxBitmapReference(name, mXmlPath, mTextureData.mLf);
                        library.addBitmapToLibrary(mTextureData.mName + "_" + ATTRIBUTE_LF, mTextureData.mImageLf);
                    } 
                    if (mTextureData.mRt != null) {
                        //Register the cube face image.
                        String name = mTextureData.mName + "_" + ATTRIBUTE_RT;
                        mTextureData.mImageRt = new ScenicxBitmapReference(name, mXmlPath, mTextureData.mRt);
                        library.addBitmapToLibrary(mTextureData.mName + "_" + ATTRIBUTE_RT, mTextureData.mImageRt);
                    } 
                    if (mTextureData.mUp != null) {
                        //Register the cube face image.
                        String name = mTextureData.mName + "_" + ATTRIBUTE_UP;
                        mTextureData.mImageUp = new ScenicxBitmapReference(name, mXmlPath, mTextureData.mUp);
                        library.addBitmapToLibrary(mTextureData.mName + "_" + ATTRIBUTE_UP, mTextureData.mImageUp);
                    } 
                    if (mTextureData.mDn != null) {
                        //Register the cube face image.
                        String name = mTextureData.mName + "_" + ATTRIBUTE_DN;
                        mTextureData.mImageDn = new ScenicxBitmapReference(name, mXmlPath, mTextureData.mDn);
                        library.addBitmapToLibrary(mTextureData.mName + "_" + ATTRIBUTE_DN, mTextureData.mImageDn);
                    } 
                } catch (NumberFormatException e) {
                    // The whole texture is dropped: with mTextureData null the remaining child
                    // tags and the end tag do nothing for it.
                    e.printStackTrace();
                    mTextureData = null;
                }
            } else if (tag.equalsIgnoreCase(TAG_IMAGE)) {
                // A single image is registered under the texture's own name, so the bitmap and the
                // texture share one name in the library.
                String path = xmlParser.getAttributeValue(null, ATTRIBUTE_URL);
                if (path != null) {
                    mTextureData.mImage = new ScenicxBitmapReference(
                            mTextureData.mName, mXmlPath, path);
                    library.addBitmapToLibrary(mTextureData.mName, mTextureData.mImage);
                } else {
                    Logger.e("Image " + mTextureData.mName + " lacks url.");
                    // Without a url there is nothing to load, so the texture is dropped rather
                    // than added without a bitmap.
                    mTextureData = null;
                }
            } else if (tag.equalsIgnoreCase(TAG_FILTER)) {
                String minString = xmlParser.getAttributeValue(null, ATTRIBUTE_MIN);
                String magString = xmlParser.getAttributeValue(null, ATTRIBUTE_MAG);
                // Absent attributes keep the defaults the constructor chose for the target.
                if (minString != null) {
                    mTextureData.filterMin = parseTextureFilter(minString);
                }
                if (magString != null) {
                    mTextureData.filterMag = parseTextureFilter(magString);
                }
            } else if (tag.equalsIgnoreCase(TAG_WRAP_MODE)) {
                String wrapS = xmlParser.getAttributeValue(null, ATTRIBUTE_S);
                String wrapT = xmlParser.getAttributeValue(null, ATTRIBUTE_T);
                if (wrapS != null) {
                    mTextureData.wrapS = parseWrapMode(wrapS);
                }
                if (wrapT != null) {
                    mTextureData.wrapT = parseWrapMode(wrapT);
                }
            }
        }
    }

    @Override
    public void endTag(String tag, ResourceLibrary library, XmlPullParser xmlParser)
            throws IOException, XmlPullParserException {
        if (tag.equalsIgnoreCase(TAG_TEXTURE)) {
            // A texture reaches the library only after an image tag has set mImage, or a cube tag
            // the front face image. A cube target also needs a cube tag with nonzero width and
            // height; a cube texture without one keeps 0 by 0 and is dropped.
            if (mTextureData != null
                    && (mTextureData.mImage != null || mTextureData.mImageFr != null)) {
                if ( (mTextureData.mTarget != GL11ExtensionPack.GL_TEXTURE_CUBE_MAP) ||
                    (mTextureData.width != 0 && mTextureData.height != 0) ) {
                    library.addTextureToLibrary(mTextureData.mName, mTextureData);
                }
                // Cleared so that tags after this texture cannot change the record the library now
                // holds.
                mTextureData = null;
            }
        }
    }

    /**
     * Texture definition stored in the library; the parser writes its package-visible fields
     * directly while the tags are read.
     */
    private static class LibraryTextureData implements ScenicxTextureDefinition {
        String mName;
        
        int mTarget;

        int height;
        int pxx, pxy;
        int nxx, nxy;
        int pyx, pyy;
        int nyx, nyy;
        int pzx, pzy;
        int nzx, nzy;
        int width;
        boolean generateMipMap;
        int wrapS;
        int wrapT;
        int filterMin;
        int filterMag;
        
        ScenicxBitmapDefinition mImage;
        String mFr;
        String mBk;
        String mLf;
        String mRt;
        String mUp;
        String mDn;
        ScenicxBitmapDefinition mImageFr;
        ScenicxBitmapDefinition mImageBk;
        ScenicxBitmapDefinition mImageLf;
        ScenicxBitmapDefinition mImageRt;
        ScenicxBitmapDefinition mImageUp;
        ScenicxBitmapDefinition mImageDn;

        /**
         * Both targets start with clamp to edge wrapping. A 2D texture defaults to a mipmapped min
         * filter with mipmap generation on, while a cube texture uses linear filtering without
         * mipmaps, until filter and generate_mipmap attributes change this.
         */
        public LibraryTextureData(String name, int target) {
            mName = name;
            mTarget = target;
            wrapS = GL10.GL_CLAMP_TO_EDGE;
            wrapT = GL10.GL_CLAMP_TO_EDGE;
            if (target == GL11ExtensionPack.GL_TEXTURE_CUBE_MAP) {
                filterMin = GL10.GL_LINEAR;
                filterMag = GL10.GL_LINEAR;
                generateMipMap = false;
            } else {
                filterMin = GL10.GL_LINEAR_MIPMAP_LINEAR;
                filterMag = GL10.GL_LINEAR;
                generateMipMap = true;
            }
        }

        /**
         * Builds a Texture from the bitmaps registered during parsing. A single image is used
         * first, and the per-face images only when there is no single image. Returns null when the
         * single image bitmap cannot be obtained, or when face images are set on a 2D texture.
         */
        @Override
        public Texture createTextureInstance(ResourceLibrary library) {
            CubeBitmapTextureData data;
            Texture texture;
            
            LibraryBitmapReader reader ;
            // For a cube target the one bitmap goes to CubeBitmapTextureData with the width,
            // height and twelve offsets from the cube tag; for a 2D target it goes straight to
            // BitmapTextureData.
            if (mImage != null) {
                Bitmap bm = library.getBitmapInstance(mImage);
                if (bm != null) {
                    texture = new Texture(mTarget);
                    texture.setPropertiesFromBitmap(bm);
                    // The reader lets the texture data fetch the bitmap from the library again
                    // instead of keeping only the bitmap passed here.
                    reader = new LibraryBitmapReader(library, mImage);
                    if (mTarget == GL11ExtensionPack.GL_TEXTURE_CUBE_MAP) {
                        data = new CubeBitmapTextureData(bm, reader, false, width, height, pxx, pxy,
                                nxx, nxy, pyx, pyy, nyx, nyy, pzx, pzy, nzx, nzy);
                        // Overrides the size set from the whole bitmap with the cube tag's width
                        // and height.
                        texture.setWidth(width);
                        texture.setHeight(height);
                        texture.setData(data);
                      
                    } else if (mTarget == GL10.GL_TEXTURE_2D) {
                        BitmapTextureData bmpData = new BitmapTextureData(bm,reader);
                        texture.setData(bmpData);
                    }
                    // The filter, wrap and mipmap settings collected from the tags are applied the
                    // same way for both targets.
                    texture.setMagFilter(filterMag);
                    texture.setMinFilter(filterMin);
                    texture.setWrapMode(wrapS, wrapT);
                    texture.setGenerateMipmap(generateMipMap);
                    texture.setTarget(mTarget);
                    return texture;
                }
            } else if (mImageFr != null) {
                // Face images are only used for a cube target.
                if (mTarget == GL11ExtensionPack.GL_TEXTURE_CUBE_MAP) {
                    Bitmap bmFr = library.getBitmapInstance(mImageFr);
                    Bitmap bmBk = library.getBitmapInstance(mImageBk);
                    Bitmap bmLf = library.getBitmapInstance(mImageLf);
                    Bitmap bmRt = library.getBitmapInstance(mImageRt);
                    Bitmap bmUp = library.getBitmapInstance(mImageUp);
                    Bitmap bmDn = library.getBitmapInstance(mImageDn);
                    texture = new Texture(mTarget);
                    // Texture properties are taken from the front face, the one face whose
                    // presence endTag checks.
                    texture.setPropertiesFromBitmap(bmFr);
                    // One reader per face, each fetching that face's bitmap from the library when
                    // called.
                    LibraryBitmapReader fr = new LibraryBitmapReader(library, mImageFr);
                    LibraryBitmapReader bk = new LibraryBitmapReader(library, mImageBk);
                    LibraryBitmapReader lf = new LibraryBitmapReader(library, mImageLf);
                    LibraryBitmapReader rt = new LibraryBitmapReader(library, mImageRt);
                    LibraryBitmapReader up = new LibraryBitmapReader(library, mImageUp);
                    LibraryBitmapReader dn = new LibraryBitmapReader(library, mImageDn);
                    CubeBitmapsTextureData dataNew = 
                            new CubeBitmapsTextureData(
                                    bmFr, bmBk, bmLf, bmRt, bmUp, bmDn, 
                                    fr, bk, lf, rt, up, dn, false);
                    texture.setData(dataNew);
                    texture.setMagFilter(filterMag);
                    texture.setMinFilter(filterMin);
                    texture.setWrapMode(wrapS, wrapT);
                    texture.setGenerateMipmap(generateMipMap);
                    texture.setTarget(mTarget);
                    return texture;
                }
            }
            return null;
        }

        /**
         * A library texture has no url or root path of its own; its bitmaps are reached through
         * the separate bitmap definitions registered during parsing.
         */
        @Override
        public String getRootPath() {
            return null;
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
        
    }

    /**
     * A single reader type serving all three texture data classes. Each readBitmap call asks the
     * library for the bitmap of its definition.
     */
    private static class LibraryBitmapReader implements BitmapTextureData.BitmapReader,
            CubeBitmapTextureData.BitmapReader, CubeBitmapsTextureData.BitmapReader {
        private ScenicxBitmapDefinition mBitmapDef;
        private ResourceLibrary mLibrary;

        public LibraryBitmapReader(ResourceLibrary library, ScenicxBitmapDefinition bitmapDef) {
            mLibrary = library;
            mBitmapDef = bitmapDef;
        }

        @Override
        public Bitmap readBitmap() {
            return mLibrary.getBitmapInstance(mBitmapDef);
        }
        
    }

}
