package com.lf.commons.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Extracts a passphrase from a binary input stream using some complex
 * algorithm. It depends on the stream contents, hence it is only suitable
 * for random files.
 */
public final class PassphraseExtractor
{
	/**
	 * Extracts a passphrase from the given binary input stream. It depends on
	 * the stream contents, hence it is only suitable for random files.
	 * Throws exceptions if the stream cannot completely be read.
	 * 
	 * @param istream  the input stream to use.
	 * @param length   length of the passphrase, odd values are re-set to
	 *                 64.
	 * @return a passphrase with the given length.
	 */
	public static synchronized String extractHex(InputStream istream,
		                                         int length) throws IOException
	{
		// Returned unchanged when the stream yields no bytes, so callers must accept an empty
		// passphrase rather than an exception.
		String passphrase = "";

		// Read the complete stream into the buffer...
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		int len;
		// Reading stops as soon as available() reports zero, so only bytes already buffered by the
		// stream are taken; a stream that delivers data late yields a shorter or empty buffer.
		while (istream.available() > 0)
		{
			len = istream.read(buffer);
			ostream.write(buffer, 0, len);
		}
		ostream.close();

		// Do the work...
		byte[] bytes = ostream.toByteArray();
		if (bytes.length == 0)
			return passphrase;
		// Each accepted byte adds two hex digits, so only an even length can be hit exactly; 64
		// gives 32 bytes.
		if (length % 2 != 0)
			length = 64;

		Hashtable<Integer, Integer> dirty = new Hashtable<Integer, Integer>(1);
		int index = 0;
		do
		{
			// A visited index is never used again, and the loop ends once every index has been
			// visited.
			if ((!dirty.containsKey(Integer.valueOf(index))) &&
				isPrime(bytes[index]))
			{
				// Mixing in the low byte of the position makes equal bytes at different offsets
				// give different digits; byte 0x05 at index 3 gives 0x06, written "06".
				int value = (bytes[index] & 0xff) ^ (index & 0xff);
				String hex = Integer.toHexString(value);
				passphrase += (hex.length() == 1)? '0' + hex : hex;

				if (passphrase.length() == length)
					return passphrase;

				dirty.put(Integer.valueOf(index), Integer.valueOf(index));
				// The step scales the value to half the buffer; with 1000 bytes and value 0x06 it
				// is (int)(7 * 500 / 256) = 13. A step of zero keeps the index, which is then
				// skipped as visited on the next pass.
				index += (int)((value + 1.0) * (bytes.length * 0.5) / 256.0);
				// The step is at most half the buffer, so one subtraction always brings the index
				// back into range.
				if (index >= bytes.length)
					index -= bytes.length;
			}
			else
			{
				dirty.put(Integer.valueOf(index), Integer.valueOf(index));
				index++;
				if (index >= bytes.length)
					index = 0;
			}
		}
		while (dirty.size() != bytes.length);
		// Reached when every byte was visited before enough qualifying bytes were found.
		throw new IllegalArgumentException("Cannot generate passphrase from random file");
	}

	/**
	 * Returns <i>true</i> if the given byte is a prime according to the
	 * list.
	 * 
	 * @param value the value to check.
	 * @return <i>true</i> if the given byte is a prime.
	 */
	public static boolean isPrime(byte value)
	{
		int[] primes =
		{
				 2,  3,  5,  7, 11, 13, 17, 19, 23, 29,
				31, 37, 41, 43, 47, 53, 59, 61, 67, 71,
				73, 79, 83, 89, 97, 101, 103, 107, 109, 113,
				127,131,137,139,149,151,157,163,167,173,
				179,181,191,193,197,199,211,223,227,229,
				233,239,241,251
		};

		// Masking treats the byte as unsigned 0..255, so negative Java bytes match the larger
		// primes in the table.
		int intval = (int)(value & 0xff);
		for (int i = 0; i < primes.length; i++)
			if (intval == primes[i])
				return true;
		return false;
	}
}
