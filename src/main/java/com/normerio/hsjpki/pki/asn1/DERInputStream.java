/*
 * Reads DER and BER data as a tree of nested streams. The root wraps the source in a
 * PushbackInputStream so that read-ahead octets can be put back. readSequence,
 * readContextSpecificStream and readOctetStringStream return child instances that read through
 * their parent. A child with a definite length stops after that many octets; one with length -1
 * runs until an end-of-contents pair. The typed readers check the tag number with readTag, read
 * the length and then pull the content. Putting octets back walks up the chain of parents to the
 * pushback buffer and raises each definite-length counter, so every level's remaining count stays
 * matched to what it can still read.
 */
package com.normerio.hsjpki.pki.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;

public class DERInputStream extends InputStream implements ASN1Constant
{

    /**
     * Octets left in this element: -1 for an indefinite length and -2 for the root, which has no
     * bound. read() counts it down and unreading counts it up.
     */
    private int length;

    /**
     * The tag number this child was opened with, or the identifier octet for readOctetStringStream
     * children; -2 at the root.
     */
    private int tag;

    /**
     * Set once end of data or an end-of-contents pair is met; readTag then returns -1 without
     * reading.
     */
    private boolean eof = false;

    /**
     * Joins the primitive OCTET STRING segments of a constructed string into one byte stream.
     * Whenever its buffer runs empty it takes the next segment from stream, and it ends once
     * stream reports no more segments.
     */
    class OctetStringInputStream extends InputStream
    {

        DERInputStream stream;

        private final DERInputStream parent;

        byte[] buffer;

        int remaining;

        boolean finished;

        int position;

        public OctetStringInputStream(DERInputStream in, DERInputStream octets)
        {
            parent = in;
            stream = octets;
            finished = false;
        }

        /**
         * Returns the new segment length, or -1 once stream has no more segments; a zero-length
         * segment returns 0, and the read loops then fetch the next one.
         */
        private int fillBuffer()
        throws IOException
        {
            if(finished)
            {
                return -1;
            }

            buffer = stream.readOctetStringBytes();
            if(buffer != null)
            {
                remaining = buffer.length;
                position = 0;
            }
            else
            {
                finished = true;
                return -1;
            }
            return remaining;
        }

        @Override
		public int read()
        throws IOException
        {
            while(true)
            {
                if(remaining > 0)
                {
                    remaining--;
                    return buffer[position++] & 0xff;
                }

                if(fillBuffer() == -1)
                {
                    return -1;
                }
            }
        }

        /**
         * Copies across segment borders and returns the count copied, or -1 if nothing was. E.g.
         * with len 10 and segments of 4 and 8 octets, it copies 4, refills, then copies 6 and
         * leaves 2 in the buffer.
         */
        @Override
		public int read(byte[] b, int off, int len)
        throws IOException
        {

            int pos = 0;
            while(true)
            {
                if(remaining >= len)
                {
                    System.arraycopy(buffer, position, b,
                            off + pos, len);
                    remaining -= len;
                    position += len;
                    return pos + len;
                }

                if(remaining > 0)
                {
                    System.arraycopy(buffer, position, b,
                            off + pos, remaining);
                    len -= remaining;
                    pos += remaining;
                    remaining = 0;
                }

                if(fillBuffer() == -1)
                {
                    if(pos == 0)
                        return -1;

                    return pos;
                }
            }
        }
    }

    private InputStream source;

    /**
     * Child view over input; every read goes through the parent, so parent and child share one
     * position.
     */
    private DERInputStream(DERInputStream input, int length, int tag)
    {
        this.length = length;
        this.tag = tag;
        this.source = input;
    }

    /**
     * 32 octets of pushback cover the largest put-back done here, an identifier of up to ten
     * octets.
     */
    public DERInputStream(InputStream input)
    {
        this.length = -2;
        this.tag = -2;
        source = new PushbackInputStream(input, 32);
    }

