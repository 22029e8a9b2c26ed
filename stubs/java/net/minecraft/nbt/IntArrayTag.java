// Stand-in for Minecraft's IntArrayTag, written from the mod's calls (not the host's code).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** An NBT int array (UUIDs are stored as four ints). */
public final class IntArrayTag implements Tag {
    private final int[] values;

    private IntArrayTag(int[] values) {
        this.values = values;
    }

    public static IntArrayTag valueOf(int[] values) {
        return new IntArrayTag(values.clone());
    }

    /**
     * This stub returns a copy, unlike Minecraft's IntArrayTag, which hands back its own array, so
     * writing to the result changes that tag.
     */
    public int[] getAsIntArray() {
        return values.clone();
    }

    public int size() {
        return values.length;
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public Tag copy() {
        return new IntArrayTag(values.clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (int v : values) {
            out.writeInt(v);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ",").append(values[i]);
        }
        return sb.append(']').toString();
    }
}
