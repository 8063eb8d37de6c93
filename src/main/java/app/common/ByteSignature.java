package app.common;

import java.util.Arrays;

public final class ByteSignature extends CertDataImpl {
    public final byte[] bytes;

    public ByteSignature(byte[] bArr) {
        super(Arrays.copyOfRange(bArr, 0, 25));
        this.bytes = bArr;
    }

    @Override // app.common.CertDataImpl
    public final byte[] getBytes() {
        return this.bytes;
    }
}
