package app.activation.ui;

public final class HexBytes {
	private byte[] bytes = null;
	
	public HexBytes()
	{
		bytes = new byte[0];
	}

	/**
	 * If the given array is null, the 'bytes' member will be NULL. It is important to check
	 * to make sure it is not null before attempting to use the class.
	 * @param _bytes - The byte array to use for initializing.
	 */
	public HexBytes(byte[] _bytes)
	{
	      if (bytes != null) {
			bytes = null;
	      }
	      if (_bytes == null) {
	        return;
	      }
	      bytes = new byte[_bytes.length];
	      System.arraycopy(_bytes, 0, bytes, 0, _bytes.length);
	}
	
	/**
	 * If the given array is null or empty, the 'bytes' member will be NULL. It is important to check
	 * to make sure it is not null before attempting to use the class.
	 * @param _bytes - The byte array to use for initializing.
	 */
	public int setBytes(byte[] _bytes)
	{
	    int success = 0;
	      if (bytes != null) {
			bytes = null;
	      }
	      if (_bytes == null) {
	        return 0;
	      }
	      if (_bytes.length <= 0)
			return 0;
	      bytes = new byte[_bytes.length];
	      System.arraycopy(_bytes, 0, bytes, 0, _bytes.length);
	    return success;
	}
	
	public HexBytes toHex()
    {
		HexBytes result = new HexBytes();
		int length = length();
		if (length == 0)
			return result;
        byte[] toHex = new byte[2 * length];
        byte[] bytes = getBytes();
        int i = 0;
        int j = 0;

    	byte[] left = new byte[512];
    	byte[] right = new byte[512];
        for (j = 0; j < 512; j++)
    	{
    		left[j] = '0';
    		right[j] = '0';
    	}
    	// build right side:
    	right['\u0000'] = '0';
    	right['\u0001'] = '1';
    	right['\u0002'] = '2';
    	right['\u0003'] = '3';
    	right['\u0004'] = '4';
    	right['\u0005'] = '5';
    	right['\u0006'] = '6';
    	right['\u0007'] = '7';
    	right['\b'] = '8';
    	right['\t'] = '9';
    	right['\n'] = 'a';
    	right['\u000B'] = 'b';
    	right['\f'] = 'c';
    	right['\r'] = 'd';
    	right['\016'] = 'e';
    	right['\017'] = 'f';
    	left[16] = '1';
    	left[32] = '2';
    	left[48] = '3';
    	left[64] = '4';
    	left[80] = '5';
    	left[96] = '6';
    	left[112] = '7';
    	left[128] = '8';
    	left[144] = '9';
    	left[160] = 'a';
    	left[176] = 'b';
    	left[192] = 'c';
    	left[208] = 'd';
    	left[224] = 'e';
    	left[240] = 'f';

    	for (j = 0; j < length; j++)
    	{
    		toHex[i++] = left[bytes[j] & 0x00F0];
    		toHex[i++] = right[bytes[j] & 0x000F];
    	}
    	result.setBytes(toHex);
    	return result;
    }
	
	/**
	 * Get length of the 'bytes' member
	  * @return int - the length.
	 */
    public int length()
    {
    	if (bytes == null)
    		return 0;
    	return bytes.length;
    }

    /**
	 * Get the 'bytes' member.
     * @return byte[] - the byte array.
	 */
	public byte[] getBytes()
	{
		if (bytes == null)
			return null;
		return bytes;
	}
	
	/**
	 * Compare the 'bytes' member with that of another object
	 * @param obj - an object of the HexBytes class
	  * @return boolean - true if the objects have the same bytes
	 */
	 @Override
	 public boolean equals (Object obj)
	 {
	 	if (this == obj)
        	return true;
        if (!(obj instanceof HexBytes))
        	return false;
        HexBytes otherHexBytes = (HexBytes)obj;
		if (bytes.length != otherHexBytes.length())
			return false;
		byte[] otherHexBytesBytes = otherHexBytes.getBytes();
		for (int i = 0, j = 0, l = bytes.length; l-- != 0; i++, j++)
			if (bytes[i] != otherHexBytesBytes[j])
				return false;
		return true;
	 }
	 
	 @Override
	 public String toString()
	 {
	 	if (bytes == null) 
	 		return new String();
	 	return new String(bytes);
	 }
}
