/*
 * Builds the service table of the library's own provider. Each put maps "Service.Name" to the
 * class that implements it, and alias adds "Alg.Alias.Service.alias" entries that point at the
 * standard name, so an algorithm can also be named by other spellings or by its dotted OID. Most
 * classes sit under the crypto.provider package through the prefix P; the PKCS#5 key generator and
 * the X.509 certificate factory point into the pki packages. installProvider registers one
 * instance with Security2 under NAME.
 */
package com.normerio.hsjpki.toolkit;

import com.normerio.hsjpki.crypto.Provider2;
import com.normerio.hsjpki.crypto.Security2;

/**
 * The library's provider "hsjpki": the table of the services it implements.
 */
public class HSJProvider extends Provider2 {

    public static final String NAME = "hsjpki";

    /**
     * This package prefix is shared by most implementation class names below, so changing it moves
     * every entry built with P at once.
     */
    private static final String P = "com.normerio.hsjpki.crypto.provider.";

    public HSJProvider() {
        super(NAME);
        // MessageDigest
        put("MessageDigest.MD5", P + "md.MD5");
        alias("MessageDigest", "MD5", "1.2.840.113549.2.5");
        put("MessageDigest.SHA-1", P + "md.SHA1");
        alias("MessageDigest", "SHA-1", "SHA", "SHA1", "1.3.14.3.2.26");
        put("MessageDigest.SHA-256", P + "md.SHA256");
        alias("MessageDigest", "SHA-256", "SHA256", "2.16.840.1.101.3.4.2.1");
        put("MessageDigest.HAS160", P + "md.HAS160");
        alias("MessageDigest", "HAS160", "HAS-160", "1.2.410.200004.1.2");
        // Mac
        put("Mac.HmacSHA", P + "mac.HmacSHA1");
        // Only the standard name "HmacSHA" gets a class entry; "HmacSHA1" reaches it through the
        // alias.
        alias("Mac", "HmacSHA", "HmacSHA1");
        // Signature; the aliases are the names and dotted OIDs of AlgorithmID
        put("Signature.SHA-1/RSA", P + "rsa.SHA1withRSA");
        alias("Signature", "SHA-1/RSA", "SHA1WithRSA", "SHA1withRSA", "SHA1withRSA Encryption", "1.2.840.113549.1.1.5", "1.3.14.3.2.29");
        put("Signature.SHA-256/RSA", P + "rsa.SHA256withRSA");
        alias("Signature", "SHA-256/RSA", "SHA256WithRSA", "SHA256withRSA", "SHA256withRSA Encryption", "1.2.840.113549.1.1.11");
        put("Signature.MD5/RSA", P + "rsa.MD5withRSA");
        alias("Signature", "MD5/RSA", "MD5withRSA", "MD5withRSA Encryption", "1.2.840.113549.1.1.4");
        // HAS160/RSA gets no alias here, so in this table only this exact name leads to its class.
        put("Signature.HAS160/RSA", P + "rsa.HAS160withRSA");
        put("Signature.SHA-1/KCDSA", P + "wrappers.KcdsaSha1Signature");
        alias("Signature", "SHA-1/KCDSA", "SHA1withKCDSA", "1.2.840.200004.1.9", "1.2.410.200004.1.9");
        put("Signature.SHA-256/KCDSA", P + "wrappers.KcdsaSha256Signature");
        alias("Signature", "SHA-256/KCDSA", "SHA256withKCDSA", "1.2.840.200004.1.27", "1.2.410.200004.1.27");
        // Cipher; the RSA "mode" is the PKCS #1 block type
        put("Cipher.RSA", P + "rsa.RSACipher");
        put("Cipher.RSA-OAEP", P + "rsa.RSAOAEP");
        put("Cipher.SEED", P + "cipher.SEED");
        put("Cipher.DES", P + "cipher.DES");
        put("Cipher.DESede", P + "cipher.DESede");
        put("Cipher.RC4", P + "cipher.RC4");
        put("Cipher.PBEWithHAS160AndSEED", P + "pbe.PBEWithHAS160AndSEED");
        put("Cipher.PBEWithSHA1AndSEED", P + "pbe.PBEWithSHA1AndSEED");
        alias("Cipher", "PBEWithSHA1AndSEED", "PBEWithSHAAndSEED");
        put("Cipher.PBES2WithSHAAndSEED", P + "pbe.PBES2WithSHAAndSEED");
        // KeyGenerator
        put("KeyGenerator.SEED", P + "key.SEEDKeyGenerator");
        put("KeyGenerator.DES", P + "key.DESKeyGenerator");
        put("KeyGenerator.DESede", P + "key.TripleDESKeyGenerator");
        put("KeyGenerator.RC4", P + "key.RC4KeyGenerator");
        // This entry points outside the P prefix, at the PBKDF2 class of the pki.pkcs package.
        put("KeyGenerator.PKCS#5", "com.normerio.hsjpki.pki.pkcs.PBKDF2");
        // KeyFactory, KeyPairGenerator, CertificateFactory
        put("KeyFactory.RSA", P + "rsa.RSAKeyFactory");
        put("KeyFactory.KCDSA", P + "wrappers.KcdsaKeyFactoryWrapper");
        put("KeyPairGenerator.RSA", P + "rsa.RSAKeyPairGenerator");
        put("CertificateFactory.X.509", "com.normerio.hsjpki.pki.x509.X509CertificateFactory");
        // AlgorithmParameters and their generators
        put("AlgorithmParameters.PBE", P + "pbe.PBEParameters");
        put("AlgorithmParameters.PBES2", P + "pbe.PBES2Parameters");
        put("AlgorithmParameterGenerator.PBE", P + "pbe.PBEParameterGenerator");
        put("AlgorithmParameterGenerator.PBES2", P + "pbe.PBES2ParameterGenerator");
    }

    /**
     * Each alias becomes a key "Alg.Alias.<service>.<alias>" whose value is the standard name. For
     * example, alias("Mac", "HmacSHA", "HmacSHA1") puts "Alg.Alias.Mac.HmacSHA1" -> "HmacSHA".
     */
    private void alias(String service, String name, String... aliases) {
        for (String a : aliases) {
            put("Alg.Alias." + service + "." + a, name);
        }
    }

    /**
     * Installs the provider unless one named "hsjpki" is installed already.
     *
     * @param platform the caller's platform label ("mobile"); the provider is the same for all
     */
    public static void installProvider(String platform) {
        // The check and the add run under one lock on Security2.class, so two callers of this
        // method cannot both find no provider and each add one.
        synchronized (Security2.class) {
            if (Security2.getProvider(NAME) == null) {
                Security2.addProvider(new HSJProvider());
            }
        }
    }
}
