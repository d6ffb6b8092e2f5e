/*
 * An expiry-date field whose formatting, backspace handling and refusal of bad input live in
 * ExpirationWatcher and ExpirationInputConnection. The static accessors let those classes read and
 * write this field's listener, previous length and adding flag. getPart splits the text into month
 * and year whether or not the slash is present, and isValid checks the format before parsing.
 */
package com.ralnenor.views;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import unnamed.CardEntryListener;
import unnamed.ExpirationInputConnection;
import unnamed.ExpirationWatcher;
import unnamed.ExpiryValidator;

/**
 * The expiry date, typed as MM/YY. The watcher formats it and refuses impossible months and past
 * dates; the input connection steps backspace over the slash.
 */
public class ExpirationEditText
	extends PaymentEditText {

	/**
	 * It is registered in the constructor, so it sees every edit, including the first.
	 */
	public TextWatcher textWatcher = new ExpirationWatcher(this);

	private int prevLength;

	private boolean adding;

	public ExpirationEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(textWatcher);
	}

	public String getMonth() {
		return getPart(0);
	}

	public String getYearAbv() {
		return getPart(1);
	}

	// "12/3" and "123" both give month "12" and year "3"; "" gives "" for both.
	private String getPart(int index) {
		String text = getText().toString();
		// Without a slash, the first two characters are the month and the rest are the year. The
		// -1 limit on split keeps an empty year instead of dropping it, so index 1 always exists.
		if (!text.contains("/")) text = text.substring(0, Math.min(2, text.length())) + "/" + text.substring(Math.min(2, text.length()));
		return text.split("/", -1)[index];
	}

	/**
	 * MM/YY: a month from 01 to 12, a slash and a two-digit year, not expired.
	 */
	public boolean isValid() {
		String month = getMonth();
		String year = getYearAbv();
		// The regex runs first and && short-circuits, so parseInt only ever sees two digits each.
		// Example: "13/25" fails the regex, while "12/25" goes on to ExpiryValidator with year 25
		// and month 12.
		return getText().toString().matches("(0[1-9]|1[0-2])/\\d\\d")
				&& !ExpiryValidator.isExpired(Integer.parseInt(year), Integer.parseInt(month));
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return new ExpirationInputConnection(this,
				super.onCreateInputConnection(outAttrs), true);
	}

	/**
	 * These give the watcher and the input connection access to the state of a given field.
	 */
	public static CardEntryListener getCardEntryListener(ExpirationEditText editText) {
		return editText.cardEntryListener;
	}

	public static int getPrevLength(ExpirationEditText editText) {
		return editText.prevLength;
	}

	public static void setPrevLength(ExpirationEditText editText, int prevLength) {
		editText.prevLength = prevLength;
	}

	public static boolean isAdding(ExpirationEditText editText) {
		return editText.adding;
	}

	public static void setAdding(ExpirationEditText editText, boolean adding) {
		editText.adding = adding;
	}

	/**
	 * Drops the keystroke just typed: the value without its last character ("" stays "").
	 */
	public static CharSequence revertInput(ExpirationEditText editText, String value) {
		return value.isEmpty() ? value : value.substring(0, value.length() - 1);
	}
}
