/*
 * Shows one photo from the media store scaled to fit a zoomable view, and overlays a frame, a name
 * button and a delete badge for each recognized face in it. Tapping the image adds one pending
 * square that the user can drag, name or discard. Loading runs in this order: onCreate starts
 * AsyncLoadFaceDataTask on a single-thread executor, and the listener adds cluster info on that
 * same thread. handleFinish then posts to the UI thread, waits for layout and calls drawScreen,
 * which starts ImageRotatorScaler, and its result reaches onDrawImageComplete, which draws the
 * overlays. Zoom and pan gestures remove all overlays when they start and redraw them when they
 * end, keeping the pending square in image coordinates in mPreviousAddRectF meanwhile.
 * mTagPartsList maps each face id to its overlay views so they can be removed one face at a time.
 */
package com.sonyericsson.album.faceeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.faceeditor.content.InternalIntent;
import com.sonyericsson.album.faceeditor.model.AsyncLoadFaceDataTask;
import com.sonyericsson.album.faceeditor.model.FaceInfoItem;
import com.sonyericsson.album.faceeditor.model.FaceInfoItemFactory;
import com.sonyericsson.album.faceeditor.model.FaceInfoItemHelper;
import com.sonyericsson.album.faceeditor.model.PreferenceHelper;
import com.sonyericsson.album.faceeditor.util.FaceConstants;
import com.sonyericsson.album.faceeditor.util.FaceUtils;
import com.sonyericsson.album.faceeditor.util.ImageDbUtils;
import com.sonyericsson.album.faceeditor.util.PhotoAnalyzerUtils;
import com.sonyericsson.album.faceeditor.util.ProviderAccessor;
import com.sonyericsson.album.faceeditor.util.Utils;
import com.sonyericsson.album.faceeditor.view.AddFaceListener;
import com.sonyericsson.album.faceeditor.view.DialogFragmentCallback;
import com.sonyericsson.album.faceeditor.view.RectView;
import com.sonyericsson.album.faceeditor.view.RectViewBase;
import com.sonyericsson.album.faceeditor.view.ScalableImageView;
import com.sonyericsson.album.faceeditor.view.TagInformationDialogFragment;
import com.sonyericsson.album.faceeditor.view.TagRemoveDialogFragment;
import com.sonyericsson.album.ui.layout.BidiHelper;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumPermissionsRequest;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The screen of editing name tags.
 */
public class EditNameTagsActivity extends AlbumActivity {

    /**
     * Activity status values. isActive rejects clicks while the status is STATUS_BACKGROUND, which
     * onPause and startEditNameScreen set and onResume clears.
     */
    private static final int STATUS_FOREGROUND = 0;

    private static final int STATUS_BACKGROUND = 1;

    private int mActivityStatus = STATUS_FOREGROUND;

    /**
     * Parsed from the intent data path in onCreate, then used as the query key for faces and for
     * the media-store lookup in ImageContentObserver.
     */
    private int mImageId;

    /**
     * Rotation in degrees. Switches cast it to int, and only 0, 90, 180 and 270 are handled.
     */
    private float mImageOrientation;

    /**
     * Written from the loader's executor thread in handleUpdate and read on the UI thread, so
     * iteration is done inside synchronized blocks on this same object.
     */
    private final Collection<FaceInfoItem> mFaceInfoItemList = Collections
            .synchronizedCollection(new ArrayList<FaceInfoItem>());

    /**
     * Overlay views per face id, with NEWLY_ADDED_TAG_FACE_ID as the key for the pending square.
     * removeAllFaceTags removes views but leaves entries here, so getFaceTagNum keeps counting
     * faces across redraws.
     */
    private final SparseArray<TagViewParts> mTagPartsList = new SparseArray<TagViewParts>();

    /**
     * Created in onCreate and posted after layout changes. It draws only once the loader reports
     * completion, so a layout pass during loading does not draw a half-filled list.
     */
    private Runnable mDrawScreenRunnable;

    private final Handler mHandler = new Handler();

    /**
     * Every callback is dropped until a bitmap is shown, because the handlers compute bounds from
     * mImageBitmap through getScaledImageSize.
     */
    private final ScalableImageView.Listener mGestureListener = new ScalableImageView.Listener() {

        @Override
        public void onSingleTap(float x, float y) {
            if (isBitmapLoaded()) {
                EditNameTagsActivity.this.handleSingleTap(x, y);
            }
        }

        @Override
        public void onScaleStart() {
            if (isBitmapLoaded()) {
                EditNameTagsActivity.this.handleScaleStart();
            }
        }

        @Override
        public void onScaleEnd() {
            if (isBitmapLoaded()) {
                EditNameTagsActivity.this.handleScaleEnd();
            }
        }

        @Override
        public void onMoveStart() {
            if (isBitmapLoaded()) {
                EditNameTagsActivity.this.handleMoveStart();
            }
        }

        @Override
        public void onMoveEnd() {
            if (isBitmapLoaded()) {
                EditNameTagsActivity.this.handleMoveEnd();
            }
        }

        private boolean isBitmapLoaded() {
            return mImageBitmap != null;
        }
    };

    /**
     * Face info for the pending square. drawAddFaceTag builds it, and it is null when no square
     * exists or while the square is being dragged.
     */
    private FaceInfoItem mAddFaceItem = null;

    /**
     * Button ids equal face ids. A pending square has no stored record, so its in-memory item is
     * used; any other id is reloaded from the provider so the edit screen sees current data.
     */
    private final View.OnClickListener mNameplateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (!EditNameTagsActivity.this.isActive()) {
                return;
            }

            int viewId = view.getId();
            FaceInfoItem item = null;

            if (viewId == FaceConstants.NEWLY_ADDED_TAG_FACE_ID) {
                item = mAddFaceItem;
            } else {
                item = FaceInfoItemFactory.create(getContentResolver(), viewId);
            }

            // ID is not found
            if (item == null) {
                return;
            }

