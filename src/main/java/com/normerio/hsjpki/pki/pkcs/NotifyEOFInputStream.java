/*
 * Passes reads through to a wrapped stream and calls every registered EOFListener, in the order
 * they were added, when the wrapped stream first reports end of data. After that, reads return -1
 * without touching the wrapped stream, so listeners are called once, not on each later read.
 */
package com.normerio.hsjpki.pki.pkcs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

class NotifyEOFInputStream extends FilterInputStream {
  /**
   * Set before the listeners run, so a listener that reads from this stream again just gets -1.
   */
  private boolean endReached = false;
  private Vector listeners;

  public NotifyEOFInputStream(InputStream is) {
    super(is);

    listeners = new Vector();
  }

  private void notifyListeners() {
    Enumeration enumeration = listeners.elements();

    while (enumeration.hasMoreElements()) {
      ((EOFListener) enumeration.nextElement()).onEndOfFile();
    }
  }

  public void addListener(EOFListener listener) {
    // A listener added after the end has been reached is never called.
    listeners.addElement(listener);
  }

  @Override
  public int read() throws IOException {
    if (endReached) {
      return -1;
    }

    int next = in.read();
    if (next == -1) {
      endReached = true;
      notifyListeners();
    }

    return next;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (endReached) {
      return -1;
    }
    // FilterInputStream.read(byte[]) delegates to this method, so that call path also triggers the
    // notification.
    int nbytes = in.read(buffer, offset, length);
    if (nbytes == -1) {
      endReached = true;
      notifyListeners();
    }

    return nbytes;
  }
}
