/*
 * Builds the drawables used for banners and their overlays by joining a texture source, a material
 * and a geometry into a UiLayerDrawable or ViewDrawable, then adding effects and render-state
 * settings. Album banners pair an image layer with a text layer in a BannerDrawable, while default
 * banners hold a single image layer with id 0. Text, border and remark drawables defer their
 * texture request to a listener that calls the shared UiItemRequester. Interactive views are
 * inflated or wrapped, registered with the view host when one exists, and drawn with polygon
 * offset. The fade settings are read from resources once, in the constructor.
 */
package com.sonyericsson.album.ui.banner.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.banner.BannerInfoTextTranslator;
import com.sonyericsson.album.decoder.BitmapQuality;
import com.sonyericsson.album.fullscreen.image.QualitySteps;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.ui.banner.drawable.effect.FadeBottomImageEffect;
import com.sonyericsson.album.ui.banner.drawable.effect.FadeScrollEffect;
import com.sonyericsson.album.ui.banner.drawable.effect.ParallaxEffect;
import com.sonyericsson.album.ui.banner.drawable.effect.ParallaxTextEffect;
import com.sonyericsson.album.ui.banner.drawable.geometry.UiGeometry;
import com.sonyericsson.album.ui.banner.drawable.geometry.UiImageQuadGeometry;
import com.sonyericsson.album.ui.banner.drawable.geometry.UiSimpleGeometry;
import com.sonyericsson.album.ui.banner.drawable.geometry.UiTextQuadGeometry;
import com.sonyericsson.album.ui.banner.drawable.geometry.UiViewGeometry;
import com.sonyericsson.album.ui.banner.drawable.material.UiBannerMaterial;
import com.sonyericsson.album.ui.banner.drawable.material.UiMaterial;
import com.sonyericsson.album.ui.banner.drawable.material.UiSimpleMaterial;
import com.sonyericsson.album.ui.banner.drawable.material.UiViewMaterial;
import com.sonyericsson.album.ui.banner.texturesource.AlbumItemPreviewTextureSource;
import com.sonyericsson.album.ui.banner.texturesource.AnimatedImageTextureSource;
import com.sonyericsson.album.ui.banner.texturesource.LibraryTextureSource;
import com.sonyericsson.album.ui.banner.texturesource.TextTextureSource;
import com.sonyericsson.album.ui.banner.texturesource.UiItemTextureSource;
import com.sonyericsson.album.ui.banner.texturesource.UiTextureSource;
import com.sonyericsson.album.ui.banner.texturesource.VideoTextureSource;
import com.sonyericsson.album.ui.banner.texturesource.ViewTextureSource;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.ScalableDisplayUtils;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.album.view3d.ViewHost;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.render.RenderState;

public class UiDrawableFactory {

    /**
     * A single ULTRA_HIGH quality step, shared by the still-preview sources chosen for banner
     * images and HDR videos.
     */
    private static final QualitySteps sBannerSingleQuality = new QualitySteps.Builder()
            .addQuality(BitmapQuality.ULTRA_HIGH, false)
            .build();

    /**
     * Polygon offset values. Banner images use factor -1 with units -1, banner text uses units -2
     * (2 * FACTOR) and interactive views use units -3. A more negative offset pulls depth toward
     * the viewer, so text wins over a coplanar image and views win over both.
     */
    private static final int FACTOR = -1;
    private static final int UNITS = -3;
    /**
     * Parallax factors relative to grid scroll, for the banner image, the banner text and the info
     * view in that order.
     */
    private static final float PARALLAX_FACTOR_VS_GRID = -0.6f;
    private static final float PARALLAX_TEXT_FACTOR_VS_GRID = -0.7f;
    private static final float PARALLAX_INFO_FACTOR_VS_GRID = -0.75f;

    private final Context mContext;
    private final DefaultStuff mDefaults;
    private final UiItemRequester mUiItemRequester;
    private final float mFadeAmount;
    private final float mEndFadeTex;
    private final float mRatioBannerOverlap;

    public UiDrawableFactory(Context context, DefaultStuff defaults,
            UiItemRequester uiItemRequester) {
        mContext = context;
        mDefaults = defaults;
        mUiItemRequester = uiItemRequester;

        Resources res = context.getResources();
        TypedValue value = new TypedValue();
        // One TypedValue is reused for all three reads. Each value is read raw through getFloat
        // rather than as a scaled dimension.
        res.getValue(R.dimen.grid_banner_fade_start_ratio_banner_overlap, value, true);
        mRatioBannerOverlap = value.getFloat();
        res.getValue(R.dimen.grid_banner_fade_end, value, true);
        mEndFadeTex = value.getFloat();
        res.getValue(R.dimen.grid_banner_fade_amount, value, true);
        mFadeAmount = value.getFloat();
    }

