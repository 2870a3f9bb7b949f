package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;

import java.util.Hashtable;

/*****************************************************************
PKCS#7 문서를 해석하고 생성하는 객체를 등록하고 생성하는 클래스
*****************************************************************/

final class PKCS7Register {

	/**
	 * Both tables are static and shared by every instance; Hashtable synchronizes each call on its
	 * own.
	 */
	private static Hashtable registry, instanceCache;

	public PKCS7Register() { }

	/*************************
	인스턴스를 생성한다.
	*************************/
	public Object createInstance(Class c) {
		// This needs an accessible no-argument constructor; checked failures become
		// HsjpkiRuntimeException.
		try { return c.newInstance();
		} catch(InstantiationException e) {
			e.printStackTrace();
			throw new HsjpkiRuntimeException("로컬 구현 생성 중 오류 발생!", e);
		} catch(IllegalAccessException e) {
			e.printStackTrace();
			throw new HsjpkiRuntimeException("로컬 구현 생성 중 오류 발생!", e);
		}
	}

	/*************************
	서비스에 대한 객체를 반환한다.

	@param serviceType 서비스 타입
	@param id 서비스의 객체를 생성하기 위한 ID
	@param cache 매칭된 객체가 이미 메모리에 저장되었는지 확인한다.
	@return id에 대응되는 객체가 반환된다.
	*************************/
	public Object getInstance(Class serviceType, Object id, boolean cache) throws InstantiationException {
		Object obj = null;
		Hashtable serviceTable = (Hashtable)registry.get(serviceType);
		if(serviceTable == null) {
			throw new InstantiationException(serviceType.getName() + ".");
		}
		Class instType = (Class)serviceTable.get(id);
    if(instType == null) {
    	throw new InstantiationException(id + "에 대한 구현을 알 수 없습니다.");
    }
    // The cache is keyed by implementation class, so ids mapped to the same class share one
    // instance. Calls with cache false never store anything.
    if(cache) {
    	obj = instanceCache.get(instType);
    	if(obj != null) return obj;
   	}
   	obj = createInstance(instType);
   	if(cache) instanceCache.put(instType, obj);
   	return obj;
	}

	/*************************
	객체를 등록한다.

	@param serviceType 등록될 서비스 타입
	@param id 등록하기 위해 사용될 ID
	@param instClass 등록될 객체의 형태
	*************************/
	public void register(Class serviceType, Object id, Class instClass) {
		Hashtable serviceTable = (Hashtable)registry.get(serviceType);
    if(serviceTable == null) {
   		serviceTable = new Hashtable();
   		registry.put(serviceType, serviceTable);
   	}
   	// Registering an existing id replaces its class, but an instance cached for the old class
   	// remains.
   	serviceTable.put(id, instClass);
  }

  static {
  	registry = new Hashtable();
  	instanceCache = new Hashtable();
  }
}
