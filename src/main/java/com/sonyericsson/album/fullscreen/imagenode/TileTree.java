/*
 * Builds and maintains a quadtree of image tiles as scene nodes, where a tile at level L covers
 * mCoreTileSize << L image pixels per side, so higher levels are coarser. loadTiles works out tile
 * counts, on-surface tile sizes and edge positions for every level, then creates the root-level
 * tiles as the first leaves. Each evaluation first merges sibling groups back into their parents,
 * then splits one visible leaf toward the desired level, then queues loads and unloads through the
 * TileLoader, limited by a queue size shared by all instances. Any merge or split posts a handler
 * message so the work continues later. A texture delivered to onTileLoaded fades in as a second
 * texture under an animation controller, and a tile without its own texture shows the matching
 * region of its nearest loaded ancestor, or of the preview. loadTiles must run before the other
 * public calls, and releaseTiles ends use of the tree.
 */
package com.sonyericsson.album.fullscreen.imagenode;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.fullscreen.FullscreenUtil;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.image.ControlledMaterial;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.NodeController;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.BoundingVolume;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * TileTree maintains a quadtree of image tiles. The root level holds the
 * smallest image, and tiles are split into children when a more detailed
 * level is desired and merged back when it is no longer needed.
 *
 * Tiles are loaded asynchronously through a TileLoader and fade in over the
 * texture they replace. Until a tile has its own texture it shows the part
 * of the nearest loaded ancestor, or of the preview texture.
 */
class TileTree extends SceneNode implements TileLoader.TileLoaderListener {

    /**
     * Length of the fade in seconds: updateAnimations raises a tile's second-texture weight from 0
     * to 1 over this span, so after 0.175 s the weight is 0.5.
     */
    private static final float ANIMATION_LENGTH_SECONDS = 0.35f;
    private static final boolean ANIMATE_DATA = true;

    private static final int SLOW_LOADING_TILEQUEUE_SIZE = 1;
    private static final int FAST_LOADING_TILEQUEUE_SIZE = 3;
    /**
     * Static, so every TileTree shares it; slowDownTiling switches it between 1 and 3 outstanding
     * requests, and the load passes stop queuing once mTileQueue reaches it.
     */
    private static int MAX_TILEQUEUE_SIZE = FAST_LOADING_TILEQUEUE_SIZE;

    /**
     * Allow unloading of off-screen tiles that have children.
     */
    public static final int LO_UNLOAD_PARENTS = 1;
    /**
     * Load only tiles at the desired level.
     */
    public static final int LO_LOAD_ONLY_LEAVES = 2;
    /**
     * Load all root tiles first and show textures once all of them are loaded.
     */
    public static final int LO_REQUIRE_ROOT_TILES = 4;
    /**
     * Unload root tiles.
     */
    public static final int LO_UNLOAD_ROOT_TILES = 8;
    /**
     * Unload tile textures even when descendants still use them.
     */
    public static final int LO_UNLOAD_USED_PARENT_TEXTURE = 16;
    /**
     * Only split tiles that are loaded.
     */
    public static final int LO_LOAD_IN_ORDER = 32;

    /**
     * Indices into the second dimension of mTileConfig and mTileSizes.
     */
    private static final int X = 0;
    private static final int Y = 1;

    /**
     * Copied from the loader. mCoreTileSize is the number of image pixels a level-0 tile spans,
     * mTileSize is the pixel size of a tile texture, and mBorderSize sets the texture offset of
     * every tile except the first one in a row or column.
     */
    private int mBorderSize;
    private int mTileSize;
    private int mCoreTileSize;
    /**
     * Reference taken in the constructor and released in releaseTiles; tiles with no textured
     * ancestor sample it.
     */
    private final TextureRef mPreviewTexture;
    /**
     * Tiles come from this pool and return to it, so a TileData can come back with its geometry,
     * quad and material already built.
     */
    private final TileDataPool mTilePool;
    /**
     * Degrees. 90 and 270 swap width and height in the level calculations; the value is passed as
     * an orientation only when the preview texture is sampled.
     */
    private final int mRotation;

    public interface VisibilityTester {
        boolean isVisible(BoundingVolume volume);
    }

    /**
     * One quadtree node. mIsLoaded is set as soon as a request is issued and mTexture only when
     * the data arrives. mActiveTexture0 is what the material shows now and mActiveTexture1 is the
     * texture fading in.
     */
    static class TileData {
        public TextureRef mTexture;
        public boolean mIsLoaded;
        public boolean mIsOnScreen;
        public int mLevel; // 0, 1, ...
        public int mX, mY;

        int mXPixel, mYPixel; // (core_tile_width << level) * tile_index
        /**
         * Pixel extent clipped to the image, so tiles in the last column or row can be narrower
         * than the full span.
         */
        int mTilePixelWidth, mTilePixelHeight;

        /**
         * Children form a singly linked list through mNextSibling; createChildren prepends, so the
         * list runs in reverse creation order.
         */
        public TileData mFirstChild;
        public TileData mNextSibling;
        public TileData mParent;
        public Material mMaterial;
        public GeometryNode mGeometry;
        public TileQuad mQuad;
        /**
         * Seconds since this tile's fade started.
         */
        public float mAnimValue;
        public TextureRef mActiveTexture0;
        public TextureRef mActiveTexture1;
    }

    /**
     * Null until updateVisibility(VisibilityTester) is first called; addLeaf and onTileLoaded skip
     * their visibility work and re-evaluation while it is null.
     */
    private VisibilityTester mVisibilityTester;

    private final TileLoader mTileLoader;
    private float mAlpha = 1.0f;
    private float mWhite = 0;
    private int mLoadingOptions = 0;

    /**
     * Tiles with a request issued but no texture yet; onTileLoaded and unloadTile remove entries,
     * and its size caps how many new requests go out.
     */
    private final ArrayList<TileData> mTileQueue =
            new ArrayList<TileData>();
    /**
     * Row-major grid of root tiles: index y * columns + x.
     */
    private TileData mRootTiles[];
    /**
     * Used only with LO_REQUIRE_ROOT_TILES; set once every root has its texture and never cleared.
     */
    private boolean mAllRootTilesLoaded;
    /**
     * Tiles without children whose geometry is attached to this node; only these receive alpha and
     * white updates.
     */
    private final ArrayList<TileData> mLeafTiles =
            new ArrayList<TileData>();
    /**
     * Tiles whose second texture is fading in.
     */
    private final ArrayList<TileData> mAnimTiles =
            new ArrayList<TileData>();
    /**
     * Scratch list shared by evaluateMerges and evaluateSplits; each empties it before returning,
     * so it stays empty between calls.
     */
    private final ArrayList<TileData> mTmpTiles =
            new ArrayList<TileData>();
    /**
     * Attached as a node controller only while mAnimTiles is non-empty.
     */
    private final AnimationController mAnimationController =
            new AnimationController();

