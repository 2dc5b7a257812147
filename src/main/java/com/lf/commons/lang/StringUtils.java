package com.lf.commons.lang;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helper class for Strings.
 * 
 */
public class StringUtils {

	private static final char[] hexDigit = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static final char[] UNALLOWED_CLI = {
		'<','>','"','\'','$','!','{','}',
		'\t','\n','\r','\f' };

	public static String concatArray(String[] parts, String separator) {
		// Call specific method
		return StringUtils.concatArray(parts, 0, separator);
	}

	public static String concatArray(String[] parts, int offset, String separator) {
		// The output is built by appending, so concatArray with an offset at or past the end
		// yields an empty string.
		StringBuilder result = new StringBuilder(0);
		// Loop over each argument
		for (int i = offset; i < parts.length; i++) {
			// Is this not the first argument ?
			if (result.length() > 0) {
				// Append separator
				result.append(separator);
			}
			// Append current argument
			result.append(parts[i]);
		}
		return result.toString();
	}


	/**
	 * Returns the whole text of the first match, or null when nothing matches or the regex does
	 * not compile.
	 */
	public static String extractFirst(String string, String regex) {
		try {
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(string);
			if (matcher.find()) {
				return matcher.group();
			} else {
				return null;
			}
		} catch (Exception exc) {
			return null;
		}
	}

	public static String safeReplaceAll(String text, String regex, String replacement) {
		// Each '$' in the replacement is swapped for a marker first, because replaceAll would read
		// "$1" in it as a group reference or throw on a lone '$'.
		replacement = replacement.replaceAll("[\\$]", "%DOLLAR%");
		// A backslash is doubled, so replaceAll keeps it as it is.
		replacement = replacement.replace("\\", "\\\\");
		text = text.replaceAll(regex, replacement);
		// Puts the dollars back as literal characters; text that already held "%DOLLAR%" is turned
		// into '$' as well.
		return text.replaceAll("(%DOLLAR%)", "\\$");
	}

	public static String safeReplaceFirst(String text, String regex, String replacement) {
		replacement = replacement.replaceAll("[\\$]", "%DOLLAR%");
		replacement = replacement.replace("\\", "\\\\");
		text = text.replaceFirst(regex, replacement);
		return text.replaceAll("(%DOLLAR%)", "\\$");
	}

	public static boolean matchesRegex(String value, String pattern) {
		try {
			// The value matches only if removing the first match leaves nothing, so the match must
			// span the whole string; an empty value never matches.
			return (StringUtils.safeReplaceFirst(value, pattern, "").length() == 0 && !value.isEmpty());
		} catch(Exception exc) {
			return false;
		}
	}

	/**
	 * Every row is laid out using the column count of the first row; a row with more columns than
	 * the first throws an index error.
	 */
	public static String assembleTable(Object[][] array, int spaces, Character framechar) {
		if (array.length == 0) {
			return "";
		}
		if (array[0].length == 0) {
			return "";
		}
		StringBuilder builder = new StringBuilder(0);
		String linefeed = System.getProperty("line.separator");
		// Build col width array
		int[] colwidths = new int[array[0].length];
		for (int i = 0; i < colwidths.length; i++) {
			colwidths[i] = 0;
		}
		// Loop over each row
		for (int row = 0; row < array.length; row++) {
			// Loop over each col
			for (int col = 0; col < array[row].length; col++) {
				// A null cell is printed as "null", so its width counts as four.
				String text = String.valueOf(array[row][col]);
				// Keep the widest text of this col
				colwidths[col] = Math.max(colwidths[col], text.length());
			}
		}
		// Calculate the complete used column space
		int totalcols = 0;
		for (int i = 0; i < colwidths.length; i++) {
			totalcols += colwidths[i];
		}
		// Frame width is the sum of column widths plus the gaps, e.g. widths 3 and 5 with 2 spaces
		// give 3+5+2 = 10 frame chars.
		totalcols += (array[0].length-1)*spaces;
		// Output upper frame char line
		if (framechar != null) {
			for (int i = 0; i < totalcols; i++) {
				builder.append(framechar);
			}
			builder.append(linefeed);
		}
		// Loop over each row
		for (int row = 0; row < array.length; row++) {
			// Loop over each col
			for (int col = 0; col < array[row].length; col++) {
				String text = String.valueOf(array[row][col]);
				// Append current value
				builder.append(text);
				// Append needed space
				for (int i = text.length(); i < colwidths[col]; i++) {
					builder.append(' ');
				}
				// Check if this was not the last col
				if (col+1 < array[row].length) {
					// Append space
					for (int i = 0; i < spaces; i++) {
						builder.append(' ');
					}
				}
			}
			// Append linefeed
			builder.append(linefeed);
		}
		// Output lower frame char line
		if (framechar != null) {
			for (int i = 0; i < totalcols; i++) {
				builder.append(framechar);
			}
			builder.append(linefeed);
		}
		// Return the assembled table string
		return builder.toString();
	}

	/**
	 * The string is encoded and decoded with the same charset so lines come back unchanged; with a
	 * null encoding the platform default is used for both.
	 */
	public static String[] extractLines(String string, String encoding) {
		String[] result = new String[0];
		try {
			ByteArrayInputStream istream;
			if (encoding != null) {
				istream = new ByteArrayInputStream(string.getBytes(encoding));
			} else {
				istream = new ByteArrayInputStream(string.getBytes());
			}
			InputStreamReader isreader = (encoding != null
					? new InputStreamReader(istream, encoding)
					: new InputStreamReader(istream));
			LineNumberReader reader = new LineNumberReader(isreader);
			String line;
			while ((line = reader.readLine()) != null) {
				result = (String[])JavaUtils.addToArray(result, line);
			}
			reader.close();
			istream.close();
		} catch (Exception exc) {
			// On any failure the lines read so far are returned instead of throwing, e.g. an empty
			// array for an unknown encoding.
			exc.printStackTrace();
		}
		return result;
	}

}
