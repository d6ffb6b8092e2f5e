package com.ralnenor.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnenor.interfaces.OnCardKeyedListener;
import com.ralnenor.interfaces.OnFieldResetListener;
import com.ralnenor.models.Card;
import com.ralnenor.util.CardType;

import unnamed.CardEntryListener;
import unnamed.CardFieldHideListener;
import unnamed.CardNumberUtils;
import unnamed.CardValidator;
import unnamed.EditTextStyle;
import unnamed.Logger;
import unnamed.PaymentFieldListener;
import unnamed.ResourceLookup;
import unnamed.SavedStateCreator;

/**
 * Compound view for credit card input
 */
public class PaymentView extends RelativeLayout {

	private CardNumHolder cardNumHolder;
	private CardIcon cardIcon;
	private LinearLayout extraFields;
	private ExpirationEditText expirationEditText;
	private CVVEditText cvvEditText;
	private ZipCodeEditText zipCodeEditText;
	private OnCardKeyedListener onCardKeyedListener;
	private OnFieldResetListener onFieldResetListener;

	private EditTextStyle theme = EditTextStyle.ICS_HOLO_LIGHT;
	private boolean swiped;
	private boolean zipCodeEnabled = false;

	CardEntryListener cardEntryListener;

	public PaymentView(Context context) {
		super(context);
		// The listener must exist before initViews, which hands it to the card number and extra
		// fields.
		cardEntryListener = new PaymentFieldListener(this);
		initViews();
	}

