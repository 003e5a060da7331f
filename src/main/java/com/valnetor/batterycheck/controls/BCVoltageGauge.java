/*
 * Draws a round battery voltage dial as an Android view, with coloured voltage bands, title and
 * caption text, a digital readout and an animated needle. All geometry lives in a unit square that
 * is scaled by the view width at draw time, and onMeasure keeps the view square so that one scale
 * fits both axes. buildBackBuffer renders the static layers once into an off-screen bitmap; it
 * runs on size change, on setValue when the needle is hidden, and on every needle frame. onDraw
 * copies that bitmap and then draws the needle on top. setValue stores the readout text, clamps
 * the needle target to minScale..maxScale and invalidates; each onDraw then calls animateDial,
 * which moves currentValue toward targetValue and invalidates again until the two meet.
 */
package com.valnetor.batterycheck.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valnetor.batterycheck.DialAttrs;
import com.valnetor.batterycheck.R;
import com.valnetor.batterycheck.util.AppState;

@SuppressLint("Recycle")
public final class BCVoltageGauge extends View {
	private static final String TAG = BCVoltageGauge.class.getSimpleName();
	
	private boolean needleEnabled = false;
	private boolean progressEnabled = false;
	private boolean bandsEnabled = false;
	/**
	 * Fourteen segments over a full circle set angleStep; the 7..17 scale uses ten of them, about
	 * 257° of arc, which leaves a gap at the bottom of the dial.
	 */
	private int segments = 14;
	private int tickMinor = 1;
	private int tickMajor = 1;
	private int dialColor = 0x9FFF0000;
	/**
	 * The value drawn straight up: valueToAngle returns 0 here, which is the needle path's
	 * unrotated direction.
	 */
	private int referenceValue = 12;
	private int minScale = 7;
	private int maxScale = 17;
	/**
	 * Canvas degrees, with 0 at three o'clock and increasing clockwise; readAttributes fills these
	 * in.
	 */
	private float minAngle = 0;
	private float maxAngle = 0;
	private int targetColor = 0x9FDC143C;
	
	/**
	 * These initializers copy the fields declared above them, so the default bands are red 7..11,
	 * yellow 11..12 and green 12..15, each starting where the previous one ends.
	 */
	private int redStartValue = minScale;
	private int redEndValue = 11;
	private float redStartAngle = 0;
	private float redEndAngle = 0;
	private int bandColorA = 0x9FFF8800;
	private int yellowStartValue = redEndValue;
	private int yellowEndValue = 12;
	private float yellowStartAngle = 0;
	private float yellowEndAngle = 0;
	private int bandColorB = 0x9F0D7B3E;
	private int greenStartValue = yellowEndValue;
	private int greenEndValue = 15;
	private float greenStartAngle = 0;
	private float greenEndAngle = 0;
	
	private String valueText = "";
	private String captionText = "";
	private String titleText = "";
	
	/**
	 * About 25.71 degrees per volt, computed once from the initial segments value.
	 */
	private final float angleStep = 360.0f / segments;
	
	/**
	 * Stays false until setValue or a restored state sets it; drawNeedle and drawProgress draw
	 * nothing before that.
	 */
	private boolean dialInitialized = false;
	
	// Current dial value (same as current needle value)
	private float currentValue = referenceValue;

	// Desired dial value (needle slowly goes from currentValue to targetValue)
	private float targetValue = referenceValue;

	// Used for calculating dial speed and acceleration
	private float dialVelocity = 0;
	private float dialAcceleration = 0;
	/**
	 * -1 means no animation step has a time stamp yet; animateDial then only stamps the time, so
	 * the first real step gets a near-zero delta.
	 */
	private long lastDialMoveTime = -1;
	
	// Internal bitmap rendering engine
	private Bitmap backBuffer;
	private Paint bitmapPaint;
	
	// Face and rim
	private Paint facePaint;
	
	private Paint rimPaint;

	// Dial markings
	private Paint scalePaint;

	// Value band paints
	private Paint redBandPaint;
	private Paint yellowBandPaint;
	private Paint greenBandPaint;
	private Paint shadowBandPaint;
	
	private Paint targetPaint;
	private Paint yellowProgressPaint;
	private Paint greenProgressPaint;
	private Paint targetShadowPaint;
	
	private Paint facePatternPaint;
	
