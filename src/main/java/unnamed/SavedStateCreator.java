/*
 * Parcelable creator that rebuilds PaymentView.SavedState from a Parcel. The raw-typed overrides
 * delegate to typed helpers, and newArray yields an array of nulls of the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnenor.views.PaymentView.SavedState;

public final class SavedStateCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return createState(source);
    }

    @Override
    public Object[] newArray(int size) {
        return createStateArray(size);
    }

    public SavedState createState(Parcel source) {
        return new SavedState(source, null);
    }

    public SavedState[] createStateArray(int size) {
        return new SavedState[size];
    }
}
