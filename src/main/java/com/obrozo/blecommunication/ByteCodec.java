/*
 * Renders bytes as lowercase hex and longs as packed BCD; formatHolder gives each thread its own
 * GMT date-time formatter, since SimpleDateFormat is not thread-safe.
 */
package com.obrozo.blecommunication;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

final class ByteCodec 
{
	static final ThreadLocal<SimpleDateFormat> formatHolder = new ThreadLocal<SimpleDateFormat>() {
		protected final SimpleDateFormat initialValue() {
			SimpleDateFormat format;
			format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ssZZZZZ");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format;
		}
	};

	public static String toHexString(byte[] data)
	{
		StringBuilder sb = new StringBuilder("");
		// Null and empty input both return null, not an empty string.
		if (data == null || data.length <= 0) {
			return null;
		}

		for (int i = 0; i < data.length; i++) {
			// Masking with 0xFF prevents sign extension, so byte -1 gives "ff"; a one-digit result
			// gets a leading zero.
			String hex = Integer.toHexString(data[i] & 0xFF);
			if (hex.length() < 2) {
				sb.append(0);
			}
			sb.append(hex);
		}

		return sb.toString();
	}

	// Encodes a number as packed BCD, two digits per byte, most significant byte first.
	public static byte[] toBcd(long number) {
		byte[] bcd;
		int i;
		int digitCount;
		byte bt;
		// Zero needs its own case because the digit-count loop would count no digits and yield an
		// empty array.
		if (number == 0) {
			bcd = new byte[1];
			bcd[0] = 0;
			return bcd;
		}

		digitCount = 0;
		for (long rest = number; rest != 0; rest /= 10) {
			digitCount++;
		}
		int len = digitCount % 2 == 0 ? digitCount / 2 : (digitCount + 1) / 2;
		boolean odd = digitCount % 2 != 0;
		bcd = new byte[len];

		for (i = 0; i < digitCount; i++) {
			bt = (byte) (number % 10);
			if (i == digitCount - 1 && odd) {
				bcd[i / 2] = bt;
			} else {
				if (i % 2 == 0) {
					bcd[i / 2] = bt;
				} else {
					bcd[i / 2] |= (byte) (bt << 4);
				}
			}

			number = number / 10;
		}

		// The loop above fills bytes least-significant first, so 12345 gives {0x45, 0x23, 0x01};
		// this swap turns that into {0x01, 0x23, 0x45}.
		for (i = 0; i < len / 2; i++) {
			bt = bcd[i];
			bcd[i] = bcd[len - i - 1];
			bcd[len - i - 1] = bt;
		}

		return bcd;
	}
}