    public BannerDrawable createBannerDrawable(AlbumItem item, TextureRef ref) {
        UiLayerDrawable image = createBannerImage(item, ref);
        // Only the image layer is marked here, so BannerDrawable.setHighlight tints it.
        image.setSupportsHighlight(true);
        UiGeometry uiGeometry = image.getUiGeometry();
        uiGeometry.getRenderState().setPolygonOffsetFillEnabled(true);
        uiGeometry.getRenderState().setPolygonOffset(FACTOR, FACTOR);

        // The text layer's units (-2) are more negative than the image's (-1), so its depth is
        // pulled further forward and it draws over the image.
        UiLayerDrawable text = createBannerText(BannerInfoTextTranslator.getBannerInfoText(mContext,
                item));
        UiGeometry textUiGeometry = text.getUiGeometry();
        textUiGeometry.getRenderState().setPolygonOffsetFillEnabled(true);
        textUiGeometry.getRenderState().setPolygonOffset(FACTOR, 2 * FACTOR);

        BannerDrawable bd = new BannerDrawable(image, text);
        // The banner id is the item's identity, unlike the default banners, which use 0.
        bd.setId(item.getIdentity());
        return bd;
    }

    private UiLayerDrawable createBannerText(String bannerText) {
        UiTextQuadGeometry geo = new UiTextQuadGeometry(mDefaults);
        UiBannerMaterial material = createBannerTextMaterial(bannerText);

        UiLayerDrawable result = new UiLayerDrawable(UiDrawable.Type.TEXT, geo, material, mDefaults);
        // The text layer gets only parallax, while image layers also get the bottom fade in
        // applyBannerImageEffects.
        result.addEffect(new ParallaxTextEffect(PARALLAX_TEXT_FACTOR_VS_GRID, result));
        return result;
    }

    private UiBannerMaterial createBannerTextMaterial(String bannerText) {
        TextTextureSource provider = new TextTextureSource(bannerText, mUiItemRequester);
        // The placeholder argument is null here, whereas album banner images pass the caller's
        // TextureRef.
        return new UiBannerMaterial(mDefaults, provider, null);
    }

    public UiLayerDrawable createRemarkTextDrawable(final String text) {
        return createUiItemDrawable(new UiItemTextureSource.UiItemTextureSourceListener() {
            @Override
            public boolean onUiItemRequest(UiTextureSource uiTextureSource,
                    UiItemRequester uiItemRequester, UiTextureSource.Listener listener) {
                // Null or empty text returns false and skips the texture request, because
                // TextUtils.isEmpty covers both cases.
                if (TextUtils.isEmpty(text)) {
                    return false;
                }

                uiItemRequester.requestPredictiveCaptureRemarkTextTexture(
                        uiTextureSource, text, listener);

                return true;
            }
        });
    }

    public UiLayerDrawable createTextDrawable(final String text, final int iconResId,
            final int textAppearanceId, final int textMarginHorizontal) {

        return createUiItemDrawable(new UiItemTextureSource.UiItemTextureSourceListener() {
            @Override
            public boolean onUiItemRequest(UiTextureSource uiTextureSource,
                    UiItemRequester uiItemRequester, UiTextureSource.Listener listener) {
                // Same empty-text guard as the remark drawable. The icon, appearance and margin
                // are forwarded unchanged to the requester.
                if (TextUtils.isEmpty(text)) {
                    return false;
                }

                uiItemRequester.requestPredictiveCaptureInfoTexture(
                        uiTextureSource, text, iconResId, textAppearanceId, textMarginHorizontal,
                        listener);

                return true;
            }
        });
    }

    public UiLayerDrawable createBorderDrawable(final int pxWidth, final int pxHeight,
            final int borderColorId, final int borderWidthPx) {
        return createUiItemDrawable(new UiItemTextureSource.UiItemTextureSourceListener() {
            @Override
            public boolean onUiItemRequest(UiTextureSource uiTextureSource,
                    UiItemRequester uiItemRequester, UiTextureSource.Listener listener) {
                // No input is checked here, so the border request is always made and always
                // reports true.
                uiItemRequester.requestPredictiveCaptureBorderTexture(
                        uiTextureSource, pxWidth, pxHeight, listener, borderColorId, borderWidthPx);

                return true;
            }
        });
    }

