/*
 * Draws a round analog gauge for a signed current reading, with a needle that eases toward each
 * new value. initShapes lays out all geometry in a unit square, and the drawing code scales it by
 * the view width, so onMeasure keeps the view square. buildBackground paints the static parts once
 * into the backBuffer bitmap: rim, face, colored bands, and text labels including the numeric
 * readout. onDraw copies that bitmap, then draws the needle and active band arcs on top. setValue
 * records a clamped target, and animateNeedle, called at the end of each onDraw, steps
 * currentValue toward it and calls invalidate until it arrives.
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

/**
 * Holds both the drawing setup and the animation state. Value fields are in gauge units. Angle
 * fields are in canvas degrees, where 0 points right and angles grow clockwise, so -90 is straight
 * up.
 */
public final class BCCurrentGauge extends View
{
	/**
	 * Offscreen copy of the static dial at the view's pixel size; buildBackground rebuilds it and
	 * recycles the previous one first.
	 */
	private Bitmap backBuffer;
	private Bitmap faceBitmap;
	private Bitmap redBitmap;
	
	private RectF dialBounds;
	private RectF faceBounds;
	private RectF ringBounds;
	private RectF scaleBounds;
	private RectF arcBounds;
	private RectF topArcBounds;
	private Path topTextPath;
	private Path bottomTextPath;
	private RectF textArcBounds;
	private Path arcPath;
	private Path needlePath;

	private Paint rimPaint;
	private Paint facePaint;
	private Paint glossPaint;
	private Paint tickPaint;
	private Paint labelPaint;
	private Paint outlinePaint;
	private Paint needlePaint;
	private Paint centerPaint;
	private Paint redArcPaint;
	private Paint okArcPaint;
	private Paint warnArcPaint;
	private Paint shadowArcPaint;
	private Paint glowArcPaint;
	private Paint lowArcPaint;
	private Paint midArcPaint;
	private Paint highArcPaint;
	private Paint bitmapPaint;
	private Paint titlePaint;
	private Paint valuePaint;
	
	private boolean showNeedle = false;
	private boolean showArcs = false;
	private boolean showBands = false;
	
	private int scaleSpan = 135;
	private int tickCount = 10;
	private int subTickCount = 5;
	private int rimColor = 0x9FFF0000;
	private int zeroValue = 0;
	private int minRange = -100;
	private int maxRange = 100;
	// bandA set via minRange and maxRange.
	private float bandAStartAngle = 0;
	private float bandAEndAngle = 0;
	private int lowColor = 0x9FDC143C;
	/**
	 * These band defaults copy the initializers of minRange, bandBEnd, bandCEnd and maxRange once. An
	 * attribute that later changes those fields does not move these starts and end.
	 */
	private int bandBStart = minRange;
	private int bandBEnd = -50;
	private float bandBStartAngle = 0;
	private float bandBEndAngle = 0;
	private int okColor = 0x9FFF8800;
	private int bandCStart = bandBEnd;
	private int bandCEnd = 50;
	private float bandCStartAngle = 0;
	private float bandCEndAngle = 0;
	private int highColor = 0x9FDC143C;
	private int bandDStart = bandCEnd;
	private int bandDEnd = maxRange;
	private float bandDStartAngle = 0;
	private float bandDEndAngle = 0;
	
	private String valueText = "";
	private String bottomLabel = "";
	private String topLabel = "";

	/**
	 * Fixed at about 2.667 from the initializer of scaleSpan. Combined with the halving in
	 * valueToAngle, each gauge unit turns 1.333 degrees, so ±100 maps to ±133.3 degrees.
	 */
	private final float degreesPerUnit = 360.0f / scaleSpan;

