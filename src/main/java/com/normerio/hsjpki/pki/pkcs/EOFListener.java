/*
 * Package-private listener with a single callback for reaching the end of input.
 */
package com.normerio.hsjpki.pki.pkcs;

import java.util.EventListener;


interface EOFListener extends EventListener {
	void onEndOfFile();
}
