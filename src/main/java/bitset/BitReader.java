package bitset;

import java.util.Arrays;

/**
 * Reads bits, most significant bit first, from a copy of a part of a byte
 * array.
 */
public final class BitReader
{

    /** An internal byte array representing the data of the BitReader */
    public byte[] data;

    /** The current bit position inside of data */
    public int bitPos;

    /**
     * Copies bitLength bits starting at bit offset 24 of the given array and
     * clears the unused low bits of the last copied byte.
     */
    public BitReader(int bitLength, byte[] array)
    {
        int arrayBitSize = array.length * 8;
        // A single OR of the three terms is negative when any one is negative, so this rejects a
        // negative length, an int overflow of length plus 24, and a range running past the array
        // end.
        if ((bitLength | (bitLength + 24) | (arrayBitSize - 24 - bitLength)) < 0) {
            throw new IndexOutOfBoundsException("off=24, len=" + bitLength + " out of bounds (size=" + arrayBitSize + ")");
        }
        // Example: bitLength 13 gives one full byte plus 5 bits, so two bytes are copied starting
        // at array index 3.
        int fullyByteCount = bitLength / 8;
        int remainingBits = bitLength % 8;

        int totalByteCount = fullyByteCount + (remainingBits != 0 ? 1 : 0);
        data = new byte[totalByteCount];
        System.arraycopy(array, 24 / 8, data, 0, totalByteCount);

        bitPos = 0;

        // Only a partial last byte needs masking; with remainingBits 5 the mask is 0xF8, keeping
        // the top five bits.
        if (remainingBits != 0) {
            byte b = data[fullyByteCount];
            byte m = (byte) 255;
            int s = 8 - (remainingBits + 0);
            if (s > 0) {
                m = (byte) (m << s);
            }
            data[fullyByteCount] = (byte) (b & m);
        }
    }

    /**
     * Reads the next bitLength bits, most significant bit first, and returns
     * them as a long value.
     */
    public final long readBits(int bitLength)
    {
        checkBitLength(bitLength, 64);

        long ret = 0;
        // This is the end position, not a count of bits left.
        int remainingBits = bitPos + bitLength;
        while (bitPos < remainingBits) {
            int bytePos = bitPos / 8;
            int byteBitPos = bitPos % 8;
            int bytePosBitPos = 8 - byteBitPos;
            int totalBitsToRead = bitLength;
            // Each pass reads at most the bits left in the current byte, so a read spanning bytes
            // takes several passes.
            int subBitsToRead = Math.min(bytePosBitPos, totalBitsToRead);

            byte b = data[bytePos];
            byte m = (byte) (255 >>> byteBitPos);
            // A positive s means the wanted bits end before the byte does, so the mask and value
            // are shifted right by s.
            int s = 8 - (byteBitPos + bitLength);

            if (s > 0) {
                m = (byte) (m & (255 << s));
            }

            byte t1Byte = b;
            int t1 = t1Byte & 255; // promote signed byte to positive integer.
                                   // Result is 0...255.

            byte t2Byte = m;
            int t2 = t2Byte & 255; // promote signed byte to positive integer.
                                   // Result is 0...255.

            ret = ret << subBitsToRead;

            // The masked byte is shifted down to its low bits before being merged into the result.
            ret = ret | (t1 & t2) >>> Math.max(s, 0) & 255;

            bitLength -= subBitsToRead;
            bitPos += subBitsToRead;
        }
        return ret;
    }

    /**
     * Compares the specified object with this BitReader.
     */
    @Override
    public final boolean equals(Object other)
    {
        // Equality and the hash use only the copied bytes; bitPos is ignored.
        return this == other || other instanceof BitReader && java.util.Arrays.equals(data, ((BitReader) other).data);
    }

    /**
     * Returns the hash code value for this byte block.
     */
    @Override
    public final int hashCode()
    {
        return Arrays.hashCode(data);
    }

    /** convenience method to check for valid bit lengths */
    public static void checkBitLength(int bitLength, int max)
    {
        // Zero is allowed and makes readBits return 0 without reading any byte.
        if (bitLength < 0 || bitLength > max) {
            throw new IllegalArgumentException("Bit length=" + bitLength + " out of range 0.." + max);
        }
    }

}
