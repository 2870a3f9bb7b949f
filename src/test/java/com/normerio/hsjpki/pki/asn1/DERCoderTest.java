/*
 * Checks the library's ASN.1 coder against hand-written encodings. Tagged and nested types must
 * round trip, and indefinite-length or segmented input must be read and re-encoded in definite
 * form. Original bytes must be kept where the caller asks for them, and truncated input must end
 * in an exception. The two helpers turn spaced hex into bytes for the expected values.
 */
package com.normerio.hsjpki.pki.asn1;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

public class DERCoderTest {

	/**
	 * Prefixing "10" makes the value start with 0x10, which keeps leading zero bytes and stops
	 * BigInteger from adding a sign byte; strip then drops that first byte. For example, "00 80"
	 * becomes 0x100080, giving bytes 10 00 80, and 00 80 once stripped.
	 */
	private static byte[] hex(String s) {
		return new BigInteger("10" + s.replace(" ", ""), 16).toByteArray();
	}

	private static byte[] strip(byte[] b) {
		return Arrays.copyOfRange(b, 1, b.length);
	}

	@Test
	public void encodesAndDecodesNestedTypes() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new INTEGER(300));
		seq.addComponent(new ObjectID("1.2.840.113549"));
		// With two arguments, ConSpec tags its content explicitly; the true flag on the next
		// entries makes the tag implicit, so it replaces the content's own tag.
		seq.addComponent(new ConSpec(0, new INTEGER(2)));
		seq.addComponent(new ConSpec(1, new OctetString(new byte[] { 1, 2 }), true));
		seq.addComponent(new BitString("101"));
		// Tag 40 is above 30 and so needs the multi-byte tag form; an implicitly tagged NULL has
		// no content bytes.
		seq.addComponent(new ConSpec(40, new NULL(), true));
		byte[] der = DERCoder.encode(seq);
		assertArrayEquals(strip(hex("30 1C 02 02 01 2C 06 06 2A 86 48 86 F7 0D A0 03 02 01 02 81 02 01 02 03 02 05 A0 9F 28 00")), der);

		ASN1 back = DERCoder.decode(der);
		assertEquals(6, back.countComponents());
		assertEquals(BigInteger.valueOf(300), back.getComponentAt(0).getValue());
		assertEquals(new ObjectID("1.2.840.113549"), back.getComponentAt(1));
		assertTrue(back.getComponentAt(2).isType(ASN1Type.contextSpecificTag128Type));
		assertEquals(BigInteger.valueOf(2), ((ASN1) back.getComponentAt(2).getValue()).getValue());
		ConSpec implicit = (ConSpec) back.getComponentAt(3);
		// An implicit tag removes the inner type from the encoding, so the decoder cannot know it;
		// the caller sets octetStringType before reading the value, and the tag number stays 1.
		implicit.setType(ASN1Type.octetStringType);
		assertEquals(1, implicit.getType().getTagNumber());
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) ((ASN1) implicit.getValue()).getValue());
		assertEquals("101", ((BitString) back.getComponentAt(4)).getBinaryString());
		assertEquals(40, back.getComponentAt(5).getType().getTagNumber());
		// Re-encoding the decoded tree must give the original bytes exactly.
		assertArrayEquals(der, DERCoder.encode(back));
	}

	@Test
	public void readsIndefiniteLengthAndSegmentedOctetStrings() throws Exception {
		// SEQUENCE (indefinite) { OCTET STRING constructed (indefinite) { 01 02 | 03 }, INTEGER 5 }
		byte[] ber = strip(hex("30 80 24 80 04 02 01 02 04 01 03 00 00 02 01 05 00 00"));
		ASN1 seq = DERCoder.decode(new ByteArrayInputStream(ber));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) seq.getComponentAt(0).getValue());
		assertEquals(BigInteger.valueOf(5), seq.getComponentAt(1).getValue());
		// The segments are joined into one value, and re-encoding writes definite lengths only.
		assertArrayEquals(strip(hex("30 08 04 03 01 02 03 02 01 05")), DERCoder.encode(seq));

		// a stream-made OCTET STRING goes out in segments of the block size
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A block size of 2 splits the three stream bytes into segments of 2 and 1 inside a
		// constructed, indefinite-length OCTET STRING; encodeTo and encode must produce the same
		// bytes.
		DERCoder.encodeTo(new OctetString(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), 2), out);
		assertArrayEquals(strip(hex("24 80 04 02 01 02 04 01 03 00 00")), out.toByteArray());
		assertArrayEquals(strip(hex("24 80 04 02 01 02 04 01 03 00 00")),
				DERCoder.encode(new OctetString(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), 2)));

		// SEQUENCE (indefinite) { SEQUENCE { SEQUENCE { INTEGER 5 } } } INTEGER 7, read element by element
		DERInputStream root = new DERInputStream(new ByteArrayInputStream(strip(hex("30 80 30 05 30 03 02 01 05 00 00 02 01 07"))));
		// Each readSequence returns a reader limited to that element's contents, so peekTag
		// returns -1 at the end of a child instead of reading on into its parent.
		DERInputStream middle = root.readSequence().readSequence();
		DERInputStream inner = middle.readSequence();
		assertEquals(BigInteger.valueOf(5), inner.readInteger());
		assertEquals(-1, inner.peekTag());
		assertEquals(-1, middle.peekTag());
		// root continues past the indefinite SEQUENCE's end-of-contents octets, even though the
		// reader from its first readSequence was never read to its end.
		assertEquals(BigInteger.valueOf(7), root.readInteger());
	}

	@Test
	public void infoKeepsOriginalBytesOfFirstComponent() throws Exception {
		// the inner SEQUENCE uses a non-minimal length (81 03), which a re-encoding would shorten
		byte[] ber = strip(hex("30 08 30 81 03 02 01 07 05 00"));
		ASN1Info info = new ASN1Info(new ByteArrayInputStream(ber));
		assertArrayEquals(strip(hex("30 81 03 02 01 07")), info.getSequenceBytes());
		// getEncoded returns the input unchanged rather than a re-encoding.
		assertArrayEquals(ber, info.getEncoded());
	}

	@Test(timeout = 10000)
	public void theEndOfTheDataEndsDecoding() throws Exception {
		// Empty input, a length far longer than the bytes that follow, and a multi-byte tag cut
		// off part way must each raise ASN1Exception; the timeout fails the test if the decoder
		// waits or loops instead.
		for (String truncated : new String[] { "", "30 84 7F FF FF FF 02 01 01", "1F 81" }) {
			try {
				DERCoder.decode(truncated.isEmpty() ? new byte[0] : strip(hex(truncated)));
				fail(truncated);
			} catch (ASN1Exception expected) {
			}
		}
		// AlgorithmIdentifier { sha256 } with its parameters left out, as Bouncy Castle writes it
		AlgorithmID sha256 = new AlgorithmID(new DERInputStream(new ByteArrayInputStream(
				strip(hex("30 0B 06 09 60 86 48 01 65 03 04 02 01")))));
		assertEquals(new ObjectID("2.16.840.1.101.3.4.2.1"), sha256.getOid());
		// An absent parameters field reads as null.
		assertNull(sha256.getParameters());
	}

	@Test
	public void kcdsaSignatureIdsOfTheKoreanArcAreKnown() throws Exception {
		// AlgorithmIdentifier { 1.2.410.200004.1.9 } and { 1.2.410.200004.1.27 }
		assertEquals("SHA1withKCDSA", new AlgorithmID(new DERInputStream(new ByteArrayInputStream(
				strip(hex("30 0A 06 08 2A 83 1A 8C 9A 44 01 09"))))).getAlgorithmName());
		assertEquals("SHA256withKCDSA", new AlgorithmID(new DERInputStream(new ByteArrayInputStream(
				strip(hex("30 0A 06 08 2A 83 1A 8C 9A 44 01 1B"))))).getAlgorithmName());
	}
}
