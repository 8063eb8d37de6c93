package app.common;

import java.util.Arrays;

/**
 * Certificate data over the bytes it is given (the base of TypedSignature), hashed on the first 25
 * as ByteSignature is.
 */
public class ByteArrayCertData extends CertDataImpl {
    private final byte[] bytes;

    public ByteArrayCertData(byte[] bArr) {
        super(Arrays.copyOfRange(bArr, 0, 25));
        this.bytes = bArr;
    }

    @Override
    public byte[] getBytes() {
        return this.bytes;
    }
}
