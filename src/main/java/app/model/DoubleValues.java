/*
 * BaseModel carrying two doubles that can pass through a Parcel. writeToParcel writes the base
 * state and then both values, the Parcel constructor reads them back, and CREATOR uses that
 * constructor to rebuild instances.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class DoubleValues extends BaseModel {
    public double firstValue;
    public double secondValue;
    public static final Parcelable.Creator<DoubleValues> CREATOR = new Parcelable.Creator<DoubleValues>() {
        @Override
        public DoubleValues[] newArray(int size) {
            return new DoubleValues[size];
        }

        @Override
        public DoubleValues createFromParcel(Parcel source) {
            return new DoubleValues(source);
        }
    };

    public DoubleValues() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeDouble(firstValue);
        parcel.writeDouble(secondValue);
    }

    public DoubleValues(Parcel parcel) {
        super(parcel);
        // Must mirror writeToParcel: base fields first, then firstValue, then secondValue, or the
        // values shift and misalign.
        firstValue = parcel.readDouble();
        secondValue = parcel.readDouble();
    }
}
