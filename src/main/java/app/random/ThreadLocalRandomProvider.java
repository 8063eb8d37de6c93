package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import app.random.base.DelegatingRandom;

/**
 * Hands out the calling thread's generator, so each thread draws from its own instance.
 */
public final class ThreadLocalRandomProvider extends DelegatingRandom {
    @Override
    public final Random getRandom() {
        return ThreadLocalRandom.current();
    }
}
