package app.common;

public final class TypedSignature extends ByteArrayCertData {
    public final int type;

    public TypedSignature(int i, byte[] bArr) {
        super(bArr);
        this.type = i;
    }
}
