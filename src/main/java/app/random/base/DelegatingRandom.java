package app.random.base;

import java.util.Random;

/**
 * A Random that hands each call to the generator getRandom() returns (for ThreadLocalRandomProvider
 * the calling thread's own); its own seed and state stay unused.
 */
public abstract class DelegatingRandom extends Random {
    public abstract Random getRandom();

    @Override
    public void nextBytes(byte[] bytes) {
        getRandom().nextBytes(bytes);
    }

    @Override
    public int nextInt() {
        return getRandom().nextInt();
    }

    @Override
    public int nextInt(int bound) {
        return getRandom().nextInt(bound);
    }

    @Override
    public long nextLong() {
        return getRandom().nextLong();
    }

    @Override
    public boolean nextBoolean() {
        return getRandom().nextBoolean();
    }

    @Override
    public float nextFloat() {
        return getRandom().nextFloat();
    }

    @Override
    public double nextDouble() {
        return getRandom().nextDouble();
    }

    @Override
    public double nextGaussian() {
        return getRandom().nextGaussian();
    }
}
