// Stand-in for Minecraft's MutableComponent, written from the mod's calls (not the host's code).
package net.minecraft.network.chat;

/** A literal text component. */
public class MutableComponent implements Component {
    private final String text;

    public MutableComponent(String text) {
        this.text = text == null ? "" : text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && text.equals(other.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return "literal{" + text + "}";
    }
}
