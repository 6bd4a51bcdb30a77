/*
 * Reads classpath resources in a packed numeric format and returns them as byte or short arrays,
 * or arrays of such arrays. Each public loader opens the resource, clears the shared escape flag,
 * reads one or more arrays and closes the stream; any IOException is printed and gives null. Every
 * number passes through readPackedValue, whose 0x80 marker switches between one-byte and two-byte
 * values and stays switched across values, so the static inEscape flag is state shared by all
 * reads of one resource.
 */
package Control;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {

	// Set by a 0x80 marker: the following values are read as two-byte shorts.
	private static boolean inEscape = false;

	/**
	 * The resource holds one array: a size header followed by that many packed values.
	 */
	public static byte[] loadBytes(String filename) {

		byte[] retArray = null;

		try {

			InputStream istream = openResource(filename);
			// The escape flag is static and persists after a previous load, so it must be cleared
			// before the first value is read.
			inEscape = false;
			retArray = readByteArray(istream);
			istream.close();

		} catch (IOException e) {
			e.printStackTrace();
			retArray = null;
		}

		return retArray;

	}

	public static short[] loadShorts(String filename) {

		short[] retArray = null;

		try {

			InputStream istream = openResource(filename);
			inEscape = false;
			retArray = readShortArray(istream);
			istream.close();

		} catch (IOException e) {
			e.printStackTrace();
			retArray = null;
		}

		return retArray;
	}

	public static byte[][] loadByteArrays(String filename) {

		byte[][] retArray = null;

		try {

			InputStream istream = openResource(filename);
			inEscape = false;

			// The count header is a packed value for bits 0 to 15 plus one raw byte for bits 16 to
			// 23; for example, packed 5 followed by raw 0x00 gives 5.
			int count = readPackedValue(istream) & 0xFFFF | (istream.read() << 16);
			// A count of 0xFFFFFF (packed -1, then raw 0xFF) returns null instead of an outer
			// array.
			if (count != 0x00FFFFFF) {
				retArray = new byte[count][];
				for (int i = 0; i < count; i++) {
					// Each inner array carries its own size header, and the escape mode carries
					// over from one inner array to the next.
					retArray[i] = readByteArray(istream);
				}
			}

			istream.close();

		} catch (IOException e) {
			e.printStackTrace();
			retArray = null;
		}

		return retArray;
	}

	public static short[][] loadShortArrays(String filename) {

		short[][] retArray = null;

		try {

			InputStream istream = openResource(filename);
			inEscape = false;

			int count = readPackedValue(istream) & 0xFFFF | (istream.read() << 16);
			if (count != 0x00FFFFFF) {
				retArray = new short[count][];
				for (int i = 0; i < count; i++) {
					retArray[i] = readShortArray(istream);
				}
			}

			istream.close();

		} catch (IOException e) {
			e.printStackTrace();
			retArray = null;
		}

		return retArray;
	}

	private static byte[] readByteArray(InputStream istream) throws IOException {

		byte[] byteArray = null;
		// The size uses the same 24-bit header as the array counts; the raw third byte is read
		// directly, so 0x80 there is data, not a marker.
		int arraySize = readPackedValue(istream) & 0xFFFF | (istream.read() << 16);

		// A size of 0xFFFFFF means NULL.
		if (arraySize != 0x00FFFFFF) {

			byteArray = new byte[arraySize];
			for (int i = 0; i < arraySize; i++) {
				// Escaped two-byte values keep only their low 8 bits here; for example, 300 is
				// stored as 44.
				byteArray[i] = (byte) readPackedValue(istream);
			}

		} else {
			byteArray = null;
		}

		return byteArray;

	}

	private static short[] readShortArray(InputStream istream) throws IOException {

		short[] shortArray = null;
		int arraySize = readPackedValue(istream) & 0xFFFF | (istream.read() << 16);

		// A size of 0xFFFFFF means NULL.
		if (arraySize != 0x00FFFFFF) {

			shortArray = new short[arraySize];
			for (int i = 0; i < arraySize; i++) {
				// Escaped values fit a short exactly; one-byte values are sign-extended, so 0xFE
				// becomes -2.
				shortArray[i] = (short) readPackedValue(istream);
			}

		} else {
			shortArray = null;
		}

		return shortArray;

	}

	private static InputStream openResource(String resource) {

		InputStream stream = null;
		try {
			// The name is resolved as a classpath resource; if an exception is thrown, it is
			// printed and null is returned.
			stream = Object.class.getResourceAsStream(resource);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return stream;

	}

	// 0x80 toggles between signed single-byte values and big-endian two-byte values.
	private static int readPackedValue(InputStream istream) throws IOException {

		int result;
		while (true) {
			// Each 0x80 byte only flips the mode and the loop reads again, so a value can be
			// preceded by any number of markers.
			int b = istream.read();
			if (inEscape) {
				if (b == 0x80) {
					inEscape = false;
				} else {
					// For example, bytes 0x80, 0x01, 0x2C give (0x01 << 8) | 0x2C = 300, and
					// escape mode stays on for the next value.
					result = (short) ((b << 8) | istream.read());
					break;
				}
			} else {
				if (b == 0x80) {
					inEscape = true;
				} else {
					// Casting to byte sign-extends, so values above 0x7F become negative.
					result = (byte) b;
					break;
				}
			}
		}
		return result;

	}
}
