// Stand-in for Forge's ForgeConfigSpec, written from the mod's calls (not the host's code).
package net.minecraftforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A list of typed, ranged values backed by one TOML file. load(Path) writes the defaults when the
 * file is missing, reads it back when present, resets missing, wrong-type or out-of-range values
 * to their defaults and saves the file when anything was corrected.
 */
public class ForgeConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeConfigSpec.class);

    private final List<ConfigValue<?>> values;
    private volatile boolean loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /**
     * Loads (and if needed writes) the file, then marks the spec loaded.
     */
    public synchronized void load(Path file) {
        CommentedConfig data = null;
        boolean dirty = false;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                data = new TomlParser().parse(reader);
            } catch (IOException e) {
                throw new UncheckedIOException("Failed reading config file " + file, e);
            } catch (ParsingException e) {
                throw new IllegalStateException("Failed parsing config file " + file + ": " + e.getMessage(), e);
            }
        } else {
            LOGGER.info("Config file {} not found, writing the defaults", file);
            dirty = true;
        }

        Set<List<String>> known = new HashSet<>();
        for (ConfigValue<?> value : values) {
            known.add(value.getPath());
            Object raw = data == null ? null : lookup(data, value.getPath());
            Object corrected = raw == null ? null : value.accept(raw);
            if (corrected == null) {
                if (data != null) {
                    LOGGER.warn("Config value {} in {} is {}, resetting it to the default {}",
                            String.join(".", value.getPath()), file, raw == null ? "missing" : "invalid (" + raw + ")",
                            value.getDefault());
                }
                value.cache(value.getDefault());
                dirty = true;
            } else {
                value.cache(corrected);
            }
        }
        if (data != null) {
            List<List<String>> leaves = new ArrayList<>();
            collectLeaves(data, new ArrayList<>(), leaves);
            for (List<String> leaf : leaves) {
                if (!known.contains(leaf)) {
                    LOGGER.warn("Removing unknown config key {} from {}", String.join(".", leaf), file);
                    dirty = true;
                }
            }
        }
        if (dirty) {
            save(file);
        }
        this.loaded = true;
    }

    /**
     * Forgets the loaded values, as at a fresh game start.
     */
    public synchronized void unload() {
        loaded = false;
        for (ConfigValue<?> value : values) {
            value.cache(null);
        }
    }

    private void save(Path file) {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            out.set(value.getPath(), value.cached);
            out.setComment(value.getPath(), " " + value.describeRange());
        }
        StringWriter text = new StringWriter();
        new TomlWriter().write(out, text);
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(file, text.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed writing config file " + file, e);
        }
    }

    private static Object lookup(UnmodifiableConfig config, List<String> path) {
        Object node = config;
        for (String part : path) {
            if (!(node instanceof UnmodifiableConfig table)) {
                return null;
            }
            node = table.valueMap().get(part);
        }
        return node;
    }

    private static void collectLeaves(UnmodifiableConfig config, List<String> prefix, List<List<String>> out) {
        for (Map.Entry<String, Object> entry : config.valueMap().entrySet()) {
            List<String> path = new ArrayList<>(prefix);
            path.add(entry.getKey());
            if (entry.getValue() instanceof UnmodifiableConfig table) {
                collectLeaves(table, path, out);
            } else {
                out.add(path);
            }
        }
    }

    private static List<String> split(String path) {
        return Arrays.asList(path.split("\\."));
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Set<List<String>> paths = new HashSet<>();

        public Builder() {
        }

        /**
         * Opens a section (a TOML table); dots nest further.
         */
        public Builder push(String path) {
            currentPath.addAll(split(path));
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " sections, but only "
                        + currentPath.size() + " are open");
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            checkRange(path, defaultValue, min, max);
            return add(new IntValue(fullPath(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            checkRange(path, defaultValue, min, max);
            return add(new DoubleValue(fullPath(path), defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(values);
            for (ConfigValue<?> value : values) {
                value.spec = spec;
            }
            return spec;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return Collections.unmodifiableList(full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (!paths.add(value.getPath())) {
                throw new IllegalArgumentException("Config value " + String.join(".", value.getPath()) + " is defined twice");
            }
            values.add(value);
            return value;
        }

        private static void checkRange(String path, double defaultValue, double min, double max) {
            if (!(min <= max) || !(defaultValue >= min && defaultValue <= max)) {
                throw new IllegalArgumentException("Config value " + path + ": default " + defaultValue
                        + " is not within " + min + " ~ " + max);
            }
        }
    }

    public abstract static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private ForgeConfigSpec spec;
        private volatile T cached;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        /**
         * The loaded value. Throws IllegalStateException before the spec is loaded.
         */
        @Override
        public T get() {
            T value = cached;
            if (spec == null || !spec.isLoaded() || value == null) {
                throw new IllegalStateException("Cannot get config value " + String.join(".", path)
                        + " before config is loaded.");
            }
            return value;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        /**
         * The value read from the file converted to T, or null when it has the wrong type or is
         * out of range.
         */
        abstract T accept(Object raw);

        abstract String describeRange();

        @SuppressWarnings("unchecked")
        void cache(Object value) {
            cached = (T) value;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer accept(Object raw) {
            long value;
            if (raw instanceof Integer i) {
                value = i;
            } else if (raw instanceof Long l) {
                value = l;
            } else {
                return null;
            }
            // An out-of-range number gives null here, so load resets it to the default; Forge's
            // range check instead clamps it to the nearer bound, so 150 with a range of 0 ~ 100 is
            // saved as 100 in Forge but as the default in this stub.
            return value >= min && value <= max ? (int) value : null;
        }

        @Override
        String describeRange() {
            return "Range: " + min + " ~ " + max;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Double accept(Object raw) {
            if (!(raw instanceof Number number)) {
                return null;
            }
            double value = number.doubleValue();
            // As with IntValue, an out-of-range double falls back to the default here, while Forge
            // clamps it to min or max.
            return value >= min && value <= max ? value : null;
        }

        @Override
        String describeRange() {
            return "Range: " + min + " ~ " + max;
        }
    }
}
