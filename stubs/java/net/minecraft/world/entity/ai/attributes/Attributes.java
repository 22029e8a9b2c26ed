// Stand-in for Minecraft's Attributes, written from the mod's calls (not the host's code).
package net.minecraft.world.entity.ai.attributes;

/** The attributes the mod and the stand-in use. */
public final class Attributes {
    /** MAX_HEALTH. */
    public static final Attribute f_22276_ = new Attribute("generic.max_health", 20.0D, 1.0D, 1024.0D);
    /** FOLLOW_RANGE. */
    public static final Attribute f_22277_ = new Attribute("generic.follow_range", 32.0D, 0.0D, 2048.0D);
    /** MOVEMENT_SPEED. */
    public static final Attribute f_22279_ = new Attribute("generic.movement_speed", 0.7D, 0.0D, 1024.0D);
    /** ATTACK_DAMAGE. */
    public static final Attribute f_22281_ = new Attribute("generic.attack_damage", 2.0D, 0.0D, 2048.0D);
    /** ARMOR. */
    public static final Attribute f_22284_ = new Attribute("generic.armor", 0.0D, 0.0D, 30.0D);
    public static final Attribute KNOCKBACK_RESISTANCE = new Attribute("generic.knockback_resistance", 0.0D, 0.0D, 1.0D);
    public static final Attribute ATTACK_KNOCKBACK = new Attribute("generic.attack_knockback", 0.0D, 0.0D, 5.0D);

    private Attributes() {
    }
}
