package com.aldetor.velneren.android.client;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class AcceptAllHostnameVerifier implements HostnameVerifier
{

	@Override
	public boolean verify(String arg0, SSLSession arg1)
	{
		return true;
	}

}
