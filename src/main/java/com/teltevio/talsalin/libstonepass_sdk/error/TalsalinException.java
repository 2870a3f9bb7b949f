/*
 * Checked exception carrying a short error code in a public field.
 */
package com.teltevio.talsalin.libstonepass_sdk.error;

public class TalsalinException extends Exception {

  public short code;

  public TalsalinException(short code) {
    this.code = code;
  }

}