    /**
     * Unrotated image size in pixels.
     */
    private int mImageWidth, mImageHeight;
    private int mRootLevel;
    /**
     * mTileConfig[level][X or Y] holds the number of tile columns and rows at that level.
     */
    private int mTileConfig[][];
    /**
     * On-surface size of a full tile per level; each level below the root halves it.
     */
    private double mTileSizes[][];
    private final MaterialController mMaterialController;

    /**
     * mTileLeft[level][i] is the surface left edge of column i, and entry i + 1 gives its right
     * edge; mTileTop does the same for rows and is negated when placed.
     */
    private double mTileLeft[][];
    private double mTileTop[][];
    /**
     * Level toward which visible tiles are split; set by the public evaluate.
     */
    private int mDesiredLevel;
    private DisplayInfo mDisplayInfo;
    /**
     * Calls evaluate() on the handler's thread for each message. The tree is held weakly, so a
     * pending message does not keep a discarded tree reachable.
     */
    private static class EvaluatorHandler extends Handler {
        private WeakReference<TileTree> mTileTree;

        public EvaluatorHandler(TileTree owner) {
            mTileTree = new WeakReference<TileTree>(owner);
        }

        public void handleMessage(Message msg) {
            TileTree tileTree = mTileTree.get();
            if (tileTree != null) {
                tileTree.evaluate();
            }
        }
    }

    /**
     * Every message uses what = 0, which lets releaseTiles drop all pending continuations at once.
     */
    private EvaluatorHandler mAsyncEval = new EvaluatorHandler(this);

    public TileTree(TileLoader tileLoader, int imageWidth, int imageHeight,
            TileDataPool tilePool, MaterialController materialController,
            TextureRef previewTexture, int rotation) {
        mBorderSize = tileLoader.getBorderSize();
        mTileSize = tileLoader.getTileSize();
        mCoreTileSize = tileLoader.getCoreTileSize();
        mTilePool = tilePool;
        // Reference kept until releaseTiles.
        mPreviewTexture = Ref.incRef(previewTexture);
        mRotation = rotation;
        mTileLoader = tileLoader;
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
        mMaterialController = materialController;
    }

    /**
     * Generate the quadtree of tiles.
     *
     * @param width The width of the surface where the tile tree's drawn.
     * @param height The height of the surface where the tile tree's drawn.
     * @param displayInfo Information about the displays.
     * @param options The LO_ loading option flags.
     */
    public void loadTiles(float width,
            float height,
            DisplayInfo displayInfo,
            int options) {
        // Order matters: mDisplayInfo must be set before calcRootLevel reads it, mTileConfig must
        // exist before the root tile sizes are computed, and the sizes must exist before
        // updateTilePositions.
        mLoadingOptions = options;
        mDisplayInfo = displayInfo;
        mRootLevel = calcRootLevel();
        mTileConfig = new int[mRootLevel + 1][2];
        // Calculate tile configuration for the image.
        for (int level = 0; level <= mRootLevel; level++) {
            // Example with core tile 256 and width 1000: level 0 has 4 columns, level 1 has 2 and
            // level 2 has 1.
            mTileConfig[level][X] = calcNumTiles(level, mImageWidth);
            mTileConfig[level][Y] = calcNumTiles(level, mImageHeight);
        }
        // Calculate tile sizes for width/height at given level.
        double rootTileWidth = calcRootTileWidth(width);
        double rootTileHeight = calcRootTileHeight(height);
        mTileSizes = new double[mTileConfig.length][2];
        for (int level = 0; level < mTileSizes.length; level++) {
            int relativeLevel = mRootLevel - level;
            // With root level 2 and a root tile width of 400, level 1 tiles are 200 wide and level
            // 0 tiles are 100 wide.
            mTileSizes[level][X] = rootTileWidth / (1 << relativeLevel);
            mTileSizes[level][Y] = rootTileHeight / (1 << relativeLevel);
        }
        // Update all tile positions with the tile sizes.
        updateTilePositions();

        // Generate tiles from the root level
        int numXRootTiles = mTileConfig[mRootLevel][X];
        int numYRootTiles = mTileConfig[mRootLevel][Y];
        mRootTiles = new TileData[numXRootTiles * numYRootTiles];
        int offset = 0;
        for (int y = 0; y < numYRootTiles; y++) {
            for (int x = 0; x < numXRootTiles; x++, offset++) {
                mRootTiles[offset] = generateTile(null, mRootLevel, x, y);
            }
        }

        // Add all the root tiles as leaves.
        for (int i = 0; i < mRootTiles.length; i++) {
            // Roots have no parent, so setUseParent gives them the preview region until their own
            // textures load.
            setUseParent(mRootTiles[i]);
            addLeaf(mRootTiles[i]);
        }
    }

    public int getRootLevel() {
        return mRootLevel;
    }

    /**
     * @return the sum of the visible tile widths at the given level.
     */
    public int getImageWidthAtLevel(int level) {
        // Each tile's visible pixels are scaled down by the level and rounded to even. For width
        // 1000, core 256 and level 1, the tiles span 512 and 488 pixels, which become 256 and 244,
        // giving 500.
        int imageWidth = 0;
        for (int x = 0; x < mTileConfig[level][X]; x++) {
            imageWidth += getVisibleWidthHeight(level, x, mImageWidth);
        }
        return imageWidth;
    }

    /**
     * @return the sum of the visible tile heights at the given level.
     */
    public int getImageHeightAtLevel(int level) {
        int imageHeight = 0;
        for (int y = 0; y < mTileConfig[level][Y]; y++) {
            imageHeight += getVisibleWidthHeight(level, y, mImageHeight);
        }
        return imageHeight;
    }

    /**
     * The desired level is set before visibility is updated because canMerge and trySplit read
     * both values.
     */
    public void evaluate(VisibilityTester visibilityTester, float scale,
            float outerMargin) {
        mDesiredLevel = calcDesiredLevel(scale, outerMargin);

        updateVisibility(visibilityTester);
        evaluate();
    }

    public void updateVisibility(VisibilityTester visibilityTester) {
        mVisibilityTester = visibilityTester;
        updateVisibility();
    }

    /**
     * Each root is merged, unloaded or cancelled, detached and then recycled in that order,
     * because recycleTile throws on a tile that is still loaded or still has children. Afterwards
     * mRootTiles is null, so no other public call may follow.
     */
    public void releaseTiles() {
        mAsyncEval.removeMessages(0);
        mLeafTiles.clear();
        for (int i = 0; i < mRootTiles.length; i++) {
            if (mRootTiles[i].mFirstChild != null) {
                mergeAll(mRootTiles[i]);
            }
            if (mRootTiles[i].mIsLoaded) {
                unloadTile(mRootTiles[i]);
            }
            removeChild(mRootTiles[i].mGeometry);
            recycleTile(mRootTiles[i]);
        }
        mRootTiles = null;
        Ref.decRef(mPreviewTexture);
    }

