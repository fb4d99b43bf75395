/*
 * String helpers, chiefly a small printf-style formatter. format walks the pattern one % at a
 * time, reads an optional 0 flag, a one-digit width and a skipped precision, and pads numbers
 * through padTo; formatTime builds its mm:ss text on it.
 */
package org.welvidex.util2;

import java.util.regex.Pattern;

public final class StringUtils {

	private static final Pattern WHITESPACE = Pattern.compile("\\s");

	public static boolean isWhitespace(final char c) {
		return WHITESPACE.matcher(String.valueOf(c)).matches();
	}

	public static String zeroPad(final int num, final int charCount) {
		String numberStr = Integer.toString(num);
		// Zeros go in front of the whole string, and longer numbers are kept, so zeroPad(7, 3) is
		// "007" and zeroPad(1234, 3) is "1234".
		while (numberStr.length() < charCount) {
			numberStr = "0" + numberStr;
		}
		return numberStr;
	}

	public static String formatTime(final float time) {
		// The fraction is truncated: 125.9 gives 125 seconds, which is 2 minutes and 5 left over,
		// so "02:05".
		final int seconds = (int) time;
		final int minutes = seconds / 60;
		return format("%02d:%02d", minutes, seconds - minutes * 60);
	}

	private static void padTo(final String string, final StringBuilder sb, final boolean zero, final int width) {
		// A width of -1 or 0 means no padding, and strings already as wide as width are appended
		// unchanged.
		if (width > 0) {
			if (zero) {
				for (int i = string.length(); i < width; i++) {
					sb.append('0');
				}
			} else {
				for (int i = string.length(); i < width; i++) {
					sb.append(' ');
				}
			}
		}
		sb.append(string);
	}

	public static String format(final String pattern, final Object... arguments) {
		final StringBuilder sb = new StringBuilder();
		int current = 0, position = 0;
		for (int j = pattern.indexOf("%", current); j != -1; j = pattern.indexOf("%", current)) {
			final char c1 = pattern.charAt(j + 1);
			// "%%" emits one literal % and skips both characters.
			if (c1 == '%') {
				sb.append(pattern.substring(current, j + 1));
				current = j + 2;
			} else {
				if (arguments.length <= position) { throw new IllegalArgumentException("There is more replace patterns than arguments!"); }
				sb.append(pattern.substring(current, j));
				current = j + 2;
				// Parse flags
				boolean zero = false;
				char flag = c1;
				if (flag == '+') {
					flag = pattern.charAt(current++);
				}
				if (flag == '0') {
					flag = pattern.charAt(current++);
					zero = true;
				}
				int width = -1;
				if (flag >= '1' && flag <= '9') {
					// For "%02d" with 2: the flag '0' sets zero, '2' gives width 2, and 'd' pads
					// the value to "02".
					width = (int) flag - '0';
					flag = pattern.charAt(current++);
				}
				// Skip precision
				if (flag == '.') {
					pattern.charAt(current++); // char
					flag = pattern.charAt(current++);
				}
				switch (flag) {
				case 'd':
					padTo(Integer.toString(((Integer) arguments[position]).intValue()), sb, zero, width);
					break;
				case 'x':
					padTo(Integer.toHexString(((Integer) arguments[position]).intValue()), sb, zero, width);
					break;
				case 'b':
					sb.append(((Boolean) arguments[position]).booleanValue() ? "true" : "false");
					break;
				default:
					sb.append(arguments[position]);
					break;
				}
				position++;
			}
		}
		// Leftover arguments are an error too, so the counts must match exactly.
		if (arguments.length > position) { throw new IllegalArgumentException("There is more arguments than replace patterns!"); }
		sb.append(pattern.substring(current));
		return sb.toString();
	}
}
