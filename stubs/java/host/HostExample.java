// Host example: plays Minecraft's part for the stand-in host in stubs/ (no game logic of the mod's).
// It loads the mod as a single-player game does, builds a small world around one player and reads
// typed lines from standard input: /<command>, console <command>, tick [N], tp X Y Z,
// look YAW PITCH, gamemode MODE, op LEVEL, attack [DAMAGE], use, select SLOT, status,
// time add TICKS, save, quit.
package host;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

public final class HostExample {
    public static final int GROUND_Y = 64;
    public static final int FOREST_EDGE_X = 300;
    public static final int POND_X = -60;
    public static final int POND_Z = 60;
    public static final int POND_RADIUS = 20;
    private static final Holder<Biome> FOREST = biome("forest", true);
    private static final Holder<Biome> PLAINS = biome("plains", false);

    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;

    /**
     * Loads the mod on the client dist, builds the overworld (or reads it back from the folder),
     * adds the player, starts the server and runs its first second.
     */
    public HostExample(Path gameDir, long seed) {
        ModLoader.load(Dist.CLIENT, gameDir);
        server = new MinecraftServer(gameDir);
        level = server.createLevel(Level.f_46428_, seed, (x, z) -> x < FOREST_EDGE_X ? FOREST : PLAINS);
        level.setTerrain(HostExample::terrain, GROUND_Y + 7);
        player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player"));
        player.setPermissionLevel(4);
        player.m_7678_(0.5D, GROUND_Y + 1, 0.5D, 0.0F, 0.0F);
        server.m_6846_().add(player);
        level.m_7967_(player);
        server.start();
        // The first second runs before the player can type, as it does while a client joins.
        for (int i = 0; i < 20; i++) {
            server.tickServer();
        }
        player.drainReceived();
    }

    private static Holder<Biome> biome(String name, boolean forest) {
        return Holder.Reference.create(ResourceKey.m_135785_(Registries.BIOME, new ResourceLocation("minecraft", name)),
                new Biome(), forest ? Set.of(BiomeTags.f_207611_) : Set.of());
    }

