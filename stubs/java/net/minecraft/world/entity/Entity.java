// Stand-in for Minecraft's Entity, written from the mod's calls (not the host's code).
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Position, rotation, motion and removal. Each tick the entity moves by its delta movement with
 * its feet held on the ground below it; there is no other physics.
 */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public int f_19797_;
    protected final SynchedEntityData f_19804_;
    public boolean f_19812_;
    public boolean f_19864_;

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.getAndIncrement();
    private UUID uuid;
    private final RandomSource random;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean onGround;
    private int remainingFireTicks;
    private RemovalReason removalReason;
    private Entity vehicle;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.random = RandomSource.create(level.f_46441_.m_188503_(Integer.MAX_VALUE));
        this.uuid = new UUID(random.nextLong(), random.nextLong());
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
    }

    protected void m_8097_() {
    }

    public void m_8119_() {
        baseTick();
        aiStep();
    }

    protected void baseTick() {
        f_19797_++;
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    protected void aiStep() {
        move();
    }

    /**
     * Moves by the delta movement; the feet are then held on the ground below (a step of one block
     * up is allowed). Ground friction slows the motion down.
     */
    protected void move() {
        double nx = x + deltaMovement.f_82479_;
        // Unlike the game's move, there is no block collision or gravity: y is taken straight from
        // groundBelow, onGround is always set true and the y motion is always dropped, while the
        // horizontal motion is multiplied by 0.6 on each call (0.5 becomes 0.3, then 0.18).
        double nz = z + deltaMovement.f_82481_;
        int top = Mth.m_14107_(y + 1.0D);
        int ground = level.groundBelow(Mth.m_14107_(nx), top, Mth.m_14107_(nz));
        x = nx;
        z = nz;
        y = ground;
        onGround = true;
        deltaMovement = new Vec3(deltaMovement.f_82479_ * 0.6D, 0.0D, deltaMovement.f_82481_ * 0.6D);
        if (deltaMovement.m_82556_() < 1.0E-6D) {
            deltaMovement = Vec3.f_82478_;
        }
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        level.removeEntity(this);
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public boolean m_6084_() {
        return !m_213877_();
    }

    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public RandomSource m_217043_() {
        return random;
    }

    public DamageSources m_269291_() {
        return level.damageSources();
    }

    public Component m_7755_() {
        return Component.m_237113_(type.getDescription());
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public float m_20192_() {
        return type.m_20680_().height() * 0.85F;
    }

    public double m_20188_() {
        return y + m_20192_();
    }

    public Vec3 m_146892_() {
        return new Vec3(x, m_20188_(), z);
    }

    public float m_20205_() {
        return type.m_20680_().width();
    }

    public float m_20206_() {
        return type.m_20680_().height();
    }

    public AABB m_20191_() {
        return type.m_20680_().m_20384_(x, y, z);
    }

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /**
     * Yaw 0 faces +Z; positive pitch looks down.
     */
    public Vec3 m_20154_() {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cosYaw = Mth.m_14089_(yaw);
        float sinYaw = Mth.m_14031_(yaw);
        float cosPitch = Mth.m_14089_(pitch);
        float sinPitch = Mth.m_14031_(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void m_20035_(BlockPos pos, float yRot, float xRot) {
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, xRot);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
        f_19812_ = true;
    }

    public boolean m_20096_() {
        return onGround;
    }

    public boolean m_20072_() {
        // Any fluid in the feet block counts, lava included; the game's check is for water only
        // and is updated once a tick.
        return !level.m_6425_(m_20183_()).m_76178_();
    }

    public double m_20238_(Vec3 point) {
        return m_20182_().m_82557_(point);
    }

    public double m_20280_(Entity other) {
        return m_20238_(other.m_20182_());
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_5825_() {
        // Always false in this stub; the game takes fire immunity from the entity type.
        return false;
    }

    public boolean m_142079_() {
        return true;
    }

    public boolean m_6060_() {
        return !m_5825_() && remainingFireTicks > 0;
    }

    public void m_20095_() {
        remainingFireTicks = 0;
    }

    public boolean m_7998_(Entity vehicle, boolean force) {
        // Always succeeds and only records the vehicle; the game's startRiding checks whether
        // riding is allowed and adds this entity to the vehicle's passengers.
        this.vehicle = vehicle;
        return true;
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        level.m_6263_(null, x, y, z, sound, getSoundSource(), volume, pitch);
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void m_7380_(CompoundTag tag) {
    }

    public void m_7378_(CompoundTag tag) {
    }

    /**
     * Type id, position, rotation and UUID, then the subclass's own data (m_7380_).
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // These keys differ from the game's, which saves the position under Pos and the rotation
        // under Rotation as lists.
        tag.m_128359_("id", type.getKey().toString());
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.m_128362_("UUID", uuid);
        m_7380_(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        m_7678_(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getFloat("YRot"), tag.getFloat("XRot"));
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        m_7378_(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type.getKey() + ", id=" + id + ", " + String.format("%.1f, %.1f, %.1f", x, y, z) + "]";
    }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean m_146965_() {
            return destroy;
        }
    }
}
