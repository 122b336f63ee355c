/*
 * Builds Android Bitmaps from text or a View, and wraps text in scene nodes that display it as a
 * texture on a quad. Each text path measures a Paint's ascent, descent and advance to size the
 * bitmap, then draws at a baseline of the rounded ascent. generateText wraps one text bitmap in a
 * textured Quad and attaches a reader that can redraw the same bitmap on request.
 * generateShadowText renders the text three times at different shadow blur radii and packs their
 * alpha channels into the red, green and blue channels of one shadow texture. It draws the plain
 * text into a second texture of the same size and returns a ShadowText node whose update moves the
 * text along z and recolours the shadow material from that distance.
 */
package com.sonyericsson.scenicx.textureutils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.opengl.GLES20;
import android.view.View;
import android.view.View.MeasureSpec;

import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.graphicsdata.texture.BitmapTextureData;
import com.sonyericsson.scenic.graphicsdata.texture.BitmapTextureData.BitmapReader;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;

/**
 * Class for generating text.
 *
 */
public class TextGenerator {

	/**
	 * Renders a Bitmap text into a Bitmap.
	 *
	 * @param text The text.
	 * @param textSize Bitmap text size.
	 * @return The Bitmap.
	 */
	public static Bitmap renderText(String text,  int textSize) {
		// The white, left-aligned, anti-aliased paint is drawn onto a transparent background, so
		// only glyph pixels carry colour.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Align.LEFT);

		// Drawing at this y puts the top of the tallest glyph at row 0.
		float baseline = -paint.ascent(); // ascent() is negative

		float descent = paint.descent();

		// Ascent and descent are rounded up separately, and one extra row is added; ascent -18.5
		// and descent 4.2 give 19 + 5 + 1 = 25 rows. An empty string measures 0 wide, which
		// Bitmap.createBitmap rejects with an IllegalArgumentException.
		int bitmapHeight = (int) (Math.ceil(baseline) + Math.ceil(descent) + 1);
		int bitmapWidth = (int) Math.ceil(paint.measureText(text));

		/*
		 * The bitmap where the text is put.
		 */
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0x00000000);
		canvas.drawText(text, 0, (int) Math.ceil(baseline), paint);
		return bitmap;
	}

	/**
	 * Returns the bitmap texture for rendering the given view.
	 *
	 * @param view The view.
	 * @param width Bitmap width.
	 * @param height Bitmap height.
	 * @return The Bitmap.
	 */
	public static Bitmap renderView(View view, int width, int height) {
		/**
		 * The bitmap texture where the view is rendered.
		 */
		Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The EXACTLY specs force the view to measure at the bitmap size; measure must come before
		// layout, and layout before draw, or the view draws with stale or zero bounds.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * With centre alignment, the x passed to drawText is the horizontal midpoint of the text, so
	 * callers pass half the bitmap width.
	 */
	private static Paint getPaint(int size, int color) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(size);
		paint.setColor(Color.RED);
		paint.setTextAlign(Align.CENTER);
		return paint;
	}


	/**
	 * Creates a Bitmap text.
	 *
	 * @param text The text.
	 * @param size The text size.
	 * @return The Bitmap text.
	 */
	public static Bitmap renderShadowText(String text, int size) {
		Paint paint = getPaint(size, Color.RED);
		float baseline = -paint.ascent(); // ascent() is negative
		float descent = paint.descent();
		// The ten extra pixels in each dimension leave room for the shadow, which spreads past the
		// glyph outlines by its blur radius and offset.
		int width = (int) (Math.ceil(paint.measureText(text)) + 10);
		int height = (int) (Math.ceil(baseline) + Math.ceil(descent) + 10);

		float xPos = width * 0.5f;

		int shadowRadius = 3;
		float dx =1.0f, dy = 0.0f;
		// With a transparent text colour only the shadow layer is visible, so the result is a
		// black halo without visible glyphs.
		paint.setColor(Color.TRANSPARENT);
		paint.setShadowLayer(shadowRadius, dx, dy, Color.BLACK);

		Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);

		canvas.drawColor(0x00000000);
		canvas.drawText(text, xPos, (int) Math.ceil(baseline), paint);

		// The second pass shifts the shadow the other way, so the halo widens equally on both
		// sides of the centred text.
		paint.setShadowLayer(shadowRadius, -dx, dy, Color.BLACK);
		canvas.drawText(text, xPos, (int) Math.ceil(baseline), paint);

		return bitmap;
	}

	/**
	 * Draws at x 0 with the caller's paint. generateText and TextBitmapReader both call this, so
	 * the first bitmap and any re-read one are drawn the same way.
	 */
	private static Bitmap createBitmapText(String text, int width, int height, Config config,
			int ascent, int descent, Paint paint) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		canvas.drawColor(0x00000000);
		canvas.drawText(text, 0, ascent, paint);
		return bitmap;
	}


	/**
	 * Generates a text node from the given text.
	 *
	 * @param text      Text.
	 * @param size      Base size of the text.
	 * @param textSize  Size of the text in pixels
	 * @param program   The shader program.
	 * @return The text node.
	 */
	public static GeometryNode generateText(String text, float size, int textSize, ShaderProgram program) {
		Material material = new Material();
		material.setShader(program);
		material.setDiffuse(1.0f, 1.0f, 1.0f, 1.0f);

		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		paint.setColor(0xFFFFFFFF);
		paint.setTextAlign(Align.LEFT);

		// Both metrics are rounded up before summing, with no extra row as in renderText; ascent
		// -18.5 and descent 4.2 give 19 + 5 = 24 rows.
		int ascent = (int) Math.ceil(-paint.ascent());
		int descent = (int) Math.ceil(paint.descent());
		int w = (int) Math.ceil(paint.measureText(text));
		int h = ascent + descent;

		Bitmap bitmap = createBitmapText(text, w, h, Config.ARGB_8888, ascent, descent, paint);

		Texture texture = new Texture(GLES20.GL_TEXTURE_2D);

		// The reader gets the same arguments as the createBitmapText call above, so readBitmap
		// yields a bitmap of the same size and content.
		TextBitmapReader reader = new TextBitmapReader(text, w, h, Config.ARGB_8888, ascent, descent, paint);

		texture.setPropertiesFromBitmap(bitmap);
		texture.setData(new BitmapTextureData(bitmap, false, reader));
		material.addTexture("s_Texture", texture);

		float quadHeight = size;
		// The quad's height is fixed to size, and its width keeps the bitmap's aspect ratio; a
		// 120x24 bitmap with size 2 gives a 10x2 quad.
		float quadWidth = quadHeight * (float) bitmap.getWidth() /  (float) bitmap.getHeight();
		Quad quad = new Quad(quadWidth, quadHeight);


		GeometryNode textnode = new GeometryNode("text-textnode" + text);
		textnode.setMesh(quad);
		textnode.setMaterial(material);

		return textnode;
	}

	private static int[] getPixels(Bitmap bitmap) {
		// The stride is rowBytes/4, the row length in ints for 4-byte ARGB_8888 pixels. It can
		// exceed the width, so the array is sized by stride times height.
		int[] pixels = new int[bitmap.getHeight() *  (bitmap.getRowBytes()/4)];
		bitmap.getPixels(pixels, 0, bitmap.getRowBytes()/4, 0, 0, bitmap.getWidth(),  bitmap.getHeight());
		return pixels;
	}

	/**
	 * Reuses the caller's array, which must hold at least stride times height ints for this
	 * bitmap.
	 */
	private static int[] getPixels(Bitmap bitmap, int[] pixels) {
		bitmap.getPixels(pixels, 0, bitmap.getRowBytes()/4, 0, 0, bitmap.getWidth(),  bitmap.getHeight());
		return pixels;
	}

	private static void setPixels(Bitmap bitmap, int[] pixels) {
		bitmap.setPixels(pixels, 0, bitmap.getRowBytes()/4, 0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	/**
	 * Byte index 0 is the lowest 8 bits of the packed colour int (blue in Android's ARGB layout),
	 * and 3 is the highest (alpha). With inIndex 3 and outIndex 2, input 0x80FFFFFF ORs in
	 * 0x00800000. Because it ORs, the target byte must already be zero. The loop runs over
	 * outBuffer's length, so inBuffer must be at least as long.
	 */
	private static void copyChannel(int inIndex, int outIndex, int[] inBuffer, int[] outBuffer) {
		int inShift = 8 * inIndex;
		int outShift = 8 * outIndex;
		for (int i = 0; i < outBuffer.length; i++) {
			int gray = (inBuffer[i] >>> inShift) & 0xff;
			outBuffer[i] |= gray << outShift;
		}
	}

	/**
	 * Generates a shadow text node from the given text.
	 * @param text The title text.
	 * @param size Text size in pixels.
	 * @param shadowProgram The shader program for the shadow.
	 * @param textProgram The shader program for the text.
	 * @return The text node.
	 */
	public static ShadowText generateShadowText(String text, int size,
			ShaderProgram shadowProgram, ShaderProgram textProgram) {
		GeometryNode geomShadow = new GeometryNode("text-shadownode-" + text);
		GeometryNode geomText = new GeometryNode("text-textnode" + text);

		Material matShadow = new Material();
		matShadow.setDiffuse(1.0f, 1.0f, 1.0f, 1.0f);
		matShadow.setShader(shadowProgram);
		Material matText = new Material();
		matText.setShader(textProgram);
		matText.setDiffuse(1.0f, 1.0f, 1.0f, 1.0f);

		geomShadow.setMaterial(matShadow);
		geomText.setMaterial(matText);

		Paint paint = getPaint(size, Color.RED);

		float baseline = -paint.ascent(); // ascent() is negative
		float descent = paint.descent();
		// This is the same padded size as renderShadowText. All three blur bitmaps and the
		// combined bitmap share it, so their pixel arrays line up index for index.
		int widthI  = (int) (Math.ceil(paint.measureText(text)) + 10);
		int heightI = (int) (Math.ceil(baseline) + Math.ceil(descent) + 10);
		float textY = (float) Math.ceil(baseline);

		int color = Color.WHITE;
		// blurBitmap changes this paint's colour and shadow layer, but it sets both again before
		// every draw.
		Bitmap bm0 = blurBitmap(6.5f, text, color, widthI, heightI, textY, paint);
		Bitmap bm1 = blurBitmap(4.0f, text, color, widthI, heightI, textY, paint);
		Bitmap bm2 = blurBitmap(0.5f, text, color, widthI, heightI, textY, paint);
		Bitmap bitmap = Bitmap.createBitmap(widthI, heightI, Config.ARGB_8888);

		// apixels starts all zero, which the OR in copyChannel relies on.
		int[] apixels = new int[bitmap.getHeight() * (bitmap.getRowBytes()/4)];
		int[] rpixels = getPixels(bm0);
		// The widest blur's alpha goes to red, the medium blur's to green and the narrowest blur's
		// to blue.
		copyChannel(3, 2, rpixels, apixels);
		// rpixels has already been copied, so its array is refilled for the next bitmap; bpixels
		// reuses it again below.
		int[] gpixels = getPixels(bm1, rpixels);
		copyChannel(3, 1, gpixels, apixels);
		int[] bpixels = getPixels(bm2, gpixels);
		copyChannel(3, 0, bpixels, apixels);

		// Make the last, fourth channel white
		for (int i = 0; i < bpixels.length; i++) {
			// Filling with 0xFFFFFFFF and copying byte 3 sets every combined pixel's alpha to
			// 0xFF, so the blur widths are carried only in RGB.
			bpixels[i] = 0xFFFFFFFF;
		}
		copyChannel(3, 3, bpixels, apixels);
		setPixels(bitmap, apixels);

		Texture texture = new Texture(GLES20.GL_TEXTURE_2D);
		texture.setBitmap(bitmap);
		matShadow.addTexture("s_Texture", texture);
		// The quad is 1 wide, with height from the aspect ratio; a 130x34 bitmap gives 1 x about
		// 0.26.
		Quad quad = new Quad(1.0f, 1.0f * (float) bitmap.getHeight() / (float) bitmap.getWidth());

		geomShadow.setMesh(quad);

		// A fresh paint of the same size gives the same metrics, so this texture, and its quad,
		// match the shadow's. It also carries no shadow layer left by blurBitmap.
		Paint textPaint = getPaint(size, Color.RED);
		float ascent = -textPaint.ascent(); // ascent() is negative
		float tdescent = textPaint.descent();
		int textureW  = (int) (Math.ceil(textPaint.measureText(text)) + 10);
		int textureH = (int) (Math.ceil(ascent) + Math.ceil(tdescent) + 10);

		Bitmap textBitmap = Bitmap.createBitmap(textureW, textureH, Config.ARGB_8888);

		Canvas canvas = new Canvas(textBitmap);

		canvas.drawColor(0x00000000);

		textPaint.setColor(Color.RED);
		float dx = 0.0f, dy = 1.0f;
		// In Android a shadow radius of 0 removes the shadow layer, so the text is drawn as plain
		// red glyphs.
		textPaint.setShadowLayer(0.0f, dx, dy, Color.RED);
		float xPos = textureW * 0.5f;
		canvas.drawText(text, xPos, (int) Math.ceil(ascent), textPaint);

		Texture textTexture = new Texture(GLES20.GL_TEXTURE_2D);
		textTexture.setBitmap(textBitmap);
		matText.addTexture("s_Texture", textTexture);
		Quad quadText = new Quad(1.0f, 1.0f * (float) textBitmap.getHeight() / (float) textBitmap.getWidth());

		geomText.setMesh(quadText);

		return new ShadowText("ShadowText-" + text, geomShadow, geomText, matShadow, matText);
	}

	private static Bitmap blurBitmap(float blurRadius, String text, int color, int width, int height, float baseline, Paint paint) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0x00000000);
		paint.setColor(Color.TRANSPARENT);
		float xPos = width * 0.5f;
		paint.setShadowLayer(blurRadius, 1.0f, 0.0f, color);
		canvas.drawText(text, xPos, baseline, paint);

		paint.setShadowLayer(blurRadius, -1.0f, 0.0f, color);
		canvas.drawText(text, xPos, baseline, paint);
		return bitmap;
	}

	/**
	 * ShadowText.
	 */
	public static class ShadowText extends SceneNode {

		/**
		 * The current offset of the text node along mZ; setDistance also derives the shadow colour
		 * from it.
		 */
		private float mDistance;
    	private final Vector3 mZ = new Vector3(0.0f, 0.0f, 1.0f);
    	private Material mMatShadow;
    	private GeometryNode mGeomText;

    	/**
    	 * testLoop is the direction: 1 increases mDistance, -1 decreases it. testLoopMax is both
    	 * the upper bound and the divisor in getShadowFactor.
    	 */
    	private int testLoop = 1;
    	private float testLoopMax = 2.0f;

    	public ShadowText(String id, GeometryNode geomShadow, GeometryNode geomText,
    			Material matShadow, Material matText) {
    		super(id);

    		mZ.normalize();

    		mGeomText = geomText;
    		mMatShadow = matShadow;

    		addChild(geomShadow);
    		addChild(geomText);

    		// The node starts at 0, below the 0.01 floor that update uses.
    		setDistance(0.0f);
    	}

    	@Override
	    protected void update(long time, float deltaTime) {

    		// Each call steps by 0.05 whatever deltaTime is, so the speed follows the call rate.
    		// It clamps at testLoopMax and flips direction on the next call, and likewise clamps
    		// at 0.01. Going from 0 to 2.0 takes 40 calls.
    		if (testLoop == 1) {
    			if (mDistance >= testLoopMax) {
    				testLoop = -1;
    			} else {
    				setDistance(mDistance + 0.05f);
    				if (mDistance >= testLoopMax) {
    					setDistance(testLoopMax);
    				}
    			}
    		} else if (testLoop == -1) {
    			if (mDistance <= 0.01f) {
    				testLoop = 1;
    			} else {
    				setDistance(mDistance - 0.05f);
    				if (mDistance <= 0.01f) {
    					setDistance(0.01f);
    				}
    			}
    		}
    	}

    	private float getShadowFactor(float d) {
    		// Computes sin(d/2)/sin(1) clamped to [0,1]: d 2 gives 1, d 1 gives about 0.57, and d
    		// 0.01 gives about 0.006.
    		return Math.min(Math.max((float)(Math.sin(d/testLoopMax)/Math.sin(1.0)), 0.0f), 1.0f);
    	}

    	/**
    	 * Sets distance.
    	 * @param distance
    	 */
    	public void setDistance(float distance) {
    		mDistance = distance;
    		// Resetting to identity first makes the translation replace the old offset instead of
    		// adding to it.
    		mGeomText.getTransform().setIdentity();
    		mGeomText.getTransform().translate(mZ.x*mDistance, mZ.y*mDistance, mZ.z*mDistance);

    		final float shadowFactor = getShadowFactor(distance);
    		final float shadowInv = 1.0f - shadowFactor;
    		float red;
    		float green;
    		float blue;
    		float alpha;

    		// At distance 2, shadowInv is 0, which falls in the last band: red 0.1 and alpha 0.1.
    		// At distance 0.01, shadowInv is about 0.994, so p is about 0.99: green about 0.01,
    		// blue about 0.99, alpha 1.
    		if (shadowInv > 0.75f) {
    			float p = (shadowInv-0.75f)/0.25f * 0.5f + 0.5f;
    			red = 0.0f;
    			green = 1.0f - p;
    			blue = p;
    		} else if (shadowInv > 0.5f) {
    			float p = (shadowInv-0.5f)/0.25f * 0.5f;
    			red = 0.0f;
    			green = 1.0f-p;
    			blue = p;
    		}  else if (shadowInv > 0.25f) {
    			float p = (shadowInv-0.25f)/0.25f;
    			red = 1.0f-p;
    			green = p;
    			blue = 0.0f;
    		} else {
    			float p = Math.min(1.0f, (shadowInv) / 0.25f + 0.1f);
    			red = p;
    			green = 0.0f;
    			blue = 0.0f;
    		}
    		// Alpha rises with shadowInv and is capped at 1, with 0.1 at shadowInv 0. The diffuse
    		// alpha is 0, so only the ambient colour carries it.
    		alpha = Math.min(1.0f, (float)(Math.sin(shadowInv)/Math.sin(1.0)) + 0.1f);
    		mMatShadow.setAmbient(1.0f, 1.0f, 1.0f, alpha);
    		mMatShadow.setDiffuse(red, green, blue, 0.0f);
    	}
    }

	/**
	 * Stores every argument to createBitmapText so readBitmap can redraw the text bitmap on
	 * request. The Paint is kept by reference, so changes made to it later show up in later reads.
	 */
	private static class TextBitmapReader implements BitmapReader {

		private String mText;
		private int mW;
		private int mH;
		private Config mConfig;
		private int mAscent;
		private int mDescent;
		private Paint mPaint;

		public TextBitmapReader(String text, int w, int h, Config config, int ascent, int descent, Paint paint) {
			mText = text;
			mW = w;
			mH = h;
			mConfig = config;
			mAscent = ascent;
			mDescent = descent;
			mPaint = paint;
		}

		@Override
		public Bitmap readBitmap() {
			return TextGenerator.createBitmapText(mText, mW, mH, mConfig, mAscent, mDescent, mPaint);
		}


	}
}
