/*
 * Holds the mod's tunable limits as public fields whose initial values are the defaults, which
 * Gson maps to and from the JSON file by field name. loadOrCreate finds mirrormod.json in the
 * Fabric config directory. An existing file is parsed and then clamped into fixed ranges, while a
 * missing file gets the defaults written out pretty-printed. Failing to resolve the directory,
 * read the file or parse it yields a default instance instead of an exception. Millisecond budgets
 * are stored as doubles and read back in nanoseconds through the accessor methods.
 */
package com.telneto.mirrormod.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keys absent from the file keep these field initializers, because Gson builds the instance
 * through the implicit no-arg constructor before filling in the keys it finds.
 */
public final class MirrorConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("MirrorMod");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "mirrormod.json";

    public boolean mirrorInVoidDimension = true;
    public boolean showTntVisuals = true;
    public boolean dropItemsOnCarvedCrater = true;
    public boolean mirrorAllBlockUpdates = false;
    public boolean debugLogging = false;
    /**
     * Each sub-budget below is capped at budgetTotalMs on its own, not as a sum, so the defaults
     * (12 + 4 + 10 + 2 + 1 + 3 + 0.75 = 32.75) may add up to more than the 18 ms total.
     */
    public double budgetTotalMs = 18.0D;
    public double budgetBlocksMs = 12.0D;
    public double budgetEntitiesMs = 4.0D;
    public double budgetTntMs = 10.0D;
    public double budgetTntVisualMs = 2.0D;
    public double budgetJukeboxMs = 1.0D;
    public double budgetRedstoneMs = 3.0D;
    public double budgetFluidMs = 0.75D;
    public int maxTemplateEntries = 200_000;
    public int maxPendingBlockTasks = 400_000;
    public int maxEntityTasks = 20_000;
    public int maxMirrorChunksPerEntityEvent = 4096;
    public int maxSpawnedMirrorKeys = 200_000;
    public int maxMirroredSpawnerKeys = 100_000;
    public int maxCraterCarveTasks = 20_000;
    /**
     * 20 * 60 = 1200 ticks.
     */
    public int maxEntityTaskAgeTicks = 20 * 60;
    public int maxTntExplosionsPerTick = 32;
    public int maxTntVisualsPerTick = 96;
    public float tntExplosionPower = 4.0F;
    public int defaultTntFuse = 80;
    public int tntLateChunkWindowTicks = 200;
    public int tntExplosionChunkRadius = 4;
    public int tntVisualChunkRadius = 8;
    public int explosionScanRadius = 8;
    public int templateSyncFallbackTicks = 5;
    /**
     * 20 * 10 = 200 ticks, which is also the default ceiling that clamp applies to
     * selfExplosionMatchTicks.
     */
    public int selfExplosionMemoryTicks = 20 * 10;
    public int selfExplosionMatchTicks = 20;
    public int mirrorEchoWindowTicks = 60;
    public int ignitedTntMarkTicks = 100;
    public int tntVisualExtraFuse = 260;
    public int signWatchTicks = 200;
    public int fluidWatchTicks = 100;
    public int fluidWatchMaxRadius = 32;
    public int fluidWatchBudgetPerTick = 24;
    public int fluidWatchMaxConfirmed = 2048;
    public int fluidGlobalBlockBudget = 48;

    public long budgetTotalNanos() {
        return msToNanos(budgetTotalMs);
    }

    public long budgetBlocksNanos() {
        return msToNanos(budgetBlocksMs);
    }

    public long budgetEntitiesNanos() {
        return msToNanos(budgetEntitiesMs);
    }

    public long budgetTntNanos() {
        return msToNanos(budgetTntMs);
    }

    public long budgetTntVisualNanos() {
        return msToNanos(budgetTntVisualMs);
    }

    public long budgetJukeboxNanos() {
        return msToNanos(budgetJukeboxMs);
    }

    public long budgetRedstoneNanos() {
        return msToNanos(budgetRedstoneMs);
    }

    public long budgetFluidNanos() {
        return msToNanos(budgetFluidMs);
    }

    /**
     * The cast truncates toward zero, so 0.75 ms gives 750,000 and 0.0000015 ms gives 1.
     * clampDouble turns NaN or infinite values in a loaded file into finite ones before they reach
     * here.
     */
    private static long msToNanos(double ms) {
        return (long) (ms * 1_000_000.0D);
    }

    public static MirrorConfig loadOrCreate() {
        Path path;
        try {
            path = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        } catch (Exception exception) {
            LOGGER.error("[MirrorMod] Could not resolve the config directory, falling back to defaults", exception);
            return new MirrorConfig();
        }

        // When the file is absent, the defaults are written out below; when it exists but is
        // unreadable, it is left untouched and defaults are used.
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty or whitespace-only file, which is handled just
                // below. Unknown keys are ignored.
                MirrorConfig parsed = GSON.fromJson(reader, MirrorConfig.class);
                if (parsed == null) {
                    LOGGER.warn("[MirrorMod] {} is empty, falling back to defaults", FILE_NAME);
                    return new MirrorConfig();
                }

                // Only parsed configs are clamped. The defaults already sit inside every range,
                // including tntVisualExtraFuse 260 ≥ 200 + 20.
                parsed.clamp();
                LOGGER.info("[MirrorMod] Config loaded: {}", path);
                return parsed;
            } catch (Exception exception) {
                LOGGER.error("[MirrorMod] Could not read {}, falling back to defaults", FILE_NAME, exception);
                return new MirrorConfig();
            }
        }

        MirrorConfig fresh = new MirrorConfig();
        // A failed write is only logged, so the caller still gets a working default config.
        fresh.save(path);
        return fresh;
    }

    private void save(Path path) {
        try {
            // getParent is null for a bare file name, and then there is no directory to create.
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }

            // This creates the file or truncates an existing one and writes the whole config.
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }

            LOGGER.info("[MirrorMod] Created a default config: {}", path);
        } catch (IOException exception) {
            LOGGER.error("[MirrorMod] Could not write {}", FILE_NAME, exception);
        }
    }

    /**
     * Order matters because some bounds read fields clamped earlier. budgetTotalMs caps every
     * sub-budget, selfExplosionMemoryTicks caps selfExplosionMatchTicks, and
     * tntLateChunkWindowTicks sets the floor of tntVisualExtraFuse. Reordering these lines would
     * bound them by unclamped values.
     */
    private void clamp() {
        budgetTotalMs = clampDouble("budgetTotalMs", budgetTotalMs, 1.0D, 45.0D);
        budgetBlocksMs = clampDouble("budgetBlocksMs", budgetBlocksMs, 0.5D, budgetTotalMs);
        budgetEntitiesMs = clampDouble("budgetEntitiesMs", budgetEntitiesMs, 0.5D, budgetTotalMs);
        budgetTntMs = clampDouble("budgetTntMs", budgetTntMs, 0.5D, budgetTotalMs);
        budgetTntVisualMs = clampDouble("budgetTntVisualMs", budgetTntVisualMs, 0.1D, budgetTotalMs);
        budgetJukeboxMs = clampDouble("budgetJukeboxMs", budgetJukeboxMs, 0.1D, budgetTotalMs);
        budgetRedstoneMs = clampDouble("budgetRedstoneMs", budgetRedstoneMs, 0.1D, budgetTotalMs);
        budgetFluidMs = clampDouble("budgetFluidMs", budgetFluidMs, 0.1D, budgetTotalMs);
        maxTemplateEntries = clampInt("maxTemplateEntries", maxTemplateEntries, 1, 5_000_000);
        maxPendingBlockTasks = clampInt("maxPendingBlockTasks", maxPendingBlockTasks, 1, 5_000_000);
        maxEntityTasks = clampInt("maxEntityTasks", maxEntityTasks, 0, 1_000_000);
        maxMirrorChunksPerEntityEvent = clampInt("maxMirrorChunksPerEntityEvent", maxMirrorChunksPerEntityEvent, 0, 100_000);
        maxSpawnedMirrorKeys = clampInt("maxSpawnedMirrorKeys", maxSpawnedMirrorKeys, 1, 5_000_000);
        maxMirroredSpawnerKeys = clampInt("maxMirroredSpawnerKeys", maxMirroredSpawnerKeys, 1, 5_000_000);
        maxCraterCarveTasks = clampInt("maxCraterCarveTasks", maxCraterCarveTasks, 0, 1_000_000);
        maxEntityTaskAgeTicks = clampInt("maxEntityTaskAgeTicks", maxEntityTaskAgeTicks, 1, 100_000);
        maxTntExplosionsPerTick = clampInt("maxTntExplosionsPerTick", maxTntExplosionsPerTick, 1, 4096);
        maxTntVisualsPerTick = clampInt("maxTntVisualsPerTick", maxTntVisualsPerTick, 0, 4096);
        tntExplosionPower = (float) clampDouble("tntExplosionPower", tntExplosionPower, 0.1D, 64.0D);
        defaultTntFuse = clampInt("defaultTntFuse", defaultTntFuse, 1, 20_000);
        tntLateChunkWindowTicks = clampInt("tntLateChunkWindowTicks", tntLateChunkWindowTicks, 0, 20_000);
        // The lower bound here is -1 rather than 0, so a value of -1 passes through unchanged.
        tntExplosionChunkRadius = clampInt("tntExplosionChunkRadius", tntExplosionChunkRadius, -1, 512);
        tntVisualChunkRadius = clampInt("tntVisualChunkRadius", tntVisualChunkRadius, -1, 512);
        explosionScanRadius = clampInt("explosionScanRadius", explosionScanRadius, 1, 16);
        templateSyncFallbackTicks = clampInt("templateSyncFallbackTicks", templateSyncFallbackTicks, 0, 1000);
        selfExplosionMemoryTicks = clampInt("selfExplosionMemoryTicks", selfExplosionMemoryTicks, 1, 20_000);
        selfExplosionMatchTicks = clampInt("selfExplosionMatchTicks", selfExplosionMatchTicks, 0, selfExplosionMemoryTicks);
        mirrorEchoWindowTicks = clampInt("mirrorEchoWindowTicks", mirrorEchoWindowTicks, 0, 20_000);
        ignitedTntMarkTicks = clampInt("ignitedTntMarkTicks", ignitedTntMarkTicks, 0, 20_000);
        // The floor tracks the already-clamped late window, so with tntLateChunkWindowTicks = 500
        // the minimum becomes 520 and the default 260 is raised to 520 with a warning.
        tntVisualExtraFuse = clampInt("tntVisualExtraFuse", tntVisualExtraFuse, tntLateChunkWindowTicks + 20, 100_000);
        signWatchTicks = clampInt("signWatchTicks", signWatchTicks, 1, 20_000);
        fluidWatchTicks = clampInt("fluidWatchTicks", fluidWatchTicks, 1, 20_000);
        fluidWatchMaxRadius = clampInt("fluidWatchMaxRadius", fluidWatchMaxRadius, 1, 256);
        fluidWatchBudgetPerTick = clampInt("fluidWatchBudgetPerTick", fluidWatchBudgetPerTick, 1, 10_000);
        fluidWatchMaxConfirmed = clampInt("fluidWatchMaxConfirmed", fluidWatchMaxConfirmed, 1, 1_000_000);
        fluidGlobalBlockBudget = clampInt("fluidGlobalBlockBudget", fluidGlobalBlockBudget, 1, 100_000);
    }

    /**
     * Clamps by taking min with max first, then max with min. For example, explosionScanRadius = 0
     * in [1..16] gives max(1, min(16, 0)) = 1, and a warning is logged because the result differs
     * from the input.
     */
    private static int clampInt(String name, int value, int min, int max) {
        int result = Math.max(min, Math.min(max, value));
        if (result != value) {
            LOGGER.warn("[MirrorMod] {}={} is outside [{}..{}], using {}", name, value, min, max, result);
        }
        return result;
    }

    private static double clampDouble(String name, double value, double min, double max) {
        // A non-finite input is replaced by min before clamping, so budgetTotalMs = Infinity
        // becomes 1.0. NaN always triggers the warning, because result != NaN is always true.
        double safe = Double.isFinite(value) ? value : min;
        double result = Math.max(min, Math.min(max, safe));
        if (result != value) {
            LOGGER.warn("[MirrorMod] {}={} is outside [{}..{}], using {}", name, value, min, max, result);
        }
        return result;
    }
}
