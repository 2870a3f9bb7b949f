/*
 * Holds process-wide mutable session state as static fields: the current user key, lock flags,
 * failure count, last PIN and current policy. It also holds fixed lookup tables for the four
 * authentication methods.
 */
package kr.co.talsalin.easyauth.util;

public class AuthConstants {
	
	public static String currentUserKey					= "";
	// An external caller's callback URL (ExternalActivity); currentUserKey holds the push token.
	public static String callbackUrl						= "";
	
	public static boolean autoLockEnabled				= true;
	public static boolean unlocked						= false;
	public static int failCount							= 0;
	public static String lastPin						= "";
	
	public static String currentPolicy					= null;
				
	/**
	 * The five method arrays are parallel: one index names the same method in each, e.g. index 2
	 * is code "3", FINGERPRINT, and FingerprintActivity in every flow.
	 */
	public static final String[] authTypeCodes			= new String[] {"1", "2", "3", "4"};
																					// pin, pattern, fingerprint, motp
	public static final String[] authTypeNames			= new String[] {"PINCODE", "PATTERN", "FINGERPRINT", "MOTP"};

	/**
	 * Activities are given as class-name strings, so the compiler does not check them against the
	 * actual classes.
	 */
	public static final String[] regActivities			= {
		"kr.co.talsalin.easyauth.activitys.PincodeRegActivity", 
		"kr.co.talsalin.easyauth.activitys.PatternRegActivity", 
		"kr.co.talsalin.easyauth.activitys.FingerprintActivity",
		"kr.co.talsalin.easyauth.activitys.MotpRegActivity"
	};
	public static final String[] authActivities			={
		"kr.co.talsalin.easyauth.activitys.PincodeAuthActivity", 
		"kr.co.talsalin.easyauth.activitys.PatternAuthActivity", 
		"kr.co.talsalin.easyauth.activitys.FingerprintActivity", 
		"kr.co.talsalin.easyauth.activitys.MotpAuthActivity"
	};
	/**
	 * Only MOTP has a separate delete screen; the other three reuse their authentication activity.
	 */
	public static final String[] deleteActivities		={
		"kr.co.talsalin.easyauth.activitys.PincodeAuthActivity", 
		"kr.co.talsalin.easyauth.activitys.PatternAuthActivity", 
		"kr.co.talsalin.easyauth.activitys.FingerprintActivity", 
		"kr.co.talsalin.easyauth.activitys.MotpDelActivity"
	};

}
