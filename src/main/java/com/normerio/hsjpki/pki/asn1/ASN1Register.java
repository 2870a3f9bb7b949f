/*
 * Maps a service type and an identifier to an implementation class through two nested tables.
 * Instances are built with the class's no-argument constructor. When cache is set, one instance
 * per class is kept and returned on later requests.
 */
package com.normerio.hsjpki.pki.asn1;

import java.util.Hashtable;

/**
 * ASN.1 타입별 구현 클래스를 등록하고 생성한다.
 */
final class ASN1Register {

	private final Hashtable registry = new Hashtable();
	private final Hashtable instanceCache = new Hashtable();

	void register(Class serviceType, Object id, Class instClass) {
		Hashtable serviceTable = (Hashtable) registry.get(serviceType);
		if (serviceTable == null) {
			serviceTable = new Hashtable();
			registry.put(serviceType, serviceTable);
		}
		serviceTable.put(id, instClass);
	}

	Object newInstance(Class serviceType, Object id, boolean cache) throws InstantiationException {
		Hashtable serviceTable = (Hashtable) registry.get(serviceType);
		if (serviceTable == null) {
			throw new InstantiationException(serviceType.getName() + ".");
		}
		Class instType = (Class) serviceTable.get(id);
		if (instType == null) {
			throw new InstantiationException(id + "에 대한 구현을 알 수 없습니다.");
		}
		Object obj;
		if (cache) {
			// The cache is keyed by implementation class, so identifiers registered to the same
			// class share one cached instance.
			obj = instanceCache.get(instType);
			if (obj != null)
				return obj;
		}
		try {
			obj = instType.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new InstantiationException(instType.getName() + " 생성 오류: " + e);
		}
		if (cache)
			instanceCache.put(instType, obj);
		return obj;
	}
}
