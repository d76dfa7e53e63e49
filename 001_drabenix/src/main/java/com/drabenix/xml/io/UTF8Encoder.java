/*
 * Copies bytes that are already UTF-8 (or ASCII) into a fixed output window, `primary`, and
 * appends whatever does not fit to the growable `secondary` buffer. Before copying, `join`
 * rewrites each surrogate pair written as two three-byte sequences into one four-byte UTF-8
 * sequence. The reference and offset `render` overloads call `join` first and, when it finds a
 * pair, pass the rewritten array to the plain byte-array overload. Each `render` returns how many
 * bytes landed in `primary`; a null `primary` array sends everything to `secondary` and returns 0.
 */
package com.drabenix.xml.io;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.UnsyncByteBuffer;

import java.io.IOException;

public class UTF8Encoder extends AbstractEncoder {
	/**
	 * The names are compared with equals, so only these three exact, case-sensitive spellings are
	 * accepted.
	 */
	public static boolean canEncode(String encoding) {
		assert encoding != null : "UTF8Encoder::encode(): encoding is null.";
		// UTF-8, which is 8-bit UTF, is highly compatible with ASCII.
		return encoding.equals("UTF-8") || encoding.equals("ASCII") || encoding.equals("US-ASCII");
	}

	/**
	 * The bytes are already in the target encoding but for a character beyond U+FFFF, which is
	 * joined; otherwise they are returned unchanged.
	 */
	public final byte[] encode(int count, byte[] bytes) {
		// The whole array is scanned for pairs; `count` plays no part in the result.
		byte[] joined = join(bytes, 0, bytes.length);
		return joined != null ? joined : bytes;
	}

	/**
	 * The marshalling format writes a character beyond U+FFFF as the three-byte forms of its two
	 * surrogates (ED A0-AF xx ED B0-BF xx); returns the bytes with each such pair joined into the
	 * four bytes of UTF-8, or null when there is none.
	 */
	static byte[] join(byte[] string, int offset, int length) {
		UnsyncByteBuffer joined = null;
		int next = offset;
		// The bound keeps all six bytes `i` to `i + 5` inside the range, so a pair cut off at the
		// end is left as it is.
		for (int i = offset; i + 5 < offset + length; i++) {
			if (string[i] == (byte) 0xED && (string[i + 1] & 0xF0) == 0xA0
					&& string[i + 3] == (byte) 0xED && (string[i + 4] & 0xF0) == 0xB0) {
				// Ten bits come from each surrogate. Example: ED A0 BD ED B8 80 gives 0x3D << 10 |
				// 8 << 6 = 0xF600, plus 0x10000 = U+1F600.
				int c = 0x10000 + ((string[i + 1] & 0x0F) << 16 | (string[i + 2] & 0x3F) << 10
					| (string[i + 4] & 0x0F) << 6 | string[i + 5] & 0x3F);
				if (joined == null) {
					// Each joined pair shrinks from six bytes to four, so the input length is
					// enough capacity.
					joined = new UnsyncByteBuffer(length);
				}
				joined.append(string, next, i - next);
				// For U+1F600 the four appends produce F0 9F 98 80.
				joined.append((byte) (0xF0 | c >> 18));
				joined.append((byte) (0x80 | c >> 12 & 0x3F));
				joined.append((byte) (0x80 | c >> 6 & 0x3F));
				joined.append((byte) (0x80 | c & 0x3F));
				// The loop's own `i++` moves past the sixth byte; `next` marks the first input
				// byte not yet copied.
				i += 5;
				next = i + 1;
			}
		}
		if (joined == null) {
			return null;
		}
		// Copies the bytes that follow the last joined pair.
		joined.append(string, next, offset + length - next);
		return joined.copy(true).getArray();
	}

	public int render(ByteArrayReference primary, UnsyncByteBuffer secondary, ByteArrayReference string) {
		assert primary != null : "UTF8Encoder::render(): buffer is null.";
		assert string != null : "UTF8Encoder::render(): string is null.";
		byte[] joined = join(string.getArray(), string.getOffset(), string.getLength());
		if (joined != null) {
			// The byte-array overload does not call `join` again, so the rewritten bytes are
			// copied as they are.
			return render(primary, secondary, joined);
		}
		if (primary.getArray() == null) {
			secondary.append(string);
			return 0;
		}
		int primaryLength = primary.getLength();
		int stringLength = string.getLength();

		// With the strict comparison, a string exactly as long as `primary` takes the second
		// branch and appends zero bytes. With `primary` 10 and a 25-byte string, 10 bytes are
		// copied, 15 are appended, and 10 is returned.
		if (stringLength < primaryLength) {
			System.arraycopy(string.getArray(), string.getOffset(), primary.getArray(), primary.getOffset(), stringLength);
			return stringLength;
		}

		System.arraycopy(string.getArray(), string.getOffset(), primary.getArray(), primary.getOffset(), primaryLength);
		secondary.append(string, primaryLength, stringLength - primaryLength);
		return primaryLength;
	}

	public int render(ByteArrayReference primary, UnsyncByteBuffer secondary, byte[] string) {
		assert secondary != null : "UTF8Encoder::render(): secondary is null.";
		assert string != null : "UTF8Encoder::render(): string is null.";
		if (primary.getArray() == null) {
			secondary.append(string);
			return 0;
		}
		int primaryLength = primary.getLength();
		int stringLength = string.length;
		if (stringLength < primaryLength) {
			System.arraycopy(string, 0, primary.getArray(), primary.getOffset(), stringLength);
			return stringLength;
		}
		System.arraycopy(string, 0, primary.getArray(), primary.getOffset(), primaryLength);
		secondary.append(string, primaryLength, stringLength - primaryLength);
		return primaryLength;
	}

	public int render(ByteArrayReference primary, UnsyncByteBuffer secondary, byte[] string, int offset, int length)
			throws IOException {
		assert secondary != null : "UTF8Encoder::render(): secondary is null.";
		assert string != null : "UTF8Encoder::render(): string is null.";
		byte[] joined = join(string, offset, length);
		if (joined != null) {
			return render(primary, secondary, joined);
		}
		if (primary.getArray() == null) {
			secondary.append(string, offset, length);
			return 0;
		}
		int primaryLength = primary.getLength();
		if (length < primaryLength) {
			System.arraycopy(string, offset, primary.getArray(), primary.getOffset(), length);
			return length;
		}
		System.arraycopy(string, offset, primary.getArray(), primary.getOffset(), primaryLength);
		// The spill starts at `offset + primaryLength`, because `string` is indexed from `offset`.
		secondary.append(string, offset + primaryLength, length - primaryLength);
		return primaryLength;
	}

	public int render(ByteArrayReference primary, UnsyncByteBuffer secondary, char c) {
		assert primary != null : "UTF8Encoder::render(): primary is null.";
		assert secondary != null : "UTF8Encoder::render(): secondary is null.";
		// A zero-length `primary` also spills here, because it has no slot for the byte.
		if (primary.getArray() == null || primary.getLength() == 0) {
			secondary.append((byte) c);
			return 0;
		}
		// The cast keeps only the low eight bits of `c`.
		primary.getArray()[primary.getOffset()] = (byte) c;
		return 1;
	}
}