    /**
     * Returns the tag number, or -1 at end of data or at an end-of-contents pair. With doNotSkip
     * the identifier octets are put back so the element can be read again, which peekTag uses.
     */
    private int readTag(boolean doNotSkip)
    throws IOException
    {
        if(eof)
        {
            return -1;
        }

        int tag = read();
        if(tag == -1)
        {
            eof = true;
        }
        else if(tag == 0)
        {
            if(length >= 0)
            {
                throw new IOException("태그 0이 발견되었지만 무한 길이 부호화가 아닙니다.");
            }

            eof = true;
            if(read() != 0)
            {
                throw new IOException("무한 길이 부호화의 두번째 바이트가 0이 아닙니다.");
            }

            tag = -1;
        }
        else
        {
            int temp = tag;
            tag &= 0x1f;
            if(tag == 0x1f)
            {
                int octet;
                byte[] b = new byte[10];
                int i = 0;
                b[0] = (byte)temp;

                tag = 0;
                do
                {
                    octet = read();
                    // At most nine octets may follow the first identifier octet; a longer tag, or
                    // end of data, is refused.
                    if(octet == -1 || i == 9)
                    {
                        throw new IOException("DER 부호화 오류: 잘못된 태그 번호입니다.");
                    }
                    b[++i] = (byte)octet;

                    tag <<= 7;
                    tag |= octet & 0x7F;
                } while((octet & 0x80) != 0);

                if(doNotSkip)
                {
                    unreadBytes(b, i + 1);
                }
            }
            else
            {
                if(doNotSkip)
                {
                    unreadByte(temp);
                }
            }
        }

        // When a child ends, the parent checks for an end-of-contents pair right after it and
        // consumes it.
        if(eof && this.length != -2)
        {
            ((DERInputStream)source).consumeEndOfContents();
        }

        return tag;
    }

