/*
 * Stacks the editable number field and an unfocusable last-four field in one frame. Because the
 * holder watches the number field, every edit calls onCardNumberChanged, and a field at maxLength
 * also calls onCardEntryStarted, so setCardEntryListener must come before the first edit.
 * refreshCardNumber regroups the digits in place and updates the last four. collapse places the
 * last four by measuring the text before them, and onCardFieldRevealed hides them.
 */
package com.ralnenor.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralnenor.util.CardType;

import unnamed.CardEntryListener;
import unnamed.CardNumberUtils;
import unnamed.ResourceLookup;

/**
 * Holds the card number field and, over it, the last four digits the collapsed form keeps showing
 * once the number is complete. Each change of the number is reported to the form, and a full
 * number starts its check.
 */
public class CardNumHolder
	extends FrameLayout
	implements TextWatcher {

	private CardNumberEditText cardField;

	private InterceptEditText last4Field;

	private CardEntryListener cardEntryListener;

	public CardNumHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		cardField = new CardNumberEditText(context, null);
		last4Field = new InterceptEditText(context);
		cardField.setBackgroundDrawable(null);
		last4Field.setBackgroundDrawable(null);
		// This field only displays digits: it is never focused and stays hidden until collapse.
		last4Field.setFocusable(false);
		last4Field.setVisibility(GONE);
		addView(cardField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(last4Field, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		cardField.addTextChangedListener(this);
	}

	public void setCardEntryListener(CardEntryListener cardEntryListener) {
		this.cardEntryListener = cardEntryListener;
	}

	public CardNumberEditText getCardField() {
		return cardField;
	}

	public boolean isValid() {
		String digits = cardField.getText().toString().replaceAll("\\s", "");
		// The pattern keeps parseLong from seeing an empty or non-digit string; those give false.
		// Example: "4242 4242 4242 4242" is checked as 4242424242424242.
		return digits.matches("\\d{1,19}") && CardNumberUtils.isValid(Long.parseLong(digits));
	}

	public void indicateInvalid() {
		cardField.indicateInvalid();
	}

	/**
	 * Shows the last four digits where they stand in the number, so that after the holder slides
	 * left by getLeftOffset they sit at its start.
	 */
	public void collapse() {
		last4Field.setTranslationX(getLeftOffset());
		last4Field.setVisibility(VISIBLE);
	}

	public void onCardFieldRevealed() {
		last4Field.setVisibility(GONE);
	}

	/**
	 * The width of the number before its last four digits.
	 */
	public float getLeftOffset() {
		CharSequence number = cardField.getText();
		// Example: "4242 4242 4242 4242" measures "4242 4242 4242 ", the text before the last
		// four; four or fewer characters give 0.
		return cardField.getPaint().measureText(number, 0, Math.max(0, number.length() - 4));
	}

	public void setCardNumber(String cardNumber, String last4) {
		cardField.setText(cardNumber);
		last4Field.setText(last4);
	}

	/**
	 * Groups the digits as typed: 4-6-5 for American Express, else by fours.
	 */
	public void refreshCardNumber() {
		String digits = cardField.getText().toString().replaceAll("\\s", "");
		StringBuilder grouped = new StringBuilder(digits);
		// The breaks index the unspaced digits, and inserting from the last one backwards keeps
		// the earlier indices valid. Example: 16 digits get spaces at 12, 8 and 4, and the Amex
		// number "378282246310005" becomes "3782 822463 10005".
		int[] breaks = CardNumberUtils.getCardType(digits) == CardType.AMERICAN_EXPRESS ? new int[]{4, 10} : new int[]{4, 8, 12};
		for (int i = breaks.length - 1; i >= 0; i--) {
			// A break is used only when digits follow it, so "4242" gets no trailing space.
			if (digits.length() > breaks[i]) grouped.insert(breaks[i], ' ');
		}
		// Without removing this watcher, the replacement would report the change again.
		cardField.removeTextChangedListener(this);
		ResourceLookup.replaceText(cardField.getText(), grouped);
		// The cursor goes to the end, because the inserted spaces shift any earlier position.
		cardField.setSelection(cardField.length());
		cardField.addTextChangedListener(this);
		// Fewer than four digits are shown whole.
		last4Field.setText(digits.substring(Math.max(0, digits.length() - 4)));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		cardEntryListener.onCardNumberChanged();
		// maxLength counts spaces, so 19 characters are 16 digits in four groups.
		if (cardField.length() == cardField.maxLength) cardEntryListener.onCardEntryStarted();
	}
}
