/*
 * A thin SecureSession subclass whose methods pass straight to the parent: checkLicense must
 * succeed before wrapSessionKey, and wrapSessionKey must run before encrypt.
 */
package app.license;

import android.content.Context;

import app.license.session.SecureSession;

public class LicenseGuard extends SecureSession
{

	public static void checkLicense( Context cont, String id ) throws LicenseException
	{
		SecureSession.checkLicense( cont, id );
	}

	@Override
	public String wrapSessionKey( String certData, boolean encodeAsHex )
	        throws Exception
	{
		return super.wrapSessionKey( certData, encodeAsHex );
	}

	@Override
	public String encrypt( byte[] data, boolean encodeAsHex )
	        throws Exception
	{
		return super.encrypt( data, encodeAsHex );
	}
}