    /**
     * Shared builder for the requester-backed drawables, which pairs a simple material and
     * geometry. Every result is typed TEXT, including the border.
     */
    private UiLayerDrawable createUiItemDrawable(
            final UiItemTextureSource.UiItemTextureSourceListener uiItemTextureSourceListener) {
        UiItemTextureSource provider = new UiItemTextureSource(mUiItemRequester,
                uiItemTextureSourceListener);
        UiSimpleMaterial material = new UiSimpleMaterial(mDefaults, provider);
        UiSimpleGeometry geo = new UiSimpleGeometry(mDefaults);

        return new UiLayerDrawable(UiDrawable.Type.TEXT, geo, material, mDefaults);
    }

    public BannerDrawable createBannerDefaultDrawable() {
        UiImageQuadGeometry geo = new UiImageQuadGeometry(mDefaults);
        // The texture comes from the library by the name given in the material resources, and it
        // gets the same fade and parallax effects as album banner images.
        String bannerDefaultTextureName =
                mDefaults.getMaterialResources().getBannerDefaultTextureName();
        LibraryTextureSource provider = new LibraryTextureSource(
                mDefaults, bannerDefaultTextureName);
        UiBannerMaterial material = new UiBannerMaterial(mDefaults, provider, null);

        UiLayerDrawable uiDrawable = new UiLayerDrawable(UiDrawable.Type.IMAGE, geo, material, mDefaults);
        applyBannerImageEffects(uiDrawable);
        BannerDrawable bannerDrawable = new BannerDrawable(uiDrawable);
        // Default banners have no album item behind them, so the id is fixed at 0.
        bannerDrawable.setId(0L);
        return bannerDrawable;
    }

    public ViewDrawable createInteractiveView(View view, float width) {
        // Only this overload passes drawWidth true, so the given width reaches UiViewGeometry. The
        // others pass 0 and false, which selects the width-less geometry constructor.
        return createInteractiveView(view, width, true, null);
    }

    public ViewDrawable createInteractiveView(View view) {
        return createInteractiveView(view, 0, false, null);
    }

    public ViewDrawable createInteractiveView(int layoutId,
            UiGeometry.UiGeometryUpdateListener listener) {
        return createInteractiveView(layoutId, 0, false, listener);
    }

    public BannerDrawable createDefaultFavoriteBannerDrawable() {
        // create texturesource
        UiItemTextureSource textureSource = new UiItemTextureSource(
                mUiItemRequester, new UiItemTextureSource.UiItemTextureSourceListener() {
            @Override
            public boolean onUiItemRequest(UiTextureSource uiTextureSource,
                    UiItemRequester uiItemRequester, UiTextureSource.Listener listener) {
                // The texture comes from the requester's default favorite banner call. The request
                // always reports true.
                uiItemRequester.requestDefaultFavoriteBannerTexture(uiTextureSource, listener);
                return true;
            }
        });
        return getBannerDrawable(textureSource);
    }

    public BannerDrawable createDefaultRecommendBannerDrawable() {
        // create texturesource
        UiItemTextureSource textureSource = new UiItemTextureSource(
                mUiItemRequester, new UiItemTextureSource.UiItemTextureSourceListener() {
            @Override
            public boolean onUiItemRequest(UiTextureSource uiTextureSource,
                    UiItemRequester uiItemRequester, UiTextureSource.Listener listener) {
                uiItemRequester.requestDefaultRecommendBannerTexture(uiTextureSource, listener);
                return true;
            }
        });
        return getBannerDrawable(textureSource);
    }

    /**
     * Unlike createBannerDefaultDrawable and album banners, no fade or parallax effects are added
     * to this single image layer.
     */
    private BannerDrawable getBannerDrawable(UiItemTextureSource textureSource) {
        // create material
        UiBannerMaterial material = new UiBannerMaterial(mDefaults, textureSource, null);

        // create geometry
        UiImageQuadGeometry geo = new UiImageQuadGeometry(mDefaults);

        // create layerdrawable
        UiLayerDrawable uiDrawable = new UiLayerDrawable(UiDrawable.Type.IMAGE, geo, material, mDefaults);

        // create banner drawable
        BannerDrawable bannerDrawable = new BannerDrawable(uiDrawable);
        bannerDrawable.setId(0L);
        return bannerDrawable;
    }