    /**
     * Merge items so only root tiles are leaves.
     */
    public void mergeAll() {
        // Unloads and recycles every descendant, then re-attaches any root that had been split.
        // The roots keep their own loads, and each root is marked on screen without asking the
        // tester.
        mLeafTiles.clear();
        for (int i = 0; i < mRootTiles.length; i++) {
            if (mRootTiles[i].mFirstChild != null) {
                mergeAll(mRootTiles[i]);
                updateShaderProperties(mRootTiles[i]);
                addChild(mRootTiles[i].mGeometry);
            }
            mLeafTiles.add(mRootTiles[i]);
            mRootTiles[i].mIsOnScreen = true;
            mRootTiles[i].mGeometry.setVisible(true);
        }
    }

    /**
     * Uses the same size arithmetic as loadTiles but keeps the existing tiles, then recomputes the
     * quad of every tile in every subtree.
     */
    public void resizeTiles(float width, float height) {
        double rootTileWidth = calcRootTileWidth(width);
        double rootTileHeight = calcRootTileHeight(height);
        for (int level = 0; level < mTileSizes.length; level++) {
            int relativeLevel = mRootLevel - level;
            mTileSizes[level][X] = rootTileWidth / (1 << relativeLevel);
            mTileSizes[level][Y] = rootTileHeight / (1 << relativeLevel);
        }
        updateTilePositions();
        for (int i = 0; i < mRootTiles.length; i++) {
            updateTilePlacement(mRootTiles[i]);
        }
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
        // Only leaves are updated here; addLeaf applies the current values when a tile becomes a
        // leaf.
        for (int i = 0; i < mLeafTiles.size(); i++) {
            updateAlpha(mLeafTiles.get(i));
        }
    }

    public void setWhite(float white) {
        mWhite = white;
        for (int i = 0; i < mLeafTiles.size(); i++) {
            updateWhite(mLeafTiles.get(i));
        }
    }

    /**
     * Callback from the TileLoader, whose token is the TileData passed to requestTile. It throws
     * if the token's level or coordinates differ or if the tile already holds a texture.
     */
    public void onTileLoaded(int level, int x, int y, TextureRef texture, Object token) {
        final TileData tile = (TileData) token;
        if (tile.mLevel != level || tile.mX != x || tile.mY != y) {
            throw new IllegalStateException("Invalid tile data for token.");
        }
        if (tile.mTexture != null) {
            throw new IllegalStateException("Had data.");
        }

        tile.mTexture = Ref.assign(tile.mTexture, texture);
        mTileQueue.remove(tile);

        // In root-required mode nothing is shown until the last root arrives. The current leaves,
        // which are still the roots because no splits run while waiting, then fade in together.
        if ((mLoadingOptions & LO_REQUIRE_ROOT_TILES) != 0 && !mAllRootTilesLoaded) {
            boolean rootLoaded = true;
            for (TileData root : mRootTiles) {
                if (root.mTexture == null) {
                    rootLoaded = false;
                }
            }
            if (rootLoaded) {
                mAllRootTilesLoaded = true;
                showAllTiles();
            }
        } else {
            // Fade in the loaded texture.
            useTexture(tile);
        }

        // Re-evaluate now that a loading slot is free.
        if (mVisibilityTester != null) {
            // A finished load frees a queue slot, so evaluation runs again to request more tiles.
            evaluate();
        }
    }

    /**
     * Changes the cap for all trees; it takes effect at their next load pass.
     */
    public static void slowDownTiling(boolean doSlow) {
        if (doSlow) {
            MAX_TILEQUEUE_SIZE = SLOW_LOADING_TILEQUEUE_SIZE;
        } else {
            MAX_TILEQUEUE_SIZE = FAST_LOADING_TILEQUEUE_SIZE;
        }
    }

    /**
     * Example: 1000 pixels at level 1 with core 256 gives 1000 / 512 = 1, with remainder 488, so 2
     * tiles.
     */
    private int calcNumTiles(int level, final int imageDimension) {
        // Round up so partial tiles at the end are covered.
        int tileDimension = mCoreTileSize << level;
        return (imageDimension / tileDimension) + ((imageDimension % tileDimension) > 0 ? 1 : 0);
    }

    /**
     * Walks the whole subtree, including split tiles whose geometry is detached; their mIsOnScreen
     * still drives merges and unloads.
     */
    private void updateVisibility(TileData tile) {
        tile.mIsOnScreen = mVisibilityTester.isVisible(tile.mGeometry.getWorldBoundingVolume());
        tile.mGeometry.setVisible(tile.mIsOnScreen);
        for (TileData child = tile.mFirstChild; child != null; child = child.mNextSibling) {
            updateVisibility(child);
        }
    }

    /**
     * Shader values are refreshed so that a tile becoming a leaf matches the current mAlpha and
     * mWhite.
     */
    private void addLeaf(TileData tile) {
        updateShaderProperties(tile);
        mLeafTiles.add(tile);
        addChild(tile.mGeometry);
        if (mVisibilityTester != null) {
            updateVisibility(tile);
        }
    }

    private void updateAlpha(TileData tile) {
        mMaterialController.setAlpha(tile.mMaterial, mAlpha);
    }

    private void updateWhite(TileData tile) {
        mMaterialController.setWhite(tile.mMaterial, mWhite);
    }

    private void updateShaderProperties(TileData tile) {
        updateAlpha(tile);
        updateWhite(tile);
    }

    /**
     * Updates the visibility of all tiles.
     */
    private void updateVisibility() {
        // Requires loadTiles to have run and a tester to be set.
        for (int i = 0; i < mRootTiles.length; i++) {
            updateVisibility(mRootTiles[i]);
        }
    }

    /**
     * Merges all mergeable sibling groups into their parents.
     *
     * @return true if no tiles were merged.
     */
    private boolean evaluateMerges() {
        // Work on a copy of the leaves; merged parents are added back to it.
        mTmpTiles.addAll(mLeafTiles);

        // The head of the list is either merged away with its whole sibling group, and its parent
        // appended so the parent can merge further up, or it is dropped. A whole branch can
        // therefore collapse within one call.
        boolean mergedAny = false;
        while (!mTmpTiles.isEmpty()) {
            TileData tile = mTmpTiles.get(0);
            if (canMergeSiblings(tile)) {
                // Remove all siblings and make the parent a leaf again.
                TileData parent = tile.mParent;
                TileData child = parent.mFirstChild;
                while (child != null) {
                    mLeafTiles.remove(child);
                    mTmpTiles.remove(child);
                    // The child is unloaded, or its pending request cancelled, before it is
                    // recycled, since recycleTile requires that.
                    if (child.mIsLoaded) {
                        unloadTile(child);
                    }
                    mergedAny = true;

                    removeChild(child.mGeometry);
                    TileData next = child.mNextSibling;
                    recycleTile(child);
                    child = next;
                }
                parent.mFirstChild = null;
                // Re-attaches the parent's geometry and reapplies its shader values.
                addLeaf(parent);
                mTmpTiles.add(parent);
            } else {
                mTmpTiles.remove(0);
            }
        }

        // The return value is inverted: true means nothing merged.
        return !mergedAny;
    }

