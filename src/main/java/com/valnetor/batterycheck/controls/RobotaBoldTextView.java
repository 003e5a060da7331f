/*
 * Text label that sets the Roboto Bold typeface from the app's assets at the end of every
 * constructor.
 */
package com.valnetor.batterycheck.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotaBoldTextView extends TextView {

    public RobotaBoldTextView(Context context) {
        super(context);
        applyBoldFont();
    }

    public RobotaBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBoldFont();
    }

    public RobotaBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBoldFont();
    }

    public void applyBoldFont() {
        // Each call reads the font file from assets again and creates a new Typeface for this
        // view.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Bold.ttf");

        setTypeface(tf);
    }
}