	/**
	 * Stays false until the first setValue, and until then drawNeedle and drawActiveBands draw
	 * nothing.
	 */
	private boolean dialInitialized = false;
	/**
	 * Animated needle position in gauge units; only animateNeedle moves it toward targetValue.
	 */
	private float currentValue = zeroValue;
	private float targetValue = zeroValue;
	/**
	 * In gauge units per second; animateNeedle integrates it and zeroes it on arrival.
	 */
	private float dialVelocity = 0;      
	private float dialAcceleration = 0;
	/**
	 * -1 means no animation step is in progress; otherwise it holds the wall-clock time of the
	 * last step, from which the next step measures elapsed seconds.
	 */
	private long lastDialMoveTime = -1;

	private static final String TAG = BCCurrentGauge.class.getSimpleName();

	public BCCurrentGauge(Context context) 
	{
		super(context);
		// With null attrs the attribute block is skipped and defaults stay, but angles and shapes
		// are still built.
		readAttributes(context, null);
	}

	public BCCurrentGauge(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public BCCurrentGauge(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	/**
	 * Maps a gauge value to degrees from straight up, clockwise positive, relative to zeroValue.
	 * Example: with zeroValue 0, value 50 gives 25 × 2.667 = 66.7 degrees. Callers that feed
	 * drawArc add -90 themselves because arcs measure from the right, while the needle path
	 * already points up.
	 */
	private float valueToAngle(float value)
	{
		return ((value - zeroValue) / 2.0f) * degreesPerUnit;
	}

	/**
	 * Uses the parent's size for EXACTLY and AT_MOST, and falls back to getPreferredSize (250 px)
	 * when the mode is UNSPECIFIED.
	 */
	private int measureSize(int spec, int size)
	{
		if (spec == MeasureSpec.EXACTLY || spec == MeasureSpec.AT_MOST)
		{
			return size;
		}
		else
		{
			return getPreferredSize();
		}
	}

	/**
	 * Builds every bound, paint and path in a unit space where the dial is the square 0..1, so the
	 * same objects serve any view size once the canvas is scaled by the width. Insets are measured
	 * from faceBounds; for example, scaleBounds sits 0.02 + 0.12 = 0.14 in from each edge of the
	 * dial.
	 */
	private void initShapes()
	{
		dialBounds = new RectF(0, 0, 1, 1);
		faceBounds = new RectF();
		faceBounds.set(dialBounds.left + 0.02f, dialBounds.top + 0.02f, 
				dialBounds.right - 0.02f, dialBounds.bottom - 0.02f);
		ringBounds = new RectF();
		ringBounds.set(faceBounds.left + 0.1f, faceBounds.top + 0.1f, 
				faceBounds.right - 0.1f, faceBounds.bottom - 0.1f);
		scaleBounds = new RectF();
		scaleBounds.set(faceBounds.left + 0.12f, faceBounds.top + 0.12f, 
				faceBounds.right - 0.12f, faceBounds.bottom - 0.12f);
		arcBounds = new RectF();
		arcBounds.set(faceBounds.left + 0.285f, faceBounds.top + 0.285f, 
				faceBounds.right - 0.285f, faceBounds.bottom - 0.285f);
		textArcBounds = new RectF();
		textArcBounds.set(faceBounds.left + 0.2f, faceBounds.top + 0.2f, 
				faceBounds.right - 0.2f, faceBounds.bottom - 0.2f);
		topArcBounds = new RectF();
		topArcBounds.set(faceBounds.left + 0.3f, faceBounds.top + 0.3f, 
				faceBounds.right - 0.3f, faceBounds.bottom - 0.3f);
		
		// The local matrix scales the bitmap by 1/width and 1/height so one copy of it spans
		// exactly the unit square; MIRROR tiling covers anything outside.
		faceBitmap = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.face);
		BitmapShader faceShader = new BitmapShader(faceBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
		Matrix faceShaderMatrix = new Matrix();
		faceShaderMatrix.setScale(1.0f / faceBitmap.getWidth(), 1.0f / faceBitmap.getHeight());
		faceShader.setLocalMatrix(faceShaderMatrix);
		
		redBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.red);
		BitmapShader redShader = new BitmapShader(redBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
		Matrix redShaderMatrix = new Matrix();
		redShaderMatrix.setScale(1.0f / redBitmap.getWidth(), 1.0f / redBitmap.getHeight());
		redShader.setLocalMatrix(redShaderMatrix);
		
		Typeface clockVCR = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Bold.ttf");

		glossPaint = new Paint();
		// The radius is half the face width, 0.48, and the color stops all lie between 0.96 and
		// 0.99 of it, so the darkening only touches a thin ring at the face edge.
		glossPaint.setShader(new RadialGradient(0.5f, 0.5f, faceBounds.width() / 2.0f, 
									new int[] { 0x00000000, 0x00000500, 0x50000500 },
									new float[] { 0.96f, 0.96f, 0.99f }, Shader.TileMode.MIRROR));
		glossPaint.setStyle(Paint.Style.FILL);

		rimPaint = new Paint();
		rimPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		rimPaint.setShader(new LinearGradient(0.4f, 0.0f, 0.6f, 1.0f, Color.rgb(0xf0, 0xf5, 0xf0), Color.rgb(0x30, 0x31, 0x30), Shader.TileMode.CLAMP));

		outlinePaint = new Paint();
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setColor(0x4F333633);
		outlinePaint.setStrokeWidth(0.01f);
		
		facePaint = new Paint();
		facePaint.setFilterBitmap(true);
		facePaint.setStyle(Paint.Style.FILL);
		facePaint.setColor(0xFF343233);
		facePaint.setShader(faceShader);

		tickPaint = new Paint();
		tickPaint.setStyle(Paint.Style.STROKE);
		tickPaint.setColor(0xCFFFFFFF);
		tickPaint.setStrokeWidth(0.006f);
		tickPaint.setAntiAlias(true);
		tickPaint.setTextSize(0.06f);
		tickPaint.setTypeface(Typeface.SANS_SERIF);
		tickPaint.setTextScaleX(0.75f);
		tickPaint.setTextAlign(Paint.Align.CENTER);
		
		redArcPaint = new Paint();
		redArcPaint.setStyle(Paint.Style.STROKE);
		redArcPaint.setStrokeWidth(0.1f);
		redArcPaint.setAntiAlias(true);
		redArcPaint.setShader(redShader);
		
		okArcPaint = new Paint();
		okArcPaint.setStyle(Paint.Style.STROKE);
		okArcPaint.setColor(okColor);
		okArcPaint.setStrokeWidth(0.1f);
		okArcPaint.setAntiAlias(true);		
		
		warnArcPaint = new Paint();
		warnArcPaint.setStyle(Paint.Style.STROKE);
		warnArcPaint.setStrokeWidth(0.1f);
		warnArcPaint.setAntiAlias(true);
		warnArcPaint.setShader(redShader);
		
		shadowArcPaint = new Paint();
		shadowArcPaint.setStyle(Paint.Style.STROKE);
		shadowArcPaint.setColor(0xCFF8F8F8);
		shadowArcPaint.setStrokeWidth(0.1f);
		shadowArcPaint.setAntiAlias(true);
		shadowArcPaint.setShadowLayer(0.005f, -0.002f, -0.002f, 0x7F000000);
		
		lowArcPaint = new Paint();
		lowArcPaint.setStyle(Paint.Style.STROKE);
		lowArcPaint.setColor(lowColor);
		lowArcPaint.setStrokeWidth(0.1f);
		lowArcPaint.setAntiAlias(true);
		
		midArcPaint = new Paint();
		midArcPaint.setStyle(Paint.Style.STROKE);
		midArcPaint.setColor(okColor);
		midArcPaint.setStrokeWidth(0.1f);
		midArcPaint.setAntiAlias(true);
		
		highArcPaint = new Paint();
		highArcPaint.setStyle(Paint.Style.STROKE);
		highArcPaint.setColor(highColor);
		highArcPaint.setStrokeWidth(0.1f);
		highArcPaint.setAntiAlias(true);
		
		glowArcPaint = new Paint();
		glowArcPaint.setStyle(Paint.Style.STROKE);
		glowArcPaint.setColor(0xCFF8F8F8);
		glowArcPaint.setStrokeWidth(0.1f);
		glowArcPaint.setAntiAlias(true);
		glowArcPaint.setShadowLayer(0.005f, -0.002f, -0.002f, 0x7F000000);
		
		labelPaint = new Paint();
		labelPaint.setColor(0xFFFFFFFF);
		labelPaint.setAntiAlias(true);
		labelPaint.setTypeface(clockVCR);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		// Text size 1.0 matches the unit space; drawLabels shrinks it with canvas.scale before the
		// AMPS caption, so 0.08 there gives text 0.08 of the dial width.
		labelPaint.setTextSize(1.0f);
		labelPaint.setTextScaleX(0.85f);
		labelPaint.setLinearText(true);
		
		titlePaint = new Paint();
		titlePaint.setColor(0xFFFFFFFF);
		titlePaint.setAntiAlias(true);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setTextSize(0.06f);
		titlePaint.setTextScaleX(0.9f);
		
		valuePaint = new Paint();
		valuePaint.setColor(0xFFFFFFFF);
		valuePaint.setAntiAlias(true);
		valuePaint.setTypeface(clockVCR);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setTextSize(1.0f);
		valuePaint.setTextScaleX(0.8f);
		valuePaint.setLinearText(true);
		
		needlePaint = new Paint();
		needlePaint.setAntiAlias(true);
		needlePaint.setColor(okColor);
		needlePaint.setShadowLayer(0.01f, -0.005f, -0.005f, 0x7F000000);
		needlePaint.setStrokeWidth(0.005f);
		needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		centerPaint = new Paint();
		centerPaint.setAntiAlias(true);
		centerPaint.setColor(0xFFFF3F3C);
		centerPaint.setStyle(Paint.Style.FILL);
		
		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);
		
		topTextPath = new Path();
		// Upper half of topArcBounds, starting at the left (180 degrees) and sweeping clockwise
		// over the top, so text on it reads left to right.
		topTextPath.addArc(topArcBounds, 180.0f, 180.0f);
		
		bottomTextPath = new Path();
		// Same upper half on the larger textArcBounds, so bottomLabel sits on an arc outside
		// topLabel's.
		bottomTextPath.addArc(textArcBounds, 180.0f, 180.0f);
		
		arcPath = new Path();
		arcPath.addArc(textArcBounds, -180.0f, -180.0f);
		
		needlePath = new Path();
		// The needle is drawn pointing straight up: a thin quadrilateral from a base at y 0.6,
		// just below the hub, to a tip at y 0.1, closed back to the base and joined by a hub
		// circle of radius 0.025. drawNeedle rotates it about (0.5, 0.5).
		needlePath.moveTo(0.5f, 0.6f);

		needlePath.lineTo(0.49f, 0.593f);
		needlePath.lineTo(0.498f, 0.099999994f);
		needlePath.lineTo(0.502f, 0.099999994f);
		needlePath.lineTo(0.51f, 0.593f);
		
		needlePath.lineTo(0.5f, 0.6f);
		needlePath.addCircle(0.5f, 0.5f, .025f, Path.Direction.CW);
	}

	@SuppressLint("Recycle")
	private void readAttributes(Context context, AttributeSet attrs)
	{
		if (context != null && attrs != null)
		{
			// Indices are positions in the DialAttrs.Dial array; a missing attribute keeps the
			// field's current value as its default.
			TypedArray array = context.obtainStyledAttributes(attrs, DialAttrs.Dial);
			showBands = array.getBoolean(19, showBands);
			showArcs = array.getBoolean(21, showArcs);
			showNeedle = array.getBoolean(20, showNeedle);
			zeroValue = array.getInt(4, zeroValue);
			rimColor = array.getInt(3, rimColor);
			minRange = array.getInt(5, minRange);
			maxRange = array.getInt(6, maxRange);
			lowColor = array.getInt(7, lowColor);
			bandBStart = array.getInt(8, bandBStart);
			bandBEnd = array.getInt(9, bandBEnd);
			okColor =  array.getInt(10, okColor);
			bandCStart = array.getInt(11, bandCStart);
			bandCEnd = array.getInt(12, bandCEnd);
			highColor = array.getInt(13, highColor);
			bandDStart = array.getInt(14, bandDStart);
			bandDEnd = array.getInt(15, bandDEnd);
			
			// Index 16 feeds bottomLabel, 17 valueText and 18 topLabel.
			String txtValue = array.getString(16);
			String lblValue = array.getString(17);
			String unitValue = array.getString(18);
			array.recycle();
			
			if (unitValue != null)
			{
				topLabel = unitValue;
			}
			if (lblValue != null)
			{
				valueText = lblValue;
			}
			if (txtValue != null)
			{
				bottomLabel = txtValue;
			}
		}
		
		// valueText always ends as the text of targetValue, "0.0" at construction, whatever index
		// 17 held; drawLabels parses it as a number, so it must stay numeric text.
		valueText = String.valueOf(targetValue);
		
		// The arc angles are fixed here from the band bounds. With the defaults, band A runs from
		// -223.3 to 43.3 degrees, a 266.7-degree sweep with zero straight up at -90. Later changes
		// to the bounds need these recomputed.
		bandAStartAngle = valueToAngle(minRange) + -90.0f;
		bandAEndAngle = valueToAngle(maxRange) + -90.0f;
		bandBStartAngle = valueToAngle(bandBStart) + -90.0f;
		bandBEndAngle = valueToAngle(bandBEnd) + -90.0f;
		bandCStartAngle = valueToAngle(bandCStart) + -90.0f;
		bandCEndAngle = valueToAngle(bandCEnd) + -90.0f;
		bandDStartAngle = valueToAngle(bandDStart) + -90.0f;
		bandDEndAngle = valueToAngle(bandDEnd) + -90.0f;
		
		showArcs = false;
		// Must follow the attribute reads, since initShapes copies okColor, lowColor and highColor
		// into the paints.
		initShapes();
	}

	private void drawRim(Canvas canvas)
	{
		canvas.drawOval(dialBounds, rimPaint);
		canvas.drawOval(dialBounds, outlinePaint);
	}

	/**
	 * Paints the static layer at full pixel size. The canvas is scaled by width in both axes,
	 * which relies on onMeasure keeping the view square. A zero width would make createBitmap
	 * throw, which is why setValue checks getWidth first.
	 */
	private void buildBackground()
	{
		if (backBuffer != null)
		{
			backBuffer.recycle();
		}

		backBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas backCanvas = new Canvas(backBuffer);
		float scale = getWidth();
		backCanvas.scale(scale, scale);

		// Each call paints over the previous one, so the rim lies under the face, the bands over
		// the face, and the labels on top.
		drawRim(backCanvas);
		drawFace(backCanvas);
		drawOverlay(backCanvas);
		if (showBands) drawBands(backCanvas);
		if (showArcs) drawHighlight(backCanvas);
		drawLabels(backCanvas);
	}

	private void drawFace(Canvas canvas)
	{
		canvas.drawOval(faceBounds, facePaint);
		canvas.drawOval(faceBounds, outlinePaint);
		canvas.drawOval(faceBounds, glossPaint);
	}

	/**
	 * Steps the needle by explicit Euler integration. Position moves by the old velocity, then
	 * velocity grows by an acceleration of 5 × remaining distance per second squared, held at 0
	 * once speed reaches 90 units per second. Example: from 0 toward 50, acceleration is 250, so
	 * after a 16 ms frame velocity is 4. Once within 0.01 of the target it returns without
	 * requesting a frame.
	 */
	private void animateNeedle()
	{
		if (Math.abs(currentValue - targetValue) > 0.01f)
		{
			// The first call only stamps the time and recurses. With velocity still 0, the
			// direction is 0 and the arrival test is false, so that recursive pass just sets the
			// acceleration and requests the next frame.
			if (lastDialMoveTime != -1)
			{
				float elapsedSec = (System.currentTimeMillis() - lastDialMoveTime) / 1000.0f;
				float direction = Math.signum(dialVelocity);
				if (Math.abs(dialVelocity) < 90.0f)
				{
					dialAcceleration = 5.0f * (targetValue - currentValue);
				}
				else
				{
					dialAcceleration = 0.0f;
				}
				currentValue += dialVelocity * elapsedSec;
				dialVelocity += dialAcceleration * elapsedSec;
				// The arrival test uses the direction of travel before this step. Moving up
				// (direction 1), it snaps when the remaining gap falls below 0.01, including
				// overshoot. Moving down (direction -1), it snaps once current is more than 0.01
				// below the target.
				if ((targetValue - currentValue) * direction < 0.01f * direction)
				{
					currentValue = targetValue;
					dialVelocity = 0.0f;
					dialAcceleration = 0.0f;
					lastDialMoveTime = -1;
				}
				else
				{
					lastDialMoveTime = System.currentTimeMillis();
				}
				// Each unfinished step requests another onDraw, which calls animateNeedle again,
				// so the animation runs as long as frames keep coming.
				invalidate();
			}
			else
			{
				lastDialMoveTime = System.currentTimeMillis();
				animateNeedle();
			}
		}
	}

	private void drawBackground(Canvas canvas)
	{
		// Draws nothing of the dial while the buffer is unbuilt, as before the first
		// onSizeChanged.
		if (backBuffer == null)
		{
			Log.w(TAG, "Background not created");
		}
		else
		{
			canvas.drawBitmap(backBuffer, 0.0f, 0.0f, bitmapPaint);
		}
	}

	private void drawOverlay(Canvas canvas)
	{
	}
	
	/**
	 * Draws band A in shadowArcPaint as the full-track base, then bands B, C and D over it on
	 * scaleBounds. Each sweep is end minus start, so with defaults B covers -223.3 to -156.7, C
	 * -156.7 to -23.3, and D -23.3 to 43.3 degrees.
	 */
	private void drawBands(Canvas canvas)
	{		
		canvas.save(Canvas.MATRIX_SAVE_FLAG);

		// Draw background bands.
		canvas.drawArc(scaleBounds, bandAStartAngle, bandAEndAngle - bandAStartAngle, false, shadowArcPaint);
		canvas.drawArc(scaleBounds, bandBStartAngle, bandBEndAngle - bandBStartAngle, false, redArcPaint);
		canvas.drawArc(scaleBounds, bandCStartAngle, bandCEndAngle - bandCStartAngle, false, okArcPaint);
		canvas.drawArc(scaleBounds, bandDStartAngle, bandDEndAngle - bandDStartAngle, false, warnArcPaint);
		
		canvas.restore();
	}
	
	private void drawLabels(Canvas canvas)
	{
		// Both labels follow upper-half arcs in unit coordinates; the vertical offset 0.02 shifts
		// bottomLabel off its path toward the dial center.
		canvas.drawTextOnPath(bottomLabel, bottomTextPath, 0.0f, 0.02f, titlePaint);
		canvas.drawTextOnPath(topLabel, topTextPath, 0.0f, 0.0f, labelPaint);
		
		Paint backPaint = new Paint();
		backPaint.setARGB(255, 0, 0, 0);
		backPaint.setColor(Color.BLACK);
		backPaint.setStyle(Paint.Style.FILL);
		// Black box behind the readout, spanning x 0.32 to 0.68 and y 0.7 to 0.86 of the dial.
		canvas.drawRect(faceBounds.centerX() - 0.18f, dialBounds.bottom - 0.3f, faceBounds.right - 0.3f, faceBounds.bottom - 0.12f, backPaint);
		
		canvas.save();
		// AMPS is centered at x 0.5, y 0.93 of the dial.
		canvas.translate(faceBounds.centerX(), faceBounds.bottom - 0.05f);
		canvas.scale(0.08f, 0.08f);
		canvas.drawText("AMPS", 0.0f, 0.0f, labelPaint);
		canvas.restore();
		
		canvas.save();
		canvas.translate(faceBounds.centerX(), faceBounds.bottom - 0.20f + 0.05f);
		canvas.scale(0.12f, 0.12f);
		// Parsing works because valueText comes from String.valueOf of a float. A positive value
		// gets a plus sign, so 12.5 shows as +12.5, while 0.0 and negatives show as written.
		double d = Double.parseDouble(valueText);
		if(d>0) {
			canvas.drawText("+" + valueText, 0.0f, 0.0f, valuePaint);
		}else {
			canvas.drawText(valueText, 0.0f, 0.0f, valuePaint);
		}
		canvas.restore();
	}

	/**
	 * Rotates the upward needle path by the angle of currentValue about the dial center, without
	 * the -90 arc offset, then draws a small center dot of radius 0.01 over the hub.
	 */
	private void drawNeedle(Canvas canvas)
	{
		if (dialInitialized)
		{
			float diffValue = valueToAngle(currentValue);
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.rotate(diffValue, 0.5f, 0.5f);
			canvas.drawPath(needlePath, needlePaint);
			canvas.restore();
			canvas.drawCircle(0.5f, 0.5f, 0.01f, centerPaint);
			
			// This runs after drawBackground has already copied the buffer in this onDraw, so a
			// readout changed by setValue shows on the following frame.
			buildBackground();
		}
	}

	private int getPreferredSize()
	{
		return 250;
	}
	
	/**
	 * Fills the inner track on arcBounds up to the needle. The band is picked from targetValue,
	 * but the arc ends at the animated currentValue angle. Example with defaults and target 20: it
	 * falls in C, so low covers -223.3 to -156.7 and mid runs from -156.7 to the needle, ending at
	 * -63.3 once the needle reaches 20. Targets above bandDEnd draw nothing.
	 */
	private void drawActiveBands(Canvas canvas)
	{
		if (dialInitialized)
		{
			// Draw in band range.
			float diffValue = valueToAngle(currentValue);
			
			float fixedAngle = -90.0f;
			diffValue += fixedAngle;
			
			if(targetValue <= bandBEnd) {
				canvas.drawArc(arcBounds, bandAStartAngle, diffValue - bandAStartAngle, false, lowArcPaint);
			}
			if(targetValue > bandBEnd && targetValue <= bandCEnd) {
				canvas.drawArc(arcBounds, bandAStartAngle, bandBEndAngle - bandAStartAngle, false, lowArcPaint);
				canvas.drawArc(arcBounds, bandCStartAngle, diffValue - bandCStartAngle, false, midArcPaint);
			}
			if(targetValue > bandCEnd && targetValue <= bandDEnd) {
				canvas.drawArc(arcBounds, bandAStartAngle, bandBEndAngle - bandAStartAngle, false, lowArcPaint);
				canvas.drawArc(arcBounds, bandCStartAngle, bandCEndAngle - bandCStartAngle, false, midArcPaint);
				canvas.drawArc(arcBounds, bandDStartAngle, diffValue - bandDStartAngle, false, highArcPaint);
			}
		}
	}
	
	/**
	 * Draws the whole band A span on the inner arcBounds track.
	 */
	private void drawHighlight(Canvas canvas)
	{
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.drawArc(arcBounds, bandAStartAngle, bandAEndAngle - bandAStartAngle, false, glowArcPaint);
		canvas.restore();
	}
	
	/**
	 * Returns the clamped target, not the animated needle position, so it reports the new value as
	 * soon as setValue returns.
	 */
	public float getValue()
	{
		return targetValue;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Copies the prebuilt buffer in pixel space first, then scales to unit coordinates for the
		// dynamic parts and restores before animateNeedle, which only updates state and
		// invalidates.
		drawBackground(canvas);
		float scale = getWidth();
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.scale(scale, scale);

		if (showArcs)
		{
			drawActiveBands(canvas);
		}
		if (showNeedle)
		{
			drawNeedle(canvas);
		}
		
		canvas.restore();
		
		animateNeedle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Force views to be square
		Log.d(TAG, "Width spec: " + MeasureSpec.toString(widthMeasureSpec));
		Log.d(TAG, "Height spec: " + MeasureSpec.toString(heightMeasureSpec));
		
		int specW = MeasureSpec.getMode(widthMeasureSpec);
		int sizeW = MeasureSpec.getSize(widthMeasureSpec);
		
		int specH = MeasureSpec.getMode(heightMeasureSpec);
		int sizeH = MeasureSpec.getSize(heightMeasureSpec);
		
		int w = measureSize(specW, sizeW);
		int h = measureSize(specH, sizeH);

		// Takes the smaller of the two sizes for both sides. Example: EXACTLY 400 by AT_MOST 300
		// gives 300×300, and UNSPECIFIED in both gives 250×250.
		w = Math.min(w, h);
		h = w;
		
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// Expects the Bundle built by onSaveInstanceState; the cast fails for any other
		// Parcelable.
		Bundle bundle = (Bundle)state;
		super.onRestoreInstanceState(bundle.getParcelable("superState"));
		dialInitialized = bundle.getBoolean("dialInitialized");
		currentValue = bundle.getFloat("currentValue");
		targetValue = bundle.getFloat("targetValue");
		dialVelocity = bundle.getFloat("dialVelocity");
		dialAcceleration = bundle.getFloat("dialAcceleration");
		lastDialMoveTime = bundle.getLong("lastDialMoveTime");
		// valueText keeps its current text when the key is absent.
		valueText = bundle.getString("valueText", valueText);
	}
	
	@Override
	protected Parcelable onSaveInstanceState()
	{
		// Saves the animation state next to the parent's state under superState, so a restored
		// gauge resumes with the same needle position, target and motion.
		Parcelable superState = super.onSaveInstanceState();
		Bundle state = new Bundle();
		state.putParcelable("superState", superState);
		state.putBoolean("dialInitialized", dialInitialized);
		state.putFloat("currentValue", currentValue);
		state.putFloat("targetValue", targetValue);
		state.putFloat("dialVelocity", dialVelocity);
		state.putFloat("dialAcceleration", dialAcceleration);
		state.putLong("lastDialMoveTime", lastDialMoveTime);
		state.putString("valueText", valueText);
		return state;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		Log.d(TAG, "Size changed to " + w + "x" + h);
		// Rebuilds the static layer for the new pixel size; the constructors never create the
		// buffer, so this is its first build after layout.
		buildBackground();
	}

	public void setValue(float value)
	{
		// valueText keeps the unclamped number, so the readout can show 150.0 while the needle
		// stops at maxRange 100.
		valueText = String.valueOf(value);
		if (value < minRange)
		{
			value = minRange;
		}
		else if (value > maxRange)
		{
			value = maxRange;
		}

		targetValue = value;
		dialInitialized = true;
		// With the needle shown, drawNeedle rebuilds the readout; without it, this does.
		if (!showNeedle && getWidth() > 0) buildBackground();
		// Starts the draw loop; each onDraw ends in animateNeedle, which keeps invalidating until
		// the needle reaches targetValue.
		invalidate();
	}
}