    /**
     * Flat ground (grass at y 64 over dirt and stone), a pond in the forest, and in the forest an
     * oak every 7 blocks (a trunk five blocks high under a crown of leaves), none within 8 blocks
     * of the origin.
     */
    static BlockState terrain(int x, int y, int z) {
        boolean pond = (x - POND_X) * (x - POND_X) + (z - POND_Z) * (z - POND_Z) <= POND_RADIUS * POND_RADIUS;
        if (y <= GROUND_Y) {
            if (pond && y >= GROUND_Y - 1) {
                return Blocks.f_49990_.defaultBlockState();
            }
            return (y == GROUND_Y ? Blocks.GRASS_BLOCK : y >= GROUND_Y - 3 ? Blocks.DIRT : Blocks.STONE).defaultBlockState();
        }
        int treeX = Math.round(x / 7.0F) * 7;
        int treeZ = Math.round(z / 7.0F) * 7;
        int dx = Math.abs(x - treeX);
        int dz = Math.abs(z - treeZ);
        int pondDistance = (int) Math.sqrt((treeX - POND_X) * (treeX - POND_X) + (treeZ - POND_Z) * (treeZ - POND_Z));
        if (treeX >= FOREST_EDGE_X || treeX * treeX + treeZ * treeZ <= 64 || pondDistance <= POND_RADIUS + 3) {
            return Blocks.AIR.defaultBlockState();
        }
        int height = y - GROUND_Y;
        if (dx == 0 && dz == 0 && height <= 5) {
            return Blocks.OAK_LOG.defaultBlockState();
        }
        boolean crown = height >= 4 && height <= 5 && dx <= 2 && dz <= 2 || height >= 6 && height <= 7 && dx <= 1 && dz <= 1;
        return (crown ? Blocks.OAK_LEAVES : Blocks.AIR).defaultBlockState();
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        HostExample host = new HostExample(Path.of(args.length > 0 ? args[0] : "run"), args.length > 1 ? Long.parseLong(args[1]) : 0L);
        out.println("brinero loaded; Player at 0.5 65 0.5 in minecraft:forest. Type a line (quit to end).");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            out.println("> " + line);
            List<String> output = host.run(line.trim());
            output.forEach(out::println);
            if (line.trim().equals("quit")) {
                return;
            }
        }
        host.server.stop();
    }

    /**
     * Runs one typed line and answers what it printed and what reached the player since.
     */
    public List<String> run(String line) {
        List<String> output = new ArrayList<>();
        Set<Entity> before = new LinkedHashSet<>(level.getAllEntities());
        String[] words = line.split(" +");
        try {
            if (line.startsWith("/")) {
                int result = server.runCommand(CommandSourceStack.forPlayer(player), line.substring(1));
                output.add("result " + result);
            } else {
                switch (words[0]) {
                    case "console" -> output.add("result " + server.runCommand(server.createCommandSourceStack(), line.substring("console ".length())));
                    case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1, output);
                    case "tp" -> player.m_7678_(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]), player.m_146908_(), player.m_146909_());
                    case "look" -> {
                        player.m_146922_(Float.parseFloat(words[1]));
                        player.setXRot(Float.parseFloat(words[2]));
                        player.f_20885_ = player.m_146908_();
                    }
                    case "gamemode" -> player.setGameMode(GameType.valueOf(words[1].toUpperCase(Locale.ROOT)));
                    case "op" -> player.setPermissionLevel(Integer.parseInt(words[1]));
                    case "attack" -> attack(words.length > 1 ? Float.parseFloat(words[1]) : 1.0F, output);
                    case "use" -> use(output);
                    // The slot is set with no range check, whereas the game accepts only hotbar
                    // slots 0 to 8 from a client.
                    case "select" -> player.m_150109_().selected = Integer.parseInt(words[1]);
                    case "status" -> status(output);
                    // Adds the third word to the day time whatever the second word is, so "time
                    // set 100" also adds 100; the game's time command replaces the time on set.
                    case "time" -> level.setDayTime(level.m_46468_() + Long.parseLong(words[2]));
                    case "save", "quit" -> {
                        server.saveAll();
                        output.add("saved");
                    }
                    case "" -> { }
                    default -> output.add("unknown line: " + line);
                }
            }
        } catch (RuntimeException exception) {
            output.add("bad line: " + line + " (" + exception + ")");
        }
        server.drainConsoleOutput().forEach(text -> output.add("console: " + text));
        player.drainReceived().forEach(received -> output.add(received.toString()));
        Set<Entity> after = new LinkedHashSet<>(level.getAllEntities());
        for (Entity entity : after) {
            if (!before.contains(entity)) {
                output.add("added " + describe(entity));
            }
        }
        for (Entity entity : before) {
            if (!after.contains(entity)) {
                output.add("removed " + describe(entity) + " (" + entity.getRemovalReason() + ")");
            }
        }
        return output;
    }

    /**
     * A player who dies respawns at the origin with full health, as one who presses Respawn.
     */
    private void tick(int count, List<String> output) {
        for (int i = 0; i < count; i++) {
            server.tickServer();
            if (player.m_21224_()) {
                output.add("Player died (" + player.getLastDamageSource() + ") and respawns at the origin");
                player.respawn(0.5D, GROUND_Y + 1, 0.5D);
            }
        }
    }

    private void attack(float damage, List<String> output) {
        // Aims at the nearest other living entity found within 6 blocks, whatever way the player
        // looks; in the game an attack hits only the entity under the crosshair.
        LivingEntity target = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(6.0D), entity -> entity != player && entity.m_6084_())
                .stream()
                .min(Comparator.comparingDouble(player::m_20280_))
                .orElse(null);
        if (target == null) {
            output.add("nothing to attack within 6 blocks");
            return;
        }
        float before = target.m_21223_();
        boolean hurt = target.m_6469_(level.damageSources().playerAttack(player), damage);
        output.add("attack " + target.m_6095_() + (hurt ? " hurt: " : " missed: ") + before + " -> " + target.m_21223_());
    }

    private void use(List<String> output) {
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            output.add("nothing in hand");
            return;
        }
        // The block position comes from the player's own position, not from where the player
        // looks; the game uses the item on the block under the crosshair.
        output.add("use " + stack.getItem() + ": " + stack.getItem().useOn(player, player.m_20183_().m_7495_(), stack));
    }

    private void status(List<String> output) {
        output.add(String.format(Locale.ROOT, "Player at %.2f %.2f %.2f health %.1f %s day time %d",
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_21223_(),
                player.getGameMode().name().toLowerCase(Locale.ROOT), level.m_46468_()));
        for (int slot = 0; slot < Inventory.SIZE; slot++) {
            ItemStack stack = player.m_150109_().getItem(slot);
            if (!stack.isEmpty()) {
                output.add("  slot " + slot + (slot == player.m_150109_().selected ? "*" : "") + ": " + describe(stack));
            }
        }
        for (Entity entity : level.getAllEntities()) {
            if (entity != player) {
                output.add("  " + describe(entity));
            }
        }
    }

    private static String describe(Entity entity) {
        String text = String.format(Locale.ROOT, "%s %s at %.1f %.1f %.1f", entity.m_6095_(), entity.m_20148_().toString().substring(0, 8),
                entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        if (entity instanceof LivingEntity living) {
            text += String.format(Locale.ROOT, " health %.1f", living.m_21223_());
        }
        if (entity instanceof ItemEntity item) {
            text += " " + describe(item.getItem());
        }
        return text;
    }

    private static String describe(ItemStack stack) {
        String text = stack.toString();
        CompoundTag tag = stack.getTag();
        if (tag != null && tag.m_128441_("author")) {
            text += " \"" + tag.m_128461_("title") + "\" by " + tag.m_128461_("author");
        }
        return text;
    }
}
