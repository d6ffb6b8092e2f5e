/*
 * Rebuilds Card objects from a Parcel. The raw Creator type makes createFromParcel return Object,
 * while newArray returns a real Card[] that callers can cast.
 */
package unnamed;

import android.os.Parcelable;
import android.os.Parcel;

import com.ralnenor.models.Card;

/**
 * Raw Parcelable.Creator for Card.
 */
public final class CardCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return new Card(source);
    }

    @Override
    public Object[] newArray(int size) {
        return new Card[size];
    }
}
