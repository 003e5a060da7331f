/*
 * Spinner whose detach hook only calls the superclass.
 */
package com.valnetor.batterycheck;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * 
 * Spinner subclass that overrides onDetachedFromWindow.
 *
 */
public class CustomSpinner extends Spinner{
	
	/**
	 * Set only by the single-argument constructor; it stays null when the view is inflated from
	 * XML through the other two constructors.
	 */
	Context context=null;
	
	public CustomSpinner(Context context) {
		super(context);			
		this.context=context;
	}
	
	public CustomSpinner(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	

	@Override
	public void onDetachedFromWindow() 
	{
		  super.onDetachedFromWindow();
	}



}
