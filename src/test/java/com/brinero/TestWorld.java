package com.brinero;

import host.HostExample;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

/**
 * Starts the host example on a test folder, with config/brinero-common.toml written first, and
 * types lines into it as a user would.
 */
public final class TestWorld {
    private TestWorld() {
    }

    /**
     * The toml text holds only the keys a test sets; the loader fills in the other defaults.
     */
    public static HostExample start(Path gameDir, String toml) {
        try {
            Files.createDirectories(gameDir.resolve("config"));
            Files.writeString(gameDir.resolve("config/brinero-common.toml"), toml);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return new HostExample(gameDir, 0L);
    }

    /**
     * Everything the lines printed, in order.
     */
    public static List<String> run(HostExample host, String... lines) {
        List<String> output = new ArrayList<>();
        for (String line : lines) {
            output.addAll(host.run(line));
        }
        return output;
    }

    public static <T extends Entity> List<T> all(HostExample host, Class<T> type) {
        return host.level.getAllEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }
}
