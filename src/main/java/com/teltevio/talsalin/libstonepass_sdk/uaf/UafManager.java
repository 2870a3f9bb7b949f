/*
 * Registers and authenticates a PIN-based authenticator, keeping records in the local auth
 * database. Registration salts and hashes the PIN and runs the caller's cipher over that hash to
 * form the record uid. It also derives key-id bytes from a longer hash chain, generates a KeyStore
 * key pair and hands these to the registration processor. Authentication finds a uid for the
 * caller package, checks the PIN against it, then passes the stored record to the authentication
 * processor. verifyUid runs the given cipher over the stored uid and compares the output with the
 * PIN hash, so the cipher given at authentication must undo the one given at registration.
 */
package com.teltevio.talsalin.libstonepass_sdk.uaf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.teltevio.talsalin.libstonepass_sdk.crypto.HashUtil;
import com.teltevio.talsalin.libstonepass_sdk.crypto.KeyManager;
import com.teltevio.talsalin.libstonepass_sdk.crypto.KeyUtil;
import com.teltevio.talsalin.libstonepass_sdk.db.AuthDatabase;
import com.teltevio.talsalin.libstonepass_sdk.db.AuthRecord;
import com.teltevio.talsalin.libstonepass_sdk.msg.obj.AuthenticateIn;
import com.teltevio.talsalin.libstonepass_sdk.msg.obj.AuthenticateOut;
import com.teltevio.talsalin.libstonepass_sdk.msg.obj.RegisterIn;
import com.teltevio.talsalin.libstonepass_sdk.msg.obj.RegisterOut;
import com.teltevio.talsalin.libstonepass_sdk.op.processor.AuthenticationRequestProcessor;
import com.teltevio.talsalin.libstonepass_sdk.op.processor.RegistrationRequestProcessor;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;

public class UafManager extends AsyncExecutor {
  private static UafManager instance = null;
  private static final String TAG = UafLog.class.getSimpleName();
  private AsyncExecutor.Callback callback;

  /**
   * Creates the single instance on the first call and returns it on every later call.
   */
  public static UafManager getInstance() {
    if (instance == null) {
      instance = new UafManager();
    }
    return instance;
  }

  private UafManager() {}

  /**
   * Registers a PIN authenticator for the user; returns null when a matching record already exists.
   */
  @Override
  public RegisterOut register(Context context, Cipher cipher, String pin, RegisterIn regIn)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
    if (TextUtils.isEmpty(pin))
      throw new IllegalArgumentException();
   
    AuthDatabase authDatabase = AuthDatabase.getInstance(context); 
    SQLiteDatabase database = authDatabase.getReadableDatabase();
    if (authDatabase.containsRecord(database, pin)) {
      return null;
    }

