package app.common;

public final class KnownSignatures {
    public static final CertDataImpl[] knownSignatures = {new TypedSignature(0, CertDataImpl.toBytes("")), new TypedSignature(1, CertDataImpl.toBytes(""))};
}
