/*
 * Compares Base64Codec with java.util.Base64 on every byte value and on short inputs. It checks
 * that decode skips whitespace but rejects bad characters, misplaced padding and leftover bits. It
 * also checks how PackageCrc turns a CRC32 into an int.
 */
package me.pplay.thirdpay.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Base64;

import org.junit.Test;

public class CodecTest {
	@Test
	public void base64EncodesEveryByteAsTheStandardAlphabetWithPadding() {
		byte[] all = new byte[256];
		for (int i = 0; i < all.length; i++) {
			all[i] = (byte) i;
		}
		for (int length = 0; length <= 4; length++) {
			// Lengths 0 to 4 from offset 124 cover empty input, two pad characters, one pad
			// character, a full group, and a full group plus one byte.
			byte[] part = java.util.Arrays.copyOfRange(all, 124, 124 + length);
			assertEquals(Base64.getEncoder().encodeToString(part), Base64Codec.encode(part));
		}
		assertEquals(Base64.getEncoder().encodeToString(all), Base64Codec.encode(all));
		assertArrayEquals(all, Base64Codec.decode(Base64Codec.encode(all)));
		assertNull(Base64Codec.encode(null));
	}

	@Test
	public void base64DecodeSkipsWhitespaceAndRejectsWhatIsNotBase64() {
		assertArrayEquals("Man".getBytes(), Base64Codec.decode(" TW\tFu\r\n"));
		assertArrayEquals("Ma".getBytes(), Base64Codec.decode("TWE="));
		assertArrayEquals("M".getBytes(), Base64Codec.decode("TQ=="));
		assertArrayEquals(new byte[0], Base64Codec.decode(" \n"));
		assertNull(Base64Codec.decode(null));
		assertNull(Base64Codec.decode("TWF"));
		assertNull(Base64Codec.decode("TW#u"));
		assertNull(Base64Codec.decode("TWF\u00e9"));
		assertNull(Base64Codec.decode("TW=u"));
		assertNull(Base64Codec.decode("TQ==TWFu"));
		// TR== and TWF= carry nonzero bits past the last whole byte (R and F, where Q and E would
		// give M and Ma), so both are refused.
		assertNull(Base64Codec.decode("TR=="));
		assertNull(Base64Codec.decode("TWF="));
	}

	@Test
	public void packageCrcDropsLeadingDigitsUntilTheCrcFitsAnInt() {
		// CRC32("pkg207") = 3001517958, past Integer.MAX_VALUE: "001517958" is left.
		assertEquals(1517958, PackageCrc.crc32Hash("pkg207"));
		// CRC32 of "b" already fits an int, so it is returned whole.
		assertEquals(1908338681, PackageCrc.crc32Hash("b"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void packageCrcRefusesANullName() {
		PackageCrc.crc32Hash(null);
	}
}
