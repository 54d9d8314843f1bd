/*
 * Carries one reading through a Parcel so it can travel in a Message's Bundle. The value bytes are
 * opaque here, and readers such as ForaExample decode them by type.
 */
package fi.valvotix.sensors;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One reading: its type (1 glucose, 2 pulse, 3 blood pressure, 5 temperature, 6 ambient
 * temperature), its time in milliseconds and its value bytes, as the driver encodes them.
 */
public class Observation implements Parcelable {

	private final long type;

	private final long time;

	private final byte[] value;

	public Observation(long type, long time, byte[] value) {
		this.type = type;
		this.time = time;
		// The caller's array is stored as is, so later changes to it show through getValue.
		this.value = value;
	}

	public long getType() {
		return type;
	}

	public long getTime() {
		return time;
	}

	public byte[] getValue() {
		return value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(type);
		dest.writeLong(time);
		dest.writeByteArray(value);
	}

	public static final Parcelable.Creator<Observation> CREATOR = new Parcelable.Creator<Observation>() {

		@Override
		public Observation createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the two readLong calls give type and then
			// time, the order writeToParcel used; reordering either method would swap the two
			// fields.
			return new Observation(in.readLong(), in.readLong(), in.createByteArray());
		}

		@Override
		public Observation[] newArray(int size) {
			return new Observation[size];
		}
	};
}
