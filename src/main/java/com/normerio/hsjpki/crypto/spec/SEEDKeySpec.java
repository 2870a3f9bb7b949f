package com.normerio.hsjpki.crypto.spec;

import com.normerio.hsjpki.crypto.InvalidKeyException2;

/**
 * 대칭 암호 알고리즘 SEED의 키 스펙
 */
public class SEEDKeySpec implements KeySpec {

	private byte[] key;
	public static final int KEY_SIZE = 16;

	/**
	 * 키 값을 이용하여 SEEDKeySpec 객체를 생성한다.
	 *
	 */
	public SEEDKeySpec(byte[] key) throws InvalidKeyException2 {
		this(key, 0);
	}

	/**
	 * 입력 배열에서 키 값을 읽고 SEEDKeySpec 객체를 생성한다.
	 *
	 */
	public SEEDKeySpec(byte[] b, int offset) throws InvalidKeyException2 {
		// Rejects a source with fewer than 16 bytes after offset. For example, length 20 with
		// offset 5 leaves 15 and fails.
		if (b.length - offset < KEY_SIZE) {
			throw new InvalidKeyException2("부적당한 크기입니다.");
		}
		key = new byte[KEY_SIZE];
		System.arraycopy(b, offset, key, 0, KEY_SIZE);
	}

	/**
	 * 취약한 키인지 확인한다. 아직 구현되지 않아 항상 RuntimeException을 던진다.
	 *
	 * @param key 데이터
	 * @param offset 데이터 시작 위치
	 */
	public static boolean isWeakKey(byte[] key, int offset) {
		/* 취약한 키 확인 필요 */
		throw new RuntimeException("메소드가 아직 구현되지 않았습니다.");
	}

	/**
	 * 키 값을 바이트 배열로 반환한다.
	 *
	 * @return 키 값의 복사본
	 */
	public byte[] getKey() {
		// A copy, so the stored key cannot be changed through it.
		return key.clone();
	}
}
