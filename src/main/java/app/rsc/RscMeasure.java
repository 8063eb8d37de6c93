/*
 * Decodes one running speed and cadence packet into fields and compares packets by value.
 */
package app.rsc;

import app.pedometer.AddressConverter;

public class RscMeasure {
    public int flags;
    public float speed;
    public int cadence;
    /**
     * -1 marks an optional field the last packet did not carry.
     */
    public float strideLength = -1.0F;
    public float totalDistance = -1.0F;

    public boolean isReliable() {
        return false;
    }

    /**
     * Reads flags from byte 0, speed from bytes 1–2 in 256ths (raw 512 gives 2.0) and cadence from
     * byte 3, then the optional fields. Returns the bytes consumed: 4 with neither optional field,
     * 6 with stride only, 10 with both. Null or fewer than 4 bytes throws.
     */
    public int parse(byte[] data) {
        if (data != null && data.length >= 4) {
            this.flags = data[0] & 255;
            this.speed = AddressConverter.readInt16(1, data) / 256.0F;
            this.cadence = data[3] & 255;
            int offset = 4;
            // bit 0: stride length present, bit 1: total distance present
            boolean hasStride = (this.flags & 1) == 1;
            boolean hasDistance = (this.flags & 2) == 2;
            if (hasStride) {
                this.strideLength = AddressConverter.readInt16(offset, data) / 100.0F;
                offset += 2;
            } else {
                this.strideLength = -1.0F;
            }

            if (hasDistance) {
                // Distance follows stride, so it starts at byte 4 or 6 depending on bit 0.
                this.totalDistance = AddressConverter.readUInt32(offset, data) / 10.0F;
                offset += 4;
            } else {
                this.totalDistance = -1.0F;
            }

            return offset;
        } else {
            throw new RuntimeException("Bad length");
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof RscMeasure)) {
            return false;
        } else {
            RscMeasure o = (RscMeasure) other;
            boolean differs = this.flags != o.flags || this.speed != o.speed || this.cadence != o.cadence || this.strideLength != o.strideLength || this.totalDistance != o.totalDistance;
            return !differs;
        }
    }

    @Override
    public int hashCode() {
        // Floats are truncated to int, so equal measures hash alike while measures differing only
        // in fractions collide.
        int result = this.flags + 31;
        result = result * 31 + (int) this.speed;
        result = result * 31 + this.cadence;
        result = result * 31 + (int) this.strideLength;
        result = result * 31 + (int) this.totalDistance;
        return result;
    }

    @Override
    public String toString() {
        return "RscMeasure {flags=0x" + Integer.toHexString(this.flags) + ", speed=" + this.speed + ", cadence=" + this.cadence + ", strideLength=" + this.strideLength + ", totalDistance=" + this.totalDistance + "}";
    }
}
