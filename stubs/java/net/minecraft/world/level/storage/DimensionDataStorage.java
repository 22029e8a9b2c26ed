// Stand-in for Minecraft's DimensionDataStorage, written from the mod's calls (not the host's code).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved data by name, read from <folder>/<name>.dat at first use and written back when dirty.
 * The file holds the data's own tag under "data".
 */
public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) {
            return (T) cached;
        }
        Path file = folder.resolve(name + ".dat");
        T data;
        try {
            data = Files.exists(file) ? load.apply(NbtIo.read(file).getCompound("data")) : create.get();
        } catch (IOException exception) {
            // A read failure throws here; Minecraft logs it and falls back to create.
            throw new UncheckedIOException(exception);
        }
        cache.put(name, data);
        return data;
    }

    public void save() {
        try {
            for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
                if (entry.getValue().isDirty()) {
                    Files.createDirectories(folder);
                    CompoundTag tag = new CompoundTag();
                    tag.m_128365_("data", entry.getValue().m_7176_(new CompoundTag()));
                    NbtIo.write(tag, folder.resolve(entry.getKey() + ".dat"));
                    entry.getValue().setDirty(false);
                }
            }
        } catch (IOException exception) {
            // A write failure throws and ends the loop here; Minecraft logs it and saves the rest.
            throw new UncheckedIOException(exception);
        }
    }
}
