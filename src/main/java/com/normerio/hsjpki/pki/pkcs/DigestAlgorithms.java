/*
 * Ordered list of DigestAlgorithm entries for a SignedDataStream, backed by a raw Vector and read
 * directly through elementData and elementCount. wrapStream digests content by nesting one
 * DigestingInputStream per algorithm, so reading the returned stream feeds every attached engine.
 * updateDigests instead computes every digest at once over a byte array. Lookups by AlgorithmID
 * match on algorithm name through DigestAlgorithm.equals and throw AlgorithmNotFoundException when
 * nothing matches.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.DigestingInputStream;
import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.crypto.ProviderNotFoundException;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;

import java.io.InputStream;
import java.util.Vector;

class DigestAlgorithms extends Vector {

    private final SignedDataStream owner;

    DigestAlgorithms(SignedDataStream owner) {
        this.owner = owner;
    }

    DigestAlgorithms(SignedDataStream owner, AlgorithmID[] algorithmIds) {
        this.owner = owner;
        addAlgorithms(algorithmIds);
    }

    private DigestAlgorithm findAlgorithm(AlgorithmID algorithmId) throws AlgorithmNotFoundException {
        // Linear scan that returns the first match, so among entries with the same algorithm name
        // the earliest one wins.
        for (int i = 0; i < this.elementCount; i++) {
            DigestAlgorithm algo = (DigestAlgorithm) this.elementData[i];
            if (algo.equals(algorithmId)) {
                return algo;
            }
        }
        throw new AlgorithmNotFoundException("메시지 다이제스트 " + algorithmId.getOidNumber() + "가 없습니다.");
    }

    /**
     * With force, every entry gets a new engine. Without it, only entries lacking an engine are
     * wrapped, so a repeat call returns in unchanged. Each wrap nests around the previous one: two
     * algorithms give DigestingInputStream(DigestingInputStream(in, e1), e2). An already stored
     * digest is not cleared, and getDigest returns it before consulting the engine.
     */
    InputStream wrapStream(InputStream in, boolean force) throws AlgorithmNotFoundException {
        for (int i = 0; i < this.elementCount; i++) {
            DigestAlgorithm algo = (DigestAlgorithm) this.elementData[i];
            if (force || algo.engine == null) {
                try {
                    // Engines always come from the provider named hsjpki. A missing provider is
                    // reported as AlgorithmNotFoundException.
                    algo.engine = MessageDigest2.getInstance(algo.algorithmId.getAlgorithmName(), "hsjpki");
                } catch (ProviderNotFoundException e) {
                    throw new AlgorithmNotFoundException("hsjpki 제공자가 지원되지 않습니다.");
                }
                in = new DigestingInputStream(in, algo.engine);
            }
        }
        return in;
    }

    void addAlgorithm(AlgorithmID algorithmId) {
        addElement(new DigestAlgorithm(this.owner, algorithmId));
    }

    /**
     * The entry starts with a known digest, so getDigest returns it without needing an engine.
     */
    void addAlgorithmWithDigest(AlgorithmID algorithmId, byte[] digestValue) {
        addElement(new DigestAlgorithm(this.owner, algorithmId, digestValue));
    }

    /**
     * Uses a new MessageDigest2 per entry and overwrites each stored digest. Any engine attached
     * by wrapStream is left in place.
     */
    void updateDigests(byte[] bytes) throws AlgorithmNotFoundException {
        for (int i = 0; i < this.elementCount; i++) {
            DigestAlgorithm algo = (DigestAlgorithm) this.elementData[i];
            try {
                MessageDigest2 md = MessageDigest2.getInstance(algo.algorithmId.getAlgorithmName(), "hsjpki");
                algo.digest = md.digest(bytes);
            } catch (ProviderNotFoundException e) {
                throw new AlgorithmNotFoundException("hsjpki 제공자가 지원되지 않습니다.");
            }
        }
    }

    void addAlgorithms(AlgorithmID[] algorithmIds) {
        for (int i = 0; i < algorithmIds.length; i++) {
            addAlgorithm(algorithmIds[i]);
        }
    }

    AlgorithmID[] getAlgorithmIDs() {
        AlgorithmID[] ids = new AlgorithmID[this.elementCount];
        for (int i = 0; i < this.elementCount; i++) {
            ids[i] = ((DigestAlgorithm) this.elementData[i]).algorithmId;
        }
        return ids;
    }

    /**
     * Any exception from the lookup counts as not found.
     */
    boolean contains(AlgorithmID algorithmId) {
        try {
            findAlgorithm(algorithmId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    void setDigest(AlgorithmID algorithmId, byte[] digest) throws AlgorithmNotFoundException {
        DigestAlgorithm algo = findAlgorithm(algorithmId);
        algo.setDigest(digest);
    }

    /**
     * May trigger the engine's digest() on first call. It throws if the entry has neither a digest
     * nor an engine.
     */
    byte[] getDigest(AlgorithmID algorithmId) throws AlgorithmNotFoundException {
        DigestAlgorithm algo = findAlgorithm(algorithmId);
        return algo.getDigest();
    }

}
