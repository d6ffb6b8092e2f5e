/*
 * A security-code field that forwards focus, backspace-at-start and completion events to the
 * form's CardEntryListener, and keeps its length limit through PaymentEditText.setMaxLength.
 */
package com.ralnenor.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * The security code: 3 digits, or 4 for American Express. Focus turns the card icon to its back,
 * backspace at the start goes back to the expiry, and the last digit completes the card.
 */
public class CVVEditText
	extends PaymentEditText {

	public CVVEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputType(InputType.TYPE_CLASS_NUMBER);
		// The limit is three until setCVVMaxLength changes it, and isValid then needs exactly that
		// many digits.
		setCVVMaxLength(3);
	}

	public void setCVVMaxLength(int maxLength) {
		setMaxLength(maxLength);
	}

	public boolean isValid() {
		// The length must match exactly: with maxLength 4, "123" is not valid.
		return length() == maxLength;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// setCardEntryListener must have been called before the field can take focus.
		if (focused) cardEntryListener.onCvvFocused();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The listener is told only when the cursor is at position 0, and the key still reaches
		// the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_DEL && getSelectionStart() == 0) {
			cardEntryListener.onExpirationFocused();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Only an addition completes the card, so clearing the field reports nothing.
		if (lengthAfter > 0 && isValid()) cardEntryListener.onCardNumberComplete();
	}
}