	// Bitmap for gauge pattern
	private Bitmap faceBitmap;
	private Bitmap redBitmap;
	private Bitmap yellowBitmap;
	private Bitmap greenBitmap;
	
	// Glossy reflections
	private Paint glossPaint;

	// Needle and hub
	private Paint needlePaint;
	private Path needlePath;
	private Paint pivotPaint;
	
	// Text paths and paints
	private Path titlePath;
	private Path captionPath;
	private Path innerArcPath;
	private Paint titlePaint;
	private Paint captionPaint;
	
	// Digital value readout
	private Paint valuePaint;
	
	// Canvas bounds
	private RectF faceRect;
	private RectF outerRect;
	
	private RectF ringRect;
	private RectF bandRect;
	private RectF progressRect;
	private RectF labelRect;
	private RectF innerArcRect;

	/**
	 * Every constructor goes through readAttributes, which also builds all paints and paths, so
	 * the view can draw as soon as it is constructed.
	 */
	public BCVoltageGauge(Context context) {
		super(context);
		
		readAttributes(context, null);
	}

	public BCVoltageGauge(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		
		readAttributes(context, attributeset);
	}

	public BCVoltageGauge(Context context, AttributeSet attributeset, int i) {
		super(context, attributeset, i);
		
		readAttributes(context, attributeset);
	}

	/**
	 * Degrees away from straight up, without the -90 canvas offset: 14 gives (14 - 12) * 25.71 ≈
	 * 51.4 and 7 gives ≈ -128.6. Arc callers add -90 themselves; drawNeedle uses the result as is
	 * because its path already points up.
	 */
	private float valueToAngle(float value) {
		return (((value - referenceValue) / 1.0f) * angleStep);
	}

   /**
    * EXACTLY and AT_MOST both take the offered size as it is; only an unconstrained spec falls
    * back to the 250 px preferred size.
    */
   private int resolveDimension(int mode, int size) {
        switch (mode) {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                return size;
            case MeasureSpec.UNSPECIFIED:
            default:
                return getPreferredSize();
        }
	}

