// Stand-in for Minecraft's RandomSource, written from the mod's calls (not the host's code).
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers; seeded ones repeat their sequence. */
public class RandomSource {
    private final Random random;

    protected RandomSource(Random random) {
        this.random = random;
    }

    public static RandomSource create() {
        return new RandomSource(new Random());
    }

    public static RandomSource create(long seed) {
        return new RandomSource(new Random(seed));
    }

    public void setSeed(long seed) {
        random.setSeed(seed);
    }

    /** nextBoolean. */
    public boolean m_188499_() {
        return random.nextBoolean();
    }

    /** nextDouble in [0, 1). */
    public double m_188500_() {
        return random.nextDouble();
    }

    /** nextFloat in [0, 1). */
    public float m_188501_() {
        return random.nextFloat();
    }

    /** nextInt(bound) in [0, bound); bound must be positive. */
    public int m_188503_(int bound) {
        return random.nextInt(bound);
    }

    public int nextInt() {
        return random.nextInt();
    }

    public long nextLong() {
        return random.nextLong();
    }

    public double nextGaussian() {
        return random.nextGaussian();
    }
}
