// Stand-in for Minecraft's Attribute, written from the mod's calls (not the host's code).
package net.minecraft.world.entity.ai.attributes;

/** A ranged entity attribute such as max health. */
public class Attribute {
    private final String id;
    private final double defaultValue;
    private final double min;
    private final double max;

    public Attribute(String id, double defaultValue, double min, double max) {
        if (min > max || defaultValue < min || defaultValue > max) {
            throw new IllegalArgumentException("Bad range for attribute " + id);
        }
        this.id = id;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public String getId() {
        return id;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    /** Clamps the value into [min, max]; NaN becomes min. */
    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? min : Math.min(Math.max(value, min), max);
    }

    @Override
    public String toString() {
        return id;
    }
}
