package com.ralnenor.views;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.ralnenor.models.Card;

import unnamed.CardFieldHideListener;
import unnamed.SavedStateCreator;

/**
 * This is required to save state to the parcel for restoring
 */
public class PaymentView$SavedState
	extends View.BaseSavedState {
	/**
	 * Parcel layout is superclass state, then swiped as an int (1 or 0), then the card. Reads must
	 * follow the same order as writes.
	 */
	Card card;

	boolean swiped;

	// lets the creator reach the private parcel constructor
	public PaymentView$SavedState(Parcel parcel, CardFieldHideListener listener) {
		this(parcel);
	}

	PaymentView$SavedState(Parcelable parcelable) {
		super(parcelable);
	}

	private PaymentView$SavedState(Parcel parcel) {
		super(parcel);
		this.swiped = (parcel.readInt() == 1);
		this.card = (Card) parcel.readParcelable(Card.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
		parcel.writeInt(this.swiped ? 1 : 0);
		parcel.writeParcelable(this.card, 0);
	}

	/**
	 * Restores instances from a parcel.
	 */
	public static final Parcelable.Creator CREATOR = new SavedStateCreator();

}
