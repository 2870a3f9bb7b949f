/*
 * Converts between ASN.1 objects and their DER octets. Decoding reads one tag-length-value element
 * from a DERDecodeInputStream. It parses the identifier octet and any high tag number octets, and
 * reads the length with readLength. It then builds an empty ASN1 from the tag through
 * ASN1Type.create, and that object decodes its own content. Encoding has each ASN1 write its
 * content first and then write its length and tag octets after it into a DEREncodeOutputStream;
 * encodeIndefinite instead writes an indefinite-length object's tag, 0x80, content and two zero
 * octets directly.
 */
package com.normerio.hsjpki.pki.asn1;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DERCoder {
    private static final int BUFFER_SIZE = 8192;

    /**
     * When set, decoding prints a console trace for each indefinite length it finds.
     */
    private static boolean DEBUG = false;

    /**
     * Two zero octets, the end-of-contents marker that closes an indefinite-length encoding.
     */
    private static final byte END_OF_CONTENTS[] = new byte[2];

    public static ASN1 decode(InputStream in) {
        return decodeTlv(new DERDecodeInputStream(in),
                         new int[1]);
    }

    /**
     * The stream must be a DERDecodeInputStream; a failed cast is caught below like any other
     * error. byteNum[0] receives the number of octets this element spanned, taken from the stream
     * position before and after decoding.
     */
    static ASN1 decodeTlv(InputStream in, int[] byteNum) {
        ASN1 tlv = null;
        try {
            DERDecodeInputStream ddis = (DERDecodeInputStream)in;
            int startPosition = ddis.getPosition();

            int iTag = in.read();
            if(iTag < 0) throw new EOFException();
            iTag &= 0xFF;

            // Bit 0x20 of the identifier octet marks a constructed encoding.
            int constructedId = iTag & 0x20;
            boolean constructed = (constructedId > 0);

            // The top two bits select the class; universal (0x00) leaves iClass at 0.
            int tagclass = iTag & 0xC0;
            int iClass = 0;
            switch (tagclass)
            {
            case 0x40:
                iClass = 0x40;
                break;
            case 0x80:
                iClass = 0x80;
                break;
            case 0xC0:
                iClass = 0xC0;
                break;
            }

            int iTagNumber = iTag & 0x1f;

            // Low bits 11111 mean the tag number follows in base-128 octets, with the high bit set
            // on all but the last; e.g. 0x1F 0x81 0x01 gives (1 << 7) | 1 = 129.
            if(iTagNumber == 31)
            {
                iTagNumber = 0;
                int b;
                do
                {
                    b = in.read();
                    if(b < 0) throw new EOFException();
                    iTagNumber <<= 7;
                    iTagNumber |= b & 0x7F;
                } while((b & 0x80) != 0);
            }

            // A negative value means the indefinite form, and the content decoder receives it as
            // is.
            int iLength = readLength(in);

            if(DEBUG)
            {
                if(iLength < 0)
                {
                    System.out.println("무한 길이 - 태그: " + iTagNumber);
                }
            }

            ASN1Type t = null;

            try {
                t = new ASN1Type(iTagNumber, "복호화된 값", iClass);
                tlv = ASN1Type.create(t);
            } catch (InstantiationException e) {
                // Only the private and application classes fall back to a placeholder universal
                // type; for the other classes tlv stays null, and decoding ends in the generic
                // ASN1Exception below.
                if(iClass == 0xC0 ||
                        iClass == 0x40) {
                    t = new ASN1Type(0, "알 수 없는 태그", 0);
                    tlv = ASN1Type.create(t);
                }
            }

            tlv.constructed = constructed;
            tlv.decodeContent(in, iLength);

            // The length octets and the content are both counted, because the start position was
            // taken before the tag.
            byteNum[0] = ddis.getPosition() - startPosition;
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, whether EOF, a bad cast or a content error, becomes one ASN1Exception
            // thrown unchecked, and its message holds no detail of the cause.
            throw sneakyThrow(new ASN1Exception("ASN.1 생성 오류 발생!!"));
        }

        return tlv;
    }

    public static ASN1 decode(byte[] b)
    throws ASN1Exception {
        ASN1 ret;
        int[] si = new int[1];

        try {
            // decodeTlv declares no IOException; this keeps the handler below legal
            if (false) {
                throw (IOException) null;
            }
            ret = decodeTlv(new DERDecodeInputStream(
                    new ByteArrayInputStream(b)), si);
        } catch (IOException e) {
            throw new ASN1Exception(
                    "ASN.1 데이터 구조 읽기 오류: " + e.getMessage());
        }

        return ret;
    }

    /**
     * Lengths 0..127 take the one-octet short form. Otherwise the code writes a count octet
     * 0x80|n, then n big-endian octets with leading zero octets dropped; e.g. 300 = 0x012C gives
     * 0x82 0x01 0x2C. A negative length keeps all four octets, giving 0x84 first.
     */
    static void writeLength(ASN1 tlv, int iLength, OutputStream os)
    throws IOException
    {
        if(tlv != null &&
                tlv.isIndefinite())
        {
            os.write(0x80);
            return;
        }

        if(iLength >= 0 && iLength <= 127)
        {
            os.write(iLength);
        }
        else
        {
            byte bBuf[] = new byte[5];

            int index = 1;
            for(int i = 3; i >= 0; i--)
            {
                byte aByte = (byte)(iLength >>> (i * 8));
                if(aByte == 0 && index == 1)
                    continue;

                bBuf[index++] = aByte;
            }

            bBuf[0] = (byte)((index - 1) | 0x80);
            os.write(bBuf, 0, index);
        }
    }

    /**
     * Tag numbers above 30 put 31 in the identifier octet. Their base-128 groups are written
     * first, least significant first, with bit 0x80 on every group but the first one written; the
     * identifier octet is written last. E.g. 129 writes 0x01, 0x81, then the identifier.
     */
    static void writeTag(ASN1 tlv, OutputStream os)
    throws IOException
    {
        int iTag = tlv.getType().getTagNumber();
        if(iTag > 30)
        {
            iTag = 31;
        }

        if(tlv.isConstructed())
            iTag |= 0x20;

        iTag |= tlv.getType().getTagClass();

        if(tlv.getType().getTagNumber() > 30)
        {
            int tagNumber = tlv.getType().getTagNumber();
            int i = 0;
            do
            {
                os.write(i | (tagNumber & 0x7F));
                tagNumber >>>= 7;
                i = 128;
            } while(tagNumber != 0);
        }

        os.write(iTag);
    }


    /**
     * out.size() is taken before and after the content, so writeLength receives exactly the number
     * of content octets; length and tag follow the content. skipTl leaves only the content. os
     * must be a DEREncodeOutputStream.
     */
    static void writeEncoded(ASN1 tlv, OutputStream os, boolean skipTl)
    throws IOException {
        writeIndefiniteStart(tlv, os);
        DEREncodeOutputStream out = (DEREncodeOutputStream)os;

        int tmpLen = out.size();
        tlv.write(os, false);
        if(!skipTl)
        {
            int lLen = out.size() - tmpLen;
            writeLength(tlv, lLen, os);
            writeTag(tlv, os);
        }
    }

    public static byte[] encode(ASN1 tlv) {
        DEREncodeOutputStream out = new DEREncodeOutputStream(BUFFER_SIZE);

        // Holding the lock on tlv keeps other threads that also lock it from changing it while it
        // is written.
        synchronized (tlv) {
            try {
                // An IOException is dropped here, and whatever was written before it is returned.
                writeDer(tlv, out);
            } catch (IOException ex) {
            }
        }
        return out.toByteArray();
    }

    static void writeDer(ASN1 tlv, OutputStream os) throws IOException {
        writeEncoded(tlv, os, false);
    }

    /**
     * tlv를 바이너리 형태로 출력한다.
     *
     * @param tlv ASN1
     * @param os OutputStream
     * @throws java.io.IOException
     */
    public static void encodeTo(ASN1 tlv, OutputStream os)
    throws IOException {
        // Indefinite-length objects are written straight to os; all others are first encoded whole
        // into a byte array.
        encodeIndefinite(tlv, os, false);

        os.flush();
    }

    // DER 길이 필드를 읽는다. 무한 길이이면 -1을 돌려준다.
    static int readLength(InputStream input)
    throws ASN1Exception, IOException {
        // End of stream reads as 0xFF, a long form with 127 length octets, and is refused as too
        // large.
        int i = input.read() & 0xff;

        if (i <= 127) {
            return i;
        } else if ( i == 0x80) {
            if(DEBUG)
            {
                System.out.println("무한(indefinite) 길이 포맷이 검출되었습니다.");
            }
            return -1;
        } else {
            // Up to four length octets are read big-endian, e.g. 0x82 0x01 0x2C gives 300; a value
            // with the top bit set turns negative and is refused below.
            int j = i & 127;
            if (j > 4) {
                throw new ASN1Exception("너무 큰 ASN.1 객체입니다. 현재 길이 = " + j);
            } else {
                int k;
                for (k = 0; --j >= 0; k = k << 8 | input.read() & 0xff) {
                    ;
                }
                if (k < 0) {
                    throw new ASN1Exception("너무 큰 ASN.1 객체입니다. 현재 길이 = " + (k & 0xFFFFFFFFL));
                }
                return k;
            }
        }
    }


    /**
     * writeEncoded calls this before writing the content, so the two zero octets are written
     * first.
     */
    static void writeIndefiniteStart(ASN1 tlv, OutputStream os)
    throws IOException {
        if(tlv.isIndefinite())
        {
            os.write(END_OF_CONTENTS);
        }
    }

    /**
     * 무한 길이 형식이면 태그, 내용, 종료 옥텟을 직접 출력하고,
     * 그렇지 않으면 DER 부호화 결과를 출력한다.
     *
     * @param tlv ASN1
     * @param os OutputStream
     * @param skipTl 태그와 길이를 생략할지 여부
     * @throws IOException
     */
    protected static void encodeIndefinite(ASN1 tlv, OutputStream os, boolean skipTl)
    throws IOException {
        if(tlv.isIndefinite())
        {
            if(!skipTl)
            {
                writeTag(tlv, os);
                os.write(0x80);
            }

            tlv.write(os, true);

            if(!skipTl)
            {
                os.write(END_OF_CONTENTS);
            }
        }
        else
        {
            // Definite-length objects go through encode, which gives them a fresh buffer and locks
            // tlv.
            os.write(encode(tlv));
        }
    }

    // 검사 예외를 선언 없이 다시 던진다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