    private UiLayerDrawable createBannerImage(AlbumItem item, TextureRef placeHolder) {
        UiImageQuadGeometry geo = new UiImageQuadGeometry(mDefaults);
        UiMaterial material = createBannerMaterial(item, placeHolder);
        UiLayerDrawable uiDrawable = new UiLayerDrawable(UiDrawable.Type.IMAGE, geo, material, mDefaults);
        applyBannerImageEffects(uiDrawable);
        return uiDrawable;
    }

    private UiMaterial createBannerMaterial(AlbumItem item, TextureRef placeHolder) {
        final UiTextureSource provider;
        // Non-video or non-local items use an animated source if the image provider supports
        // animation for the item, else a still preview. A local HDR video gets a still preview,
        // and any other local video gets VideoTextureSource. For example, a remote video takes the
        // first branch and never plays as video.
        if (item.getMediaType() != MediaType.VIDEO || !item.isLocal()) {
            if (mDefaults.getImageProvider().supportsAnimation(item)) {
                provider = new AnimatedImageTextureSource(item, mDefaults);
            } else {
                provider = new AlbumItemPreviewTextureSource(item, mDefaults,
                        sBannerSingleQuality);
            }
        } else if (item.isHdr()) {
            provider = new AlbumItemPreviewTextureSource(item, mDefaults, sBannerSingleQuality);
        } else {
            provider = new VideoTextureSource(item, mDefaults);
        }

        return new UiBannerMaterial(mDefaults, provider, placeHolder);
    }

    private UiViewMaterial createInteractiveViewMaterial(View view, SceneNode parent) {
        ViewTextureSource provider = new ViewTextureSource(view, mDefaults);
        ViewHost viewHost = mDefaults.getViewHost();
        // When there is no view host, registration is skipped but the material is still built.
        if (viewHost != null){
          viewHost.add(provider, parent);
        }
        return new UiViewMaterial(mDefaults, provider);
    }

    private void applyBannerImageEffects(UiLayerDrawable uiDrawable) {
        uiDrawable.addEffect(new FadeBottomImageEffect(
                uiDrawable, mRatioBannerOverlap, mEndFadeTex, mFadeAmount));
        uiDrawable.addEffect(new ParallaxEffect(PARALLAX_FACTOR_VS_GRID, uiDrawable));
    }

    private ViewDrawable createInteractiveView(int layoutId, float width, boolean drawWidth,
            UiGeometry.UiGeometryUpdateListener listener) {
        Context context = mContext;
        // Inflates with a context for the physical display when the display is scalable, else with
        // the factory's context. The view is inflated without a parent.
        if (ScalableDisplayUtils.hasScalableDisplay(context)) {
            context = ScalableDisplayUtils.createContextForPhysicalDisplay(context);
        }
        View view = View.inflate(context, layoutId, null);

        return createInteractiveView(view, width, drawWidth, listener);
    }

    private ViewDrawable createInteractiveView(View view, float width, boolean drawWidth,
            UiGeometry.UiGeometryUpdateListener listener) {
        final UiViewGeometry uiViewGeometry;
        // drawWidth selects the geometry constructor, and width is ignored when it is false.
        if (drawWidth) {
            uiViewGeometry = new UiViewGeometry(mDefaults, width, listener);
        } else {
            uiViewGeometry = new UiViewGeometry(mDefaults, listener);
        }
        // The geometry is the parent node under which the view's texture source is added to the
        // view host.
        UiViewMaterial material = createInteractiveViewMaterial(view, uiViewGeometry);
        ViewDrawable drawable = new ViewDrawable(view, uiViewGeometry, material, mDefaults);
        RenderState state = drawable.getUiGeometry().getRenderState();
        state.setPolygonOffsetFillEnabled(true);
        // Units -3 is the most negative offset used here, so interactive views sit in front of
        // coplanar banner layers.
        state.setPolygonOffset(FACTOR, UNITS);

        return drawable;
    }

    public BannerServiceInfoDrawable createBannerInfo(int layoutId,
            View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        // The info view gets the info parallax factor and a scroll fade. The long-click listener
        // goes on its root view, and BannerServiceInfoDrawable puts the click listener on the
        // close button.
        ViewDrawable viewDrawable = createInteractiveView(layoutId, null);
        viewDrawable.addEffect(new ParallaxEffect(PARALLAX_INFO_FACTOR_VS_GRID, viewDrawable));
        viewDrawable.addEffect(new FadeScrollEffect(viewDrawable));

        viewDrawable.getView().setOnLongClickListener(longClickListener);
        BannerServiceInfoDrawable infoViewDrawable = new BannerServiceInfoDrawable(
                mDefaults, viewDrawable, clickListener);

        return infoViewDrawable;
    }

}
