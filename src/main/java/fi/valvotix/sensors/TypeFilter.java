/*
 * Keeps a sorted copy of the requested types. has can then binary-search it, and equals and
 * hashCode can compare whole arrays, so the order in which a client lists the types doesn't
 * matter.
 */
package fi.valvotix.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * The observation types a client asks for. Equal filters hold the same types, in any order.
 */
public class TypeFilter implements Parcelable {

	private final long[] types;

	public TypeFilter(long... types) {
		// The array is cloned before sorting, so the caller's array isn't reordered. Duplicates
		// are kept, so a filter of 1, 1 isn't equal to a filter of 1.
		this.types = types.clone();
		Arrays.sort(this.types);
	}

	public boolean has(long type) {
		// This relies on the sort in the constructor. An empty filter matches no type.
		return Arrays.binarySearch(types, type) >= 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TypeFilter && Arrays.equals(types, ((TypeFilter) o).types);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(types);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLongArray(types);
	}

	public static final Parcelable.Creator<TypeFilter> CREATOR = new Parcelable.Creator<TypeFilter>() {

		@Override
		public TypeFilter createFromParcel(Parcel in) {
			return new TypeFilter(in.createLongArray());
		}

		@Override
		public TypeFilter[] newArray(int size) {
			return new TypeFilter[size];
		}
	};
}
