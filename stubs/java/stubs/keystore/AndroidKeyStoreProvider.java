/*
 * Stand-in for the device's "AndroidKeyStore" security provider (the key store that Android keeps its keys in),
 * which the JVM under Robolectric does not have. It keeps key pairs (EC, RSA; each with a self-signed certificate)
 * and secret keys (AES, HmacSHA256) by alias for as long as the JVM runs, made through KeyPairGenerator/KeyGenerator
 * with a KeyGenParameterSpec or the older KeyPairGeneratorSpec, as on the device. The keys are plain software keys:
 * the spec's purposes and user-authentication settings are not enforced. install() registers it, with the "BC"
 * provider that a device also carries.
 */
package stubs.keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Installed once per JVM, it offers one service per type and algorithm, and each service's
 * newInstance builds a Store, PairGenerator or SecretGenerator; all of these share the two static
 * maps, so a key made by a generator is at once visible to every KeyStore instance.
 */
public final class AndroidKeyStoreProvider extends Provider {

    /** The device's keys by alias. */
    private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();
    private static final Map<String, Date> CREATED = new ConcurrentHashMap<>();

    /** Registers the provider (replacing one of an earlier class loader) and BC where it is missing. */
    public static synchronized void install() {
        if (!(Security.getProvider("AndroidKeyStore") instanceof AndroidKeyStoreProvider)) {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "stand-in for Android's key store");
        for (String[] s : new String[][]{{"KeyStore", "AndroidKeyStore"}, {"KeyPairGenerator", "EC"}, {"KeyPairGenerator", "RSA"},
                {"KeyGenerator", "AES"}, {"KeyGenerator", "HmacSHA256"}}) {
            putService(new Service(this, s[0], s[1], AndroidKeyStoreProvider.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    switch (getType()) {
                        case "KeyStore": return new Store();
                        case "KeyPairGenerator": return new PairGenerator(getAlgorithm());
                        default: return new SecretGenerator(getAlgorithm());
                    }
                }
            });
        }
    }

    private static void put(String alias, KeyStore.Entry entry) {
        ENTRIES.put(alias, entry);
        CREATED.put(alias, new Date());
    }

    static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry e = ENTRIES.get(alias);
            // A private or secret key comes back as an ordinary software key whose getEncoded()
            // gives its bytes, whereas on a device Android Keystore keys give null there.
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getPrivateKey()
                    : e instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) e).getSecretKey() : null;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry e = ENTRIES.get(alias);
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getCertificateChain() : null;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }
        @Override public Date engineGetCreationDate(String alias) {
            return CREATED.get(alias);
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (key instanceof PrivateKey) put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
            else if (key instanceof SecretKey) put(alias, new KeyStore.SecretKeyEntry((SecretKey) key));
            else throw new KeyStoreException("unsupported key");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not supported");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // Trusted certificates cannot be stored here, though the device's key store accepts
            // them through setCertificateEntry; for the same reason engineIsCertificateEntry is
            // always false.
            throw new KeyStoreException("certificate entries are not supported");
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return ENTRIES.get(alias);
        }
        @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam) throws KeyStoreException {
            if (!(entry instanceof KeyStore.PrivateKeyEntry || entry instanceof KeyStore.SecretKeyEntry)) throw new KeyStoreException("unsupported entry");
            put(alias, entry);
        }
        @Override public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
            CREATED.remove(alias);
        }
        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }
        @Override public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }
        @Override public int engineSize() {
            return ENTRIES.size();
        }
        @Override public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }
        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (String alias : ENTRIES.keySet()) if (cert.equals(engineGetCertificate(alias))) return alias;
            return null;
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device's key store cannot be written out");
        }
        @Override public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** Key pairs under the spec's alias, with a self-signed certificate of the spec's subject, serial and dates. */
    static final class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private String alias;
        private int keySize;
        private AlgorithmParameterSpec params;
        private X500Principal subject = new X500Principal("CN=fake");
        private BigInteger serial = BigInteger.ONE;
        private Date start = new Date(0), end = new Date(2461449600000L);

        PairGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("the AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (spec instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec s = (KeyGenParameterSpec) spec;
                alias = s.getKeystoreAlias();
                keySize = s.getKeySize();
                params = s.getAlgorithmParameterSpec();
                subject = s.getCertificateSubject();
                serial = s.getCertificateSerialNumber();
                start = s.getCertificateNotBefore();
                end = s.getCertificateNotAfter();
            } else if (spec instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec s = (KeyPairGeneratorSpec) spec;
                if (s.getKeyType() != null && !s.getKeyType().equalsIgnoreCase(algorithm)) {
                    throw new InvalidAlgorithmParameterException("key type " + s.getKeyType() + " does not match " + algorithm);
                }
                alias = s.getKeystoreAlias();
                keySize = s.getKeySize();
                params = s.getAlgorithmParameterSpec();
                subject = s.getSubjectDN();
                serial = s.getSerialNumber();
                start = s.getStartDate();
                end = s.getEndDate();
            } else {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec or KeyPairGeneratorSpec required");
            }
        }

        @Override public KeyPair generateKeyPair() {
            try {
                boolean ec = algorithm.equals("EC");
                KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
                if (params != null) g.initialize(params);
                else if (ec) g.initialize(new ECGenParameterSpec(keySize == 384 ? "secp384r1" : keySize == 521 ? "secp521r1" : "secp256r1"));
                else g.initialize(keySize > 0 ? keySize : 2048);
                KeyPair pair = g.generateKeyPair();

                V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
                AlgorithmIdentifier sigAlg = ec ? new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
                        : new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
                X500Name name = X500Name.getInstance(subject.getEncoded());
                tbs.setSerialNumber(new ASN1Integer(serial));
                tbs.setIssuer(name);
                tbs.setSubject(name);
                tbs.setStartDate(new Time(start));
                tbs.setEndDate(new Time(end));
                tbs.setSignature(sigAlg);
                tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
                TBSCertificate cert = tbs.generateTBSCertificate();
                Signature s = Signature.getInstance(ec ? "SHA256withECDSA" : "SHA256withRSA");
                s.initSign(pair.getPrivate());
                s.update(cert.getEncoded("DER"));
                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(cert);
                v.add(sigAlg);
                v.add(new DERBitString(s.sign()));
                Certificate c = CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded("DER")));
                put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{c}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Secret keys under the spec's alias. */
    static final class SecretGenerator extends KeyGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        SecretGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("the AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("the AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator g = KeyGenerator.getInstance(algorithm);
                g.init(spec.getKeySize() > 0 ? spec.getKeySize() : algorithm.equals("AES") ? 128 : 256);
                SecretKey key = g.generateKey();
                put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
