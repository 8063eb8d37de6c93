package app.common;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A signing certificate's bytes (ByteSignature, TypedSignature): two are equal when their bytes
 * are; the hash is taken over the leading bytes a subclass passes in.
 */
public abstract class CertDataImpl {
    private final int hash;

    public CertDataImpl(byte[] leadingBytes) {
        this.hash = Arrays.hashCode(leadingBytes);
    }

    public abstract byte[] getBytes();

    // One byte per char, as KnownSignatures writes a certificate's bytes in a string.
    public static byte[] toBytes(String str) {
        return str.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CertDataImpl)) {
            return false;
        }
        CertDataImpl other = (CertDataImpl) obj;
        return this.hash == other.hash && Arrays.equals(getBytes(), other.getBytes());
    }

    @Override
    public int hashCode() {
        return this.hash;
    }
}