    /**
     * Pushes one octet back down the parent chain to the PushbackInputStream and adds 1 to a
     * definite length so the octet is counted again when reread; errors are rethrown unchecked.
     */
    private void unreadByte(int b)
    {
        try {
            if(source instanceof PushbackInputStream) {
                ((PushbackInputStream)source).unread(b);
            } else {
                ((DERInputStream)source).unreadByte(b);
            }

            if(length >= 0)
            {
                length++;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private void unreadBytes(byte[] buf, int n)
    throws IOException
    {
        if(source instanceof PushbackInputStream) {
            ((PushbackInputStream)source).unread(buf, 0, n);
        } else {
            ((DERInputStream)source).unreadBytes(buf, n);
        }

        if(length >= 0)
        {
            length += n;
        }
    }

    /**
     * Skips up to count whole elements, or any number when count is negative, and returns how many
     * were skipped. It stops when readTag returns 0 or -1. Definite contents are skipped by their
     * length; indefinite ones by a child stream that skips its own elements recursively.
     */
    private int skipElements(int count)
    throws IOException
    {
        if(count < 0)
        {
            count = Integer.MAX_VALUE;
        }

        int total;
        for (total = 0; total < count; total++)
        {
            int tag = readTag(false);
            if(tag <= 0)
                break;

            int length = readLength();
            if(length >= 0)
            {
                skip(length);
            }
            else
            {
                DERInputStream inner =
                    new DERInputStream(this,
                            length, tag);

                inner.skipElements(-1);
            }
        }

        return total;
    }

    /**
     * Runs on a parent after a child ends. A nonzero next octet is put back and nothing else
     * happens. A 00 00 pair or end of data ends this stream too, and the same check then runs in
     * this stream's own parent. A 00 inside a definite-length element is refused, and calling this
     * on an ended stream throws.
     */
    private void consumeEndOfContents()
    throws IOException
    {
        if(eof)
            throw new IOException("스트림이 이미 종료되었습니다.");

        int next = read();
        if(next > 0)
        {
            unreadByte(next);
            return;
        }
        else if(next == 0)
        {
            if(length >= 0)
            {
                throw new IOException("태그 0이 발견되었지만 무한 길이 부호화가 아닙니다.");
            }

            eof = true;
            if(read() != 0)
            {
                throw new IOException("무한 길이 부호화의 두번째 바이트가 0이 아닙니다.");
            }
        }
        else
        {
            eof = true;
        }

        if(source instanceof DERInputStream)
        {
            ((DERInputStream)source).consumeEndOfContents();
        }
    }

    /**
     * Same rules as DERCoder.readLength, but the octets are read through this stream, so they
     * count against length.
     */
    private int readLength()
    throws IOException
    {
        int length = read() & 0xff;

        if(length < 128)
        {
            return length;
        }
        else if(length == 0x80) // 무한 길이
        {
            return -1;
        }

        length &= 0x7F;

        if(length > 4)
        {
            throw new IOException("너무 큰 ASN.1 객체입니다. 현재 길이 = " + length);
        }

        int longLength = 0;
        while(--length >= 0)
        {
            longLength <<= 8;
            longLength |= read() & 0xff;
        }

        if(longLength < 0)
        {
            throw new IOException("너무 큰 ASN.1 객체입니다. 현재 길이 = " + (longLength & 0xFFFFFFFFL));
        }

        return longLength;
    }

    /**
     * Reads exactly len octets in chunks of at most 8192, so a large claimed length only grows the
     * buffer as data arrives. A length beyond what this element has left is refused before any
     * read, and early end of data throws EOFException.
     */
    private byte[] readContentBytes(int len)
    throws IOException
    {
        if(len < 0)
        {
            throw new IOException("DER 부호화 오류: 잘못된 길이입니다. 현재 길이 = " + len);
        }

        if(this.length >= 0 && len > this.length)
        {
            throw new IOException("DER 부호화 오류: 내용 길이가 상위 객체의 남은 길이를 넘습니다.");
        }

        int chunkSize = Math.min(len, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while(remaining > 0)
        {
            int n = read(chunk, 0, Math.min(chunk.length, remaining));
            if(n < 0)
            {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public ObjectID readObjectIdentifier()
    throws IOException
    {
        // readTag yields only the tag number, so any class with number 6 passes; ObjectID then
        // decodes its content from this stream.
        int tag = readTag(false);
        if(tag != 0x06)
        {
            throw new IOException("다음 ASN.1 객체가 OBJECT IDENTIFIER가 아닙니다.");
        }

        ObjectID obj = new ObjectID();
        obj.decodeContent(this, readLength());
        return obj;
    }

    /**
     * Returns the remaining content count, or -1 or -2 for indefinite and root streams, rather
     * than the number of buffered octets.
     */
    @Override
	public int available()
    {
        return this.length;
    }

    /**
     * Peeks at the next identifier octet without consuming it.
     */
    public boolean isConstructed()
    {
        return (readByte(true) & 0x20) == 0x20;
    }

    public int peekTag()
    throws IOException
    {
        return readTag(true);
    }

    /**
     * Class bits 10 in the top two bits mean context-specific.
     */
    public boolean isContextSpecific()
    {
        return (readByte(true) & 0xC0) == 0x80;
    }

    /**
     * Returns null at end of data or at an end-of-contents pair, which tells
     * OctetStringInputStream that the segments are done.
     */
    public byte[] readOctetStringBytes()
    throws IOException
    {
        int tag = readTag(false);
        if(tag == -1)
        {
            return null;
        }

        if(tag != 0x04)
        {
            throw new IOException("다음 ASN.1 객체가 BIT STRING이 아닙니다.");
        }

        int length = readLength();
        if(length < 0)
        {
            throw new IOException("DER 부호화 오류: 무한 길이 부호화는 기본형 옥텟 문자열에 허용되지 않습니다.");
        }

        return readContentBytes(length);
    }

    public InputStream readOctetStringStream()
    throws IOException
    {
        // The identifier octet is read directly, not through readTag, so that the constructed bit
        // can be tested below.
        int tagAndType = read();
        if(tagAndType == -1)
        {
            return null;
        }

        int tagNumber = tagAndType & 0x1f;
        if(tagNumber != 0x04)
        {
            throw new IOException("다음 ASN.1 객체가 OCTET STRING이 아닙니다.");
        }

        int tagLength = readLength();
        if((tagAndType & 0x20) == 0)
        {
            byte[] retData = readContentBytes(tagLength);
            // Peeks after the content so that readTag can consume an end-of-contents pair that
            // closes this stream.
            peekTag();
            return new ByteArrayInputStream(retData);
        }

        // For an indefinite constructed string, a constructed first segment returns the child
        // itself; otherwise the segments are joined through OctetStringInputStream.
        if(tagLength == -1)
        {
            if(isConstructed())
            {
                return new DERInputStream(this,
                        tagLength, tagAndType);
            }

            return new OctetStringInputStream(this,
                    new DERInputStream(this, tagLength, tagAndType));

        }
        else
        {
            return new DERInputStream(this,
                    tagLength, tagAndType);
        }
    }

    /**
     * Checks that the next element is context-specific and returns its tag number from readTag. It
     * then puts back one octet, tagNumber ORed with that element's constructed bit, so the next
     * read sees that octet.
     */
    public int readContextSpecificLength(int tagNumber)
    {
        try
        {
            if(!isContextSpecific())
            {
                throw new IOException("다음 ASN.1 객체가 CONTEXT-SPECIFIC이 아닙니다.");
            }

            int cnsTag = 0;
            if(isConstructed())
            {
                cnsTag = 0x20;
            }

            tagNumber |= cnsTag;

            int readedLength = readTag(false);
            unreadByte(tagNumber);

            return readedLength;
        }
        catch(Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads one octet; with restore the octet is put back, so the call only peeks. At end of data
     * it returns -1 and nothing is put back.
     */
    public int readByte(boolean restore)
    {
        int value = read();
        if(restore && value != -1)
        {
            unreadByte(value);
        }

        return value;
    }

    /**
     * Checks for tag number 16; the child is bounded by the SEQUENCE length, and its reads advance
     * this stream.
     */
    public DERInputStream readSequence() throws IOException {
        int tag = readTag(false);
        if (tag != 16) {
            throw new IOException("다음 ASN.1 객체가 SEQUENCE가 아닙니다.");
        }
        return new DERInputStream(this, readLength(), tag);
    }

    public BigInteger readInteger()
    throws IOException
    {
        int tag = readTag(false);
        if(tag != 0x02)
        {
            throw new IOException("다음 ASN.1 객체가 INTEGER가 아닙니다.");
        }

        byte[] rawBits = readContentBytes(readLength());

        // The content is read as big-endian two's complement, so 0x00 0xFF is 255 and 0xFF is -1;
        // empty content makes the BigInteger constructor throw NumberFormatException.
        return new BigInteger(rawBits);
    }

    /**
     * A definite stream counts length down and returns -1 at 0 without touching the source;
     * indefinite and root streams pass straight through. I/O errors are rethrown unchecked because
     * the signature declares none.
     */
    @Override
	public int read()
    {
        try {
            if(length >= 0)
            {
                if(length <= 0)
                    return -1;

                length--;
            }

            return source.read();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public int read(byte[] bytes, int offset, int max)
    throws IOException
    {
        // Indefinite and root streams return whatever the source gives, short reads included.
        if(this.length < 0) // 무한 (indeterminate) 길이
        {
            return source.read(bytes, offset, max);
        }

        // A definite stream reads exactly min(max, length) octets, looping over short reads;
        // length 0 returns -1.
        if(this.length > 0) // 길이가 유한
        {
            int count = Math.min(max, length);
            length -= count;

            int total = count;

            while(total > 0)
            {
                int read;

                if((read = source.read(bytes, offset, total)) < 0)
                {
                    throw new EOFException();
                }

                total -= read;
                offset += read;
            }
            return count;
        }

        return -1;
    }

    @Override
    public long skip(long n)
    throws IOException
    {
        if(length < 0)
        {
            return this.source.skip(n);
        }

        // The skip is bounded by the remaining length, and only what the source actually skipped,
        // which may be fewer octets, is subtracted.
        int skipActualSize = (int)Math.min(n, this.length);
        long skipped = source.skip(skipActualSize);
        length -= skipped;
        return skipped;
    }

    /**
     * Returns a child over the content of the next context-specific element; the child's tag field
     * holds the tag number from readTag.
     */
    public DERInputStream readContextSpecificStream()
    throws IOException
    {
        if(!isContextSpecific()) {
            throw new IOException("다음 ASN.1 객체가 CONTEXT-SPECIFIC이 아닙니다.");
        }

        int tagAndType = readTag(false);
        return new DERInputStream(this,
                readLength(), tagAndType);
    }

    // 검사 예외를 선언 없이 다시 던진다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