    String salt = KeyManager.generateSalt();
    AuthRecord record = new AuthRecord();
    record.type = "pincode";
    record.uid = genUid(pin, salt, cipher);
    record.aaid = getAaid();
    record.username = regIn.username;
    record.appId = regIn.appID;
    record.counter = 0;
    record.salt = salt;
    // Below API 23 no IV is stored. Otherwise the IV is read after genUid has run the cipher, so
    // it is the IV used for the stored uid.
    record.iv = Build.VERSION.SDK_INT < 23 ? "" : Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);

    String keyId = genKeyId(pin, record.salt);
    // Decoding undoes genKeyId's Base64 and leaves the 40 ASCII bytes of its SHA-1 hex string,
    // which were 54 Base64 characters without padding.
    byte[] keyBytes = Base64.decode(keyId.getBytes(),Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

    // The alias comes from the username plus a fixed suffix, so repeat registrations of one user
    // use the same alias.
    KeyPair keyPair = KeyUtil.getOrCreateKeyPair(context, regIn.username + "0204");

    RegisterOut regOut = new RegistrationRequestProcessor().processRequest(regIn, keyPair, keyBytes, this);

    // Replace any earlier registration of this user for the same AAID
    String uid = authDatabase.findUid(database, regIn.username, getAaid());
    if(uid.length()>0) {
      authDatabase.deleteRecord(database, uid);
    }
    Log.d(TAG, "[register] "+record.uid);
    // Nothing is deleted or inserted until the processor has returned, so a failure there leaves
    // the database as it was.
    authDatabase.insertRecord(database, record);

    return regOut;
  }

  @Override
  public String getAaid() {
    // This fixed AAID is both written into records and used to find them, so changing it hides
    // existing registrations.
    return "0042#0204";
  }

  @Override
  public void setCallback(Callback callback) {
    // Calls onAuthSuccess at once and ignores any exception it throws.
    this.callback = callback;
    try {
      callback.onAuthSuccess(this);
    }catch(Exception e){}
  }

  @Override
  public String getProtocol() {
    return "UAFV1TLV";
  }

  /**
   * Derives the key id from the PIN hashed twice with the salt, as URL-safe Base64.
   */
  public String genKeyId(String pin, String salt) {
    String keyId;

    try {
      // The chain is: SHA-256 hex of the PIN, salted twice by deriveHash, then SHA-1 hex. Its 40
      // characters are Base64-encoded. Any failure yields an empty string.
      String hash1 = HashUtil.sha256Hex(pin);

      String hash2 = KeyManager.deriveHash(hash1, salt);
      String hash3 = KeyManager.deriveHash(hash2, salt);

      String keyId1 = HashUtil.sha1Hex(hash3);
      keyId = Base64.encodeToString(keyId1.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }catch (Exception e) {
      Log.d(TAG, "[genKeyId][e] " + e.getMessage());
      keyId = "";
    }

    return keyId;
  }

  /**
   * Hashes the PIN with the salt and encrypts the result with the given cipher. A cipher failure
   * throws IllegalStateException, so no record is stored without a uid.
   */
  public String genUid(String pin, String salt, Cipher cipher) {
    String uid = "";

    try {
      String hash1 = HashUtil.sha256Hex(pin);
      // Unlike genKeyId, the salt is applied once and the hash is not reduced by SHA-1 before the
      // cipher runs.
      String hash2 = KeyManager.deriveHash(hash1, salt);

      byte[] uidEnc = cipher.doFinal(hash2.getBytes());

      uid = Base64.encodeToString(uidEnc, Base64.NO_WRAP);
    }catch (Exception e) {
      Log.d(TAG, "[genUid][e] " + e.getMessage());
      throw new IllegalStateException("uid generation failed", e);
    }

    return uid;
  }

  /**
   * Decodes the stored uid and runs the cipher over it, then KeyManager.verifyHash compares the
   * PIN's SHA-256 hex with the result. Malformed Base64, a wrong key or bad padding ends in the
   * catch and gives false.
   */
  public boolean verifyUid(String uidEnc, String pin, Cipher cipher) {
    try {
      byte[] uidDec = Base64.decode(uidEnc, Base64.NO_WRAP);
      String uid = new String(cipher.doFinal(uidDec), "utf-8");

      return KeyManager.verifyHash(HashUtil.sha256Hex(pin), uid);
    }catch(Exception e) {
      Log.d(TAG, "[verifyUid][e] " + e.getMessage());
    }

    return false;
  }

  /**
   * Verifies the PIN against the stored record and processes the authentication request.
   */
  @Override
  public AuthenticateOut authenticate(Context context, Cipher cipher, String pin, String callerPkg, AuthenticateIn authIn) {
    AuthDatabase authDatabase = AuthDatabase.getInstance(context);
    SQLiteDatabase database = authDatabase.getReadableDatabase();

    String uid = authDatabase.findUid(database, callerPkg, getAaid());

    // A PIN that fails verification throws "not verified fcode". A verified uid with no stored
    // record throws the other message, so the two cases can be told apart.
    if (verifyUid(uid, pin, cipher)) {
      AuthRecord record = authDatabase.findRecord(database, uid);
      if(record != null) {
        return new AuthenticationRequestProcessor(context, cipher)
            .processRequest(record, pin, authIn, getProtocol());
      }

      throw new IllegalStateException("you not have reg uaf");
    }

    throw new IllegalStateException("not verified fcode");
  }

}
