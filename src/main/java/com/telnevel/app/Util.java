package com.telnevel.app;

import java.util.Random;

/** Small shared helpers: random spreads for the simulation and the score-popup texts. */
public final class Util {
    private Util() {}

    /** {@code base} plus a random share of {@code spread}: a value in [base, base + spread). */
    public static float randFloat(float spread, float base, Random rng) {
        // nextFloat is in [0, 1), so base + spread itself is never returned.
        return base + spread * rng.nextFloat();
    }

    /** {@code value} moved at random by up to {@code amount} either way. */
    public static float jitter(float value, float amount, Random rng) {
        // The result lies in [value - amount, value + amount).
        return value + (rng.nextFloat() * 2f - 1f) * amount;
    }

    /** For example {@code formatPair(3, 150, "CRAZY X", "  +")} gives {@code "CRAZY X3  +150"}. */
    public static String formatPair(int first, int second, String prefix, String separator) {
        return prefix + first + separator + second;
    }

    /** For example {@code formatValue(25, "CRAZY!  +")} gives {@code "CRAZY!  +25"}. */
    public static String formatValue(int value, String prefix) {
        return prefix + value;
    }
}
