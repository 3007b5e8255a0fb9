/*
 * Abstract template for turning bytes into lines of text: encode and encodeBuffered read the input
 * in chunks of getBytesPerLine() bytes, cut each chunk into atoms of getBytesPerAtom() bytes and
 * hand every atom to the subclass's encodeAtom. beginEncoding must run first because it creates
 * the printStream that encodeLineSuffix writes to. The two loops differ only at the end of the
 * input: encode writes no line suffix after a short final chunk, while encodeBuffered ends every
 * chunk, short or full, with a suffix.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public abstract class CharacterEncoder {
	protected PrintStream printStream;

	protected abstract int getBytesPerAtom();

	protected abstract int getBytesPerLine();

	protected void beginEncoding(OutputStream os) throws IOException {
		printStream = new PrintStream(os);
	}

	protected void endEncoding(OutputStream os) throws IOException {
	}

	protected void encodeBufferPrefix(OutputStream os, int numBytes)
			throws IOException {
	}

	protected void encodeLineSuffix(OutputStream os) throws IOException {
		printStream.println();
	}

	protected abstract void encodeAtom(OutputStream os, byte[] data, int offset,
	                                   int len) throws IOException;

	/**
	 * Reads one byte at a time until b is full or the stream ends, and returns the count. A count
	 * below b.length tells the callers that the input has ended.
	 */
	protected int readBytes(InputStream is, byte[] b) throws IOException {
		int len = 0;
		for (int i = 0; i < b.length; i++) {
			int ch = is.read();
			if (ch == -1)
				break;
			b[i] = (byte) ch;
			len++;
		}
		return len;
	}

	public void encode(InputStream is, OutputStream os) throws IOException {
		byte align[] = new byte[getBytesPerLine()];

		beginEncoding(os);
		for (;;) {
			// With 3 bytes per atom and 57 per line, a 60-byte input gives one full chunk of 19
			// atoms, then a 3-byte chunk of one atom that ends the loop. An input that is an exact
			// multiple of the line length ends with a suffix, because the next read returns 0.
			int numBytes = readBytes(is, align);
			if (numBytes == 0)
				break;
			encodeBufferPrefix(os, numBytes);
			for (int i = 0; i < numBytes; i += getBytesPerAtom()) {
				// The last atom of a chunk may be short. A 10-byte chunk with 3-byte atoms is
				// encoded at offsets 0, 3 and 6 with length 3 and at offset 9 with length 1.
				if ((i + getBytesPerAtom()) <= numBytes)
					encodeAtom(os, align, i, getBytesPerAtom());
				else
					encodeAtom(os, align, i, (numBytes) - i);
			}
			// A short chunk means the stream is exhausted, so the loop stops before writing a line
			// suffix.
			if (numBytes < getBytesPerLine())
				break;
			encodeLineSuffix(os);
		}
		endEncoding(os);
	}

	public void encode(byte array[], OutputStream os) throws IOException {
		encode(new ByteArrayInputStream(array), os);
	}

	public String encodeToString(byte array[]) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ByteArrayInputStream is = new ByteArrayInputStream(array);
		String s = null;
		try {
			encode(is, os);
			// The output bytes are turned into text with a named charset instead of the platform
			// default. Any failure, including an IOException from encode, becomes an Error.
			s = new String(os.toString(decodeString("\021!L\022J`G:\022C")));
		} catch (Exception e) {
			throw new Error(decodeString(""));
		}
		return s;
	}

	public void encodeBuffered(InputStream is, OutputStream os)
			throws IOException {
		byte align[] = new byte[getBytesPerLine()];

		beginEncoding(os);
		for (;;) {
			int numBytes = readBytes(is, align);
			if (numBytes == 0)
				break;
			encodeBufferPrefix(os, numBytes);
			for (int i = 0; i < numBytes; i += getBytesPerAtom()) {
				if ((i + getBytesPerAtom()) <= numBytes)
					encodeAtom(os, align, i, getBytesPerAtom());
				else
					encodeAtom(os, align, i, (numBytes) - i);
			}
			// The suffix is written before the short-chunk test, so the last line is also ended.
			encodeLineSuffix(os);
			if (numBytes < getBytesPerLine())
				break;
		}
		endEncoding(os);
	}

	public void encodeBuffered(byte array[], OutputStream os)
			throws IOException {
		encodeBuffered(new ByteArrayInputStream(array), os);
	}

	public String encodeBufferedToString(byte array[]) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ByteArrayInputStream is = new ByteArrayInputStream(array);
		String s = null;
		try {
			encodeBuffered(is, os);
			// Unlike encodeToString, this uses the platform default charset.
			s = new String(os.toString());
		} catch (Exception e) {
			throw new Error(decodeString(""));
		}
		return s;
	}

	private static String decodeString(String encoded) {
		// Return a String object consisting of the characters
		// represented by the given encoded String.

		char[] work = encoded.toCharArray();
		int len = work.length;

		// Each character is XORed with the five-entry mask, cycling through it by position, so the
		// output has the same length as the input.
		for (int i = 0; i < len; i++) {
			work[i] = (char) (work[i] ^ mask[i % 5]);
		}

		return new String(work);
	}

	private static final int[] mask = new int[]{0x058, 0x072, 0x003, 0x03F, 0x072};
}