    /**
     * A leaf can merge when it is on screen and finer than the desired level, or off screen and
     * below the root. With desired level 2, a visible level-1 leaf can merge and a visible level-2
     * leaf cannot.
     */
    private boolean canMerge(TileData tile) {
        if (tile.mFirstChild != null) {
            return false;
        }
        if (tile.mIsOnScreen) {
            if (tile.mLevel < mDesiredLevel) {
                return true;
            }
        } else {
            // Off-screen tiles can be merged up to the root level.
            if (tile.mLevel < mRootLevel) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every sibling must be a mergeable leaf. A visible parent still coarser than the desired
     * level is refused, since trySplit would split it straight away again. Example: desired level
     * 1, a visible level-3 parent and off-screen level-2 children gives false.
     */
    private boolean canMergeSiblings(TileData tile) {
        TileData parent = tile.mParent;
        if (parent == null) {
            return false;
        }
        if (!canMerge(tile)) {
            return false;
        }

        boolean totalCanMerge = true;
        for (TileData sibling = parent.mFirstChild; sibling != null; sibling = sibling.mNextSibling) {
            if (!canMerge(sibling)) {
                totalCanMerge = false;
            }
        }
        if (totalCanMerge && parent.mIsOnScreen && parent.mLevel > mDesiredLevel) {
            return false;
        }
        return totalCanMerge;
    }

    /**
     * Posts to this tree's handler so evaluation resumes after the current call returns.
     */
    private void evaluateLater() {
        mAsyncEval.obtainMessage(0).sendToTarget();
    }

    /**
     * Each call does at most one round of merges or one split and then defers the rest. Loads and
     * unloads run only when nothing merged and nothing split, or while roots are still awaited.
     */
    private void evaluate() {
        // Merges are done first; if any happened, continue on a later message.
        if (!evaluateMerges()) {
            evaluateLater();
            return;
        }

        // While waiting for root tiles no splits are done. A split also
        // continues on a later message.
        if ((mLoadingOptions & LO_REQUIRE_ROOT_TILES) != 0 && !mAllRootTilesLoaded) {
            evaluateLoadUnload();
        } else if (evaluateSplits()) {
            evaluateLoadUnload();
        } else {
            evaluateLater();
        }
    }

    /**
     * Walks from the root toward level 0 and returns the coarsest level whose longer side reaches
     * the screen size times scale and threshold; if none does, it returns 0. Example: for a
     * 4000×3000 image with core 256, a 1080-wide screen and a factor of 2, the target is 2160 and
     * the level widths are 1000, 2000 and 4000, so the result is level 0.
     */
    private int calcDesiredLevel(float scaleFactor, float splitTreshold) {
        Point primaryDisplaySize = mDisplayInfo.getPrimaryDisplaySize();

        // When the secondary display dominates, its size is the target instead.
        if (FullscreenUtil.isSecondaryDisplayDominant(mDisplayInfo)) {
            primaryDisplaySize = mDisplayInfo.getSecondaryDisplaySize();
        }

        float screenWidth = primaryDisplaySize.x;
        float screenHeight = primaryDisplaySize.y;
        float adjustedScale = scaleFactor * splitTreshold;

        float screenWidthPixels = screenWidth * adjustedScale;
        float screenHeightPixels = screenHeight * adjustedScale;

        final boolean doesRotate = isRotated();

        // Go from the root level towards level 0 and pick the first level
        // whose image is at least as large as the scaled screen.
        int result = 0;
        int level = mRootLevel;
        boolean bigEnough = false;
        while (level >= 0 && !bigEnough) {
            int imageWidth = getImageWidthAtLevel(level);
            int imageHeight = getImageHeightAtLevel(level);

            // Swapped so that a rotated image is compared along the axis it is displayed on.
            if (doesRotate) {
                int temp = imageWidth;
                imageWidth = imageHeight;
                imageHeight = temp;
            }

            if (imageWidth > imageHeight) {
                if (imageWidth >= screenWidthPixels) {
                    result = level;
                    bigEnough = true;
                }
            } else {
                if (imageHeight >= screenHeightPixels) {
                    result = level;
                    bigEnough = true;
                }
            }
            level--;
        }
        return result;
    }

    /**
     * An unload needs the tile to be loaded and off screen. Without LO_UNLOAD_PARENTS it must also
     * be childless and, unless LO_UNLOAD_USED_PARENT_TEXTURE is set, not shown by a descendant.
     * Without LO_UNLOAD_ROOT_TILES roots are kept. The walk then recurses into every child.
     */
    private void evaluateUnload(TileData tile) {
        boolean unloadData = !tile.mIsOnScreen && tile.mIsLoaded;
        if ((mLoadingOptions & LO_UNLOAD_PARENTS) == 0) {
            unloadData &= tile.mFirstChild == null;
            unloadData &= (mLoadingOptions & LO_UNLOAD_USED_PARENT_TEXTURE) != 0
                    || !descendantUsesTexture(tile);
        }
        if ((mLoadingOptions & LO_UNLOAD_ROOT_TILES) == 0) {
            unloadData &= tile.mLevel != mRootLevel;
        }
        if (unloadData) {
            unloadTile(tile);
            // After the unload the tile shows its nearest textured ancestor's region or the
            // preview again.
            setUseParent(tile);
        }
        for (TileData child = tile.mFirstChild; child != null; child = child.mNextSibling) {
            evaluateUnload(child);
        }
    }

    /**
     * A tile without its own texture has nothing a descendant could be showing.
     */
    private boolean descendantUsesTexture(TileData tile) {
        if (tile.mTexture == null) {
            return false;
        }
        for (TileData child = tile.mFirstChild; child != null; child = child.mNextSibling) {
            if (treeUsesTexture(tile, tile.mTexture)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares TextureRef identity against the active slots that setUseParent and switchToTexture
     * fill, across the whole subtree.
     */
    private boolean treeUsesTexture(TileData tile, final TextureRef texture) {
        if (tile.mActiveTexture0 == texture || tile.mActiveTexture1 == texture) {
            return true;
        }
        for (TileData child = tile.mFirstChild; child != null; child = child.mNextSibling) {
            if (treeUsesTexture(child, texture)) {
                return true;
            }
        }
        return false;
    }

    /**
     * While roots are awaited in root-required mode, a root is requested whether it is on screen
     * or not. In every other case only an on-screen tile with no request yet is loaded, and with
     * LO_LOAD_ONLY_LEAVES only a tile at the desired level.
     */
    private void loadIfNecessary(TileData tile) {
        boolean load = (mLoadingOptions & LO_REQUIRE_ROOT_TILES) != 0
                && !mAllRootTilesLoaded && tile.mLevel == mRootLevel;
        if (load) {
            if (!tile.mIsLoaded) {
                // Root tiles are loaded regardless of visibility.
                loadTile(tile);
                // Counts the request against MAX_TILEQUEUE_SIZE until its texture arrives or it is
                // cancelled.
                mTileQueue.add(tile);
            }
        } else {
            load = !tile.mIsLoaded && tile.mIsOnScreen;
            if (load && (mLoadingOptions & LO_LOAD_ONLY_LEAVES) != 0) {
                load &= tile.mLevel == mDesiredLevel;
            }
            if (load) {
                loadTile(tile);
                mTileQueue.add(tile);
            }
        }
    }

    /**
     * Depth-first over the tree; the cap is checked on entry to each tile, and loadIfNecessary
     * adds at most one request.
     */
    private void evaluateLoad(TileData tile) {
        if (mTileQueue.size() >= MAX_TILEQUEUE_SIZE) {
            return;
        }
        loadIfNecessary(tile);
        for (TileData child = tile.mFirstChild; child != null; child = child.mNextSibling) {
            evaluateLoad(child);
        }
    }

    /**
     * Unloads tiles that are no longer needed and requests loading of needed ones.
     */
    private void evaluateLoadUnload() {
        // Leaves are not added or removed during this method, so the size can be read once.
        final int l = mLeafTiles.size();

        // Nothing is unloaded while roots are still awaited.
        if ((mLoadingOptions & LO_REQUIRE_ROOT_TILES) == 0 || mAllRootTilesLoaded) {
            for (final TileData root : mRootTiles) {
                evaluateUnload(root);
            }
        }

        // Load leaves first, then the rest of the trees.
        for (int i = 0; i < l && mTileQueue.size() < MAX_TILEQUEUE_SIZE; i++) {
            loadIfNecessary(mLeafTiles.get(i));
        }

        // Tiles that are not leaves are considered only when LO_LOAD_ONLY_LEAVES is off.
        if ((mLoadingOptions & LO_LOAD_ONLY_LEAVES) == 0) {
            for (TileData root : mRootTiles) {
                evaluateLoad(root);
            }
        }
    }

    /**
     * Splits at most the first visible leaf that qualifies, then returns false to signal that more
     * work may follow; true means nothing was split.
     */
    private boolean evaluateSplits() {
        final int l = mLeafTiles.size();
        // Split the first visible leaf that can be split.
        for (int i = 0; i < l; i++) {
            final TileData tile = mLeafTiles.get(i);
            if (tile.mIsOnScreen && trySplit(tile, mTmpTiles)) {
                // Removing index i is fine because the method returns before the loop continues.
                // The split tile's geometry is detached because its children cover the same area.
                removeChild(tile.mGeometry);
                mLeafTiles.remove(i);

                // Add the new children as leaves.
                while (!mTmpTiles.isEmpty()) {
                    final TileData child = mTmpTiles.get(0);
                    // Each child first shows the region of its nearest textured ancestor and is
                    // then attached as a leaf.
                    setUseParent(child);
                    addLeaf(child);
                    updateVisibility(child);
                    mTmpTiles.remove(0);
                }

                return false;
            }
        }
        // Nothing was split.
        return true;
    }

    /**
     * Only leaves are passed in, so a tile with children throws. With LO_LOAD_IN_ORDER a tile
     * whose request is merely pending already counts as loaded, because mIsLoaded is set at
     * request time.
     */
    private boolean trySplit(TileData tile, ArrayList<TileData> addedChildren) {
        final int level = tile.mLevel;
        if (tile.mFirstChild != null) {
            throw new IllegalStateException("Invalid active tile.");
        }
        if ((mLoadingOptions & LO_LOAD_IN_ORDER) != 0 && !tile.mIsLoaded) {
            return false;
        }
        if (tile.mIsOnScreen && level > mDesiredLevel) {
            createChildren(tile, addedChildren);
            return true;
        }
        return false;
    }

    /**
     * Maps an image pixel column into u inside ctile's texture: it starts at ctile's border offset
     * and spreads ctile's texture width fraction across ctile's pixel width.
     */
    private float texCoordOfU(TileData ctile, int xPixel) {
        return texCoord(ctile.mXPixel,
                ctile.mTilePixelWidth,
                xPixel,
                getTextureOffset(ctile.mLevel, ctile.mX),
                getTextureWidth(ctile.mLevel, ctile.mX));
    }

    private float texCoordOfV(TileData ctile, int yPixel) {
        return texCoord(ctile.mYPixel,
                ctile.mTilePixelHeight,
                yPixel,
                getTextureOffset(ctile.mLevel, ctile.mY),
                getTextureHeight(ctile.mLevel, ctile.mY));
    }

    /**
     * The search starts at the parent, so a tile's own texture is never picked here. Without any
     * textured ancestor and without a preview, the material is left unchanged.
     */
    private void setUseParent(TileData tile) {
        // Find the nearest ancestor that has a texture and use the part
        // of it that covers this tile.
        TileData anyParentOrSelf = tile.mParent;
        while (anyParentOrSelf != null && anyParentOrSelf.mTexture == null) {
            anyParentOrSelf = anyParentOrSelf.mParent;
        }

        TextureRef texture = null;
        float subU = 0;
        float subV = 0;
        float subDU = 1;
        float subDV = 1;
        int orientation = 0;
        if (anyParentOrSelf != null) {
            // The tile's pixel rectangle is converted into the ancestor's texture space, giving a
            // start and a span along each axis.
            subU = texCoordOfU(anyParentOrSelf, tile.mXPixel);
            subV = texCoordOfV(anyParentOrSelf, tile.mYPixel);
            int subXMax = tile.mXPixel + tile.mTilePixelWidth;
            int subYMax = tile.mYPixel + tile.mTilePixelHeight;
            subDU = texCoordOfU(anyParentOrSelf, subXMax) - subU;
            subDV = texCoordOfV(anyParentOrSelf, subYMax) - subV;
            texture = anyParentOrSelf.mTexture;
        } else if (mPreviewTexture != null) {
            texture = mPreviewTexture;
            subU = texCoord(0, mImageWidth, tile.mXPixel, 0, 1);
            subV = texCoord(0, mImageHeight, tile.mYPixel, 0, 1);
            float subXMax = texCoord(0, mImageWidth, tile.mXPixel + tile.mTilePixelWidth, 0, 1);
            float subYMax = texCoord(0, mImageHeight, tile.mYPixel + tile.mTilePixelHeight, 0, 1);
            subDU = subXMax - subU;
            subDV = subYMax - subV;
            orientation = mRotation;
        }

        // Only change the material when a parent or preview texture was found.
        if (texture != null) {
            mMaterialController.setTexture(tile.mGeometry.getMaterial(), texture.get(), subU, subV,
                    subDU, subDV, orientation);
            // Any texture staged in the second slot is cleared along with its reference.
            removeDualTexturing(tile);
            tile.mActiveTexture0 = Ref.assign(tile.mActiveTexture0, texture);
        }
    }

    /**
     * @param newChildrenVector Receives all children created for the tile.
     */
    private void createChildren(TileData tile, ArrayList<TileData> newChildrenVector) {
        // A level-L tile (x, y) gets level L-1 children at (2x to 2x+1, 2y to 2y+1), skipping
        // indices past that level's counts. For an image 700 wide with core 256, level 1 column 1
        // gets only level 0 column 2.
        if (tile.mFirstChild != null) {
            throw new IllegalStateException("Node has child.");
        }
        int orgLevel = tile.mLevel;
        int startLevel = orgLevel - 1;
        int orgX = tile.mX;
        int orgY = tile.mY;

        TileData newTile = null;
        for (int dx = 0; dx < 2; dx++) {
            int x = orgX * 2 + dx;
            if (isValidX(startLevel, x)) {
                for (int dy = 0; dy < 2; dy++) {
                    int y = orgY * 2 + dy;
                    if (isValidY(startLevel, y)) {
                        newTile = generateTile(tile, startLevel, x, y);
                        newTile.mParent = tile;
                        newTile.mNextSibling = tile.mFirstChild;
                        tile.mFirstChild = newTile;
                        newChildrenVector.add(newTile);
                    }
                }
            }
        }
    }

    /**
     * Post-order over the subtree. Only childless descendants have their geometry removed, because
     * split tiles were already detached by evaluateSplits. The tile itself keeps its load and its
     * geometry.
     */
    private void mergeAll(TileData tile) {
        TileData child = tile.mFirstChild;
        while (child != null) {
            if (child.mFirstChild != null) {
                mergeAll(child);
            } else {
                removeChild(child.mGeometry);
            }
            if (child.mIsLoaded) {
                unloadTile(child);
            }
            TileData next = child.mNextSibling;
            recycleTile(child);
            child = next;
        }
        tile.mFirstChild = null;
    }

    /**
     * Recomputes the quad of this tile and of every descendant from the current edge tables.
     */
    private void updateTilePlacement(TileData tile) {
        placeTile(tile);
        for (TileData subTile = tile.mFirstChild; subTile != null; subTile = subTile.mNextSibling) {
            updateTilePlacement(subTile);
        }
    }

    /**
     * Divides the surface width by the root row's width in full-tile units. With image width 1000,
     * core 256 and root level 2, the single root tile is 250/256 = 0.977 of a full tile, so a
     * width of 800 gives a full root tile width of 819.2.
     */
    private double calcRootTileWidth(float width) {
        double totalWidth = 0;
        int roots = mTileConfig[mRootLevel][X];
        // Add relative tile widths
        for (int index = 0; index < roots; index++) {
            totalWidth += getTileRelativeWidth(mRootLevel, index);
        }
        return width / totalWidth;
    }

    private double calcRootTileHeight(float height) {
        double totalHeight = 0;
        int roots = mTileConfig[mRootLevel][Y];
        // Add relative tile heights
        for (int index = 0; index < roots; index++) {
            totalHeight += getTileRelativeHeight(mRootLevel, index);
        }
        return height / totalHeight;
    }

    /**
     * Only quarter turns swap the axes.
     */
    private boolean isRotated() {
        return mRotation == 90 || mRotation == 270;
    }

    private int getRotatedWidth() {
        return isRotated() ? mImageHeight : mImageWidth;
    }

    private int getRotatedHeight() {
        return isRotated() ? mImageWidth : mImageHeight;
    }

    /**
     * Uses the longer rotated side against the largest display, capped by
     * numberOfTrailingZeros(mTileSize), which is 8 for 256.
     */
    private int calcRootLevel() {
        int rotatedWidth = getRotatedWidth();
        int rotatedHeight = getRotatedHeight();
        Point maxDisplaySize = mDisplayInfo.getMaxDisplaySize();
        int level = rotatedWidth > rotatedHeight ? calcMinifiedLevel(rotatedWidth, maxDisplaySize.x)
                : calcMinifiedLevel(rotatedHeight, maxDisplaySize.y);
        // Limit to the number of times the tile size can be halved.
        level = Math.min(Integer.numberOfTrailingZeros(mTileSize), level);
        return level;
    }

    /**
     * Returns the coarsest level at which the image still exceeds the surface, or 0. For 4000
     * against 1920, the loop halves twice to 1000, and i-- gives 1, where 2000 still exceeds 1920.
     */
    private int calcMinifiedLevel(int imageDimension, int surfaceDimension) {
        int i = 0;
        while (imageDimension > surfaceDimension) {
            i++;
            imageDimension = imageDimension >> 1;
        }
        i--;
        return Math.max(0, i);
    }

    /**
     * Root edges are running sums of the root tile widths. Each finer level copies every even edge
     * from the coarser level and adds one tile width for the odd edge. Arrays below the root get
     * two extra entries so the i + 1 write for an even i up to the count stays in bounds.
     */
    private void updateTilePositions() {
        mTileLeft = new double[mTileConfig.length][];
        mTileTop = new double[mTileConfig.length][];

        mTileLeft[mRootLevel] = new double[mTileConfig[mRootLevel][X] + 1];
        mTileTop[mRootLevel] = new double[mTileConfig[mRootLevel][Y] + 1];

        mTileLeft[mRootLevel][0] = 0;
        mTileTop[mRootLevel][0] = 0;

        for (int i = 0; i < mTileConfig[mRootLevel][X]; i++) {
            mTileLeft[mRootLevel][i + 1] = mTileLeft[mRootLevel][i]
                    + getTileWidth(mRootLevel, i);
        }

        for (int i = 0; i < mTileConfig[mRootLevel][Y]; i++) {
            mTileTop[mRootLevel][i + 1] = mTileTop[mRootLevel][i]
                    + getTileHeight(mRootLevel, i);
        }

        for (int level = mRootLevel - 1; level >= 0; level--) {
            int x = mTileConfig[level][X];
            mTileLeft[level] = new double[x + 2];
            for (int i = 0; i <= x; i = i + 2) {
                mTileLeft[level][i] = mTileLeft[level + 1][i / 2];
                mTileLeft[level][i + 1] = mTileLeft[level][i]
                        + getTileWidth(level, i);
            }

            int y = mTileConfig[level][Y];
            mTileTop[level] = new double[y + 2];
            for (int i = 0; i <= y; i += 2) {
                mTileTop[level][i] = mTileTop[level + 1][i / 2];
                mTileTop[level][i + 1] = mTileTop[level][i]
                        + getTileHeight(level, i);
            }
        }

    }

    /**
     * Marks the tile loaded at request time, so it is not requested twice; throws if it was
     * already requested or holds a texture.
     */
    private void loadTile(TileData tile) {
        if (tile.mTexture != null || tile.mIsLoaded) {
            throw new IllegalStateException("Tile is loaded.");
        }

        mTileLoader.requestTile(tile.mLevel, tile.mX, tile.mY, this, tile);
        tile.mIsLoaded = true;
    }

    /**
     * A pending request is cancelled and leaves the queue. Otherwise mTexture is cleared before
     * the subtree walk, so setUseParent, which skips ancestors without a texture, cannot pick this
     * tile again; only then is the reference released.
     */
    private void unloadTile(TileData tile) {
        if (!tile.mIsLoaded) {
            throw new IllegalStateException("Tile is not loaded.");
        }

        if (tile.mTexture == null) {
            mTileLoader.cancelTile(tile);
            mTileQueue.remove(tile);
        } else {
            // Let the subtree switch over to the nearest remaining parent texture.
            TileData child = tile.mFirstChild;
            final TextureRef texture = tile.mTexture;
            tile.mTexture = null;
            setTreeUseParentInsteadOfTexture(child, texture);

            Ref.decRef(texture);
        }
        tile.mIsLoaded = false;

        // Stops any fade and empties the second texture slot.
        removeAnimation(tile);
    }

    /**
     * A null start is allowed, which covers a tile without children.
     */
    private void setTreeUseParentInsteadOfTexture(TileData tree, final TextureRef oldTexture) {
        if (tree == null) {
            return;
        }
        if (tree.mActiveTexture0 == oldTexture
                || tree.mActiveTexture1 == oldTexture) {
            setUseParent(tree);
        }
        for (TileData child = tree.mFirstChild; child != null; child = child.mNextSibling) {
            setTreeUseParentInsteadOfTexture(child, oldTexture);
        }
    }

    /**
     * Iterates the current leaves.
     */
    private void showAllTiles() {
        for (TileData root : mLeafTiles) {
            useTexture(root);
        }
    }

    /**
     * The new texture goes into the second slot at weight 0, and the animation raises it to full.
     */
    private void useTexture(TileData tile) {
        switchToTexture(false, tile, tile.mTexture);
        addAnimation(tile);
    }

    /**
     * With reset the texture becomes the primary one; otherwise it is staged in the second slot.
     * Either way the coordinates select this tile's own data: past the border unless it is the
     * first column or row, and as wide as the visible pixels over mTileSize.
     */
    private void switchToTexture(boolean reset, TileData tile, TextureRef nativeTexture) {
        final int level = tile.mLevel;
        final int uIndex = tile.mX;
        final int vIndex = tile.mY;
        final float u0 = getTextureOffset(level, uIndex);
        final float v0 = getTextureOffset(level, vIndex);
        final float scaleU = getTextureWidth(level, uIndex);
        final float scaleV = getTextureHeight(level, vIndex);
        Material material = tile.mGeometry.getMaterial();
        int orientation = 0;
        if (!reset) {
            // Fade in new data.
            mMaterialController.setUseDualTexture(material, true);
            mMaterialController.setSecondTexture(material,
                    nativeTexture.get(),
                    u0, v0,
                    scaleU, scaleV, orientation);
            mMaterialController.setSecondTextureWeight(material, 0);
            tile.mActiveTexture1 = Ref.assign(tile.mActiveTexture1, nativeTexture);
        } else {
            mMaterialController.setTexture(material,
                    nativeTexture.get(),
                    u0, v0,
                    scaleU, scaleV, orientation);
            tile.mActiveTexture0 = Ref.assign(tile.mActiveTexture0,
                    nativeTexture);
        }
    }

    /**
     * Starts the fade at weight 0 and attaches the controller if needed.
     */
    private void addAnimation(TileData tile) {
        tile.mAnimValue = 0.0f;
        mAnimTiles.add(tile);
        updateAnimationActivation();
    }

    private void removeAnimation(TileData tile) {
        removeDualTexturing(tile);
        mAnimTiles.remove(tile);
        updateAnimationActivation();
    }

    /**
     * Attaches the controller only while there is something to fade and detaches it when the list
     * empties.
     */
    private void updateAnimationActivation() {
        if (mAnimTiles.isEmpty() && mAnimationController.mIsActive) {
            mAnimationController.mIsActive = false;
            removeController(mAnimationController);
        } else if (!mAnimTiles.isEmpty() && !mAnimationController.mIsActive) {
            mAnimationController.mIsActive = true;
            addController(mAnimationController);
        }
    }

    /**
     * Clears the second texture and its weight, turns dual texturing off and drops the
     * mActiveTexture1 reference.
     */
    private void removeDualTexturing(TileData tile) {
        Material material = tile.mGeometry.getMaterial();
        mMaterialController.setSecondTexture(material, null,
                0, 0, 0, 0, 0);
        mMaterialController.setSecondTextureWeight(material, 0);
        mMaterialController.setUseDualTexture(material, false);
        tile.mActiveTexture1 = Ref.decRef(tile.mActiveTexture1);
    }

    /**
     * Clears mIsActive once nothing is left fading, so that updateAnimationActivation attaches the
     * controller again on the next fade.
     */
    private class AnimationController implements NodeController {
        public boolean mIsActive;

        public boolean update(SceneNode node, long gameTime, float elapsedSec) {
            if (!updateAnimations(elapsedSec)) {
                mIsActive = false;
            }
            return mIsActive;
        }
    }

    /**
     * Each tile accumulates elapsed seconds, so after 0.2 s the weight is 0.2 / 0.35 ≈ 0.57. A
     * finished tile is removed without advancing the index, and the method returns whether any
     * tile is still fading.
     */
    private boolean updateAnimations(float elapsedSec) {
        int currentElement = 0;
        while (currentElement < mAnimTiles.size()) {
            TileData tile = mAnimTiles.get(currentElement);
            tile.mAnimValue += elapsedSec;
            if (tile.mAnimValue >= ANIMATION_LENGTH_SECONDS) {
                removeDualTexturing(tile);
                mAnimTiles.remove(currentElement);
                // The second slot is cleared first, so the tile ends up showing its own texture as
                // the primary one.
                switchToTexture(true, tile, tile.mTexture);
            } else {
                Material material = tile.mGeometry.getMaterial();
                mMaterialController.setSecondTextureWeight(material,
                        tile.mAnimValue / ANIMATION_LENGTH_SECONDS);
                currentElement++;
            }
        }
        return !mAnimTiles.isEmpty();
    }

    /**
     * Tops are negated, so rows extend toward negative y.
     */
    private void placeTile(TileData tile) {
        double lt = mTileLeft[tile.mLevel][tile.mX];
        double tp = -mTileTop[tile.mLevel][tile.mY];
        double rt = mTileLeft[tile.mLevel][tile.mX + 1];
        double bt = -mTileTop[tile.mLevel][tile.mY + 1];

        tile.mQuad.updateGeometry((float) lt, (float) tp, (float) rt, (float) bt);
        tile.mGeometry.setMesh(tile.mQuad);
    }

    /**
     * Requires an unloaded, childless tile. Active texture references and tree links are cleared
     * before the tile returns to the pool.
     */
    private void recycleTile(TileData tile) {
        if (tile.mIsLoaded) {
            throw new IllegalStateException("Is loaded.");
        }
        if (tile.mFirstChild != null) {
            throw new IllegalStateException("Has children.");
        }
        if (tile.mTexture != null) {
            tile.mTexture = null;
        }

        if (tile.mActiveTexture0 != null) {
            mMaterialController.removeTexture(tile.mGeometry.getMaterial());
            tile.mActiveTexture0 = Ref.decRef(tile.mActiveTexture0);
        }
        if (tile.mActiveTexture1 != null) {
            mMaterialController.setSecondTexture(tile.mGeometry.getMaterial(), null);
            tile.mActiveTexture1 = Ref.decRef(tile.mActiveTexture1);
        }

        tile.mParent = null;
        tile.mNextSibling = null;

        mTilePool.recycle(tile);
    }

    /**
     * A pooled tile keeps its quad, geometry and material; only a fresh tile builds them, with
     * alpha 1 and white 0. Example: image width 1000, core 256, level 1, column 1 gives mXPixel
     * 512 and width 488.
     */
    private TileData generateTile(TileData parentTile, int level, int x, int y) {
        TileData tile = mTilePool.get();
        tile.mLevel = level;
        tile.mX = x;
        tile.mY = y;
        tile.mParent = parentTile;
        int tileSizeDepth = mCoreTileSize << level;
        tile.mXPixel = x * tileSizeDepth;
        tile.mYPixel = y * tileSizeDepth;
        tile.mTilePixelWidth = Math.min(mImageWidth, tile.mXPixel + tileSizeDepth) - tile.mXPixel;
        tile.mTilePixelHeight = Math.min(mImageHeight,
                tile.mYPixel + tileSizeDepth) - tile.mYPixel;

        if (tile.mGeometry == null) {
            tile.mQuad = new TileQuad(0, 0, 0, 0);

            tile.mGeometry = new GeometryNode();

            ControlledMaterial material = mMaterialController.createMaterial();
            tile.mGeometry.setMaterial(material);
            tile.mMaterial = material;
            mMaterialController.setAlpha(material, 1.0f);
            mMaterialController.setWhite(material, 0.0f);
        }
        placeTile(tile);
        return tile;
    }

    private double getTileX(int level, int x) {
        return x * mTileSizes[level][X];
    }

    private double getTileY(int level, int y) {
        return y * mTileSizes[level][Y];
    }

    /**
     * A full tile size, except the last column, which is scaled by its visible level pixels over
     * mCoreTileSize. Width 1000 at level 1 gives 244/256 of a full tile.
     */
    private double getTileWidth(int level, int x) {
        // The last tile is scaled by its visible part.
        double result = mTileSizes[level][X];
        if (isLastX(level, x)) {
            // Sync with calculation in getTextureWidth
            double texturePixelWidth = getVisibleWidthHeight(level, x, mImageWidth);
            result = result * texturePixelWidth / mCoreTileSize;
        }
        return result;
    }

    private double getTileHeight(int level, int y) {
        // Scaling is done same way as for the getTileWidth().
        double result = mTileSizes[level][Y];
        if (isLastY(level, y)) {
            double texturePixelHeight = getVisibleWidthHeight(level, y, mImageHeight);
            result = result * texturePixelHeight / mCoreTileSize;
        }
        return result;
    }

    /**
     * @return width of the tile at the coordinates relative to a full tile,
     *         where only the last tile may be smaller than 1.
     */
    private double getTileRelativeWidth(int level, int x) {
        // Indices outside the level's grid contribute 0, so they add nothing to the root width
        // sum.
        if (!isValidX(level, x)) {
            // No tile is no width.
            return 0;
        }
        double result = 1;
        if (isLastX(level, x)) {
            // Sync with calculation in getTextureWidth
            double texturePixelWidth = getVisibleWidthHeight(level, x, mImageWidth);
            result = texturePixelWidth / mCoreTileSize;
        }
        return result;
    }

    private double getTileRelativeHeight(int level, int y) {
        if (!isValidY(level, y)) {
            // No tile is no height.
            return 0;
        }
        double result = 1;
        if (isLastY(level, y)) {
            double texturePixelHeight = getVisibleWidthHeight(level, y, mImageHeight);
            result = texturePixelHeight / mCoreTileSize;
        }
        return result;
    }

    private boolean isLastX(int level, int x) {
        return (x + 1) == mTileConfig[level][X];
    }

    private boolean isLastY(int level, int y) {
        return (y + 1) == mTileConfig[level][Y];
    }

    private boolean isValidX(int level, int x) {
        return x >= 0 && x < mTileConfig[level][X];
    }

    private boolean isValidY(int level, int y) {
        return y >= 0 && y < mTileConfig[level][Y];
    }

    /**
     * The first column or row uses offset 0; every other one starts mBorderSize / mTileSize into
     * its texture.
     */
    private float getTextureOffset(int level, int coordinate) {
        // The first tile has no border on its top/left side.
        final float margin = coordinate > 0 ?
                (mBorderSize / (float) mTileSize) : 0;
        return margin;
    }

    /**
     * The fraction of the texture holding image data: visible level pixels divided by mTileSize.
     */
    private float getTextureWidth(int level, int x) {
        int width = getVisibleWidthHeight(level, x, mImageWidth);
        float result = (width / (float) mTileSize);
        return result;
    }

    private float getTextureHeight(int level, int y) {
        int height = getVisibleWidthHeight(level, y, mImageHeight);
        float result = (height / (float) mTileSize);
        return result;
    }

    /**
     * Indices past the image clamp to 0. Otherwise, for level 2 and an image 4000 wide, the last
     * tile spans 4000 - 3072 = 928 pixels, which becomes 232.
     */
    private int getVisibleWidthHeight(int level, int coordinate, int imageWH) {
        int squarePixelWidth = mCoreTileSize << level;
        int texturePixelWH = squarePixelWidth * coordinate;
        int texturePixelVisibleWH = Math.min(imageWH, texturePixelWH + squarePixelWidth)
                - texturePixelWH;
        // Tiles outside the image have no visible pixels.
        texturePixelVisibleWH = Math.max(0, texturePixelVisibleWH);

        // Scale to the level and round down to an even size.
        texturePixelVisibleWH = even(texturePixelVisibleWH >> level);
        return texturePixelVisibleWH;
    }

    /**
     * Clears bit 0, so 245 becomes 244.
     */
    private int even(int dimension) {
        return dimension & ~1;
    }

    /**
     * A linear map of offset plus size times the pixel's fraction through the region. For a region
     * starting at 512 with size 488, pixel 756, offset 0 and size 1, the result is 0.5.
     */
    private float texCoord(int regionPixel, int regionPixelSize, int pixel,
            float offset, float sizeInOffset) {
        final float result = offset + sizeInOffset
                * ((pixel - regionPixel) / (1f * regionPixelSize));
        return result;
    }

}
