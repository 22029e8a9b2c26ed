// Stand-in for Minecraft's OverlayTexture, written from the mod's calls (not the host's code).
package net.minecraft.client.renderer.texture;

/**
 * Packed overlay values: u (white flash, 0..15) in the low 16 bits, v (row: 3 = red hurt tint,
 * 10 = none) in the high 16 bits.
 */
public class OverlayTexture {
    /**
     * NO_OVERLAY: no flash and no hurt tint.
     */
    public static final int f_118083_ = pack(0, 10);

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
