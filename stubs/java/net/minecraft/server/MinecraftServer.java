// Stand-in for Minecraft's MinecraftServer, written from the mod's calls (not the host's code).
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Levels by dimension, a player list, one command dispatcher and a game folder. Each tick posts
 * ServerTickEvent START, ticks the levels, then posts END.
 */
public class MinecraftServer {
    private final Path gameDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final RegistryAccess registryAccess = loadRegistries();
    private final List<String> consoleOutput = new ArrayList<>();

    public MinecraftServer(Path gameDir) {
        this.gameDir = gameDir;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public ServerLevel createLevel(ResourceKey<Level> dimension, long seed, BiFunction<Integer, Integer, Holder<Biome>> biomes) {
        ServerLevel level = new ServerLevel(this, dimension, seed, registryAccess, biomes);
        levels.put(dimension, level);
        return level;
    }

    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.f_46428_);
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    /**
     * Reads the saved entities back and lets the mods register their commands.
     */
    public void start() {
        for (ServerLevel level : levels.values()) {
            level.loadEntities();
        }
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public void tickServer() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    public void saveAll() {
        for (ServerLevel level : levels.values()) {
            level.save();
        }
    }

    public void stop() {
        // Only saves the levels, while Minecraft's server stop also saves and removes the players
        // and closes the levels.
        saveAll();
    }

    public CommandSourceStack createCommandSourceStack() {
        return CommandSourceStack.forConsole(this);
    }

    /**
     * Runs a typed command line (without the slash); an unknown command is sent back as a failure
     * and answers 0.
     */
    public int runCommand(CommandSourceStack source, String line) {
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException exception) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_(exception.getMessage()));
            return 0;
        }
    }

    public void log(String line) {
        consoleOutput.add(line);
    }

    public List<String> drainConsoleOutput() {
        List<String> copy = List.copyOf(consoleOutput);
        consoleOutput.clear();
        return copy;
    }

    /**
     * The damage-type registry: the host's generic, mob and player types, then every
     * data/<namespace>/damage_type/<path>.json on the classpath.
     */
    private static RegistryAccess loadRegistries() {
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.f_268580_);
        // Only three vanilla damage types are built in here, each with exhaustion 0.1, while
        // vanilla registers many more and gives its generic type exhaustion 0.
        for (String id : new String[]{"generic", "mob", "player"}) {
            damageTypes.register(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", id)),
                    new DamageType(id, 0.1F, "when_caused_by_living_non_player"));
        }
        try {
            Enumeration<URL> roots = MinecraftServer.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                if ("jar".equals(uri.getScheme())) {
                    try (FileSystem jar = FileSystems.newFileSystem(uri, Map.of())) {
                        readDamageTypes(jar.getPath("data"), damageTypes);
                    }
                } else {
                    readDamageTypes(Path.of(uri), damageTypes);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        RegistryAccess access = new RegistryAccess();
        access.add(damageTypes);
        return access;
    }

    private static void readDamageTypes(Path data, MappedRegistry<DamageType> registry) throws IOException {
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path namespace : namespaces.toList()) {
                Path folder = namespace.resolve("damage_type");
                if (!Files.isDirectory(folder)) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(folder)) {
                    for (Path file : files.filter(path -> path.toString().endsWith(".json")).toList()) {
                        String relative = folder.relativize(file).toString().replace('\\', '/');
                        String path = relative.substring(0, relative.length() - ".json".length());
                        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            registry.register(ResourceKey.m_135785_(Registries.f_268580_,
                                            new ResourceLocation(namespace.getFileName().toString().replace("/", ""), path)),
                                    new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat(),
                                            json.get("scaling").getAsString()));
                        }
                    }
                }
            }
        }
    }
}
