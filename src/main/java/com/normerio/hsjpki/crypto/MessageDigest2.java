package com.normerio.hsjpki.crypto;

/**
 * Subclasses must pass their algorithm name to the constructor. getInstance does not set it.
 */
public abstract class MessageDigest2 {

	/** 알고리즘 이름
	 *
	 */
	private String algorithm;
	
	/**
	 * 기본 생성자
	 * @param algorithm 알고리즘 이름
	 */
	protected MessageDigest2(String algorithm) {
		this.algorithm = algorithm;
	}
	
	/**
	 * 
	 * @param algorithm 해쉬이름
	 * @return 해쉬객체 반환
	 * @exception AlgorithmNotFoundException 설정된 해쉬이름에 따른 객체를 찾을 수 없을때 발생
	 * 
	 * For example:
	 * 
	 *  <code>MessageDigest2.getInstance("MD5")</code>
	 */
	public static MessageDigest2 getInstance(String algorithm) throws AlgorithmNotFoundException {
		try {
			if (false) {
				// getInstance(String, String)가 선언 없이 던질 수 있는 예외를 잡기 위함
				throw (ProviderNotFoundException) null;
			}
		    return getInstance(algorithm, null);
		} catch (ProviderNotFoundException cne) {
		    throw new AlgorithmNotFoundException("Internal Error");
		}
	}
	
	public static MessageDigest2 getInstance(String algorithm, String provider) {
		return Security2.createMessageDigest(algorithm, provider);
	}
	
	/**
	 * 해시값 비교
	 * @param digesta byte[] 해시값
	 * @param digestb byte[] 해시값
	 * @return 객체가 같다면 true, 아니면 false 반환
	 */
	public static boolean isEqual(byte digesta[], byte digestb[]) {
		// The same reference, including both null, is equal. If exactly one argument is null, a
		// NullPointerException is thrown.
		if(digesta == digestb) return true;
		int i = digesta.length;
		if(i != digestb.length) return false;
		// Compares from the last byte backwards and examines every byte before deciding, so the
		// time taken does not depend on where the first difference lies.
		int result = 0;
		do
		{
			if(--i < 0) break;
			result |= digesta[i] ^ digestb[i];
		} 
		while(true);
		return result == 0;
	}
	
	protected abstract void resetDigest();

	protected abstract void updateByte(byte input);

	protected abstract void updateRange(byte input[], int offset, int length);

	public void update(byte input[]) {
		// A null input throws NullPointerException here, before the subclass is reached.
		updateRange(input, 0, input.length);
	}

	public void update(byte input[], int offset, int length) {
		updateRange(input, offset, length);
	}
	
	public Object clone()
		throws CloneNotSupportedException
	{
		// The subclass must implement Cloneable. getDigestLength depends on this when
		// declaredLength is 0.
		if(!(this instanceof Cloneable))
			throw new CloneNotSupportedException("This class does not implement the Cloneable interface.");
		else
			return super.clone();
	}

	public final String getAlgorithm() {
		return algorithm;
	}

	protected abstract int declaredLength();

	public void reset() {
		resetDigest();
	}

	public void update(byte input) {
		updateByte(input);
	}

	public byte[] digest(byte input[]) {
		update(input);
		return digest();
	}
	
	protected abstract byte[] finishDigest();

	/**
	 * A declaredLength of 0 means the length is not known in advance.
	 */
	public final int getDigestLength()
	{
		int length = declaredLength();
		if(length == 0)
			try
			{
				// Finishing a clone measures the length without disturbing this digest's running
				// state. If cloning is not supported, 0 is returned.
				MessageDigest2 md = (MessageDigest2)clone();
				byte digest[] = md.digest();
				length = digest.length;
			}
			catch(CloneNotSupportedException e) { }
		return length;
	}

	public byte[] digest() {
		return finishDigest();
	}
}
