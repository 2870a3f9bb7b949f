package com.normerio.hsjpki.pki.x509;

import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;

import java.util.Hashtable;

/**
 * Class for registering extension implementation. 
 */
final class ExtensionRegister {

	// the elements are Hashtables, with the key and
	// the Class as the value.
	private static Hashtable implementations = new Hashtable();

	// cache of instances of class types.
	private static Hashtable instances = new Hashtable();

	public ExtensionRegister() {}

	/** creates a new instance of the given argument.
	 * @param clazz the class to create instance from
	 * @return instance of the given class
	 */
	public Object createInstance(Class clazz) {
		try {
			return clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw new HsjpkiRuntimeException(
					"로컬 구현 생성 중 오류 발생!", e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new HsjpkiRuntimeException(
					"로컬 구현 생성 중 오류 발생!", e);
		}
	}
	
	/** returns the implementation class from this register.
	 * @param clazz the object that identifies the key
	 * @param key the key with which the implemented class is registered
	 * @param singleton true if only one instance of the class must exist
	 * @throws java.lang.InstantiationException
	 * @return the instance that was registered with the given key and type
	 */
	public Object getImplementation(Class clazz, Object key, boolean singleton) 
			throws InstantiationException 
	{
		Hashtable h = (Hashtable) implementations.get(clazz);
		if (h == null) {
			throw new InstantiationException(
					clazz.getName() + ".");
		}

		Class impCls = (Class) h.get(key);
		if (impCls == null) {
			throw new InstantiationException(key + "에 대한 구현을 알 수 없습니다.");
		}
		
		if (singleton) {
			Object inst = instances.get(impCls);
			if (inst != null) {		// 이미 생성된 instance
				return inst;
			}
		}
		
		Object inst;
		try {
			if (false) {
				throw (IllegalAccessException) null;
			}
			inst = createInstance(impCls);
		} catch (IllegalAccessException e) {
			throw new InstantiationException(
					"클래스 " + impCls + "를 사용하여 "
					+ key + "의 인스턴스를 생성중 오류 발생 : " + e.getMessage());
		}

		if (singleton) {
			instances.put(impCls, inst);
		}
		return inst;
	}

	/** registers an implemented class. 
	 * @param clazz object type that identifies the key later used to obtain the instance
	 * @param key the hash key use for table access
	 * @param classType the implementing class to be registered for later reference
	 */
	public void register(Class clazz, Object key, Class classType) {
		Hashtable h = (Hashtable) implementations.get(clazz);
		if (h == null) {
			h = new Hashtable();
			implementations.put(clazz, h);
		}

		h.put(key, classType);
	}
}