            startEditNameScreen(item);
        }
    };

    /**
     * Created once in onDrawImageComplete and handed to mRectViewContainer so it can report cancel
     * and drag events for the pending square.
     */
    private AddFaceListener mAddFaceListener = null;

    /**
     * True while a pending square is on screen. getFaceTagNum uses it to leave that square out of
     * the face limit.
     */
    private boolean mAddFaceMode = false;

    /**
     * A pending square exists only on screen, so its views are dropped at once. A stored face
     * needs a confirmation dialog, and the database update runs from the dialog callback.
     */
    private final View.OnClickListener mDeleteButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (!EditNameTagsActivity.this.isActive()) {
                return;
            }

            int viewId = view.getId();

            if (viewId == FaceConstants.NEWLY_ADDED_TAG_FACE_ID) {
                // Remove AddRect because ID -1 is the face being added
                removeFaceTagButton(viewId);
                // The nameplate must be removed through mTagPartsList before the entry is dropped
                // on the next lines, or the view could no longer be found.
                mRectViewContainer.removeRectView();
                mAddFaceMode = false;
                mTagPartsList.remove(viewId);
            } else {
                TagRemoveDialogFragment.show(getFragmentManager(),
                        new TagRemoveDialogCallbackHandler(viewId));
            }
        }
    };

    /** ContentObserver object for Images DB */
    private ImageContentObserver mImagesContentObserver = null;

    /**
     * File path of the photo looked up from mImageId. A null value makes isImageAvailable fail, so
     * onCreate finishes.
     */
    private String mImagePath = null;

    /**
     * Displayed bitmap, already scaled to fit and rotated. Null means nothing is shown yet, which
     * also disables the gesture handlers.
     */
    private Bitmap mImageBitmap = null;

    /**
     * Factor that makes the decoded image fit the view, computed in calculateImageScaleSize. It is
     * multiplied with the zoom and the ratios in every coordinate conversion.
     */
    private float mImageScaleSize;

    /**
     * The running decode task. drawImage cancels it before starting another so a stale result
     * cannot replace a newer one.
     */
    private AsyncTaskWrapper<Void, Void, Bitmap> mImageRotatorScaler;

    private AsyncLoadFaceDataTask mLoaderTask = null;

    private FrameLayout mFaceTagContainerView = null;

    private ScalableImageView mScalableView = null;

    private RectViewBase mRectViewContainer = null;

    /**
     * Pending square in image coordinates, saved across gestures, taps and configuration changes.
     * Each redraw restores it and then clears it so it is drawn once.
     */
    private RectF mPreviousAddRectF = null;

    /**
     * Cached width of the frame_text drawable. Zero means it has not been measured yet.
     */
    private int mNameIconWidth = 0;

    /**
     * Per-axis ratios from FaceUtils, refreshed in drawScreen. They are part of every conversion
     * between view and image coordinates.
     */
    private float mImageWidthRatio = 0.0f;

    private float mImageHeightRatio = 0.0f;

    /**
     * One-thread executor shared by the loader and its listener's follow-up work, so these run
     * strictly in the order they are queued.
     */
    private ExecutorService mExecutor = null;

    /**
     * When a name is saved, the pending square is discarded and the faces are reloaded, because
     * clustering and names may have changed. A cancel carrying data closes this screen too, and
     * any other result leaves it as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == InternalIntent.EDIT_NAME_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                mAddFaceMode = false;
                mPreviousAddRectF = null;
                mAddFaceItem = null;
                mTagPartsList.remove(FaceConstants.NEWLY_ADDED_TAG_FACE_ID);
                cleanupScreenView();
                startLoadFaceItem(mImageId);
            } else if (resultCode == RESULT_CANCELED && data != null) {
                finish();
            }
        }
    }

    /**
     * The pending square is saved in image coordinates before the view is resized. Redrawing waits
     * for the next layout so getDispSize reports the new size, and the listener removes itself so
     * it fires once.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        backupAddRectangleInfo();

        mScalableView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mScalableView.removeOnLayoutChangeListener(this);
                cleanupScreenView();
                mHandler.post(mDrawScreenRunnable);
            }
        });
    }

    /**
     * Checks permissions first so nothing reads media without them. mDrawScreenRunnable is
     * assigned before loading starts, because handleFinish and onConfigurationChanged post it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_name_tags);
        String[] permissions = AlbumPermissionsRequest.EXTERNAL_MEDIA.getPermissions(this);
        if (!AlbumPermissions.arePermissionsGranted(this, permissions)) {
            finish();
            return;
        }
        mDrawScreenRunnable = new Runnable() {

            @Override
            public void run() {
                if (mLoaderTask.isLoadCompleted()) {
                    EditNameTagsActivity.this.drawScreen();
                }
            }
        };

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextAppearance(this, R.style.Album_ActionBar_TitleText_Places);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            BidiHelper.setHomeAsUpIndicator(this, ab, R.drawable.ic_ab_back_shadow);
        }
        BarUtils.setDefaultSystemUiVisibility(this, findViewById(R.id.main_root), false);

        // The face id comes from the fourth path segment of the intent data, which must be a
        // decimal integer for Integer.parseInt to accept it.
        mImageId = Integer.parseInt(getIntent().getData().getPathSegments()
                .get(3));
        mImagePath = ImageDbUtils.getImageFilePath(getContentResolver(), mImageId);

        // Proves the file can be decoded before any view is set up. A failure shows a toast and
        // closes the screen.
        if (!isImageAvailable()) {
            Utils.showLongToastMessage(
                    getApplicationContext(),
                    R.string.face_strings_edit_name_toast_error_photo_loading_txt);
            finish();
            return;
        }

        mImageOrientation = ImageDbUtils.getImageOrientation(getContentResolver(), mImagePath);

        mFaceTagContainerView = (FrameLayout) findViewById(R.id.edit_face_tag);
        mScalableView = (ScalableImageView) findViewById(R.id.img_rect_base);
        mRectViewContainer = (RectViewBase) findViewById(R.id.rect_view_container);
        // Starts the asynchronous face load and shows the progress view. The image itself is drawn
        // only after loading finishes.
        startLoadFaceItem(mImageId);
        showInformationDialog();
    }

    /**
     * Detaching the gesture listener keeps overlays from changing while hidden. The media observer
     * is registered only between onResume and onPause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mScalableView.setListener(null);
        mActivityStatus = STATUS_BACKGROUND;
        unregisterObeserver(getApplicationContext());

    }

    /**
     * Closes the screen if the analyzer was disabled while it was away. The null check covers an
     * onCreate that finished before finding its views.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!PhotoAnalyzerUtils.isPhotoAnalyzerEnabled(getApplicationContext())) {
            finish();
            return;
        }
        if (mScalableView != null) {
            mScalableView.setListener(mGestureListener);
        }
        mActivityStatus = STATUS_FOREGROUND;
        registerObserverForUri(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                getApplicationContext());

    }

    /**
     * Stops background work before releasing views. Pending handler messages are dropped so a
     * posted draw cannot run after the views are unbound and set to null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoaderTask != null) {
            mLoaderTask.cancel(true);
            mLoaderTask = null;
        }
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
        // Clear message queue
        mHandler.removeCallbacksAndMessages(null);

        if (mFaceTagContainerView != null) {
            FaceUtils.unbindDrawables(mFaceTagContainerView);
            mFaceTagContainerView = null;
        }
        if (mScalableView != null) {
            FaceUtils.unbindDrawables(mScalableView);
            mScalableView = null;
        }
        if (mImageBitmap != null) {
            mImageBitmap.recycle();
            mImageBitmap = null;
        }
        if (mImageRotatorScaler != null) {
            mImageRotatorScaler.cancel(true);
            mImageRotatorScaler = null;
        }

        mTagPartsList.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Enlarges a face rectangle to at least the minimum zoom size given by the dimension resource;
     * the sizing itself is done in FaceUtils.
     */
    private RectF adjustFaceRectF(RectF fromFaceRectF) {
        return FaceUtils.adjustFaceRectF(fromFaceRectF,
                getResources().getDimension(R.dimen.face_edit_tag_minimum_zoom_size));
    }

    /** Rect size minimum Adjustment method **/
    private Rect adjustFaceRect(Rect inputRect) {
        RectF rectF = new RectF(inputRect);
        RectF adjustedRect = adjustFaceRectF(rectF);
        return convertRect(adjustedRect);
    }

    /** Rect size minimum Adjustment method to be included in the specified area **/
    private Rect adjustFaceRectToArea(Rect inputRect, Rect boundaryRect) {
        Rect result = adjustFaceRect(inputRect);
        final ScalableImageView.ScaleInfo scaleInfo = mScalableView.getScaleInfo();
        result.offset(scaleInfo.leftEdge, scaleInfo.topEdge);
        result.offset(Math.max(0, boundaryRect.left - result.left),
                Math.max(0, boundaryRect.top - result.top));
        result.offset(Math.min(0, boundaryRect.right - result.right),
                Math.min(0, boundaryRect.bottom - result.bottom));
        return result;
    }

    /**
     * Picks a fit scale by comparing aspect ratios: if the view is relatively taller than the
     * image, width limits the size. For example, a 1080x1920 view (ratio 1.78) and a 2000x1500
     * image (0.75) give 1080/2000 = 0.54. For 90 and 270 degrees width and height are swapped,
     * because the bitmap will be rotated.
     */
    private void calculateImageScaleSize() {
        Point screenSize = getDispSize();

        int scale = FaceUtils.getScale(mImagePath, screenSize);
        Options options = new Options();
        options.inSampleSize = scale;
        options.inJustDecodeBounds = true;
        // Reads only the bounds into options, without allocating pixels.
        BitmapFactory.decodeFile(mImagePath, options);

        float screenRate = (float) screenSize.y / screenSize.x;
        switch ((int) mImageOrientation) {
            case 0:
            case 180:
                if (screenRate > (float) options.outHeight / options.outWidth) {
                    mImageScaleSize = (float) screenSize.x / options.outWidth;
                } else {
                    mImageScaleSize = (float) screenSize.y / options.outHeight;
                }
                return;
            case 90:
            case 270:
                if (screenRate > (float) options.outWidth / options.outHeight) {
                    mImageScaleSize = (float) screenSize.x / options.outHeight;
                } else {
                    mImageScaleSize = (float) screenSize.y / options.outWidth;
                }
                return;
            default:
                // Do nothing
                return;
        }
    }

    /**
     * Recycles the bitmap and clears every overlay. Setting mImageBitmap to null also disables
     * gestures until the next image arrives.
     */
    private void cleanupScreenView() {
        if (mImageBitmap != null) {
            mImageBitmap.recycle();
            mImageBitmap = null;
        }
        if (mRectViewContainer != null) {
            mRectViewContainer.removeRectView();
        }
        if (mScalableView != null) {
            mScalableView.setImageBitmap(null);
        }
        removeAllFaceTags();
    }

    /**
     * Builds the item for a pending square. When a rectangle is given, its minimum-size version is
     * mapped into the file's pixel coordinates by getAddRect; a null rectangle yields an item with
     * no rect set.
     */
    private FaceInfoItem createAddFaceInfoItem(RectF rectViewRectF) {

        FaceInfoItem result = FaceInfoItemFactory.create(getContentResolver(),
                FaceConstants.NEWLY_ADDED_TAG_FACE_ID);

        result.setFilePath(mImagePath);
        result.setImageOrientatioin(mImageOrientation);

        if (rectViewRectF == null) {
            return result;
        }

        // adjustFaceRectF grows the square to the minimum size before it is mapped, so the stored
        // face box keeps the size the user sees.
        Rect rect = getAddRect(adjustFaceRectF(rectViewRectF));
        result.setRect(rect.left, rect.top, rect.width(), rect.height());

        return result;

    }

    /**
     * fromRectF is image-relative in view pixels. adjustFaceRectToArea moves it into view
     * coordinates and keeps it inside the displayed image before the editable view is placed by
     * margins.
     */
    private void createAddRectView(RectF fromRectF, Rect baseImageRect) {

        // 0.Rect minimum Adjustment for DISP size
        Rect rect = adjustFaceRectToArea(convertRect(fromRectF), baseImageRect);

        // 1.Create View
        RectView addFilterView = new RectView(getApplicationContext());
        addFilterView.set(baseImageRect, new RectF(rect), mRectViewContainer);

        // 1.BackgroundImage Update
        int drawableId = R.drawable.frame_editable;

        addFilterView.setBackgroundResource(drawableId);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                rect.width(), rect.height());
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        addFilterView.setLayoutParams(params);

        FrameLayout viewGroup = new FrameLayout(getApplicationContext());
        // The wrapper reuses the container's own layout params, so it covers the same area as the
        // container.
        viewGroup.setLayoutParams((FrameLayout.LayoutParams) mRectViewContainer.getLayoutParams());

        // 2.Add view
        viewGroup.addView(addFilterView);
        mRectViewContainer.add(addFilterView, mFaceTagContainerView, viewGroup);
        mAddFaceMode = true;
    }

    /**
     * Get finger touch position
     *
     * @param x x
     * @param y y
     * @param width AddRectさせる領域の幅
     * @param height AddRectさせる領域の高さ
     * @return AddRect info
     */
    private RectF createRectF(float x, float y, int width, int height, Rect baseImageRect) {

        if (width > baseImageRect.width()) {
            width = baseImageRect.width();
        }
        if (height > baseImageRect.height()) {
            height = baseImageRect.height();
        }

        int min = Math.min(width, height);

        final int leftPos = Math.round(x - (min / 2f));
        final int topPos = Math.round(y - (min / 2f));

        float left = leftPos,
                top = topPos,
                right = leftPos + min,
                bottom = topPos + min;

        if (left < baseImageRect.left) {
            left = baseImageRect.left;
        }
        if (right > baseImageRect.right) {
            left = baseImageRect.right - width;
        }
        if (top < baseImageRect.top) {
            top = baseImageRect.top;
        }
        if (bottom > baseImageRect.bottom) {
            top = baseImageRect.bottom - height;
        }

        return new RectF(left, top, left + min, top + min);
    }

    /**
     * Draw the rectangle. Before drawing confirms whether internal drawing is displayed. And,
     * judgement member data included in parameter
     *
     * @param faceInfoItem information of photo
     * @param faceRect face rectangle
     */
    private void drawFaceRect(FaceInfoItem faceInfoItem, Rect faceRect) {

        if (!isVisibleFaceRect(faceRect)) {
            return;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                faceRect.width(), faceRect.height());
        params.leftMargin = faceRect.left;
        params.topMargin = faceRect.top;

        ImageView img = new ImageView(getApplicationContext());

        int drawableId = R.drawable.frame_non_editable;

        img.setBackgroundResource(drawableId);

        FrameLayout viewGroup = new FrameLayout(getApplicationContext());
        viewGroup.setLayoutParams(params);
        viewGroup.addView(img);
        mFaceTagContainerView.addView(viewGroup);

        // parts
        TagViewParts parts = mTagPartsList.get(faceInfoItem.getFaceId());
        if (parts == null) {
            parts = new TagViewParts();
        }
        parts.mRectangle = viewGroup;
        mTagPartsList.put(faceInfoItem.getFaceId(), parts);

    }

    /**
     * Draw face rectangles
     */
    private void drawFaceTags() {
        synchronized (mFaceInfoItemList) {
            for (FaceInfoItem faceInfoItem : mFaceInfoItemList) {
                Rect faceRect = getScaledFaceRect(faceInfoItem, mImageWidthRatio, mImageHeightRatio);
                if (faceRect != null) {
                    faceRect = adjustFaceRectToArea(faceRect, getMovableArea());
                    drawFaceRect(faceInfoItem, faceRect);
                    drawNameplate(faceInfoItem, faceRect);
                    drawDeleteBadge(faceInfoItem, faceRect);
                }
            }
        }
    }

    /**
     * Draw add face
     */
    private void drawAddFaceTag(RectF addFacePos) {
        if (addFacePos != null) {
            // Draw 'Add Face' rectangle on the screen
            final ScalableImageView.ScaleInfo scaleInfo = mScalableView.getScaleInfo();
            float widthScaleSize = scaleInfo.scaleSize
                    * mImageScaleSize
                    * mImageWidthRatio;
            float heightScaleSize = scaleInfo.scaleSize
                    * mImageScaleSize
                    * mImageHeightRatio;
            float left = (addFacePos.left * widthScaleSize);
            float top = (addFacePos.top * heightScaleSize);
            float right = ((addFacePos.left + addFacePos.width()) * widthScaleSize);
            float bottom = ((addFacePos.top + addFacePos.height()) * heightScaleSize);
            RectF rectF = new RectF(left, top, right, bottom);

            createAddRectView(new RectF(rectF), getMovableArea());

            // Draw name tag
            mAddFaceItem = createAddFaceInfoItem(new RectF(rectF));

            Rect faceRect = getScaledFaceRect(mAddFaceItem, mImageWidthRatio, mImageHeightRatio);
            if (faceRect != null) {
                faceRect = adjustFaceRectToArea(faceRect, getMovableArea());
                drawNameplate(mAddFaceItem, faceRect);
            }
        }
    }

    /**
     * Confirmation callback for deleting one stored face. After a successful database update the
     * face leaves mFaceInfoItemList so later redraws skip it, and updateFaceInfoSkip removes its
     * views.
     */
    private class TagRemoveDialogCallbackHandler implements DialogFragmentCallback {

        private final int mFaceId;

        public TagRemoveDialogCallbackHandler(int faceId) {
            mFaceId = faceId;
        }

        @Override
        public void onPositiveClick() {
            boolean result = updateFaceInfoSkip(mFaceId);

            if (result) {
                FaceInfoItem item = getFaceInfoItem(mFaceId);
                if (item != null) {
                    mFaceInfoItemList.remove(item);
                }
            }
        }

        @Override
        public void onNegativeClick() {
            // Nothing to do.
        }

        @Override
        public void onCancel() {
            // Nothing to do.
        }
    }

    /**
     * Receives events for the pending square from mRectViewContainer.
     */
    private class AddFaceListenerImpl implements AddFaceListener {

        /**
         * Removes the nameplate through mTagPartsList before dropping the entry, then the square
         * itself, so the pending face no longer counts toward the limit.
         */
        @Override
        public void onAddFaceCancel() {
            if (mAddFaceItem != null) {
                removeFaceTagButton(mAddFaceItem.getFaceId());
                mTagPartsList.remove(mAddFaceItem.getFaceId());
                mRectViewContainer.removeRectView();
                mAddFaceMode = false;
                mAddFaceItem = null;
            }
        }

        /**
         * Moves a dragged square back inside the displayed image by offsetting it, which keeps its
         * size, then converts it to image coordinates and redraws the square and a new nameplate.
         * For example, with the image from x=100 and a square at left 80, it shifts right by 20.
         */
        @Override
        public void onAddFaceMoveEnd() {
            RectF rectViewRectF = mRectViewContainer.getRectViewRectF();
            if (rectViewRectF != null) {
                // AddRectが画像の外に行かないように補正
                Rect imageRect = getMovableArea();
                if (rectViewRectF.left < imageRect.left) {
                    rectViewRectF.offset(imageRect.left - rectViewRectF.left, 0);
                }
                if (rectViewRectF.top < imageRect.top) {
                    rectViewRectF.offset(0, imageRect.top - rectViewRectF.top);
                }
                if (rectViewRectF.right > imageRect.right) {
                    rectViewRectF.offset(imageRect.right - rectViewRectF.right, 0);
                }
                if (rectViewRectF.bottom > imageRect.bottom) {
                    rectViewRectF.offset(0, imageRect.bottom - rectViewRectF.bottom);
                }

                final ScalableImageView.ScaleInfo scaleInfo = mScalableView.getScaleInfo();
                rectViewRectF = convertAbsoluteCoordinate(rectViewRectF,
                        mImageScaleSize, mImageWidthRatio, mImageHeightRatio,
                        scaleInfo.scaleSize, scaleInfo.leftEdge, scaleInfo.topEdge);
                drawAddFaceTag(rectViewRectF);
            }
        }

        /**
         * Hides the nameplate during a drag. Clearing mAddFaceItem makes onAddFaceMoveEnd build a
         * new item for the new position.
         */
        @Override
        public void onAddFaceMoveStart() {
            if (mAddFaceItem != null) {
                removeFaceTagButton(mAddFaceItem.getFaceId());
                mAddFaceItem = null;
            }
        }
    }

    /**
     * When the drawing of the rectangle is terminated, this method will be called
     *
     * @param loadedBitmap Bitmap of image
     */
    private void onDrawImageComplete(Bitmap loadedBitmap) {
        mImageBitmap = loadedBitmap;
        if (mImageBitmap == null) {
            finish();
            return;
        }
        mScalableView.setImageBitmap(mImageBitmap);
        mScalableView.setListener(mGestureListener);
        if (mAddFaceListener == null) {
            mAddFaceListener = new AddFaceListenerImpl();
            mRectViewContainer.setAddFaceListener(mAddFaceListener);
        }
        drawFaceTags();
        drawAddFaceTag(mPreviousAddRectF);
        mPreviousAddRectF = null;
    }

    /**
     * Clears the view before recycling so it never holds a recycled bitmap. The task captures the
     * display size and mImageScaleSize when it is built, so they must be current at this point.
     */
    private void drawImage() {
        mScalableView.setImageBitmap(null);
        if (mImageBitmap != null) {
            mImageBitmap.recycle();
            mImageBitmap = null;
        }
        if (mImageRotatorScaler != null) {
            mImageRotatorScaler.cancel(true);
            mImageRotatorScaler = null;
        }
        Point displaySize = getDispSize();
        mImageRotatorScaler = new ImageRotatorScaler(this, mImagePath, mImageOrientation, displaySize, mImageScaleSize);
        mImageRotatorScaler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adds a name button below or above a face, skipped when the face center is off screen. Width
     * is the measured label plus padding on both sides, limited to between the icon width and the
     * maximum: with icon 150 and max 400, a label of 340 stays 340, 500 becomes 400 and 100
     * becomes 150.
     */
    @SuppressLint("NewApi")
    private void drawNameplate(FaceInfoItem faceInfoItem, Rect faceRect) {

        if (!isNecessaryDrawNameplate(faceRect)) {
            return;
        }

        final String defaultName = faceInfoItem.getName();
        final String buttonName;
        // A face with no name shows the edit prompt. An unconfirmed match, where getIdentified is
        // 0, shows the suggested name in the similar-name format, and a confirmed face shows its
        // name.
        if (defaultName == null) {
            buttonName = getString(R.string.face_strings_edit_name_tag_edit_name_txt);
        } else if (faceInfoItem.getIdentified() == 0) {
            buttonName = getString(R.string.face_strings_edit_name_tag_similar_name_txt,
                    faceInfoItem.getName());
        } else {
            buttonName = defaultName;
        }

        // Create Button
        FrameLayout.LayoutParams buttonParams;
        int buttonMarginRight = (int) getResources().getDimension(
                R.dimen.face_edit_tag_button_right_margin);
        int defaultButtonWidth = getNameIconWidth();
        int topMargin = (int) getResources().getDimension(R.dimen.face_edit_tag_button_top_margin);
        int buttonHeight = (int) getResources().getDimension(
                R.dimen.face_edit_tag_button_height_size);
        int buttonPadding = (int) getResources().getDimension(R.dimen.face_edit_tag_button_padding);
        int buttonMaximumWidth = (int) getResources().getDimension(
                R.dimen.face_edit_tag_maximum_name_button_width_size);
        final int nameTopMarginAdjustVal = getResources().getInteger(
                R.integer.face_edit_tag_name_top_margin_adjust_value);
        int buttonWidth;

        Button button = new Button(getApplicationContext());
        Paint paint = button.getPaint();

        // Determine button width with padding.
        int personNameLength = (int) paint.measureText(buttonName) + (buttonPadding * 2);
        if (defaultButtonWidth < personNameLength
                && personNameLength <= buttonMaximumWidth) {
            buttonWidth = personNameLength;
        } else if (defaultButtonWidth < personNameLength) {
            buttonWidth = buttonMaximumWidth;
        } else {
            buttonWidth = defaultButtonWidth;
        }

        // Create FrameLayout.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Centers the button on the face. For example, a 200-wide face at left 100 with a 340
        // button gives a margin of 70 and a left of 30, while a narrower button moves right
        // instead.
        final int margin = Math.abs(buttonWidth - faceRect.width()) / 2;
        if (buttonWidth > faceRect.width()) {
            frameParams.leftMargin = faceRect.left - margin;
        } else {
            frameParams.leftMargin = faceRect.left + margin;
        }

        // Frame width includes the right margin.
        frameParams.width = buttonWidth + buttonMarginRight;

        final Point dispSize = getDispSize();
        final int faceRectHalfHeight = (faceRect.bottom - faceRect.top) / 2;
        // Faces whose center is in the upper half of the view get the button below them, and the
        // others get it above, so it stays on screen.
        if (faceRect.top + faceRectHalfHeight < dispSize.y / 2) {
            // Top-Position
            frameParams.topMargin = faceRect.bottom - topMargin / nameTopMarginAdjustVal;
        } else {
            // Bottom-Position
            frameParams.topMargin = faceRect.top - (buttonHeight + topMargin);
        }

        int targetPositionX = frameParams.leftMargin + buttonWidth;
        // If the button would cross the right edge it is aligned to it, including the right
        // margin. A negative left margin is clamped to 0.
        if (targetPositionX >= dispSize.x) {
            // Right-position adjustment
            frameParams.leftMargin = dispSize.x - buttonWidth - buttonMarginRight;
        } else if (frameParams.leftMargin <= 0) {
            // Left-position adjustment
            frameParams.leftMargin = 0;
        }

        // Create button parameter.
        if (!BidiHelper.isRtl(getApplicationContext())) {
            // Left-Position
            buttonParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight, Gravity.LEFT);
        } else {
            // Right-Position
            buttonParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight, Gravity.RIGHT);
        }
        buttonParams.topMargin = topMargin;
        buttonParams.rightMargin = buttonMarginRight;

        // The id is the face id, which mNameplateClickListener uses to find the face.
        button.setId(faceInfoItem.getFaceId());
        int drawableId = R.drawable.frame_text;
        button.setBackgroundResource(drawableId);
        button.setText(buttonName);
        button.setTextColor(Color.WHITE);
        button.setContentDescription(buttonName);
        button.setLayoutParams(buttonParams);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(mNameplateClickListener);
        button.setFocusable(true);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);

        if (BidiHelper.isRtl(getApplicationContext())) {
            button.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        int bottomPadding = (int) getResources().getDimension(
                R.dimen.face_edit_tag_button_bottom_padding);
        button.setPadding(buttonPadding, 0, buttonPadding, bottomPadding);

        FrameLayout viewGroup = new FrameLayout(getApplicationContext());
        viewGroup.setLayoutParams(frameParams);

        // Create layout and set button
        viewGroup.addView(button);
        mFaceTagContainerView.addView(viewGroup);

        // parts
        TagViewParts parts = mTagPartsList.get(faceInfoItem.getFaceId());
        if (parts == null) {
            parts = new TagViewParts();
        }
        parts.mNameplate = viewGroup;
        mTagPartsList.put(faceInfoItem.getFaceId(), parts);
    }

    /**
     * No layout adjustment is done for this screen.
     */
    @Override
    protected void adjustLayout() {
    }

    /**
     * Both choices use a dark background behind the photo; only the action bar style follows the
     * app theme.
     */
    @Override
    protected void setTheme(IThemeManager.AppTheme theme) {
        if (IThemeManager.AppTheme.DARK.equals(theme)) {
            this.setTheme(R.style.Theme_Album_AppCompat_Dark_SupportActionBar_DarkBackground);
        } else {
            this.setTheme(R.style.Theme_Album_AppCompat_Light_SupportActionBar_DarkBackground);
        }
    }

    /**
     * Draw the delete button
     */
    private void drawDeleteBadge(FaceInfoItem faceInfoItem, Rect faceRect) {
        int margin = (int) getResources().getDimension(
                R.dimen.face_edit_tag_delete_badge_margin);
        Bitmap badgeBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.delete_badge);

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(badgeBitmap.getWidth(), badgeBitmap.getHeight());
        if (!BidiHelper.isRtl(getApplicationContext())) {
            // Right-up-Position
            params.leftMargin = faceRect.left + faceRect.width() - badgeBitmap.getWidth() + margin;
        } else {
            // Left-up-Position
            params.leftMargin = faceRect.left
                    - margin;
        }
        int maxTop = (int) getResources().getDimension(
                R.dimen.face_edit_tag_actionbar_height);
        // A face whose top is within the action bar height has its badge moved to the bottom
        // corner so the bar does not cover it.
        if (faceRect.top <= maxTop) {
            // Bottom
            params.topMargin =
                    faceRect.top + faceRect.height() - badgeBitmap.getWidth() + margin;
        } else {
            // Top
            params.topMargin = faceRect.top - margin;
        }
        ImageView deleteButton = new ImageView(getApplicationContext());
        deleteButton.setId(faceInfoItem.getFaceId());
        deleteButton.setImageResource(R.drawable.delete_badge);
        deleteButton.setLayoutParams(params);
        deleteButton.setOnClickListener(mDeleteButtonListener);
        deleteButton.setFocusable(true);
        deleteButton.setContentDescription(getString(R.string.face_strings_faceitem_btn_discard_txt));
        mFaceTagContainerView.addView(deleteButton);

        // parts
        TagViewParts parts = mTagPartsList.get(faceInfoItem.getFaceId());
        if (parts == null) {
            parts = new TagViewParts();
        }
        parts.mDeleteBadge = deleteButton;
        mTagPartsList.put(faceInfoItem.getFaceId(), parts);
    }

    // Update screen rectangle and button
    private void drawScreen() {
        Point screenSize = getDispSize();
        mImageWidthRatio = FaceUtils.getRatioWidth(mImagePath, screenSize);
        mImageHeightRatio = FaceUtils.getRatioHeight(mImagePath, screenSize);
        calculateImageScaleSize();
        drawImage();
    }

    /**
     * Maps an image-relative square in view pixels to pixel coordinates of the original file. Each
     * axis is scaled by original size over displayed size, for example 4000/1080 = 3.70, so left
     * 108 becomes 400. For 90 and 270 degrees the axes are swapped and the rotated edges are
     * measured from the far side. Any other orientation leaves every value 0.
     */
    private Rect getAddRect(RectF addRectF) {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mImagePath, options);

        PointF originalSize = new PointF(options.outWidth, options.outHeight);
        PointF imageSize = getScaledImageSize();

        int originalWidth = Math.round(originalSize.x);
        int originalHeight = Math.round(originalSize.y);

        int displayWidth = Math.round(imageSize.x);
        int displayHeight = Math.round(imageSize.y);

        float scaleX = 0;
        float scaleY = 0;

        if (mImageOrientation == 0 || mImageOrientation == 180) {
            scaleX = (float) originalWidth / displayWidth;
            scaleY = (float) originalHeight / displayHeight;
        } else if (mImageOrientation == 90 || mImageOrientation == 270) {
            scaleX = (float) originalWidth / displayHeight;
            scaleY = (float) originalHeight / displayWidth;
        }

        float left = 0.0f, top = 0.0f, right = 0.0f, bottom = 0.0f;

        switch ((int) mImageOrientation) {
            case 0:
                left = addRectF.left * scaleX;
                top = addRectF.top * scaleY;
                right = left + (addRectF.width() * scaleX);
                bottom = top + (addRectF.height() * scaleY);
                break;
            case 90:
                left = addRectF.top * scaleY;
                top = (displayWidth - (addRectF.left + addRectF.width())) * scaleX;
                right = left + (addRectF.height() * scaleY);
                bottom = top + (addRectF.width() * scaleY);
                break;
            case 270:
                left = (displayHeight - (addRectF.top + addRectF.height())) * scaleX;
                top = addRectF.left * scaleY;
                right = left + (addRectF.height() * scaleY);
                bottom = top + (addRectF.width() * scaleY);
                break;
            case 180:
                left = (displayWidth - (addRectF.left + addRectF.height())) * scaleX;
                top = (displayHeight - (addRectF.top + addRectF.width())) * scaleY;
                right = left + (addRectF.height() * scaleX);
                bottom = top + (addRectF.width() * scaleY);
            default:
                break;
        }

        Rect rect = new Rect(Math.round(left), Math.round(top), Math.round(right),
                Math.round(bottom));

        // A square that rounds to zero width or height grows by one pixel, so an all-zero result
        // becomes (0,0,1,1).
        rect = adjustToFitBaseImage(rect, originalHeight, originalWidth);

        return rect;
    }

    /**
     * Grows a zero-width or zero-height rectangle by one pixel inward. At the far edge (right ==
     * width or bottom == height) it moves left or top back; otherwise it moves right or bottom
     * forward. The parameters are height first, then width.
     */
    private Rect adjustToFitBaseImage(Rect inputRect, int height, int width) {
        if (inputRect.width() == 0) {
            if (inputRect.right == width) {
                inputRect.left--;
            } else {
                inputRect.right++;
            }
        }
        if (inputRect.height() == 0) {
            if (inputRect.bottom == height) {
                inputRect.top--;
            } else {
                inputRect.bottom++;
            }
        }

        return inputRect;
    }

    /**
     * Size of the scalable view, which is zero before its first layout, so callers run after
     * layout.
     */
    private Point getDispSize() {
        Point size = new Point(mScalableView.getWidth(), mScalableView.getHeight());
        return size;
    }

    /**
     * Combines fit scale, ratio and zoom into one factor per axis and lets FaceUtils map the
     * face's stored rect. Callers check for a null result.
     */
    private Rect getScaledFaceRect(
            FaceInfoItem faceInfoItem, float widthRatio, float heightRatio) {
        final ScalableImageView.ScaleInfo scaleInfo = mScalableView.getScaleInfo();
        return FaceUtils.getFaceRect(faceInfoItem,
                mImageScaleSize * widthRatio * scaleInfo.scaleSize,
                mImageScaleSize * heightRatio * scaleInfo.scaleSize);
    }

    /**
     * Linear search under the list lock. It returns null when no loaded face has that id.
     */
    private FaceInfoItem getFaceInfoItem(int faceId) {
        synchronized (mFaceInfoItemList) {
            for (FaceInfoItem faceInfoItem : mFaceInfoItemList) {
                if (faceId == faceInfoItem.getFaceId()) {
                    return faceInfoItem;
                }
            }
            return null;
        }
    }

    /**
     * Counts faces with overlay entries. The pending square is excluded so the limit check in
     * handleSingleTap counts only stored faces.
     */
    private int getFaceTagNum() {
        int size = mTagPartsList.size();
        if (mAddFaceMode) {
            // -1 for Add
            size--;
        }
        return size;
    }

    /**
     * Fully decodes at 1/10 size to prove the file is readable, then recycles the test bitmap at
     * once.
     */
    private boolean isImageAvailable() {
        if (mImagePath == null) {
            return false;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inSampleSize = 10;
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(mImagePath, options);
        if (bm == null) {
            return false;
        } else {
            bm.recycle();
            bm = null;
            return true;
        }

    }

    /**
     *
     * @param faceRect object of face rectangle
     * @return Condition to draw the face rectangle, or NO (cannot draw)
     */
    private boolean isVisibleFaceRect(Rect faceRect) {
        Point screenSize = getDispSize();

        if (faceRect.right < 0) {
            return false;
        }
        if (faceRect.left > screenSize.x) {
            return false;
        }
        if (faceRect.bottom < 0) {
            return false;
        }
        if (faceRect.top > screenSize.y) {
            return false;
        }
        return true;
    }

    /**
     * Clicks are ignored while the remove dialog is showing or the activity is marked background.
     */
    private boolean isActive() {
        return !TagRemoveDialogFragment.isShowing(getFragmentManager())
                && mActivityStatus != STATUS_BACKGROUND;
    }

    /**
     * The horizontal test uses the face's center x, so a nameplate is skipped once half the face
     * is off screen. For example, left -300 and right 100 give center -100, so it returns false.
     * The vertical test only requires some overlap.
     */
    private boolean isNecessaryDrawNameplate(Rect faceRect) {
        Point screenSize = getDispSize();

        if (((faceRect.left + faceRect.right) / 2) < 0) {
            return false;
        }

        if (((faceRect.left + faceRect.right) / 2) > screenSize.x) {
            return false;
        }

        if (faceRect.bottom < 0) {
            return false;
        }

        if (faceRect.top > screenSize.y) {
            return false;
        }

        return true;
    }

    /**
     * notifyForDescendants is false, so only changes reported for this exact URI call the
     * observer. A new observer is created on each onResume.
     */
    private void registerObserverForUri(Uri uri, Context context) {
        mImagesContentObserver = new ImageContentObserver();
        context.getContentResolver().registerContentObserver(uri, false,
                mImagesContentObserver);
    }

    /**
     * Removes every overlay view, including the pending square's container, but keeps
     * mTagPartsList entries.
     */
    private void removeAllFaceTags() {
        mFaceTagContainerView.removeAllViews();
        if (mRectViewContainer != null) {
            mRectViewContainer.removeRectView();
        }
    }

    /**
     * Removes all three views of one face. Each helper looks up the face's TagViewParts, so the
     * entry must still exist when this runs.
     */
    private void removeFaceTag(int faceId) {
        removeFaceTagButton(faceId);
        removeFaceTagRect(faceId);
        removeDeleteBadge(faceId);
    }

    private void removeFaceTagButton(int faceId) {
        TagViewParts parts = mTagPartsList.get(faceId);
        if (parts != null) {
            mFaceTagContainerView.removeView(parts.mNameplate);
        }
    }

    private void removeFaceTagRect(int faceId) {
        TagViewParts parts = mTagPartsList.get(faceId);
        if (parts != null) {
            mFaceTagContainerView.removeView(parts.mRectangle);
        }
    }

    private void removeDeleteBadge(int faceId) {
        TagViewParts parts = mTagPartsList.get(faceId);
        if (parts != null) {
            mFaceTagContainerView.removeView(parts.mDeleteBadge);
        }
    }

    /**
     * Shows the help dialog only while the stored preference asks for it.
     */
    private void showInformationDialog() {
        PreferenceHelper helper = PreferenceHelper.newInstance(this);
        if (helper.isShowInformationDialog()) {
            (new TagInformationDialogFragment()).show(getFragmentManager(), "edit_face_tag_dialog");
        }
    }

    /**
     * @param x x position of the tap
     * @param y y position of the tap
     * @return true:Add rectangle drawn / false:Face limit reached
     */
    private boolean handleSingleTap(float x, float y) {
        if (getFaceTagNum() >= FaceConstants.MAX_FACE_NUM) {
            // Over limited face num
            Utils.showLongToastMessage(
                    getApplicationContext(),
                    R.string.face_strings_edit_tag_toast_short_info_for_over_limited_face_num_txt);
            return false;
        }

        // Drawing rectangle
        backupAddRectangleInfo();
        removeFaceTagButton(FaceConstants.NEWLY_ADDED_TAG_FACE_ID);

        int width = (int) getResources().getDimension(
                R.dimen.face_edit_tag_button_width_size);
        final ScalableImageView.ScaleInfo scaleInfo = mScalableView.getScaleInfo();
        if (mPreviousAddRectF != null) {
            width = Math.round(mPreviousAddRectF.width()
                    * mImageScaleSize
                    * scaleInfo.scaleSize
                    * mImageWidthRatio);
            mPreviousAddRectF = null;
        }

        // The square is clamped in view coordinates, then converted to image coordinates so
        // drawAddFaceTag can redraw it at the current zoom.
        RectF addRectF = createRectF(x, y, width, width, getMovableArea());
        addRectF = convertAbsoluteCoordinate(addRectF,
                                             mImageScaleSize,
                                             mImageWidthRatio, mImageHeightRatio,
                                             scaleInfo.scaleSize,
                                             scaleInfo.leftEdge, scaleInfo.topEdge);
        drawAddFaceTag(addRectF);
        return true;
    }

    /**
     * Overlay positions are invalid during zoom or pan, so they are removed after saving the
     * pending square in image coordinates.
     */
    private void handleScaleStart() {
        backupAddRectangleInfo();
        removeAllFaceTags();
    }

    /**
     * Redraws faces at the new zoom and restores the pending square saved at gesture start.
     */
    private void handleScaleEnd() {
        drawFaceTags();
        drawAddFaceTag(mPreviousAddRectF);
        mPreviousAddRectF = null;
    }

    private void handleMoveStart() {
        backupAddRectangleInfo();
        removeAllFaceTags();
    }

    private void handleMoveEnd() {
        drawFaceTags();
        drawAddFaceTag(mPreviousAddRectF);
        mPreviousAddRectF = null;
    }

    /**
     * Back up Rectangle what is in the process of drawing
     */
    private void backupAddRectangleInfo() {
        RectF rectViewRectF = mRectViewContainer.getRectViewRectF();
        if (rectViewRectF != null) {
            final ScalableImageView.ScaleInfo scaleInfo = mScalableView.getScaleInfo();
            mPreviousAddRectF = convertAbsoluteCoordinate(rectViewRectF,
                    mImageScaleSize, mImageWidthRatio, mImageHeightRatio,
                    scaleInfo.scaleSize, scaleInfo.leftEdge, scaleInfo.topEdge);
        }
    }

    /**
     * Subtracts the image's edges and divides by zoom times fit scale times ratio. For example,
     * view left 308, leftEdge 200 and factor 1.08 give (308-200)/1.08 = 100. drawAddFaceTag
     * applies the reverse.
     */
    private RectF convertAbsoluteCoordinate(RectF selectRect,
            float imageScaleSize, float imageWidthRatio, float imageHeightRatio,
            float imageScale, float imageLeft, float imageTop) {
        selectRect.offset(-imageLeft, -imageTop);

        float widthScale = mImageScaleSize * imageScale * imageWidthRatio;
        float heightScale = imageScale * mImageScaleSize * imageHeightRatio;

        RectF convertedRect = new RectF();

        convertedRect.left = selectRect.left / widthScale;
        convertedRect.right = (selectRect.left + selectRect.width()) / widthScale;
        convertedRect.top = selectRect.top / heightScale;
        convertedRect.bottom = (selectRect.top + selectRect.height()) / heightScale;

        return convertedRect;
    }

    /**
     * Rounds each edge separately, so width may differ by one from the rounded float width.
     */
    private Rect convertRect(RectF oldRectF) {
        Rect newRect = new Rect(Math.round(oldRectF.left), Math.round(oldRectF.top),
                Math.round(oldRectF.right), Math.round(oldRectF.bottom));
        return newRect;
    }

    /**
     * Decodes the drawable once and caches its width for later nameplates.
     */
    private int getNameIconWidth() {
        if (mNameIconWidth == 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.frame_text);
            mNameIconWidth = bitmap.getWidth();
            bitmap.recycle();
            bitmap = null;
        }

        return mNameIconWidth;
    }

    /**
     * Bounds of the displayed image in view coordinates: its left and top edges plus the zoomed
     * bitmap size. It requires mImageBitmap to be set.
     */
    private Rect getMovableArea() {
        PointF imageSize = getScaledImageSize();
        final ScalableImageView.ScaleInfo scaleInfo = mScalableView.getScaleInfo();
        int left = scaleInfo.leftEdge;
        int right = Math.round(scaleInfo.leftEdge + imageSize.x);
        int top = scaleInfo.topEdge;
        int bottom = Math.round(scaleInfo.topEdge + imageSize.y);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Listener receiving asynchronously loaded face tag information
     */
    private class LoadDataListenerHandler implements AsyncLoadFaceDataTask.LoadFaceDataListener {

        @Override
        public void onUpdate(int total, final ArrayList<FaceInfoItem> addItems) {
            if (isFinishing()) {
                return;
            }
            handleUpdate(addItems);
        }

        @Override
        public void onError() {
            if (isFinishing()) {
                return;
            }
            handleFinish();
        }

        @Override
        public void onComplete(int total, final ArrayList<FaceInfoItem> addItems, int totalLoadFile) {
            if (isFinishing()) {
                return;
            }
            handleUpdate(addItems);
            // Runs after the queued update on the same single-thread executor.
            mExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    handleFinish();
                }
            });
        }

        /**
         * Loads cluster info for each new face before adding it, so drawn nameplates have names
         * and identification state.
         */
        private void handleUpdate(final ArrayList<FaceInfoItem> addItems) {
            mExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    for (FaceInfoItem faceInfoItem : addItems) {
                        FaceInfoItemHelper.loadClusterInfo(faceInfoItem, getContentResolver());
                    }
                    mFaceInfoItemList.addAll(addItems);
                }
            });
        }

        /**
         * Shows the face screen on the UI thread. Drawing waits for a pending layout so view sizes
         * are valid; the direct drawScreen path skips the load-completed check in
         * mDrawScreenRunnable.
         */
        private void handleFinish() {
            if (mScalableView == null) {
                return;
            }
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    enableFaceTagScreen();
                    if (!mScalableView.isLayoutRequested()) {
                        drawScreen();
                    } else {
                        mScalableView.addOnLayoutChangeListener(
                                new View.OnLayoutChangeListener() {

                            @Override
                            public void onLayoutChange(View v, int left, int top, int right,
                                    int bottom, int oldLeft, int oldTop, int oldRight,
                                    int oldBottom) {
                                mScalableView.removeOnLayoutChangeListener(this);
                                mHandler.post(mDrawScreenRunnable);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Marking the activity background blocks more clicks until onResume. The edit screen gets the
     * file, face id, face rect and orientation, and reports back through onActivityResult.
     */
    private void startEditNameScreen(FaceInfoItem faceInfoItem) {
        // Set status background
        mActivityStatus = STATUS_BACKGROUND;

        Intent intent = new Intent(getApplicationContext(), EditNameActivity.class);
        intent.putExtra("img_file_path", faceInfoItem.getFilePath());
        intent.putExtra("_id", faceInfoItem.getFaceId());
        intent.putExtra("img_rect", FaceInfoItemHelper.getRect(faceInfoItem));
        intent.putExtra("img_orientation", mImageOrientation);
        startActivityForResult(intent, InternalIntent.EDIT_NAME_REQUEST_CODE);
    }

    /**
     * Selects this image's faces that have a nonzero clustering id, limited to MAX_FACE_NUM. Any
     * earlier loader is cancelled and its executor is stopped with shutdownNow, which drops queued
     * work, so an older load cannot add faces to the cleared list.
     */
    private void startLoadFaceItem(int imageId) {
        if (mLoaderTask != null) {
            mLoaderTask.cancel(true);
            mLoaderTask = null;
        }

        String where = "image_id = ? AND clustering_id != ?";
        String[] selectionArgs = {
                String.valueOf(imageId),
                String.valueOf(0)
        };

        mFaceInfoItemList.clear();
        mLoaderTask = new AsyncLoadFaceDataTask(getContentResolver(), where,
                selectionArgs,
                null, FaceConstants.MAX_FACE_NUM,
                new LoadDataListenerHandler());

        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }

        mExecutor = Executors.newFixedThreadPool(1);
        // The loader shares the new one-thread executor with its listener's runnables, so their
        // order follows queue order.
        mLoaderTask.executeOnExecutor(mExecutor);

        enableProgressScreen();
    }

    /**
     * Shows the progress view and hides the editing screen until handleFinish switches them back.
     */
    private void enableProgressScreen() {
        findViewById(R.id.edit_face_tag_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.edit_face_tag_screen).setVisibility(View.INVISIBLE);
    }

    private void enableFaceTagScreen() {
        findViewById(R.id.edit_face_tag_progress).setVisibility(View.INVISIBLE);
        findViewById(R.id.edit_face_tag_screen).setVisibility(View.VISIBLE);
    }

    /**
     * The bitmap is already fitted and rotated, so its width and height times the zoom give the
     * on-screen size in display orientation.
     */
    private PointF getScaledImageSize() {
        final ScalableImageView.ScaleInfo scaleInfo = mScalableView.getScaleInfo();
        float width = scaleInfo.scaleSize * mImageBitmap.getWidth();
        float height = scaleInfo.scaleSize * mImageBitmap.getHeight();
        return new PointF(width, height);
    }

    /**
     * Safe to call repeatedly; the field is nulled after unregistering.
     */
    private void unregisterObeserver(Context context) {
        if (mImagesContentObserver != null) {
            context.getContentResolver().unregisterContentObserver(mImagesContentObserver);
            mImagesContentObserver = null;
        }
    }

    /**
     * Set photos of faceItem to "skip"
     *
     * @param faceId Face ID
     * @return Result. (Success:true/Failure:false)
     */
    private boolean updateFaceInfoSkip(int faceId) {
        FaceInfoItem faceInfoItem = FaceInfoItemFactory.create(
                getContentResolver(), faceId);
        int clusterId = (int) faceInfoItem.getClusterId();

        // Dose faceId have owner when it is cluster-level?
        boolean isLastOwner = false;
        Cursor cursor = null;
        try {
            final String[] columns = new String[] {
                    "_id"
            };
            final String selection = "clustering_id = " + clusterId + " AND is_identified = 1";
            cursor = ProviderAccessor.query(
                    getContentResolver(),
                    FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI,
                    columns, selection, null, null);
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                int index = cursor
                        .getColumnIndex("_id");
                int id = cursor.getInt(index);
                if (id == faceId) {
                    // faceId have owner at cluster-level
                    isLastOwner = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // Analysis Parameter
        RequestParameter parameter = new RequestParameter(FaceDetectionState.NONE, FaceState.NONE,
                HowToInputName.REMOVE_ICON, EntryPoint.EDIT_TAG, mImageId);

        FaceDbUpdateSequence task = new FaceDbUpdateSequence(
                getContentResolver(), faceInfoItem,
                parameter, getApplicationContext());
        final int result = task.execute();

        if (result == DbUpdateResult.SUCCESS) {
            // Remove cluster if current seen is last one of the cluster for each changed face
            if (isLastOwner) {
                Uri targetUri = FaceRecognitionStore.Images.Clustering.CONTENT_URI;
                String where = "clustering_id = " + clusterId;
                ProviderAccessor.delete(getContentResolver(), targetUri, where, null);
            }
            // The cached item is evicted so later lookups reload it, and view removal is posted to
            // the UI thread.
            FaceItemTask.FaceItemCache.removeItem(faceId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EditNameTagsActivity.this.removeFaceTag(faceId);
                    EditNameTagsActivity.this.mTagPartsList.remove(faceId);
                }
            });
        } else if (result == DbUpdateResult.FAILURE) {
            Utils.showLongToastMessage(getApplicationContext(),
                    R.string.face_strings_toast_short_info_media_db_changed_txt);
            // The database changed under this screen, so it shows a toast and closes.
            finish();
        } else if (result == DbUpdateResult.IGNORE || result == DbUpdateResult.MEMORY_FULL_ERROR) {
            return false;
        }

        return true;
    }

    /**
     * Overlay views of one face. A field stays null when that part was not drawn.
     */
    private static class TagViewParts {
        public View mNameplate;

        public View mRectangle;

        public View mDeleteBadge;

    }

    /**
     * Decodes, scales and rotates the photo off the UI thread. The weak reference stops a pending
     * task from keeping a destroyed activity alive, and the result is delivered only if the
     * activity is still referenced.
     */
    private static class ImageRotatorScaler extends AsyncTaskWrapper<Void, Void, Bitmap> {

        private final WeakReference<EditNameTagsActivity> mOwner;

        private final String mImagePath;

        private final float mOrientation;

        private final Point mDisplaySize;

        private final float mImageScaleSize;

        /**
         * Constructor
         */
        public ImageRotatorScaler(EditNameTagsActivity owner, String imagePath,
                float orientation, Point displaySize, float imageScaleSize) {
            mOwner = new WeakReference<EditNameTagsActivity>(owner);
            mImagePath = imagePath;
            mOrientation = orientation;
            mDisplaySize = displaySize;
            mImageScaleSize = imageScaleSize;
        }

        @Override
        public Bitmap doInBackground(Void... params) {
            return getResizedImage(mImagePath, mOrientation, mDisplaySize, mImageScaleSize);
        }

        @Override
        public void onPostExecute(Bitmap result) {
            EditNameTagsActivity owner = mOwner.get();
            if (owner != null) {
                owner.onDrawImageComplete(result);
            }
        }

        /**
         * Decodes a subsampled bitmap, then applies the fit scale and rotation with one
         * createBitmap call: scale first, then postRotate. A failed decode or an empty bitmap
         * returns null, which makes onDrawImageComplete close the screen.
         */
        private Bitmap getResizedImage(String filePath, float orientation, Point displaySize,
                float imageScaleSize) {

            // Get scale size of the image.
            int scale = FaceUtils.getScale(filePath, displaySize);

            // Obtain a bitmap image.
            Options options = new Options();
            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

            if (bitmap == null) {
                return null;
            }

            // Set the rotate angle.
            Matrix matrix = new Matrix();
            matrix.setScale(imageScaleSize, imageScaleSize);
            matrix.postRotate(orientation);

            Bitmap resizedBitmap = null;
            if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            // createBitmap may return the source itself, so the source is recycled only when a new
            // bitmap was made.
            if (bitmap != resizedBitmap) {
                bitmap.recycle();
                bitmap = null;
            }

            return resizedBitmap;
        }
    }

    /**
     * Built with a null handler, so onChange runs on a binder thread rather than the UI thread. On
     * any media change it re-reads the image path, and when the image has been removed it shows a
     * toast on the UI thread and closes the screen.
     */
    private class ImageContentObserver extends ContentObserver {

        public ImageContentObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            final String filePath = ImageDbUtils.getImageFilePath(
                    getContentResolver(),
                    mImageId);
            if (filePath == null) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Utils.showLongToastMessage(getApplicationContext(),
                                R.string.face_strings_toast_short_info_media_db_changed_txt);
                    }
                });
                finish();
            }
        }
    }

}
