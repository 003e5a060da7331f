/*
 * Index constants and an attribute array for a dial view's styleable attributes, laid out the way
 * Android's obtainStyledAttributes expects, so each constant picks one attribute out of the
 * returned TypedArray.
 */
package com.valnetor.batterycheck;

public final class DialAttrs {
	/**
	 * Each index constant is the position of its attribute in the Dial array. For example,
	 * Dial_scaleColor (3) reads R.attr.scaleColor from the fourth slot.
	 */
	public static final int Dial_totalNotches = 0x00000000;
	public static final int Dial_incrementPerLargeNotch = 0x00000001;
	public static final int Dial_incrementPerSmallNotch = 0x00000002;
	public static final int Dial_scaleColor = 0x00000003;
	public static final int Dial_scaleCenterValue = 0x00000004;
	public static final int Dial_scaleMinValue = 0x00000005;
	public static final int Dial_scaleMaxValue = 0x00000006;
	public static final int Dial_rangeOkColor = 0x00000007;
	public static final int Dial_rangeOkMinValue = 0x00000008;
	public static final int Dial_rangeOkMaxValue = 0x00000009;
	public static final int Dial_rangeWarningColor = 0x0000000a;
	public static final int Dial_rangeWarningMinValue = 0x0000000b;
	public static final int Dial_rangeWarningMaxValue = 0x0000000c;
	public static final int Dial_rangeErrorColor = 0x0000000d;
	public static final int Dial_rangeErrorMinValue = 0x0000000e;
	public static final int Dial_rangeErrorMaxValue = 0x0000000f;
	public static final int Dial_upperTitle = 0x00000010;
	public static final int Dial_lowerTitle = 0x00000011;
	public static final int Dial_unitTitle = 0x00000012;
	public static final int Dial_showRange = 0x00000013;
	public static final int Dial_showHand = 0x00000014;
	public static final int Dial_showGauge = 0x00000015;
	/**
	 * The order of these 22 entries must match the index constants 0 through 0x15. Inserting or
	 * moving an entry shifts every later index, and the reads then return a different attribute.
	 */
	public static final int[] Dial = { R.attr.totalNotches,
			R.attr.incrementPerLargeNotch, R.attr.incrementPerSmallNotch, R.attr.scaleColor,
			R.attr.scaleCenterValue, R.attr.scaleMinValue, R.attr.scaleMaxValue,
			R.attr.rangeOkColor, R.attr.rangeOkMinValue, R.attr.rangeOkMaxValue,
			R.attr.rangeWarningColor, R.attr.rangeWarningMinValue, R.attr.rangeWarningMaxValue,
			R.attr.rangeErrorColor, R.attr.rangeErrorMinValue, R.attr.rangeErrorMaxValue,
			R.attr.upperTitle, R.attr.lowerTitle, R.attr.unitTitle, R.attr.showRange, R.attr.showHand,
			R.attr.showGauge };
}
