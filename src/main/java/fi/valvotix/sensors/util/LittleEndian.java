/*
 * Packs and unpacks integers low byte first, building the wider writes from sixteen-bit ones.
 * writeInt and writeFloat take the array before the offset, the opposite order to writeWord.
 */
package fi.valvotix.sensors.util;

/**
 * Reads and writes little-endian values in byte arrays.
 */
public class LittleEndian {

	public static int readUnsignedByte(int offset, byte[] b) {
		return b[offset] & 0xFF;
	}

	public static int readUnsignedWord(int offset, byte[] b) {
		// For example, bytes 0x2C, 0x01 give 0x2C | 0x01 << 8 = 300. The shift binds tighter than
		// |, so no extra parentheses are needed.
		return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
	}

	/**
	 * Writes the low sixteen bits of value.
	 */
	public static void writeWord(int value, int offset, byte[] b) {
		b[offset] = (byte) value;
		b[offset + 1] = (byte) (value >>> 8);
	}

	public static void writeInt(int value, byte[] b, int offset) {
		writeWord(value, offset, b);
		writeWord(value >>> 16, offset + 2, b);
	}

	public static void writeFloat(float value, byte[] b, int offset) {
		writeInt(Float.floatToIntBits(value), b, offset);
	}
}
