package protocol;

/**
 * Frame of a command written to characteristic 0x2AFF: the command byte, the 24-bit option
 * (an address, a block, or flags) little-endian, then the payload, if any.
 */
public final class CommandEncoder {
    public static final int HEADER_SIZE = 4;

    public static byte[] encode(int cmd, int option, byte[] data) {
        int length = data != null ? data.length : 0;
        byte[] frame = new byte[HEADER_SIZE + length];
        frame[0] = (byte) cmd;
        frame[1] = (byte) option;
        frame[2] = (byte) (option >> 8);
        frame[3] = (byte) (option >> 16);
        if (length != 0) {
            System.arraycopy(data, 0, frame, HEADER_SIZE, length);
        }
        return frame;
    }
}
