/*
 * Text input whose font is replaced by the Roboto Bold typeface from the app's assets, applied at
 * the end of every constructor.
 */
package com.valnetor.batterycheck.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class RobotaBoldEditText extends EditText {

    public RobotaBoldEditText(Context context) {
        super(context);
        applyBoldFont();
    }

    public RobotaBoldEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBoldFont();
    }

    public RobotaBoldEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBoldFont();
    }

    public void applyBoldFont() {
        // Layout editor previews skip loading the asset and keep the default typeface.
        if(!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Bold.ttf");

            setTypeface(tf);
        }
    }
}
