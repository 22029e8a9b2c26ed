// Stand-in for Forge's mod loader (FML), written for the mod's needs (not the host's code).
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the mods found through META-INF/mods.toml on the classpath, as a game start does:
 * <ol>
 *   <li>constructs each listed mod's @Mod class, with its own new mod event bus, and registers
 *       its @Mod.EventBusSubscriber classes for the running dist;</li>
 *   <li>loads the COMMON configs from gameDir/config/modid-common.toml;</li>
 *   <li>posts a RegisterEvent per registry (entity types, items, sound events) on each mod bus;</li>
 *   <li>posts EntityAttributeCreationEvent on each mod bus;</li>
 *   <li>on the CLIENT dist, posts EntityRenderersEvent.RegisterRenderers on each mod bus.</li>
 * </ol>
 * load may be called again in the same JVM; each call starts from a clean game state.
 */
public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
    private static final String MODS_TOML = "META-INF/mods.toml";

    private static final Map<String, IEventBus> MOD_BUSES = new LinkedHashMap<>();
    private static final Map<String, Object> MOD_INSTANCES = new LinkedHashMap<>();
    private static final List<ModConfig> CONFIGS = new ArrayList<>();
    private static volatile String activeModId;
    private static volatile Dist dist;
    private static volatile Path gameDir;

    private ModLoader() {
    }

    public static synchronized void load(Dist dist, Path gameDir) {
        reset();
        ModLoader.dist = dist;
        ModLoader.gameDir = gameDir;

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ModLoader.class.getClassLoader();
        }

        for (ModFile file : findModFiles(loader)) {
            for (String modId : file.modIds()) {
                constructMod(file, modId, dist);
            }
        }

        Path configDir = gameDir.resolve("config");
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create " + configDir, e);
        }
        for (ModConfig config : List.copyOf(CONFIGS)) {
            // Only COMMON configs are loaded, on both dists. Forge also loads CLIENT configs at
            // client startup, so a CLIENT config here keeps its defaults even on the CLIENT dist.
            if (config.getType() == ModConfig.Type.COMMON) {
                config.getSpec().load(configDir.resolve(config.getFileName()));
            }
        }

        // RegisterEvent is posted for just three registries (entity types, items, sound events).
        // Forge posts it for every registry, including blocks, so registrations for any other
        // registry never happen in this loader.
        for (IForgeRegistry<?> registry : ForgeRegistries.all()) {
            for (IEventBus bus : MOD_BUSES.values()) {
                bus.post(new RegisterEvent(registry));
            }
        }
        // After the registry, attribute and renderer events nothing more is posted. Forge's mod
        // lifecycle setup events such as FMLCommonSetupEvent and FMLClientSetupEvent never reach
        // the mod bus here.
        for (IEventBus bus : MOD_BUSES.values()) {
            bus.post(new EntityAttributeCreationEvent());
        }
        if (dist == Dist.CLIENT) {
            for (IEventBus bus : MOD_BUSES.values()) {
                bus.post(new EntityRenderersEvent.RegisterRenderers());
            }
        }
        LOGGER.info("Loaded mods {} on {}", MOD_INSTANCES.keySet(), dist);
    }

    /**
     * The game directory of the last load, or null before any load.
     */
    public static Path gameDir() {
        return gameDir;
    }

    /**
     * The dist of the last load, or null before any load.
     */
    public static Dist dist() {
        return dist;
    }

    /**
     * The mod event bus of a loaded mod, or null.
     */
    public static synchronized IEventBus modEventBus(String modId) {
        return MOD_BUSES.get(modId);
    }

    /**
     * Every config registered during the last load.
     */
    public static synchronized List<ModConfig> configs() {
        return List.copyOf(CONFIGS);
    }

    /**
     * The id of the mod being constructed right now, or null.
     */
    public static String activeModId() {
        return activeModId;
    }

    static synchronized void addConfig(ModConfig config) {
        CONFIGS.add(config);
    }

    private static void reset() {
        if (MinecraftForge.EVENT_BUS instanceof EventBus bus) {
            bus.clearListeners();
        }
        ForgeRegistries.clearAll();
        DefaultAttributes.clear();
        EntityRenderers.clear();
        for (ModConfig config : CONFIGS) {
            config.getSpec().unload();
        }
        CONFIGS.clear();
        MOD_BUSES.clear();
        MOD_INSTANCES.clear();
        activeModId = null;
    }

    private static void constructMod(ModFile file, String modId, Dist dist) {
        if (MOD_INSTANCES.containsKey(modId)) {
            throw new IllegalStateException("Mod " + modId + " is listed twice on the classpath");
        }
        Class<?> modClass = null;
        for (Class<?> type : file.classes()) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                modClass = type;
                break;
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("No class annotated @Mod(\"" + modId + "\") under " + file.root());
        }

        IEventBus modBus = new EventBus();
        MOD_BUSES.put(modId, modBus);
        activeModId = modId;
        try {
            LOGGER.info("Constructing mod {} ({})", modId, modClass.getName());
            Constructor<?> constructor = modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            MOD_INSTANCES.put(modId, constructor.newInstance());

            for (Class<?> type : file.classes()) {
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                if (subscriber == null) {
                    continue;
                }
                boolean forThisMod = subscriber.modid().isEmpty()
                        ? file.modIds().contains(modId)
                        : subscriber.modid().equals(modId);
                if (!forThisMod || !Arrays.asList(subscriber.value()).contains(dist)) {
                    continue;
                }
                IEventBus bus = subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS;
                bus.register(type);
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Failed to construct mod " + modId, cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + modId, e);
        } finally {
            activeModId = null;
        }
    }

    /**
     * One classpath root (a directory or a jar) holding a mods.toml: its mod ids in file order and
     * every class under it that loads.
     */
    private record ModFile(String root, List<String> modIds, List<Class<?>> classes) {
    }

    private static List<ModFile> findModFiles(ClassLoader loader) {
        List<ModFile> files = new ArrayList<>();
        Set<String> roots = new HashSet<>();
        try {
            Enumeration<URL> urls = loader.getResources(MODS_TOML);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                List<String> modIds = readModIds(url);
                List<String> classNames;
                String root;
                URLConnection connection = url.openConnection();
                if (connection instanceof JarURLConnection jar) {
                    Path jarPath = Paths.get(jar.getJarFileURL().toURI());
                    root = jarPath.toString();
                    if (!roots.add(root)) {
                        continue;
                    }
                    classNames = classNamesInJar(jarPath);
                } else if ("file".equals(url.getProtocol())) {
                    Path dir = Paths.get(url.toURI()).getParent().getParent();
                    root = dir.toString();
                    if (!roots.add(root)) {
                        continue;
                    }
                    classNames = classNamesInDirectory(dir);
                } else {
                    LOGGER.warn("Skipping {}: not in a directory or a jar", url);
                    continue;
                }
                files.add(new ModFile(root, modIds, loadClasses(classNames, loader)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read " + MODS_TOML, e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Bad classpath URL for " + MODS_TOML, e);
        }
        return files;
    }

    private static List<String> readModIds(URL url) throws IOException {
        CommentedConfig toml;
        try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            toml = new TomlParser().parse(reader);
        }
        Object mods = toml.get("mods");
        List<String> modIds = new ArrayList<>();
        if (mods instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof UnmodifiableConfig mod && mod.get("modId") instanceof String modId) {
                    modIds.add(modId);
                } else {
                    throw new IllegalStateException("A [[mods]] entry without modId in " + url);
                }
            }
        }
        if (modIds.isEmpty()) {
            throw new IllegalStateException("No [[mods]] listed in " + url);
        }
        return Collections.unmodifiableList(modIds);
    }

    private static List<String> classNamesInDirectory(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            return paths.filter(p -> p.getFileName().toString().endsWith(".class"))
                    .map(p -> toClassName(dir.relativize(p).toString().replace('\\', '/')))
                    .filter(name -> name != null)
                    .sorted()
                    .toList();
        }
    }

    private static List<String> classNamesInJar(Path jarPath) throws IOException {
        List<String> names = new ArrayList<>();
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                    String name = toClassName(entry.getName());
                    if (name != null) {
                        names.add(name);
                    }
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * "a/b/C.class" -> "a.b.C"; null for module-info, package-info and versioned entries.
     */
    private static String toClassName(String path) {
        if (path.startsWith("META-INF/")) {
            return null;
        }
        String name = path.substring(0, path.length() - ".class".length()).replace('/', '.');
        return name.endsWith("module-info") || name.endsWith("package-info") ? null : name;
    }

    private static List<Class<?>> loadClasses(List<String> names, ClassLoader loader) {
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                Class<?> type = Class.forName(name, false, loader);
                // Reading the annotations here makes a class whose annotations cannot be read fail
                // now, where it is skipped, rather than later.
                type.getAnnotations();
                classes.add(type);
            } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
                LOGGER.debug("Skipping class {}: {}", name, e.toString());
            }
        }
        return classes;
    }
}