	public PaymentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cardEntryListener = new PaymentFieldListener(this);
		initViews();
	}

	public PaymentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		cardEntryListener = new PaymentFieldListener(this);
		initViews();
	}

	/**
	 * Shows or hides the zip code field
	 *
	 * @param zipCodeEnabled whether the zip code field is shown
	 */
	public void enableZipCode(boolean zipCodeEnabled) {
		this.zipCodeEnabled = zipCodeEnabled;
		updateZipCodeVisibility();
		invalidate();
	}

	/**
	 * The CVV keyboard action is NEXT while the zip field is shown, so the user can move on to it,
	 * and DONE otherwise.
	 */
	private void updateZipCodeVisibility() {
		if (zipCodeEnabled) {
			zipCodeEditText.setVisibility(View.VISIBLE);
			cvvEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		} else {
			zipCodeEditText.setVisibility(View.GONE);
			cvvEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
	}

	/********************************************************
	 * Methods to handle retaining state
	 *******************************************************/

	/**
	 * Handle saving of the state of the view
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		// Only a complete, valid form is turned into a card, so saving state marks no field and
		// moves no focus.
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.swiped = swiped;
		ss.card = cardNumHolder.isValid() && expirationEditText.isValid() && cvvEditText.isValid() ? generateCard() : null;
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		swiped = ss.swiped;
		// A keyed card's number goes back into its field as if typed; the other fields restore
		// their own text.
		if (!swiped && ss.card != null) cardNumHolder.setCardNumber(ss.card.toJson().optString("card_number"), ss.card.getLast4());
	}

	/********************************************************
	 * Styling of the payment view based on theme
	 *******************************************************/

	/**
	 * Allow the default theme to be set to be overridden
	 *
	 * @param theme the style to apply
	 */
	public void setInputStyle(EditTextStyle theme) {
		this.theme = theme;
		setBackgroundDrawable(null);
		applyTheme();
	}

	private void initViews() {
		// In the layout editor nothing is inflated and every child field stays null.
		if (isInEditMode()) return;
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater
				.inflate(ResourceLookup.getIdentifier(getContext(), "layout", "payment_view"), this, true);

		cardNumHolder = (CardNumHolder) findViewById(ResourceLookup.getIdentifier(getContext(), "id", "card_num_holder"));
		cardIcon = (CardIcon) findViewById(ResourceLookup.getIdentifier(getContext(), "id", "card_icon"));
		extraFields = (LinearLayout) findViewById(ResourceLookup.getIdentifier(getContext(), "id", "extra_fields"));
		expirationEditText = (ExpirationEditText) findViewById(ResourceLookup.getIdentifier(getContext(), "id", "expiration"));
		cvvEditText = (CVVEditText) findViewById(ResourceLookup.getIdentifier(getContext(), "id", "security_code"));
		zipCodeEditText = (ZipCodeEditText) findViewById(ResourceLookup.getIdentifier(getContext(), "id", "zip_code"));

		cardNumHolder.setCardEntryListener(cardEntryListener);
		setupViews();
		// This has to run after the fields are looked up, because it touches the zip and CVV
		// fields.
		updateZipCodeVisibility();
	}

	private void setupViews() {
		hideExtraFields();
		setListeners();
		applyTheme();
	}

	/**
	 * Apply a theme to the view to create a custom look
	 */
	private void applyTheme() {
		// The theme drawable is only applied while there is no background; setInputStyle clears
		// the current one first.
		setFocusable(true);
		setFocusableInTouchMode(true);

		// this keeps the card layout from being clipped when sliding off screen
		setClipChildren(false);

		int themeId = ResourceLookup.getIdentifier(getContext(), "drawable", theme.getValue());
		if (getBackground() == null) {
			setBackgroundDrawable(getResources().getDrawable(themeId));
		}
	}

	// make the second half of the layout transparent and hide it so it can be faded in later
	@SuppressWarnings("deprecation")
	private void hideExtraFields() {
		// A zero-length animation sets alpha to 0 at once, so the later fade to 1 starts from
		// fully transparent.
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(extraFields, "alpha", 0f);
		objectAnimator.setDuration(0);
		objectAnimator.start();

		extraFields.setVisibility(GONE);
	}

	private void setListeners() {
		expirationEditText.setCardEntryListener(cardEntryListener);
		cvvEditText.setCardEntryListener(cardEntryListener);
		zipCodeEditText.setCardEntryListener(cardEntryListener);
	}

	// progress the view from the first number entry to the second half of the view
	private void onCardNumberEntered() {
		// Whitespace is stripped before parsing, so "4111 1111" becomes 41111111. Empty or
		// non-digit text, or more than 19 digits, makes parseLong throw.
		long cardNum = Long.parseLong(cardNumHolder.getCardField().getText()
				                              .toString().replaceAll("\\s", ""));
		if (CardNumberUtils.isValid(cardNum)) {
			CardType cardType = CardNumberUtils.getCardType(cardNum);
			cardIcon.setCardType(cardType);
			showExtraFields();
		}
		else {
			cardNumHolder.indicateInvalid();
		}
	}

	@SuppressWarnings("deprecation")
	private void showExtraFields() {
		// Three 500 ms animations run together. The holder slides left by its left offset, the
		// number field fades out, and the extra fields fade in.
		cardNumHolder.collapse();
		AnimatorSet animatorSet = new AnimatorSet();
		ResourceLookup.prepareForAnimation(cardNumHolder);
		ObjectAnimator cardNumAnimator = ObjectAnimator
				.ofFloat(cardNumHolder, "translationX",
						-cardNumHolder.getLeftOffset());
		cardNumAnimator.setDuration(500);

		ObjectAnimator cardFieldAnimator = ObjectAnimator.ofFloat(cardNumHolder.getCardField(), "alpha", 0f);
		cardFieldAnimator.setDuration(500);
		cardFieldAnimator.addListener(new CardFieldHideListener(this));

		// The fields must be visible before the fade-in starts, or they stay hidden.
		extraFields.setVisibility(VISIBLE);
		ObjectAnimator compactAnimator = ObjectAnimator.ofFloat(extraFields, "alpha", 1f);
		compactAnimator.setDuration(500);
		animatorSet.playTogether(cardNumAnimator, cardFieldAnimator, compactAnimator);
		animatorSet.start();
		expirationEditText.requestFocus();
	}

	/**
	 * Called to move the users focus to the next invalid field in the UI
	 *
	 * @return true if an invalid field was found
	 */
	private boolean focusNextInvalidField() {
		// Checks run in order: card number, expiration, CVV. The zip code is never checked.
		// Returns true on the first invalid field.
		if (!cardNumHolder.isValid()) cardNumHolder.indicateInvalid();
		else if (!expirationEditText.isValid()) {
			expirationEditText.indicateInvalid();
			// Focus moves only when the zip field is enabled and does not already hold focus.
			if (zipCodeEnabled && !zipCodeEditText.hasFocus()) expirationEditText.requestFocus();
		}
		else if (!cvvEditText.isValid()) {
			cvvEditText.indicateInvalid();
			if (zipCodeEnabled && !zipCodeEditText.hasFocus()) cvvEditText.requestFocus();
		}
		else return false;

		return true;
	}

	private Card generateCard() {
		Logger.logDebug("CustomView generateCard");
		// Returns null when the number or expiration is empty. Because of short-circuiting, the
		// validity check runs only when both have text.
		if (CardValidator.isEmpty(cardNumHolder.getCardField().getText().toString()) ||
				    CardValidator.isEmpty(expirationEditText.getText().toString()) ||
				    focusNextInvalidField()) {
			return null;
		}
		// Expects text like "07/25", which gives month 7 and year 25. Text without a slash fails
		// the expiration check above, so it never reaches the index lookup.
		String[] expiration = expirationEditText.getText().toString().split("/");
		Integer expMonth = Integer.parseInt(expiration[0]);
		Integer expYear = Integer.parseInt(expiration[1]);
		return new Card(cardNumHolder.getCardField().getText().toString(),
				expMonth, expYear, cvvEditText.getText().toString(),
				zipCodeEditText.getText().toString());
	}

	/**
	 * These static accessors let helper classes reach the private fields and methods of a given
	 * view.
	 */
	public static ZipCodeEditText getZipCodeEditText(PaymentView view) {
		return view.zipCodeEditText;
	}

	public static ExpirationEditText getExpirationEditText(PaymentView view) {
		return view.expirationEditText;
	}

	public static Card getCard(PaymentView view) {
		return view.generateCard();
	}

	public static OnCardKeyedListener getOnCardKeyedListener(PaymentView view) {
		return view.onCardKeyedListener;
	}

	public void setOnCardKeyedListener(OnCardKeyedListener onCardKeyedListener) {
		this.onCardKeyedListener = onCardKeyedListener;
	}

	public static boolean isZipCodeEnabled(PaymentView view) {
		return view.zipCodeEnabled;
	}

	public static LinearLayout getExtraFields(PaymentView view) {
		return view.extraFields;
	}

	public static CVVEditText getCvvEditText(PaymentView view) {
		return view.cvvEditText;
	}

	public static CardIcon getCardIcon(PaymentView view) {
		return view.cardIcon;
	}

	public static boolean isCardSwiped(PaymentView view) {
		return view.isSwipedCard();
	}

	/**
	 * Reruns card number validation, which shows the extra fields or marks the number invalid.
	 */
	public static void refreshCardState(PaymentView view) {
		view.onCardNumberEntered();
	}

	public static CardNumHolder getCardNumHolder(PaymentView view) {
		return view.cardNumHolder;
	}

	private boolean isSwipedCard() {
		Logger.logDebug("isSwipedCard: " + swiped);
		return swiped;
	}

	public void setOnFieldResetListener(OnFieldResetListener onFieldResetListener) {
		this.onFieldResetListener = onFieldResetListener;
	}

	/**
	 * Sets the data of this view from a swiped card
	 *
	 * @param card the swiped card
	 */
	public void setCardData(Card card) {
		// The swiped flag is set first. The expiration month is zero-padded, so month 3 and year
		// 27 give "03/27".
		swiped = true;
		cardNumHolder.setCardNumber(card.getCardNumber(), card.getLast4());
		cardIcon.setCardType(card.getCardType());
		showExtraFields();
		expirationEditText.setText((card.getExpirationMonth() < 10 ?
				                            "0" : "") + card.getExpirationMonth() + "/" + card.getExpirationYear());
		cvvEditText.setText("***");
		// This takes focus away from the expiration field that showExtraFields focused.
		requestFocus();
	}

	public void resetFields() {
		// Clears the swiped flag so a later restore reapplies keyed data. The reset listener is
		// optional.
		swiped = false;
		cvvEditText.setText(null);
		zipCodeEditText.setText(null);
		expirationEditText.setText(null);
		cardNumHolder.setCardNumber(null, null);
		cardIcon.setCardType(CardType.UNKNOWN_CARD);
		cardEntryListener.onCardFieldShown();
		if (onFieldResetListener != null) {
			onFieldResetListener.onFieldReset();
		}
	}

	/**
	 * This is required to save state to the parcel for restoring
	 */
	public static class SavedState
		extends View.BaseSavedState {
		/**
		 * Parcel layout is superclass state, then swiped as an int (1 or 0), then the card. Reads must
		 * follow the same order as writes.
		 */
		Card card;

		boolean swiped;

		// lets the creator reach the private parcel constructor
		public SavedState(Parcel parcel, CardFieldHideListener listener) {
			this(parcel);
		}

		SavedState(Parcelable parcelable) {
			super(parcelable);
		}

		private SavedState(Parcel parcel) {
			super(parcel);
			this.swiped = (parcel.readInt() == 1);
			this.card = parcel.readParcelable(Card.class.getClassLoader());
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			super.writeToParcel(parcel, flags);
			parcel.writeInt(this.swiped ? 1 : 0);
			parcel.writeParcelable(this.card, 0);
		}

		/**
		 * Restores instances from a parcel.
		 */
		public static final Parcelable.Creator CREATOR = new SavedStateCreator();

	}
}
