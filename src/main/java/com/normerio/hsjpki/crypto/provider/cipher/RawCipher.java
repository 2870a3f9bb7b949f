package com.normerio.hsjpki.crypto.provider.cipher;

import com.normerio.hsjpki.crypto.InvalidAlgorithmParameterException2;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.spec.DESParameterSpec;
import com.normerio.hsjpki.crypto.spec.IvParameterSpec;
import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.security.SecureRandom;

/**
 * Raw Crypto Engine로 사용되는 암호화 엔진의 Abstract Class 입니다.
 */
abstract class RawCipher {

	/** Encrypt 모드 */
	protected static final int ENCRYPT_MODE = 1;
	
	/** Decrypt 모드 */
	protected static final int DECRYPT_MODE = 2;
	
	/** mode 5 */
	protected static final int MODE_5 = 5;
	
	/** mode 4 */
	protected static final int MODE_4 = 4;
	
	/** 사용안함. */
	protected static final int NO_MODE = 0;
	
	/** mode 3 */
	protected static final int WRAP_MODE = 3;
	
	/** 현재 암호화 엔진이 어떤 모드 인가를 설정한다. 기본값 : ENCRYPT_MODE */
	protected int mode = ENCRYPT_MODE;

	/**
	 * RawCipher 기본생성자.
	 */
	public RawCipher() {
		
	}

	/**
	 * <p>
	 * Initialization vector를 준비/생성한다.<br>
	 * 암호화 모드일 때만 생성가능하다. 복호화 모드시 InvalidAlgorithmParameterException2를 발생한다.<br>
	 * AlgorithmParameterSpec이 null이면 SecureRandom을 이용하여 랜덤으로 생성한다.<br>
	 * ivLength가 -1이고 매개변수에 iv가 없으면 null을 반환한다.<br>
	 * AlgorithmParameterSpec의 iv가 ivLength보다 길면 앞부분을 잘라 새로운 배열을 만들어서 반환한다.
	 * </p>
	 * 
	 * @param opmode 암호화 모드 {@link #ENCRYPT_MODE} 혹은 {@link #DECRYPT_MODE}
	 * @param params Initialization vector를 얻기 위한 알고리즘 매개변수 스펙
	 * @param secureRandom Initialization vector를 생성하기 위한 난수 생성기
	 * @param ivLength 반환할 Initialization vector의 길이 (iv length)
	 * @return Initialization vector 
	 * @throws InvalidAlgorithmParameterException2 유효하지 않은 매개변수 스펙이 전달되었을 때 발생
	 */
	public static byte[] prepareIv(int opmode, AlgorithmParameterSpec params,
			SecureRandom secureRandom, int ivLength)
			throws InvalidAlgorithmParameterException2 {
		byte[] iv = null;

		if (params != null) {
			if (params instanceof IvParameterSpec) {
				iv = ((IvParameterSpec) params).getIv();
			} else if (params instanceof DESParameterSpec) {
				iv = ((DESParameterSpec) params).getIv();
			} else {
				throw new InvalidAlgorithmParameterException2(
						"AlgorithmParameterSpec "
								+ params.getClass().getName()
								+ "이 지원되지 않습니다.");
			}
			if (iv != null && ivLength != -1 && iv.length != ivLength) {
				if (ivLength >= iv.length) {
					throw new InvalidAlgorithmParameterException2(
							"매개변수에 포함된 초기화 벡터(IV)의 크기가 요청된 크기(size)보다 작습니다.");
				}
				iv = ArrayUtils.truncate(iv, ivLength);
			}
		}

		if (iv == null && ivLength != -1) {
			if (opmode != RawCipher.ENCRYPT_MODE) {
				throw new InvalidAlgorithmParameterException2(
						"복호화 모드(DECRYPT_MODE)에서는 IV를 생성할 수 없습니다.");
			}
			SecureRandom random = secureRandom == null ? new SecureRandom()
					: secureRandom;
			iv = new byte[ivLength];
			random.nextBytes(iv);
		}
		return iv;
	}

	/**
	 * <p>
	 * 암호화 엔진의 초기화 과정입니다.
	 * </p>
	 * 
	 * @param opmode ENCRYPT_MODE 혹은 DECRYPT_MODE
	 * @param key 사용할 키 객체
	 * @param params 추가 파라미터
	 * @param secureRandom 난수 생성기 객체
	 * @throws InvalidAlgorithmParameterException2 유효하지 않은 파라미터일 때 발생
	 * @throws InvalidKeyException2 키가 null이거나 형식이 잘못되었거나 기타 유효하지 않을 때 발생
	 */
	public abstract void init(int opmode, Key2 key,
			AlgorithmParameterSpec params, SecureRandom secureRandom)
			throws InvalidAlgorithmParameterException2, InvalidKeyException2;


	/**
	 * 입력 버퍼를 처리하여 결과를 출력 버퍼에 기록한다.
	 */
	public abstract void update(byte[] ibuffer, int ioffset, int length,
			byte[] obuffer, int ooffset);

	/**
	 * 현재 암호화 엔진이 어떤 모드 인가를 설정한다.
	 * 
	 * @param cipherMode 설정할 모드
	 * @param feedbackSize 사용안함.
	 */
	public boolean setMode(int cipherMode, int feedbackSize) {
		if (cipherMode == ENCRYPT_MODE) {
			mode = cipherMode;
			return true;
		}
		mode = NO_MODE;
		return false;
	}

	/**
	 * 초기벡터를 반환한다.
	 * 
	 * @return 초기벡터, 없으면 null
	 */
	public abstract byte[] getIv();

	
	/**
	 * 블록사이즈를 반환합니다.
	 * 
	 * @return 블록크기
	 */
	public abstract int getBlockSize();

	public abstract String getAlgorithm();


	/**
	 * <p>
	 * 실제로 암복호화 처리를 담당한다.
	 * </p>
	 * 
	 * @param ibuffer 암/복호화할 바이트 배열
	 * @param ioffset ibuffer 옵셋
	 * @param length 암/복호화될 버퍼의 길이
	 * @param output 결과를 기록할 바이트 배열
	 * @param ooffset output 옵셋
	 */
	public abstract void crypt(byte[] ibuffer, int ioffset, int length,
			byte[] output, int ooffset);
}
