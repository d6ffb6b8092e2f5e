/*
 * Base field that holds the form's listener and a length limit. indicateInvalid paints the text
 * red, and onTextChanged restores the saved colors on the next edit.
 */
package com.ralnenor.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import unnamed.CardEntryListener;

/**
 * A field of the payment view. It tells the form's listener of its events, and an invalid entry
 * shows in red until the field is next edited.
 */
public class PaymentEditText
	extends EditText {

	CardEntryListener cardEntryListener;

	int maxLength;

	private ColorStateList validColors;

	public PaymentEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCardEntryListener(CardEntryListener cardEntryListener) {
		this.cardEntryListener = cardEntryListener;
	}

	void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		// This replaces any filters already set, and maxLength keeps the same number for the
		// subclasses' validity checks.
		setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
	}

	public void indicateInvalid() {
		// The colors are saved only once, so calling indicateInvalid twice still restores the
		// original colors and not red.
		if (validColors == null) validColors = getTextColors();
		setTextColor(Color.RED);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (validColors != null) {
			setTextColor(validColors);
			validColors = null;
		}
	}
}
