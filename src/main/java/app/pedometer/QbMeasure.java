/*
 * Decodes one step-counter record that follows the fields read by RscMeasure.parse: a 32-bit step
 * count, a two-byte screen id carrying two status bits, and optional calories, UV and flag bytes.
 * parse fills the fields and resets uiMode. toString later works out uiMode from the flag bits or
 * the screen id and caches it, so uiMode holds a real value only after toString. equals and
 * hashCode use the same subset of fields.
 */
package app.pedometer;

import app.rsc.RscMeasure;

public class QbMeasure extends RscMeasure {
    public long timestamp;
    public int extFlags;
    public long steps;
    public int extraSteps;
    public int calories;
    public int extraCalories;
    /**
     * -1 until parse gets past its six-byte minimum.
     */
    public float uvIndex = -1.0F;
    public int screen;
    /**
     * -1 means not worked out yet; parse resets it and toString fills it.
     */
    public int uiMode = -1;

    @Override
    public int parse(byte[] data) {
        int offset = super.parse(data);
        int remaining = data.length - offset;
        // Six bytes must follow the base fields: four for steps and two for screen. With fewer,
        // only steps is cleared, every other field keeps its old value, and the offset after the
        // base fields is returned.
        if (remaining < 6) {
            steps = 0;
            return offset;
        }

        steps = AddressConverter.readUInt32(offset, data);
        offset += 4;
        int screenLow = data[offset++] & 0xFF;
        int screenHigh = data[offset++] & 0xFF;
        // The flags start fresh with bit 23 set, which isReliable accepts, so every record long
        // enough to reach here counts as reliable.
        extFlags = 8 << 20;
        // Bit 7 of each screen byte is a status bit, kept apart below. The other bits form the id
        // with the first byte high: bytes 0x83, 0x05 give screen 0x0305 and set flag bit 9.
        screen = ((screenLow & 0x7F) << 8) | (screenHigh & 0x7F);
        uiMode = -1;
        remaining -= 6;

        int uvValue = 0;
        if (remaining >= 3) {
            // The 16-bit value is scaled by 1000. UV comes in tenths, so a byte of 57 gives 5.7.
            calories = 1000 * AddressConverter.readInt16(offset, data);
            offset += 2;
            uvValue = data[offset++] & 0xFF;
            uvIndex = uvValue / 10.0F;
            remaining -= 3;
        }

        if (remaining >= 1) {
            // The optional last byte supplies the low flag bits, including the mode field in bits
            // 5 to 7 that toString reads.
            extFlags |= (data[offset++] & 0xFF);
        } else {
            uvIndex = uvValue / 10.0F;
        }

        if ((screenLow & 0x80) != 0) extFlags |= (1 << 9);
        if ((screenHigh & 0x80) != 0) extFlags |= (1 << 8);
        if (screenLow == 0) extFlags |= (1 << 10);

        return offset;
    }

    @Override
    public String toString() {
        if (uiMode == -1) {
            // Flag byte 0x40 gives mode 2. With no mode bits and screen 0x0305, the switch below
            // gives mode 1; screens not listed leave 0.
            int mode = (extFlags & 0xE0) >> 5;
            if (mode == 0) {
                // Without an explicit mode in the flags, derive it from the screen id
                switch (screen & 0xFF00) {
                    case 0x300:
                        mode = 1;
                        break;
                    case 0x500:
                        mode = 4;
                        break;
                    case 0xB00:
                        mode = 3;
                        break;
                    case 0xA00:
                        mode = 2;
                        break;
                    case 0x1C00:
                        mode = 5;
                        break;
                }
            }
            uiMode = mode;
        }

        return "QbMeasure {" + super.toString() + ", extFlags=0x" + Integer.toHexString(extFlags) + ", steps=" + steps + " (+" + extraSteps + "), calories=" + calories + " (+" + extraCalories + "), uv=" + uvIndex + ", screen=0x" + Integer.toHexString(screen) + ", uiMode=" + uiMode + '}';
    }

    public QbMeasure(long timestamp) {
        this.timestamp = timestamp;
        if (timestamp == 0) {
            this.timestamp = System.currentTimeMillis();
        }
    }

    public QbMeasure() {
        this(0L);
    }

    @Override
    public final boolean isReliable() {
        // True if the base flags have bit 7 set or parse set bit 23.
        return (flags & 0x80) == 128 || (extFlags & (1 << 23)) != 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof QbMeasure) {
            QbMeasure other = (QbMeasure) obj;
            // uvIndex, uiMode and the extra counters take no part in equality, so records that
            // differ there still compare equal.
            return super.equals(other)
                    && extFlags == other.extFlags
                    && steps == other.steps
                    && calories == other.calories
                    && screen == other.screen;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = hash * 31 + extFlags;
        // Only the low 32 bits of steps enter the hash.
        hash = hash * 31 + (int) steps;
        hash = hash * 31 + calories;
        hash = hash * 31 + screen;
        return hash;
    }
}
