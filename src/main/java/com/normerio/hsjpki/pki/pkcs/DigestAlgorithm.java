/*
 * Holds one digest algorithm of a SignedDataStream, together with the engine that computes it and
 * the resulting digest bytes. The digest is either set directly or taken from the engine on the
 * first getDigest call. DigestAlgorithms.wrapStream attaches that engine. Equality compares
 * algorithm names only.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;

/**
 * 다이제스트 알고리즘 값을 저장
 */
class DigestAlgorithm {

    private final SignedDataStream owner;

    MessageDigest2 engine;
    AlgorithmID algorithmId;
    byte[] digest;

    DigestAlgorithm(SignedDataStream owner, AlgorithmID algorithmId) {
        this.owner = owner;
        this.algorithmId = algorithmId;
    }

    DigestAlgorithm(SignedDataStream owner, AlgorithmID algorithmId, byte[] digestValue) {
        this.owner = owner;
        this.algorithmId = algorithmId;
        this.digest = digestValue;
    }

    void setDigest(byte[] digest) {
        this.digest = digest;
    }

    byte[] getDigest() {
        // A stored digest takes priority. Otherwise the engine's result is stored, so
        // engine.digest() runs at most once per stored value.
        if (this.digest == null) {
            if (this.engine == null) {
                throw new HsjpkiRuntimeException("메시지 다이제스트가 아직 초기화되지 않았습니다.");
            }
            digest = this.engine.digest();
        }
        return digest;
    }

    @Override
    public boolean equals(Object obj) {
        try {
            if (obj instanceof DigestAlgorithm) {
                // Matches by algorithm name alone, and accepts either a DigestAlgorithm or a bare
                // AlgorithmID. Any exception, such as a null id or name, yields false.
                return this.algorithmId.getAlgorithmName().equals(((DigestAlgorithm) obj).algorithmId.getAlgorithmName());
            } else if (obj instanceof AlgorithmID) {
                return this.algorithmId.getAlgorithmName().equals(((AlgorithmID) obj).getAlgorithmName());
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
