/*
 * Registers the /shepherd command tree, gated by m_6761_(2), and implements its debug actions;
 * most of them load the server-wide ShepherdWorldData and read or change it. Executors return 1
 * when they finish and 0 after sending an error, and subcommands that need a position or an
 * inventory first check that m_230896_() yielded a player. forceCombat and spawnPhase2 clear
 * safety and cooldown, put a shepherd into COMBAT and pass its UUID to beginCombat. The give
 * branch hands mod items to the caller, and debug_hud keeps its per-player state in
 * ShepherdDebugHud.
 */
package com.brinero.command;

import com.mojang.brigadier.CommandDispatcher;
import com.brinero.entity.ShepherdEntity;
import com.brinero.registry.ModEntities;
import com.brinero.registry.ModItems;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdServerEvents;
import com.brinero.world.ShepherdWorldData;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ShepherdCommands {
    private ShepherdCommands() {
    }

    /**
     * Runs because the class is registered on the global bus; it only hands the dispatcher to the
     * tree builder.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The requires check sits on the root literal, so every subcommand inherits it. A bare
     * debug_hud toggles the HUD while its on and off children set it outright, and each give child
     * is bound to one fixed item.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("shepherd")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("debug")
                        .executes(context -> debug(context.getSource())))
                .then(Commands.m_82127_("debug_hud")
                        .executes(context -> toggleDebugHud(context.getSource()))
                        .then(Commands.m_82127_("on")
                                .executes(context -> setDebugHud(context.getSource(), true)))
                        .then(Commands.m_82127_("off")
                                .executes(context -> setDebugHud(context.getSource(), false))))
                .then(Commands.m_82127_("reset")
                        .executes(context -> reset(context.getSource())))
                .then(Commands.m_82127_("force_combat")
                        .executes(context -> forceCombat(context.getSource())))
                .then(Commands.m_82127_("spawn_phase2")
                        .executes(context -> spawnPhase2(context.getSource())))
                .then(Commands.m_82127_("force_forest")
                        .executes(context -> forceForest(context.getSource())))
                .then(Commands.m_82127_("force_patrol")
                        .executes(context -> forcePatrol(context.getSource())))
                .then(Commands.m_82127_("give")
                        .then(Commands.m_82127_("shepherd_spawn_egg")
                                .executes(context -> giveItem(context.getSource(), ModItems.SHEPHERD_SPAWN_EGG.get())))
                        .then(Commands.m_82127_("renav_spawn_egg")
                                .executes(context -> giveItem(context.getSource(), ModItems.RENAV_SPAWN_EGG.get())))
                        .then(Commands.m_82127_("shepherd_note")
                                .executes(context -> giveItem(context.getSource(), ModItems.SHEPHERD_NOTE.get()))))
        );
    }

    /**
     * Tries to put a new one-item stack into the player's inventory; when that insert returns
     * false, the same stack goes to m_36176_ instead. The confirmation names the item by its
     * registry id.
     */
    private static int giveItem(CommandSourceStack source, Item item) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("[牧羊人] give 必须由玩家执行"));
            return 0;
        }
        ItemStack stack = new ItemStack(item);
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
        source.m_288197_(() -> Component.m_237113_("[牧羊人] 已给予 " + item.m_204114_().m_205785_().m_135782_()), true);
        return 1;
    }

    /**
     * Works from any source, player or not; each entry of debugLines() becomes its own chat line
     * with the same prefix.
     */
    private static int debug(CommandSourceStack source) {
        ShepherdWorldData data = ShepherdWorldData.get(source.m_81377_());
        for (String line : data.debugLines()) {
            source.m_288197_(() -> Component.m_237113_("[牧羊人] " + line), false);
        }
        return 1;
    }

    private static int toggleDebugHud(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("[牧羊人] debug_hud 必须由玩家执行"));
            return 0;
        }
        boolean enabled = ShepherdDebugHud.toggle(player);
        source.m_288197_(() -> Component.m_237113_("[牧羊人] 调试HUD已" + (enabled ? "开启" : "关闭")), false);
        return 1;
    }

    /**
     * Unlike the toggle, this is idempotent: asking for on while the HUD is already on leaves the
     * player enrolled and prints the same message.
     */
    private static int setDebugHud(CommandSourceStack source, boolean enabled) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("[牧羊人] debug_hud 必须由玩家执行"));
            return 0;
        }
        ShepherdDebugHud.setEnabled(player, enabled);
        source.m_288197_(() -> Component.m_237113_("[牧羊人] 调试HUD已" + (enabled ? "开启" : "关闭")), false);
        return 1;
    }

    private static int reset(CommandSourceStack source) {
        ShepherdWorldData data = ShepherdWorldData.get(source.m_81377_());
        data.resetForDebug();
        source.m_288197_(() -> Component.m_237113_("[牧羊人] 状态已重置"), true);
        return 1;
    }

    /**
     * Also usable without a player, because nearestShepherd then yields nothing. A living shepherd
     * within 96 blocks is switched to COMBAT and registered through beginCombat; otherwise
     * markCombatReady only records the request, and no entity is created here.
     */
    private static int forceCombat(CommandSourceStack source) {
        ShepherdWorldData data = ShepherdWorldData.get(source.m_81377_());
        data.clearSafetyAndCooldownForDebug();

        var nearest = nearestShepherd(source, 96.0);
        if (nearest.isPresent()) {
            ShepherdEntity shepherd = nearest.get();
            shepherd.setShepherdPhase(ShepherdPhase.COMBAT);
            data.beginCombat(shepherd.m_20148_());
            source.m_288197_(() -> Component.m_237113_("[牧羊人] 最近的牧羊人已强制进入二阶段战斗"), true);
            return 1;
        }

        data.markCombatReady();
        source.m_288197_(() -> Component.m_237113_("[牧羊人] 已请求生成二阶段牧羊人"), true);
        return 1;
    }

    /**
     * Queries the box inflated by radius around the player, then keeps entities by squared
     * distance, which turns the cube into a sphere without a square root. With radius 96,
     * radiusSqr is 9216; a shepherd offset by 90 on both x and z lies in the box but has squared
     * distance 16200, so it is dropped.
     */
    private static Optional<ShepherdEntity> nearestShepherd(CommandSourceStack source, double radius) {
        var level = source.m_81372_();
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            return Optional.empty();
        }
        double radiusSqr = radius * radius;
        return level.m_6443_(
                        ShepherdEntity.class,
                        player.m_20191_().m_82400_(radius),
                        LivingEntity::m_6084_)
                .stream()
                .filter(shepherd -> shepherd.m_20280_(player) <= radiusSqr)
                .min(Comparator.comparingDouble(player::m_20280_));
    }

    private static int spawnPhase2(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("[牧羊人] spawn_phase2 必须由玩家执行"));
            return 0;
        }

        var level = source.m_81372_();
        ShepherdWorldData data = ShepherdWorldData.get(source.m_81377_());
        data.clearSafetyAndCooldownForDebug();

        // Keeps only the horizontal part of the look vector. Looking straight down gives (0, -1,
        // 0), which flattens to squared length 0, below 0.01, so the direction falls back to +X.
        // Otherwise the vector is normalized and scaled to 10 blocks.
        Vec3 look = new Vec3(player.m_20154_().f_82479_, 0.0, player.m_20154_().f_82481_);
        if (look.m_82556_() < 0.01) {
            look = new Vec3(1.0, 0.0, 0.0);
        }
        look = look.m_82541_();
        Vec3 spawn = player.m_20182_().m_82549_(look.m_82490_(10.0));
        // First tries the exact column under that point, rounded to the nearest block (12.6
        // becomes 13). Only if that Optional is empty does it search around the player's own
        // block, with argument 10.
        Optional<BlockPos> spawnPos = ShepherdServerEvents.drySpawnAtColumn(
                        level,
                        (int) Math.round(spawn.f_82479_),
                        (int) Math.round(spawn.f_82481_))
                .or(() -> ShepherdServerEvents.findDrySpawnNear(level, player.m_20183_(), 10));
        // Returns before the removal below, so a failed search leaves existing shepherds
        // untouched.
        if (spawnPos.isEmpty()) {
            source.m_81352_(Component.m_237113_("[牧羊人] 附近没有找到可生成的干燥陆地点"));
            return 0;
        }

        // Once a spot is found, removes every living shepherd within the 96-block box, so the new
        // one is the only shepherd left there.
        level.m_6443_(
                        ShepherdEntity.class,
                        player.m_20191_().m_82400_(96.0),
                        LivingEntity::m_6084_)
                .forEach(Entity::m_146870_);

        ShepherdEntity shepherd = ModEntities.SHEPHERD.get().m_20615_(level);
        if (shepherd == null) {
            source.m_81352_(Component.m_237113_("[牧羊人] 创建二阶段牧羊人失败"));
            return 0;
        }

        // All setup happens before the entity joins the level. It is positioned with a random yaw
        // from 0 to 360 degrees, then m_6518_ gets the difficulty at the spawn spot and the
        // COMMAND type, then m_21530_ runs, and the COMBAT phase is set so the shepherd enters the
        // world already fighting.
        shepherd.m_20035_(spawnPos.get(), level.f_46441_.m_188501_() * 360f, 0f);
        shepherd.m_6518_(level, level.m_6436_(spawnPos.get()), MobSpawnType.COMMAND, null, null);
        shepherd.m_21530_();
        shepherd.setShepherdPhase(ShepherdPhase.COMBAT);
        if (!level.m_7967_(shepherd)) {
            source.m_81352_(Component.m_237113_("[牧羊人] 生成二阶段牧羊人失败"));
            return 0;
        }

        // Reached only after m_7967_ accepted the entity, so the world data never records the UUID
        // of a shepherd that was not added.
        data.beginCombat(shepherd.m_20148_());
        source.m_288197_(() -> Component.m_237113_("[牧羊人] 已生成二阶段战斗牧羊人"), true);
        return 1;
    }

    /**
     * Reads the biome id at the player's block, then marks that spot and the player's UUID as the
     * chosen target forest. It then replaces the nearby target forests with those found around the
     * same position and biome.
     */
    private static int forceForest(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("[牧羊人] force_forest 必须由玩家执行"));
            return 0;
        }

        var level = source.m_81372_();
        ShepherdWorldData data = ShepherdWorldData.get(source.m_81377_());
        var pos = player.m_20183_();
        String biomeId = ShepherdEntity.biomeIdAt(level, pos);
        data.forceTargetForestForDebug(biomeId, pos, player.m_20148_());
        data.setNearbyTargetForests(ShepherdServerEvents.discoverNearbyTargetForestsForDebug(
                level,
                biomeId,
                pos));
        source.m_288197_(() -> Component.m_237113_("[牧羊人] 已清除冷却，并强制将脚下位置标记为抽中的目标森林: " + biomeId + " @ " + pos.m_123344_()), true);
        return 1;
    }

    private static int forcePatrol(CommandSourceStack source) {
        // Patrols are disabled: this check always holds, so the code below is never reached.
        if (ShepherdWorldData.class != null) {
            source.m_81352_(Component.m_237113_("[牧羊人] 巡逻机制已禁用"));
            return 0;
        }

        ShepherdWorldData data = ShepherdWorldData.get(source.m_81377_());
        if (!data.hasTargetForest()) {
            source.m_81352_(Component.m_237113_("[牧羊人] 当前没有标记目标森林"));
            return 0;
        }
        if (!data.forcePatrolForDebug()) {
            source.m_81352_(Component.m_237113_("[牧羊人] 只有一阶段出现倒计时正在运行时才能触发巡逻"));
            return 0;
        }

        ShepherdServerEvents.debugSpawnPatrolNow(source.m_81372_(), data);
        source.m_288197_(() -> Component.m_237113_("[牧羊人] 已请求巡逻生成"), true);
        return 1;
    }
}
