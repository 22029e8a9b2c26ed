// Stand-in for Minecraft's LivingEntity, written from the mod's calls (not the host's code).
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Health from the type's attributes, damage with armor and ten ticks of hurt immunity, and the
 * death path: die posts LivingDeathEvent and drops the loot; tickDeath removes the body after 20
 * ticks.
 */
public abstract class LivingEntity extends Entity {
    public float f_20883_;
    public float f_20885_;

    private final Map<Attribute, Double> attributes = new HashMap<>();
    private float health;
    private int invulnerableTime;
    private float lastHurt;
    private boolean dead;
    protected int deathTime;
    @Nullable
    private LivingEntity lastHurtByMob;
    @Nullable
    private DamageSource lastDamageSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, net.minecraft.world.level.Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        if (supplier == null) {
            supplier = defaultAttributes();
        }
        // Only these five attributes are copied, so m_21133_ throws for any other one even when
        // the supplier holds it; the game's attribute map keeps all of them.
        for (Attribute attribute : new Attribute[]{Attributes.f_22276_, Attributes.f_22277_, Attributes.f_22279_,
                Attributes.f_22281_, Attributes.f_22284_}) {
            if (supplier.hasAttribute(attribute)) {
                attributes.put(attribute, supplier.getValue(attribute));
            }
        }
        this.health = m_21233_();
    }

    /**
     * Used when the loader collected no attributes for the type.
     */
    protected AttributeSupplier defaultAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.f_22276_)
                .add(Attributes.f_22279_)
                .add(Attributes.f_22284_)
                .m_22265_();
    }

    public double m_21133_(Attribute attribute) {
        Double value = attributes.get(attribute);
        if (value == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        }
        return value;
    }

    public float m_21223_() {
        return health;
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public int getArmorValue() {
        return attributes.containsKey(Attributes.f_22284_) ? (int) m_21133_(Attributes.f_22284_) : 0;
    }

    public boolean m_21224_() {
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    @Nullable
    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    @Override
    protected void baseTick() {
        super.baseTick();
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (m_21224_()) {
            m_6153_();
        }
    }

    @Override
    protected void aiStep() {
        if (m_21224_() || m_213877_()) {
            return;
        }
        serverAiStep();
        if (!m_213877_()) {
            move();
        }
    }

    protected void serverAiStep() {
    }

    /**
     * Within the ten ticks after a hit only a larger hit lands, and only its difference counts.
     * Armor reduces the damage as the host's formula does.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_213877_() || m_21224_() || amount <= 0.0F) {
            return false;
        }
        float applied = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            applied = amount - lastHurt;
        } else {
            invulnerableTime = 20;
        }
        lastHurt = amount;
        // Armor works as the game's formula with zero toughness: with armor 10 and 6 applied, the
        // reduction is max(2, 10 - 3) = 7 and 6 x 0.72 = 4.32 lands. Unlike the game, no attack or
        // hurt event is posted and no knockback is applied.
        int armor = getArmorValue();
        float reduction = Math.min(20.0F, Math.max(armor / 5.0F, armor - applied / 2.0F));
        applied = applied * (1.0F - reduction / 25.0F);
        lastDamageSource = source;
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
        }
        health = Math.max(0.0F, health - applied);
        if (m_21224_()) {
            m_6667_(source);
        }
        return true;
    }

    /**
     * Posts LivingDeathEvent, then drops the death loot once.
     */
    public void m_6667_(DamageSource source) {
        if (m_213877_() || dead) {
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        dead = true;
        // Looting is always 0 here, where the game reads it from the killer.
        m_7472_(source, 0, source.m_7639_() instanceof net.minecraft.world.entity.player.Player);
    }

    /**
     * Back to full health with the death cleared, as a respawn does.
     */
    protected void revive() {
        dead = false;
        deathTime = 0;
        invulnerableTime = 0;
        health = m_21233_();
    }

    protected void m_7472_(DamageSource source, int lootingLevel, boolean recentlyHitByPlayer) {
    }

    protected void m_6153_() {
        deathTime++;
        if (deathTime >= 20 && !m_213877_()) {
            m_142687_(RemovalReason.KILLED);
        }
    }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_() || other.m_146892_().m_82557_(m_146892_()) > 128.0D * 128.0D) {
            return false;
        }
        return m_9236_().m_45547_(new ClipContext(m_146892_(), other.m_146892_(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    public void m_6674_(InteractionHand hand) {
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.putFloat("Health", health);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Health")) {
            health = tag.getFloat("Health");
        }
    }
}
