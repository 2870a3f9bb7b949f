/*
 * Implements RSA encryption and decryption with PKCS #1 v1.5 block padding, or plain modular
 * exponentiation when NoPadding is selected. init picks a public or private key from several key
 * forms. setPadding chooses padded or raw mode, and setMode can force block type 0, 1 or 2.
 * doFinal then runs the whole input in one call through processBlock. Padded encryption splits the
 * input into chunks of the modulus length minus 11, then pads, exponentiates and concatenates them
 * as fixed-length blocks; decryption reverses this block by block and strips the padding.
 */
package com.normerio.hsjpki.crypto.provider.rsa;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.AlgorithmParameters;
import com.normerio.hsjpki.crypto.BadBlockException;
import com.normerio.hsjpki.crypto.CipherSpi2;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.NoSuchPaddingException;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.ShortBufferException;
import com.normerio.hsjpki.crypto.keys.DsaKeyParams;
import com.normerio.hsjpki.crypto.keys.KeyParams;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.spec.RSAPrivateKeySpec;
import com.normerio.hsjpki.crypto.spec.RSAPublicKeySpec;
import com.normerio.hsjpki.pki.exception.ArrayUtils;
import com.normerio.hsjpki.pki.exception.ArrayZeroizer;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RSACipher extends CipherSpi2 {

    /**
     * These values serve both as PKCS #1 block-type bytes and, in the padding field, as mode tags:
     * BLOCK_TYPE_1 for padded mode and BLOCK_TYPE_2 for raw RSA.
     */
    private static final int BLOCK_TYPE_1 = 1;
    private static final int BLOCK_TYPE_2 = 2;
    /**
     * The value 1 selects encryption in init and processBlock; any other value is handled as
     * decryption.
     */
    private int opmode;
    /**
     * After init at most one of the two keys is set; doRsa and getModulusBytes use the public key
     * whenever it is non-null.
     */
    private RSAPublicKey publicKey;
    private RSAPrivateKey privateKey;
    private int padding = BLOCK_TYPE_1; //기정값은 PKCS1Padding이다.
    /**
     * -1 lets the key decide (type 2 for a public key, type 1 for a private key); 0, 1 or 2 set
     * through setMode force that type, which init checks against the key and decryptBlocks checks
     * against each block.
     */
    private int blockType = -1;
    /**
     * Used only for the random bytes of type 2 padding; processBlock creates one if init was given
     * null.
     */
    private SecureRandom random;

    @Override
    public byte[] getIV() {
        throw new RuntimeException("지원되지 않는 메소드입니다.(NOT SUPPORTED-engineGetIV)");
    }

    @Override
    public int getBlockSize(int len) {
        return 0;
    }


    @Override
    public int getOutputSize() {
        throw new RuntimeException("지원되지 않는 메소드입니다.(NOT SUPPORTED-getParameters)");
    }

    @Override
    public int doFinal(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
            throws BadBlockException, ShortBufferException {
        // The whole input goes through processBlock at once. A failed copy, such as an output
        // buffer shorter than the result, is reported as ShortBufferException. The returned count
        // is the number of bytes written at outOffset.
        byte[] tmp = processBlock(in, inOffset, inLen);
        try {
            System.arraycopy(tmp, 0, out, outOffset, tmp.length);
            ArrayZeroizer.zeroize(tmp);
        } catch (Exception e) {
            throw new ShortBufferException("결과를 갖기에 버퍼가 너무 작습니다.(BUFFER SIZE)");
        }
        int len = tmp.length;
        return len;//actual output length;

    }

    @Override
    public void init(int opmode, Key2 key, AlgorithmParameters params, SecureRandom random) {
        init(opmode, key, random);
    }

    @Override
    public void init(int opmode, Key2 key, AlgorithmParameterSpec params, SecureRandom random) {
        init(opmode, key, random);
    }

    @Override
    public void init(int opmode, Key2 key, SecureRandom random) {
        try {
            this.opmode = opmode;
            this.random = random;
            RSAPrivateKeySpec priv;
            RSAPublicKeySpec pub;
            // Both keys are cleared so that a key from an earlier init cannot take precedence,
            // since the public key is preferred whenever it is non-null.
            this.publicKey = null; //초기화 한다.
            this.privateKey = null;
            try {
                // Ready RSA key objects are used directly, and spec and parameter forms are
                // wrapped in new key objects. Other PrivateKey2 or PublicKey2 instances are
                // rebuilt from their encoded bytes.
                if (key instanceof RSAPublicKey) {
                    this.publicKey = (RSAPublicKey) key;
                } else if (key instanceof RSAPrivateKey) {
                    this.privateKey = (RSAPrivateKey) key;
                } else if (key instanceof RSAPrivateKeySpec) {
                    priv = (RSAPrivateKeySpec) key;
                    this.privateKey = new RSAPrivateKey(priv);
                } else if (key instanceof DsaKeyParams) {
                    privateKey = new RSAPrivateKey((DsaKeyParams) key);
                } else if (key instanceof RSAPublicKeySpec) {
                    pub = (RSAPublicKeySpec) key;
                    this.publicKey = new RSAPublicKey(pub);
                } else if (key instanceof KeyParams) {
                    this.publicKey = new RSAPublicKey((KeyParams) key);
                } else if (key instanceof PrivateKey2) {
                    this.privateKey = new RSAPrivateKey(key.getEncoded(), null);
                } else if (key instanceof PublicKey2) {
                    this.publicKey = new RSAPublicKey(key.getEncoded());
                } else {
                    throw new InvalidKeyException2("RSA 키가 아닙니다.(NOT RSA KEY)");
                }

            } catch (InvalidKeyException2 e) {
                throw e;
            } catch (Exception e) {
                throw new InvalidKeyException2("RSA 키를 초기화할 수 없습니다(RSA KEY Initailize error): " + e.toString());
            }
            // The key is checked only when padded mode has an explicit block type: type 2 must
            // encrypt with the public key and decrypt with the private key, and types 0 and 1 the
            // reverse.
            if (padding == BLOCK_TYPE_1 && blockType != -1) {
                if (opmode == 1) { // 1: 암호화 모드
                    if (this.blockType == BLOCK_TYPE_2) {
                        if (privateKey != null)
                            throw new InvalidKeyException2("블럭 타입 2의 암호화는 공개키를 사용해야 합니다.(RSA ERROR001)");
                    } else {
                        if (publicKey != null)
                            throw new InvalidKeyException2("블럭 타입 0 또는 1의 암호화는 개인키를 사용해야 합니다.(RSA ERROR002)");
                    }

                } else {
                    if (this.blockType == BLOCK_TYPE_2) {
                        if (publicKey != null)
                            throw new InvalidKeyException2("블럭 타입 2의 복호화는 개인키를 사용해야 합니다.(RSA ERROR003)");
                    } else {
                        if (privateKey != null)
                            throw new InvalidKeyException2("블럭 타입 0 또는 1의 복호화는 공개키를 사용해야 합니다.(RSA ERROR004)");
                    }
                }
            }
        } catch (Throwable t) {
            // 검사 예외를 선언 없이 그대로 던진다.
            throw sneakyThrow(t);
        }
    }

    @Override
    public void setMode(String mode) throws AlgorithmNotFoundException {
        //MODE 설정은 없고 설정시 블럭 타입을 설정한다.
        if (mode.equals("ECB")) {
            // ECB only restores the key-chosen block type; any other mode string must be exactly
            // 0, 1 or 2.
            this.blockType = -1;
        } else {
            int temp = 0;
            try {
                temp = Integer.parseInt(mode);
            } catch (NumberFormatException e) {
                throw new AlgorithmNotFoundException("PKCS1Padding에 맞지 않는 블럭 타입입니다.(PADDING ERROR)");
            }
            if (temp == 0 || temp == 1 || temp == 2) {
                this.blockType = temp;
            } else
                throw new AlgorithmNotFoundException("블럭 타입은 0, 1, 2 중 하나가 되어야 합니다.(BLOCK TYPE ERROR-NOT 0,1,2)");
        }
    }

    /**
     * Only one-shot processing through doFinal or processBlock is supported; each update variant
     * throws.
     */
    @Override
    public byte[] update(byte[] in, int offset, int len) {
        throw new RuntimeException("지원되지 않는 메소드입니다.(NOT SUPPORTED-engineUpdate)");
    }

    public int getOpmode() {
        return opmode;
    }

    @Override
    public AlgorithmParameters getParameters() {
        return null;

    }

    public AlgorithmParameters getParameterSpec() {
        throw new RuntimeException("지원되지 않는 메소드입니다.(NOT SUPPORTED-getParameters)");
    }

    @Override
    public int updateInto(byte[] in, int offset, int len, byte[] out, int outOffset) {
        throw new RuntimeException("지원되지 않는 메소드입니다.(NOT SUPPORTED-enginUpdate2)");
    }

    @Override
    public void setPadding(String padding) throws NoSuchPaddingException {
        // Names are matched ignoring case; NoPadding stores BLOCK_TYPE_2, which processBlock reads
        // as raw RSA without any padding.
        if (padding.equalsIgnoreCase("PKCS1Padding")) {
            this.padding = BLOCK_TYPE_1;
        } else if (padding.equalsIgnoreCase("NoPadding")) {
            this.padding = BLOCK_TYPE_2;
        } else {
            throw new NoSuchPaddingException(padding + "은 알 수 없는 패딩입니다.(UNKOWN PADDING)");
        }
    }

    @Override
    public byte[] processBlock(byte[] in, int offset, int inLen) throws BadBlockException {
        byte[] tmp = new byte[inLen];
        System.arraycopy(in, offset, tmp, 0, inLen);
        if (padding == BLOCK_TYPE_2) {
            //그냥 RSA 연산만 한 것을 잘린 앞쪽 0 바이트를 채워 모듈러스 길이로 리턴한다.
            byte[] raw = doRsa(tmp);
            // For example, a 126-byte result under a 128-byte modulus is copied to offset 2,
            // leaving two zero bytes in front.
            byte[] full = new byte[getModulusBytes()];
            System.arraycopy(raw, 0, full, full.length - raw.length, raw.length);
            return full;
        }
        if (opmode == 1) { // 1: 암호화 모드
            // Type 2 padding needs random bytes, so a default generator is supplied when init got
            // null; decryption never uses it.
            if (this.random == null) {
                this.random = new SecureRandom();
            }
            return encryptBlocks(tmp);
        } else {
            return decryptBlocks(tmp);
        }
    }

    private int getModulusBytes() {
        // Rounds the bit length up to whole bytes: 1024 bits gives 128 and 1025 bits gives 129. A
        // key must already be set by init.
        int modu_len = ((publicKey != null ? publicKey.getModulus() : privateKey.getModulus()).bitLength() + 7) / 8;
        return modu_len;
    }

    // 블럭 타입 1 패딩(0xff 채움)을 한 블럭으로 만들어 RSA 연산한다.
    private byte[] encodeType1Block(byte[] data) throws BadBlockException {
        int moduLen = getModulusBytes();
        if (moduLen < 41) {
            throw new BadBlockException("모듈러스(modulus)는 적어도 328 비트 이상이어야 합니다.(MODULUS ERROR)");
        }
        // The block leaves out the leading zero byte, so it holds 0x01, 0xFF fill, a 0x00
        // separator and then the data. With a 128-byte modulus and 20 data bytes the block is 127
        // bytes long and padEnd is 106. Bytes 1 to 105 are 0xFF and the data fills bytes 107 to
        // 126.
        byte[] block = new byte[moduLen - 1];
        block[0] = 1;
        int padEnd = block.length - data.length - 1;
        int idx = 1;
        while (idx != padEnd) {
            block[idx] = (byte) 0xff;
            idx++;
        }
        block[padEnd] = 0;
        System.arraycopy(data, 0, block, padEnd + 1, data.length);
        byte[] tmp = doRsa(block);
        ArrayZeroizer.zeroize(block);
        return tmp;
    }


    private byte[] encryptBlocks(byte[] data) throws BadBlockException {
        int dataLen = data.length;
        int moduLen = getModulusBytes();
        if (moduLen < 41) {
            throw new BadBlockException("모듈러스(modulus)는 적어도 328 비트 이상이어야 합니다.(MODULUS ERROR)");
        }
        // Each block spends 3 bytes on framing (leading zero, type, separator) and at least 8 on
        // padding, so 11 bytes are reserved.
        int encryptDataLen = moduLen - 11; //PKCS1 길이 - 11
        // With a 128-byte modulus each chunk holds 117 bytes. 250 input bytes give (249 + 117) /
        // 117 = 3 blocks of 117, 117 and 16 bytes, and 384 output bytes. Empty input gives zero
        // blocks and an empty result.
        int blockCount = (dataLen - 1 + encryptDataLen) / encryptDataLen;//나머지 길이를 ceil값 취한다.
        byte[] encryptedBlock = new byte[moduLen * blockCount];
        byte blockType;
        int dataBlockLen = 0;
        byte[] dataBlock;
        byte[] block;
        // With no forced type, a public key yields type 2 (random padding) and a private key type
        // 1 (0xFF padding).
        if (this.blockType == -1)
            blockType = (publicKey != null ? (byte) 2 : (byte) 1);
        else
            blockType = (byte) this.blockType;
        for (int i = 0; i < blockCount; i++) {
            if (i + 1 == blockCount) {
                // The last block takes whatever remains, from 1 byte up to a full chunk.
                dataBlockLen = dataLen - ((i) * encryptDataLen); //나머지 데이터의 길이
                dataBlock = new byte[dataBlockLen];
                System.arraycopy(data, dataLen - dataBlockLen, dataBlock, 0, dataBlockLen);

            } else {
                dataBlockLen = encryptDataLen;
                dataBlock = new byte[dataBlockLen];
                System.arraycopy(data, i * encryptDataLen, dataBlock, 0, dataBlockLen);
            }
            int dataLength = dataBlock.length;
            // A full 117-byte chunk under a 128-byte modulus gets exactly 8 padding bytes; a
            // 16-byte last chunk gets 109.
            int padlen = moduLen - 3 - dataLength;

            block = new byte[moduLen];
            // With a zero first byte, the block's integer value stays below 2 to the power 8 times
            // (moduLen - 1), which is no larger than the modulus.
            block[0] = 0;
            block[1] = blockType;
            if (blockType == BLOCK_TYPE_2) { //타입 2인경우
                for (int j = 0; j < padlen; j++) {
                    byte b;
                    // Padding bytes must be nonzero because decryption treats the first zero after
                    // the type byte as the end of the padding.
                    do {
                        b = (byte) random.nextInt();
                    }
                    while (b == (byte) 0);
                    block[j + 2] = b;
                }
            } else {
                byte b = (blockType == 0 ? (byte) 0 : (byte) 0xff);
                // Zero padding cannot be told apart from leading zero data bytes, so type 0 data
                // must start with a nonzero byte.
                if (blockType == 0 && dataBlock[0] == 0) {
                    throw new BadBlockException("블럭 타입이 0이면 데이터는 0이 아닌 값으로 시작되어야 합니다.");

                }
                for (int j = 0; j < padlen; j++) {
                    block[j + 2] = b;
                }
            }
            block[padlen + 2] = 0;
            System.arraycopy(dataBlock, 0, block, padlen + 3, dataLength);
            //RSA연산
            byte[] tmp = doRsa(block);
            ArrayZeroizer.zeroize(block);//블럭은 즉시 소거
            // Each ciphertext block is kept at exactly the modulus length, which decryptBlocks
            // relies on when it splits the input.
            if (tmp.length < block.length) {
                //앞쪽 0 바이트가 잘린 경우 모듈러스 길이로 맞춘다.
                byte[] tmp2 = new byte[block.length];
                System.arraycopy(tmp, 0, tmp2, block.length - tmp.length, tmp.length);
                ArrayZeroizer.zeroize(tmp);
                tmp = tmp2;
            }
            System.arraycopy(tmp, 0, encryptedBlock, i * block.length, block.length);

        } //end of for
        return encryptedBlock;
    }

    private byte[] decryptBlocks(byte[] data) throws BadBlockException {
        byte[] tmpData = null;
        int dataLen = data.length;
        int moduLen = getModulusBytes();
        // The ciphertext must be whole modulus-length blocks, as encryptBlocks writes them. Empty
        // input passes this check, gives zero blocks and returns null.
        if (dataLen % moduLen != 0) {
            throw new BadBlockException("암호화된 메시지가 적절한 길이의 옥텟트를 갖지 않습니다.(BADPADDING EXCEPTION)");
        }
        int blockCount = dataLen / moduLen;
        byte[] block;
        byte[] msg;
        byte[] plainBlock = null;
        for (int i = 0; i < blockCount; i++) {
            block = new byte[moduLen];
            System.arraycopy(data, i * moduLen, block, 0, moduLen);
            block = doRsa(block);
            int idx = 0;
            // doRsa strips leading zeros, so a correctly padded block decrypts to at most the
            // modulus length minus 1 bytes; a full-length result means the leading zero byte was
            // absent.
            if (block.length >= moduLen) {
                throw new BadBlockException("부적당한 PKCS #1 패딩: 선두 0이 없습니다.(PKCS#1 PADDING)");

            }
            if (block.length >= moduLen - 1) //즉, block[0]이 0인경우
            {
                switch ((int) block[0]) {
                    case 1:
                        // A type 1 block is accepted only without a private key, meaning a public
                        // key opens it; a type 2 block only without a public key.
                        if (this.privateKey != null)
                            throw new BadBlockException("PKCS #1 블럭 타입 1은 개인키 복호화에 부적당합니다.(PKCS#1 BLOCK TYPE1)");
                        break;
                    case 2:
                        if (this.publicKey != null)
                            throw new BadBlockException("PKCS #1 블럭 타입 2는 공개키 복호화에 부적당합니다.(PKCS#1 BLOCK TYPE2)");
                        break;
                    default:
                        throw new BadBlockException("블럭 타입 " + block[0] + "는 PKCS #1 블럭 타입으로 부적당합니다.(PKCS#1 BLOCK TYPE ERROR");
                }//end of switch
                if (this.blockType != -1 && this.blockType != block[0]) {
                    throw new BadBlockException("PKCS #1 패딩 타입이 명시된 타입과 일치하지 않습니다.(PKCS#1 BLOCK TYPE UNKOWN)");

                }
                // idx is pre-incremented, so the scan starts at byte 1 and stops on the first zero
                // separator. For type 1 each skipped byte must be 0xFF, and reaching the last byte
                // without a zero is rejected.
                for (idx = 0; (block[++idx] & 0xff) != 0; ) {
                    if (idx + 1 >= block.length) {
                        throw new BadBlockException("암호화 블럭은 부적당한 포맷을 갖고 있습니다.(BLOCK ERROR-10)");

                    }
                    if (block[0] == 1) {
                        if ((block[idx] & 0xff) != 0xff) {
                            throw new BadBlockException("패딩 바이트 " + (block[idx] & 0xff) + "는 블럭 타입 1에 부적당합니다.(BLOCK ERROR-11)");

                        }
                    }
                }//end of for
                // Bytes 1 to idx-1 are padding, so idx-1 counts them. Example: with a 128-byte
                // modulus and padding in bytes 1 to 8, the separator sits at 9 and the message is
                // 127 - 9 - 1 = 117 bytes.
                if (idx - 1 < 8) {
                    throw new BadBlockException("패딩 문자열은 적어도 8 옥텟트 길이가 되어야 합니다.(OCTET at least 8)");
                }
                msg = new byte[block.length - idx - 1];
                System.arraycopy(block, idx + 1, msg, 0, msg.length);
                ArrayZeroizer.zeroize(block);
                // Each block's message is appended after the bytes from earlier blocks.
                if (tmpData != null) {
                    tmpData = ArrayUtils.resize(tmpData, tmpData.length + msg.length);
                    System.arraycopy(msg, 0, tmpData, tmpData.length - msg.length, msg.length);
                } else {
                    tmpData = new byte[msg.length];
                    System.arraycopy(msg, 0, tmpData, 0, tmpData.length);
                }
            } else {
                // A block shorter than the modulus length minus 1 is read as type 0. doRsa already
                // removed its zero type byte and zero padding, so what remains is taken whole as
                // the message; only a public key may open it.
                if (privateKey != null)
                    throw new BadBlockException("PKCS #1 블럭 타입 0은 개인키 복호화에 부적당합니다(PKCS#1 BLOCK TYPE).");
                if (blockType != -1 && blockType != 0) {
                    throw new BadBlockException("PKCS #1 패딩 타입이 명시된 타입과 일치하지 않습니다.(PKCS#1 PADDING-2)");

                }
                if (tmpData != null) {
                    tmpData = ArrayUtils.resize(tmpData, tmpData.length + block.length);
                    System.arraycopy(block, 0, tmpData, tmpData.length - block.length, block.length);
                } else {
                    msg = new byte[block.length];
                    System.arraycopy(block, 0, msg, 0, msg.length);
                    tmpData = msg;
                }
            }

        }//end of loop1

        plainBlock = tmpData;
        return plainBlock;
    }

    private byte[] doRsa(byte[] in) {
        // The input is read as an unsigned big-endian integer. toByteArray adds one zero sign byte
        // when the top bit is set, and that byte is removed. The result therefore carries no
        // leading zeros and can be shorter than the modulus; a zero result becomes an empty array.
        BigInteger tmp = new BigInteger(1, in);
        byte[] tmp2;
        tmp = (publicKey != null ? publicKey.crypt(tmp) : privateKey.crypt(tmp));
        tmp2 = tmp.toByteArray();
        if (tmp2[0] == 0) {
            byte[] tmp3 = new byte[tmp2.length - 1];
            System.arraycopy(tmp2, 1, tmp3, 0, tmp2.length - 1);
            tmp2 = tmp3;
        }
        return tmp2;
    }

    /**
     * The cast to the type variable is erased, so any Throwable, checked or not, is rethrown as
     * itself without a throws clause; the RuntimeException return type only lets callers write
     * throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
