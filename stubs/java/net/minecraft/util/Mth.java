// Stand-in for Minecraft's Mth, written from the mod's calls (not the host's code).
package net.minecraft.util;

/** Small maths helpers. */
public final class Mth {
    private Mth() {
    }

    /** sin. */
    public static float m_14031_(float radians) {
        return (float) Math.sin(radians);
    }

    /** cos. */
    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
    }

    /** floor. */
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    /** ceil. */
    public static int m_14165_(double value) {
        return (int) Math.ceil(value);
    }

    /** atan2 in radians. */
    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    /** rotLerp: start + delta * wrapDegrees(end - start), the short way round. */
    public static float m_14189_(float delta, float start, float end) {
        return start + delta * wrapDegrees(end - start);
    }

    /** Wraps an angle in degrees into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /** Wraps an angle in degrees into [-180, 180). */
    public static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0D;
        if (wrapped >= 180.0D) {
            wrapped -= 360.0D;
        }
        if (wrapped < -180.0D) {
            wrapped += 360.0D;
        }
        return wrapped;
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double clamp(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }
}
