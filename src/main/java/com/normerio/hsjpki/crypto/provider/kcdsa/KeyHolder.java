/*
 * Holds the KCDSA domain parameters shared by the key types that extend it; the no-argument
 * constructor leaves them null until setParams is called.
 */
package com.normerio.hsjpki.crypto.provider.kcdsa;

public class KeyHolder {
    private KcdsaParameters params;
    
	public KeyHolder(){
		
	}
	
	public KeyHolder(KcdsaParameters params){
		this.params = params;
	}
	
	// keyHoder의 파라미터 정보
	public void setParams(KcdsaParameters params){
		this.params = params;
	}
	
	public KcdsaParameters getParams(){
		return this.params; 
	}
    
	
}
