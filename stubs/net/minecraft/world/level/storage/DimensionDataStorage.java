// Stand-in for Minecraft's DimensionDataStorage (the game is not rebuilt): saved data read once from
// <data folder>/<namespace>/<path>.dat and written back there when dirty.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("DimensionDataStorage");

    private final Path dataFolder;
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = (T) cache.get(type);
        if (data == null) {
            data = read(type);
            cache.put(type, data);
        }
        return data;
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = fileOf(type);
        if (Files.exists(file)) {
            try {
                CompoundTag tag = NbtIo.read(file);
                // Unlike Minecraft, which stamps a DataVersion into each saved file and runs older
                // data through its data fixer before decoding, this stub neither writes nor checks
                // a version and decodes the "data" compound exactly as it was stored.
                T data = type.codec().parse(NbtOps.INSTANCE, tag.getCompoundOrEmpty("data"))
                        .resultOrPartial(LOGGER::error).orElse(null);
                if (data != null) {
                    return data;
                }
            } catch (IOException exception) {
                LOGGER.error("Could not read {}", file, exception);
            }
        }
        return type.constructor().get();
    }

    /** Writes every dirty entry, then marks it clean. */
    public void saveAndJoin() {
        cache.forEach((type, data) -> {
            if (data.isDirty()) {
                write(type, data);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        type.codec().encodeStart(NbtOps.INSTANCE, (T) data).resultOrPartial(LOGGER::error).ifPresent(encoded -> {
            CompoundTag tag = new CompoundTag();
            tag.put("data", encoded);
            try {
                NbtIo.write(tag, fileOf(type));
                data.setDirty(false);
            } catch (IOException exception) {
                LOGGER.error("Could not save {}", type.id(), exception);
            }
        });
    }

    private Path fileOf(SavedDataType<?> type) {
        return dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }
}
