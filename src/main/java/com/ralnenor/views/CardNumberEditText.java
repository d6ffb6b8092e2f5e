/*
 * Gives the card number field a digits-and-space key listener, a phone-pad raw input type and a
 * default 19-character limit.
 */
package com.ralnenor.views;

import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

/**
 * The card number field of a CardNumHolder. Its length limit counts the spaces between the digit
 * groups.
 */
public class CardNumberEditText
	extends PaymentEditText {

	public CardNumberEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The phone pad keeps the group spaces; the listener takes only digits and spaces from it.
		setKeyListener(DigitsKeyListener.getInstance("0123456789 "));
		setRawInputType(InputType.TYPE_CLASS_PHONE);
		// Nineteen characters are 16 digits in four groups of four plus three spaces.
		setMaxCardLength(19);
	}

	public void setMaxCardLength(int maxCardLength) {
		setMaxLength(maxCardLength);
	}
}
