/*
 * Spinner adapter that shows each choice in the platform's simple spinner row and simple drop-down
 * row; the list passed in is the adapter's backing data.
 */
package com.valnetor.batterycheck.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter over one of the setup screen's fixed choice lists; a choice's position is the
 * value the screen stores or sends.
 */
public class OptionAdapter extends ArrayAdapter<Object> {

	/**
	 * The flag is taken in the callers' form; every caller passes false, for a plain list.
	 */
	public OptionAdapter(Context context, List choices, boolean flag) {
		super(context, android.R.layout.simple_spinner_item, choices);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
