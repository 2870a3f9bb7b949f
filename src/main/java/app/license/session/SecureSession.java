/*
 * Gates session cryptography behind a license check. checkLicense verifies a code against the
 * app's package name, calls the provider install and sets a static flag that all instances share.
 * wrapSessionKey then stores a random 16-byte key and IV on the instance, packs them with a tag
 * and a fixed vector, encrypts that with a certificate and returns it as hex or Base64. encrypt
 * reuses that instance's key and IV for SEED-CBC with PKCS5 padding, so it needs a prior
 * wrapSessionKey on the same object.
 */
package app.license.session;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import app.license.LicenseException;

import com.normerio.hsjpki.process.UtilCert;
import com.normerio.hsjpki.process.UtilCipher;
import com.normerio.hsjpki.toolkit.HSJUtil;

/**
 * Implementation of a secure session
 *
 */
public class SecureSession
{
	/** The license flag */
	private static boolean licensed = false;

	/** The session key */
	private byte[] pszSessionKey = null;

	/** The session iv */
	private byte[] pszSessionIV = null;

	public static void checkLicense( Context context, String id ) throws LicenseException
	{
		String pkgName = null;
		try
		{
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
			pkgName = pkgInfo.packageName;
		} catch ( PackageManager.NameNotFoundException pkgNotFound )
		{
			pkgNotFound.printStackTrace();
			Log.d( "UnikeyAIR", "License error(getPackageInfo):" + pkgNotFound.toString() );
			throw new LicenseException( 98, "License error1" );
		}
		// The caller's id serves as the code and the package name as the checked id, which ties a
		// valid code to this app's package.
		boolean isValid = LicenseVerifier.verifyCode( pkgName, id );
		Log.d( "UnikeyAIR", "License error(verify_client_lic):" + isValid );
		if ( !isValid ) throw new LicenseException( 98, "License error" );
		
		// The flag is set last, so a failure at any earlier step leaves it unchanged.
		com.normerio.hsjpki.toolkit.HSJProvider.installProvider( "mobile" );

		SecureSession.licensed = true;
	}

	public String wrapSessionKey( String certData, boolean encodeAsHex )
	        throws Exception
	{
		if ( !licensed )
		{
			Log.d( "UnikeyAIR", "License not loaded......" );
			throw new Exception( "LICENSE ERROR" );
		}

		if ( certData == null || certData.length() < 1000 )
		{
			Log.d( "UnikeyAIR", "Certificate is not valid......" );
			throw new Exception( "Certificate is not valid" );
		}

		// Parse the certificate
		UtilCert cert = new UtilCert();
		try
		{
			cert.parseCertData( HSJUtil.str2bin( certData ) );
		} catch ( Exception e )
		{
			e.printStackTrace();
			Log.d( "UnikeyAIR", "Invalid Certificate : " + certData );
			throw new Exception( "Invalid Certificate : " + certData );
		}

		// Generate the Session credentials
		try
		{
			// One 32-byte random draw is split: the first half becomes the key and the second half
			// the IV.
			byte[] bRandom = HSJUtil.getRandom( 32 );
			pszSessionKey = new byte[16];
			pszSessionIV = new byte[16];
			System.arraycopy( bRandom, 0, pszSessionKey, 0, 16 );
			System.arraycopy( bRandom, 16, pszSessionIV, 0, 16 );
		} catch ( Exception e )
		{
			Log.d( "UnikeyAIR", "Generate session key error." );
			e.printStackTrace();
			throw new Exception( "Generate session key error." );
		}

		// Layout: tag (7) | key (16) | iv (16) | fixed vector (16)
		String tag = "neolook";
		byte[] org_key = pszSessionKey;
		byte[] org_iv = pszSessionIV;
		String version = "1234567890123456";
		byte[] BEGINNING_VECTOR = version.getBytes();
		// 7 + 16 + 16 + 16 gives 55 bytes, matching the fixed offsets 0, 7, 23 and 39 below. The
		// tag must stay seven bytes for those offsets to hold.
		int org_data_len = tag.getBytes().length + org_key.length + org_iv.length + BEGINNING_VECTOR.length;
		byte[] org_data = new byte[org_data_len];

		System.arraycopy( tag.getBytes(), 0, org_data, 0, 7 );
		System.arraycopy( org_key, 0, org_data, 7, 16 );
		System.arraycopy( org_iv, 0, org_data, 23, 16 );
		System.arraycopy( BEGINNING_VECTOR, 0, org_data, 39, 16 );

		// Encrypt session key
		byte[] encSessionKey = null;
		try
		{
			// The packed bytes are hex-encoded first, and the bytes of that text are what the
			// certificate encrypts.
			String hexSessionKey = HSJUtil.bin2str( org_data );
			encSessionKey = cert.encryptWithCert( hexSessionKey.getBytes() );
		} catch ( Exception e )
		{
			Log.d( "UnikeyAIR", "Sessionkey encryption error." );
			e.printStackTrace();
			throw new Exception( "Sessionkey encryption error." );
		}

		String b64ED_key = null;
		String hexED_key = null;
		try
		{
			if ( encodeAsHex )
				hexED_key = HSJUtil.bin2str( encSessionKey );
			else
				b64ED_key = HSJUtil.encodeB64( encSessionKey );
		} catch ( Exception e )
		{
			Log.d( "UnikeyAIR", "Encrypted Sessionkey encoding error." );
			e.printStackTrace();
			throw new Exception( "Encrypted Sessionkey encoding error." );
		}

		return encodeAsHex ? hexED_key : b64ED_key;
	}

	public String encrypt( byte[] data, boolean encodeAsHex )
	        throws Exception
	{
		String pszEncryptedData = null;

		if ( !licensed )
		{
			Log.d( "UnikeyAIR", "License not loaded......" );
			throw new Exception( "LICENSE ERROR" );
		}

		if ( pszSessionKey == null )
		{
			Log.d( "UnikeyAIR", "NO KEY" );
			throw new Exception( "NO KEY" );
		}

		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		// The key and IV come from the last wrapSessionKey call on this instance, so calling it
		// again changes the key used by later encrypt calls.
		System.arraycopy( pszSessionKey, 0, key, 0, 16 );
		System.arraycopy( pszSessionIV, 0, iv, 0, 16 );
		UtilCipher cipher = new UtilCipher();
		cipher.setInfo( "SEED", "CBC", "PKCS5Padding", key, iv );

		try
		{
			// The hex branch hex-encodes the raw ciphertext, while the other branch takes the
			// cipher's own Base64 output.
			if ( encodeAsHex )
				pszEncryptedData = HSJUtil.bin2str( cipher.encryptByte2Byte( data ) );
			else
				pszEncryptedData = cipher.encryptByte2B64( data );
		} catch ( Exception ue )
		{
			Log.d( "UnikeyAIR", "Encryption error." );
			ue.printStackTrace();
			throw new Exception( "Encryption error." );
		}
		return pszEncryptedData;
	}
}