	/**
	 * Builds all geometry in a unit square (0..1 on both axes) that buildBackBuffer and onDraw
	 * later scale by the view width. Each rect is faceRect (0.02..0.98) inset by its margin, which
	 * gives concentric rings; for example bandRect spans 0.14..0.86 and labelRect spans
	 * 0.32..0.68.
	 */
	private void initDrawables() {
		final float valueStrokeWidth = 0.1f;
		final float labelMargin = 0.3f;
		final float ringMargin = 0.1f;
		final float outerMargin = 0.02f;
		final float bandMargin = 0.12f;
		final float innerArcMargin = 0.2f;
		
		outerRect = new RectF(0, 0, 1, 1);
		faceRect = new RectF();
		faceRect.set(outerRect.left + outerMargin, outerRect.top + outerMargin,
				     outerRect.right - outerMargin, outerRect.bottom - outerMargin);

		ringRect = new RectF();
		ringRect.set(faceRect.left + ringMargin, faceRect.top + ringMargin,
				     faceRect.right - ringMargin, faceRect.bottom - ringMargin);
		
		bandRect = new RectF();
		bandRect.set(faceRect.left + bandMargin, faceRect.top + bandMargin,
				     faceRect.right - bandMargin, faceRect.bottom - bandMargin);
		
		progressRect = new RectF();
		progressRect.set(faceRect.left + 0.285f, faceRect.top + 0.285f,
				     faceRect.right - 0.285f, faceRect.bottom - 0.285f);
		
		innerArcRect = new RectF();
		innerArcRect.set(faceRect.left + innerArcMargin, faceRect.top + innerArcMargin,
				     faceRect.right - innerArcMargin, faceRect.bottom - innerArcMargin);
		
		labelRect = new RectF();
		labelRect.set(faceRect.left + labelMargin, faceRect.top + labelMargin,
				      faceRect.right - labelMargin, faceRect.bottom - labelMargin);
		
		// Load some bitmaps for pattern drawing
		
		faceBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.face);
		redBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.red);
		yellowBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.yellow);
		greenBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.green);
		
		// Scaling by the inverse bitmap size stretches one copy of each bitmap over the whole unit
		// square, so once the canvas is scaled it covers the dial exactly once at any view size.
		BitmapShader faceShader = new BitmapShader(faceBitmap, BitmapShader.TileMode.MIRROR, BitmapShader.TileMode.MIRROR);
		Matrix faceMatrix = new Matrix();
		faceMatrix.setScale(1f / faceBitmap.getWidth(), 1f / faceBitmap.getHeight());
		faceShader.setLocalMatrix(faceMatrix);
		
		BitmapShader redShader = new BitmapShader(redBitmap, BitmapShader.TileMode.MIRROR, BitmapShader.TileMode.MIRROR);
		Matrix redMatrix = new Matrix();
		redMatrix.setScale(1f / redBitmap.getWidth(), 1f / redBitmap.getHeight());
		redShader.setLocalMatrix(redMatrix);
		
		BitmapShader yellowShader = new BitmapShader(yellowBitmap, BitmapShader.TileMode.MIRROR, BitmapShader.TileMode.MIRROR);
		Matrix yellowMatrix = new Matrix();
		yellowMatrix.setScale(1f / yellowBitmap.getWidth(), 1f / yellowBitmap.getHeight());
		yellowShader.setLocalMatrix(yellowMatrix);

		BitmapShader greenShader = new BitmapShader(greenBitmap, BitmapShader.TileMode.MIRROR, BitmapShader.TileMode.MIRROR);
		Matrix greenMatrix = new Matrix();
		greenMatrix.setScale(1f / greenBitmap.getWidth(), 1f / greenBitmap.getHeight());
		greenShader.setLocalMatrix(greenMatrix);
		
		// Load the bold typeface
		
		Typeface robotoBoldTypeface = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Bold.ttf");

		// Create paints in the order to be drawn...
		
		// Gloss paint
		final int glossColor = 0x50000500;
		final float glossIntensity = 0.96f;
		
		glossPaint = new Paint();
		// Centred on the dial with radius 0.48, the gradient stays fully transparent out to 96% of
		// that radius and then darkens to glossColor by 99%. Only a thin ring at the face edge is
		// shaded.
		glossPaint.setShader(new RadialGradient(0.5f, 0.5f, faceRect.width() / 2, new int[] {
				0x00000000, 0x00000500, glossColor }, new float[] { glossIntensity, glossIntensity, 0.99f }, Shader.TileMode.MIRROR));
		glossPaint.setStyle(Paint.Style.FILL);

		// Default face
		facePaint = new Paint();
        facePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        final int lightFaceColor = Color.rgb(240, 245, 240);
		final int darkFaceColor = Color.rgb(48, 49, 48);
        
		// Runs from (0.4, 0) to (0.6, 1): light at the top and dark at the bottom, with a slight
		// diagonal.
		facePaint.setShader(new LinearGradient(0.4f, 0, 0.6f, 1, lightFaceColor, darkFaceColor, Shader.TileMode.CLAMP));

		// Rim - a stroke around the default face
		rimPaint = new Paint();
		rimPaint.setAntiAlias(true);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setColor(Color.argb(0x4F, 0x33, 0x36, 0x33));
		rimPaint.setStrokeWidth(0.01f);
		
		// Face texture pattern
		facePatternPaint = new Paint();
		facePatternPaint.setFilterBitmap(true);
		facePatternPaint.setStyle(Paint.Style.FILL);
		facePatternPaint.setShader(faceShader);
		
		// Scale paint
		scalePaint = new Paint();
		scalePaint.setStyle(Paint.Style.STROKE);
		scalePaint.setColor(0xCFFFFFFF);
		scalePaint.setStrokeWidth(0.006f);
		scalePaint.setAntiAlias(true);
		scalePaint.setTextSize(0.06f);
		scalePaint.setTypeface(Typeface.SANS_SERIF);
		scalePaint.setTextScaleX(0.75f);
		scalePaint.setTextAlign(Paint.Align.CENTER);
		
		// Red band paint
		redBandPaint = new Paint();
		redBandPaint.setStyle(Paint.Style.STROKE);
		redBandPaint.setStrokeWidth(valueStrokeWidth);
		redBandPaint.setAntiAlias(true);
		redBandPaint.setShader(redShader);
		
		// Yellow band paint
		yellowBandPaint = new Paint();
		yellowBandPaint.setStyle(Paint.Style.STROKE);
		yellowBandPaint.setStrokeWidth(valueStrokeWidth);
		yellowBandPaint.setAntiAlias(true);
		yellowBandPaint.setShader(yellowShader);

		// Green band paint
		greenBandPaint = new Paint();
		greenBandPaint.setStyle(Paint.Style.STROKE);
		greenBandPaint.setStrokeWidth(valueStrokeWidth);
		greenBandPaint.setAntiAlias(true);
		greenBandPaint.setShader(greenShader);

		// Shadow band paint
		shadowBandPaint = new Paint();
		shadowBandPaint.setStyle(Paint.Style.STROKE);
		shadowBandPaint.setColor(0xCFF8F8F8);
		shadowBandPaint.setStrokeWidth(valueStrokeWidth);
		shadowBandPaint.setAntiAlias(true);
		// A light track with an up-left shadow; drawBands paints it over the whole scale before
		// the coloured bands cover parts of it.
		shadowBandPaint.setShadowLayer(0.005f, -0.002f, -0.002f, 0x7F000000);
		
		// Target value paint
		targetPaint = new Paint();
		targetPaint.setStyle(Paint.Style.STROKE);
		targetPaint.setColor(targetColor);
		targetPaint.setStrokeWidth(valueStrokeWidth);
		targetPaint.setAntiAlias(true);

		// Yellow progress paint
		yellowProgressPaint = new Paint();
		yellowProgressPaint.setStyle(Paint.Style.STROKE);
		yellowProgressPaint.setStrokeWidth(0.075f);
		yellowProgressPaint.setAntiAlias(true);
		yellowProgressPaint.setShader(yellowShader);
		
		// Green progress paint
		greenProgressPaint = new Paint();
		greenProgressPaint.setStyle(Paint.Style.STROKE);
		greenProgressPaint.setStrokeWidth(0.2f);
		greenProgressPaint.setAntiAlias(true);
		greenProgressPaint.setShader(greenShader);
		
		// Target value shadow paint
		targetShadowPaint = new Paint();
		targetShadowPaint.setStyle(Paint.Style.STROKE);
		targetShadowPaint.setColor(0xCFF8F8F8);
		targetShadowPaint.setStrokeWidth(0.2f);
		targetShadowPaint.setAntiAlias(true);
		targetShadowPaint.setShadowLayer(0.005f, -0.002f, -0.002f, 0x7F000000);
		
		// Title paint
		titlePaint = new Paint();
		titlePaint.setColor(Color.WHITE);
		titlePaint.setAntiAlias(true);
		titlePaint.setTypeface(robotoBoldTypeface);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		// Size 1 means one whole unit; drawLabels shrinks the text with canvas.scale before
		// drawText (0.08 for the units label, 0.12 for the value) instead of through the paint.
		titlePaint.setTextSize(1f);
		titlePaint.setTextScaleX(0.85f);
		titlePaint.setLinearText(true);
		
		// Caption label paint
		captionPaint = new Paint();
		captionPaint.setColor(Color.WHITE);
		captionPaint.setAntiAlias(true);
		captionPaint.setTypeface(Typeface.DEFAULT_BOLD);
		captionPaint.setTextAlign(Paint.Align.CENTER);
		captionPaint.setTextSize(0.06f);
		captionPaint.setTextScaleX(0.9f);
		
		// Main value label paint
		valuePaint = new Paint();
		valuePaint.setColor(Color.WHITE);
		valuePaint.setAntiAlias(true);
		valuePaint.setTypeface(robotoBoldTypeface);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setTextSize(1f);
		valuePaint.setTextScaleX(0.8f);
		valuePaint.setLinearText(true);
		
		// Needle paint
        needlePaint = new Paint();
        needlePaint.setAntiAlias(true);
        needlePaint.setColor(0x9FFFFFFF);
        needlePaint.setShadowLayer(0.01f, -0.005f, -0.005f, 0x7F000000);
        needlePaint.setStrokeWidth(0.005f);
        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Pivot paint (hub)
        pivotPaint = new Paint();
        pivotPaint.setAntiAlias(true);
        pivotPaint.setColor(0xFFFF3F3C);
        pivotPaint.setStyle(Paint.Style.FILL);
        
        // Bitmap drawing paint
        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        
		// Define drawing paths for other paints
        
        titlePath = new Path();
        // Starting at 180° and sweeping 180° clockwise traces the upper half from left to right,
        // so text placed on it reads upright across the top.
        titlePath.addArc(labelRect, 180, 180);

        captionPath = new Path();
        captionPath.addArc(innerArcRect, 180, 180);
        
        innerArcPath = new Path();
        innerArcPath.addArc(innerArcRect, -180, -180);
        
        // Needle in its unrotated pose, pointing straight up. It is a spike that tapers from 0.02
        // wide at a short tail (y 0.6, just below the centre) to 0.004 wide at a tip near y 0.1,
        // plus a hub circle of radius 0.025. drawNeedle rotates it about (0.5, 0.5).
        needlePath = new Path();
        needlePath.moveTo(0.5f, 0.6f);
        needlePath.lineTo(0.49f, 0.593f);
        needlePath.lineTo(0.498f, 0.099999994f);
        needlePath.lineTo(0.502f, 0.099999994f);
        needlePath.lineTo(0.51f, 0.593f);
        needlePath.lineTo(0.5f, 0.6f);

        needlePath.addCircle(0.5f, 0.5f, 0.025f, Path.Direction.CW);
	}
	
	/**
	 * Reads styled attributes only when an AttributeSet is given, but always derives the angles
	 * and builds the drawables afterwards, so a gauge created in code still gets the default 7..17
	 * layout.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		if (context != null && attrs != null) {
			TypedArray attributeArray = context.obtainStyledAttributes(attrs, DialAttrs.Dial);
			
			// Attributes are fetched by position in DialAttrs.Dial; when one is absent, the
			// field's current value is kept as the default.
			bandsEnabled = attributeArray.getBoolean(19, bandsEnabled);
			progressEnabled  = attributeArray.getBoolean(21, progressEnabled);
			needleEnabled = attributeArray.getBoolean(20, needleEnabled);
			dialColor = attributeArray.getInt(3, dialColor);
			targetColor = attributeArray.getInt(7, targetColor);
			bandColorA = attributeArray.getInt(10, bandColorA);
			bandColorB = attributeArray.getInt(13, bandColorB);

			String titleText2 = attributeArray.getString(18);
        	String valueText2 = attributeArray.getString(17);
        	String captionText2 = attributeArray.getString(16);
        	// The strings are read before the array is recycled; a null string, meaning the
        	// attribute is absent, leaves the default empty text.
        	attributeArray.recycle();
			
        	if (titleText2 != null) {
        		titleText = titleText2;
        	}
        	
        	if (valueText2 != null) {
        		valueText = valueText2;
        	}
        	
        	if (captionText2 != null) {
        		captionText = captionText2;
        	}

		}
		
		// valueToAngle(7) is -128.57, so minAngle is -218.57; maxAngle is 128.57 - 90 = 38.57, a
		// sweep of 257.14°.
		minAngle = valueToAngle(minScale) + -90;
		maxAngle = valueToAngle(maxScale) + -90;

		// Compute red band angles
		redStartAngle = valueToAngle(redStartValue) + -90;
		redEndAngle = valueToAngle(redEndValue) + -90;
		
		// Compute yellow band angles
		yellowStartAngle = valueToAngle(yellowStartValue) + -90;
		yellowEndAngle = valueToAngle(yellowEndValue) + -90;
		
		// Compute green band angles
		greenStartAngle = valueToAngle(greenStartValue) + -90;
		greenEndAngle = valueToAngle(greenEndValue) + -90;
		
		// The readout starts as the initial target, "12.0", and this replaces any valueText
		// attribute read above.
		valueText = String.valueOf(targetValue);
		
		progressEnabled = false;
		
		// Initialize
		initDrawables();
	}
	
	private void drawBase(Canvas canvas) {
		canvas.drawOval(outerRect, facePaint);

		canvas.drawOval(outerRect, rimPaint);
	}

	/**
	 * Renders the static layers into a bitmap the size of the view, in order, with later layers
	 * covering earlier ones. Scaling by width alone maps the unit square onto the view, which
	 * relies on onMeasure keeping the view square. Recycling the old bitmap first frees its pixels
	 * before each new allocation.
	 */
	private void buildBackBuffer() {
		if (backBuffer != null) {
			backBuffer.recycle();
		}
		
		// createBitmap rejects a zero width or height, which is why setValue checks getWidth()
		// before rebuilding.
		backBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(backBuffer);
		
		float scale = getWidth();
		
		canvas.scale(scale, scale);
		
		// Draw dial background.
		drawBase(canvas);
		
		// Draw face pattern and gloss.
		drawFace(canvas);
		
		drawOverlay(canvas);
		
		// Render red, yellow and green bands.
		if (bandsEnabled) {
			drawBands(canvas);
		}
		
		// Render progress track.
		if (progressEnabled) {
			drawTarget(canvas);
		}
		
		// Render dial title.
		drawLabels(canvas);
	}

	private void drawFace(Canvas canvas) {
		canvas.drawOval(faceRect, facePatternPaint);
		canvas.drawOval(faceRect, rimPaint);
		
		// Draw gloss overlay
		canvas.drawOval(faceRect, glossPaint);
	}

	/**
	 * Spring-like step toward targetValue, run from every onDraw. Acceleration is 5 times the
	 * remaining distance while speed stays under 90 units per second. Position moves by the old
	 * velocity before the velocity is updated, and invalidate() requests the next frame until the
	 * value is within 0.01. Example: going from 12 toward 14 at rest, the first call only stamps
	 * the time, then acceleration is 10 and velocity builds from zero over the following frames.
	 */
	private void animateDial() {
		if (Math.abs(currentValue - targetValue) > 0.01f) {
			long now = System.currentTimeMillis();
			if (lastDialMoveTime != -1) {
				float delta = (now - lastDialMoveTime) / 1000.0f;
				// The sign of the velocity before this step; while it is 0, as on the first step,
				// the snap test below compares 0 < 0 and does not fire.
				float direction = Math.signum(dialVelocity);
				if (Math.abs(dialVelocity) < 90) {
					dialAcceleration = 5.0f * (targetValue - currentValue);
				} else {
					dialAcceleration = 0;
				}
				currentValue += dialVelocity * delta;
				dialVelocity += dialAcceleration * delta;
				// When moving up, this snaps once current is within 0.01 of the target or past it
				// (13.995 for a target of 14). When moving down, the inequality flips and it snaps
				// only once current is more than 0.01 below the target.
				if ((targetValue - currentValue) * direction < 0.01f * direction) {
					currentValue = targetValue;
					dialVelocity = 0;
					dialAcceleration = 0;
					// Going back to -1 makes the next setValue start from a fresh time stamp
					// instead of a long delta.
					lastDialMoveTime = -1;
				} else {
					lastDialMoveTime = System.currentTimeMillis();
				}
				invalidate();
			} else {
				lastDialMoveTime = System.currentTimeMillis();
				// The recursive call takes the branch above with a near-zero delta, mainly so that
				// invalidate() schedules the next frame; without it the animation would wait for
				// some other redraw.
				animateDial();
			}
		}
	}
	
	/**
	 * Copies the cached bitmap at pixel scale, so onDraw must call this before it scales the
	 * canvas to unit coordinates.
	 */
	private void drawBackBuffer(Canvas canvas) {
		if (backBuffer == null) {
			Log.w(TAG, "Background not created");
		} else {
			canvas.drawBitmap(backBuffer, 0, 0, bitmapPaint);
		}
	}
	
	private void drawOverlay(Canvas canvas) {
		
	}
	
	// Render red, yellow and green bands
	private void drawBands(Canvas canvas) {
		// The full-range shadow track goes down first and the coloured arcs paint over it. The
		// last arc reuses the red paint from greenEndValue (15) to maxScale (17), so both ends of
		// the scale show red.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		
		canvas.drawArc(bandRect, minAngle, maxAngle - minAngle, false, shadowBandPaint);
		canvas.drawArc(bandRect, redStartAngle, redEndAngle - redStartAngle, false, redBandPaint);
		canvas.drawArc(bandRect, yellowStartAngle, yellowEndAngle - yellowStartAngle, false, yellowBandPaint);
		canvas.drawArc(bandRect, greenStartAngle, greenEndAngle - greenStartAngle, false, greenBandPaint);
		canvas.drawArc(bandRect, greenEndAngle, maxAngle - greenEndAngle, false, redBandPaint);
		
		canvas.restore();
	}
	
	/**
	 * The caption's vOffset of 0.02 puts it just inside its upper arc, toward the centre. The
	 * readout parts below use fixed unit-square positions relative to faceRect.
	 */
	private void drawLabels(Canvas canvas) {
		
		// Draw dial caption text.
		canvas.drawTextOnPath(captionText, captionPath, 0, 0.02f, captionPaint);
		
		// Draw dial title text.
		canvas.drawTextOnPath(titleText, titlePath, 0, 0, titlePaint);
		
		// Draw digital value readout.
		
		RectF valueRect = new RectF();
		final float valueMargin = 0.16f;
		valueRect.set(faceRect.left + valueMargin, faceRect.top + valueMargin,
					  faceRect.right - valueMargin, faceRect.bottom - valueMargin);
		
        Path path = new Path();
        path.addArc(valueRect, -180, -180);
		
        Paint test = new Paint();
        test.setARGB(255, 0, 0, 0);
        test.setColor(Color.BLACK);
        test.setStyle(Paint.Style.FILL);
        // Black box behind the readout, from x 0.32 to 0.68 and y 0.70 to 0.86 in unit
        // coordinates.
        canvas.drawRect(faceRect.centerX() - 0.18f, outerRect.bottom - 0.3f, faceRect.right - 0.3f, faceRect.bottom - 0.12f, test);
        
        canvas.save();
        // Translating and then scaling by 0.08 draws the size-1 paint as 0.08-unit text with its
        // baseline at y 0.93; the paint's CENTER alignment centres it on x 0.5.
        canvas.translate(faceRect.centerX(), faceRect.bottom - 0.05f);
        float Gausescale = 0.08f;
        canvas.scale(Gausescale, Gausescale);
        canvas.drawText("VOLTS", 0, 0, titlePaint);
        canvas.restore();
        
        
        canvas.save();
        // Baseline at 0.98 - 0.2 + 0.05 = 0.83, inside the black box, with 0.12-unit text.
        // valueText only reaches the screen when the back buffer is rebuilt.
        canvas.translate(faceRect.centerX(), faceRect.bottom - 0.2f + 0.05f);
        float valueScale = 0.12f;
        canvas.scale(valueScale, valueScale);
        canvas.drawText(valueText, 0, 0, valuePaint);
        canvas.restore();
        
	}

	/**
	 * Follows the animated currentValue, not the target; for example, currentValue 14 turns the
	 * needle about 51.4° clockwise from straight up.
	 */
	private void drawNeedle(Canvas canvas) {
		if (dialInitialized) {
			float needleValue = valueToAngle(currentValue);
			
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.rotate(needleValue, 0.5f, 0.5f);
			canvas.drawPath(needlePath, needlePaint);
			canvas.restore();
			
	        // The hub is drawn after restore, unrotated and on top of the needle.
	        canvas.drawCircle(0.5f, 0.5f, 0.01f, pivotPaint);
	        
	        // With the needle shown, this is where valueText changes from setValue reach the cached
	        // readout. The new text appears on the next frame, because this frame already drew the
	        // old buffer.
	        buildBackBuffer();
		}
	}

	private int getPreferredSize() {
		return 250;
	}
	
	/**
	 * Arcs end at the animated needle angle, but which ranges are filled depends on targetValue.
	 * At or below redEndValue only the red-range arc grows from minAngle; up to yellowEndValue the
	 * red range is full and yellow grows from its start; up to greenEndValue green grows after
	 * both full ranges.
	 */
	private void drawProgress(Canvas canvas) {
		if (dialInitialized) {
			float angle = valueToAngle(currentValue) - 90;
			
			if (targetValue <= redEndValue) {
				canvas.drawArc(progressRect, minAngle, angle - minAngle, false, targetPaint);
			}
			if (targetValue > redEndValue && targetValue <= yellowEndValue) {
				canvas.drawArc(progressRect, minAngle,  redEndAngle - minAngle, false, targetPaint);
				canvas.drawArc(progressRect, yellowStartAngle, angle - yellowStartAngle, false, yellowProgressPaint);
			}
			if (targetValue > yellowEndValue && targetValue <= greenEndValue) {
				canvas.drawArc(progressRect, minAngle,  redEndAngle - minAngle, false, targetPaint);
				canvas.drawArc(progressRect, yellowStartAngle, yellowEndAngle - yellowStartAngle, false, yellowProgressPaint);
				canvas.drawArc(progressRect, greenStartAngle, angle - greenStartAngle, false, greenProgressPaint);
			}
		}	
	}
	
	/**
	 * Background track under the progress arcs, spanning the whole scale on progressRect.
	 */
	private void drawTarget(Canvas canvas) {
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.drawArc(progressRect, minAngle, maxAngle - minAngle, false, targetShadowPaint);
		canvas.restore();
	}

	/**
	 * Returns the clamped and possibly halved needle target, not the text shown in the readout;
	 * with a twelve-volt setting, setValue(40) reads back 17.
	 */
	public float getValue() {
		return targetValue;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Order matters. The cached static layers go first in pixel space, then the canvas is scaled
	 * by width for the live needle and progress arc, and animateDial runs last so that its
	 * invalidate() asks for the frame after this one.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Render the internal backbuffer bitmap.
		drawBackBuffer(canvas);
		
		// Set up scale to allow for converting unit circle coordinates to screen coordinates.
		
		float canvasScale = getWidth();
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.scale(canvasScale, canvasScale);
		if (progressEnabled) {
			drawProgress(canvas);
		}
		if (needleEnabled) {
			drawNeedle(canvas);
		}
		canvas.restore();
		animateDial();
	}

	/**
	 * Always reports a square whose side is the smaller chosen side, which the width-only drawing
	 * scale relies on. For example, width EXACTLY 400 with height UNSPECIFIED gives min(400, 250),
	 * a 250 by 250 view.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(TAG, "Width spec: " + MeasureSpec.toString(widthMeasureSpec));
        Log.d(TAG, "Height spec: " + MeasureSpec.toString(heightMeasureSpec));

        int mWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int mWidthSize = MeasureSpec.getSize(widthMeasureSpec);

        int mHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int mHeightSize = MeasureSpec.getSize(heightMeasureSpec);

		int chosenWidth = resolveDimension(mWidthMode, mWidthSize);
        int chosenHeight = resolveDimension(mHeightMode, mHeightSize);

        int chosenDimension = Math.min(chosenWidth, chosenHeight);

        setMeasuredDimension(chosenDimension, chosenDimension);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast holds for state produced by onSaveInstanceState below, which keeps the super
		// state inside the same Bundle under "superState".
		Bundle bundle = (Bundle) state;
		Parcelable superState = bundle.getParcelable("superState");
		super.onRestoreInstanceState(superState);
		dialInitialized = bundle.getBoolean("dialInitialized");
		currentValue = bundle.getFloat("currentValue");
		targetValue = bundle.getFloat("targetValue");
		dialVelocity = bundle.getFloat("dialVelocity");
		dialAcceleration = bundle.getFloat("dialAcceleration");
		lastDialMoveTime = bundle.getLong("lastDialMoveTime");
		valueText = bundle.getString("valueText", valueText);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Keys here must match those read in onRestoreInstanceState; saving the animation fields
		// lets a moving needle carry on after the view is recreated.
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putParcelable("superState", superState);
		bundle.putBoolean("dialInitialized", dialInitialized);
		bundle.putFloat("currentValue", currentValue);
		bundle.putFloat("targetValue", targetValue);
		bundle.putFloat("dialVelocity", dialVelocity);
		bundle.putFloat("dialAcceleration", dialAcceleration);
		bundle.putLong("lastDialMoveTime", lastDialMoveTime);
		bundle.putString("valueText", valueText);
		return bundle;
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		Log.d(TAG, "Size changed to " + width + "x" + height);

		// The cached layers are drawn in pixels, so every size change needs a new bitmap.
		buildBackBuffer();
	}

	/**
	 * The readout shows the raw value. The needle gets half of it when AppState.twelveVoltBattery
	 * is false, then clamped to 7..17. For example, 25.2 shows "25.2" and the needle goes to 12.6.
	 */
	public void setValue(float value) {
		valueText = String.valueOf(value);
    	if(!AppState.twelveVoltBattery) {
    		value = value/2;
    	}
        
        // Clip target values to min/max
		if (value < minScale) {
			value = minScale;
		} else if (value > maxScale) {
			value = maxScale;
		}

		targetValue = value;
		// Enables needle drawing; the invalidate() below leads to onDraw, which starts the
		// animateDial loop.
		dialInitialized = true;
		// With the needle shown, drawNeedle rebuilds the readout; without it, this does.
		if (!needleEnabled && getWidth() > 0) {
			buildBackBuffer();
		}
		
		invalidate();
	}
}
