/*
 * Copies block, block-entity, entity and TNT changes made in one chunk to the same chunk-local
 * position (x and z taken modulo 16, same y) of every other chunk in the loaded-chunk index for
 * that dimension. It also keeps a persistent template of those local positions, so chunks that
 * load later are brought into line. Fabric callbacks (block break, block use, entity load and
 * unload, chunk load and unload) record changes into the template maps and push work into queues
 * kept per kind of work. One end-of-tick handler drains those queues in a fixed phase order under
 * nanosecond budgets, with the IS_MIRRORING thread-local set so the mod's own writes are not fed
 * back in. A lit TNT becomes a PendingExplosion that replays the blast in other chunks and then
 * writes the resulting crater into the template as air. The template is stored as SavedData of the
 * overworld and reloaded at server start.
 */
package com.telneto.mirrormod;

import com.telneto.mirrormod.config.MirrorConfig;
import com.telneto.mirrormod.world.VoidWorlds;
import com.mojang.serialization.Codec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.MushroomBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SpreadingSnowyBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MirrorMod: replica los cambios de bloques, entidades y explosiones de un chunk
 * en la misma posición local de todos los chunks cargados.
 */
public class MirrorMod implements ModInitializer {

    /**
     * Serves as the namespace of the saved-data id. isMirroredDimension also compares a
     * dimension's namespace against it to recognise the mod's own dimensions.
     */
    public static final String MOD_ID = "mirrormod";
    
    // ==========================================
    //  CONFIGURACIÓN
    // ==========================================
    private static volatile MirrorConfig CFG = new MirrorConfig();
    /**
     * Returns whichever config instance is current. SERVER_STARTED replaces it with a freshly
     * loaded one, so a reference held across a restart keeps the old values.
     */
    public static MirrorConfig config() { return CFG; }

    /**
     * Set from CFG.mirrorAllBlockUpdates at server start and exposed through the getter. Inside
     * this class it only drives the start-up warning; no other logic here branches on it.
     */
    private static volatile boolean BLOCK_UPDATE_HOOK_ENABLED = false;
    /**
     * Written as SchemaVersion. readStateNbt ignores the whole Template list when the stored
     * version is lower than this, so raising it drops previously saved templates on the next load.
     */
    private static final int TEMPLATE_SCHEMA_VERSION = 3;
    public static boolean isBlockUpdateHookEnabled() { return BLOCK_UPDATE_HOOK_ENABLED; }
    
    /**
     * Clears the template and every queue but, unlike clearData, keeps the loaded-chunk index, the
     * config and the enabled flag. It then discards at once any entities still waiting in the
     * discard queue.
     */
    public static void resetStateForTest() {
        clearTemplateAndQueues();
        drainDiscardQueue();
    }
    
    public static void setBlockUpdateHookForTest(boolean enabled) { BLOCK_UPDATE_HOOK_ENABLED = enabled; }
    public static int pendingExplosionCountForTest() { return PENDING_EXPLOSIONS.size(); }

    private static final Logger LOGGER = LoggerFactory.getLogger("MirrorMod");

    /**
     * Template key. x and z are always 0..15 because every producer uses Math.floorMod(…, 16),
     * while y stays absolute; world x = -3 becomes local x 13. The dimension is part of the key,
     * so the same cell in two dimensions gives two entries.
     */
    public record LocalPos(ResourceKey<Level> dimension, int x, int y, int z) {}

    /**
     * One pending write into one destination chunk. A null blockEntityNbt means no block entity
     * data is loaded after setBlock. dropStacks is true only for crater-carving tasks, which are
     * the only ones that may pop item drops.
     */
    public record BlockTask(
            ServerLevel world,
            BlockPos pos,
            BlockState state,
            CompoundTag blockEntityNbt,
            boolean dropStacks) {

        /**
         * Shorthand used by every caller except crater carving, so those tasks never drop items.
         */
        BlockTask(ServerLevel world, BlockPos pos, BlockState state, CompoundTag blockEntityNbt) {
            this(world, pos, state, blockEntityNbt, false);
        }
    }

    /**
     * Chunk coordinates (block coordinate >> 4) plus dimension. It keys the loaded-chunk index,
     * the block queues, the tickets and the TNT bookkeeping.
     */
    public record DimChunkPos(ResourceKey<Level> dimension, int cx, int cz) {}

    /**
     * localX and localZ are fractional offsets inside the source chunk, and cx and cz give the
     * destination chunk. sourceUuid combines with the destination into the dedupe key, and
     * queuedTick is compared against maxEntityTaskAgeTicks.
     */
    public record EntityTask(ServerLevel world, int cx, int cz, double localX, double y, double localZ,
                             float yaw, float pitch, EntityType<?> type, CompoundTag nbt, UUID sourceUuid, long queuedTick) {}

    /**
     * Disc copy for one destination chunk. The record stack is a private copy per task, made in
     * mirrorJukebox.
     */
    public record JukeboxTask(ServerLevel world, int cx, int cz, int localX, int y, int localZ, ItemStack record) {}

    /**
     * Keys the last seen state of a redstone component by its local position and by the chunk it
     * is read from.
     */
    private record RedstoneWatchKey(LocalPos local, int cx, int cz) {}

    /**
     * Reset to 0 at the start of every server tick and increased by explodeMirror. Once it reaches
     * maxTntExplosionsPerTick, runTntPhase leaves further chunks for later ticks.
     */
    private static int tntExplosionsThisTick = 0;
    // Flags de setBlock para los bloques espejo: avisa a los clientes sin propagar formas a los vecinos.
    private static final int MIRROR_FLAG = 18;
    /**
     * Block states are shared instances, so crater code compares template values against this
     * constant with == and !=. Cave air or void air are different states and do not match.
     */
    private static final BlockState AIR_STATE = Blocks.AIR.defaultBlockState();

    /**
     * The authoritative content replayed onto chunks: the last state recorded for each local
     * position, whichever chunk it came from. New keys stop being added once maxTemplateEntries is
     * reached, but existing keys can still be updated.
     */
    private static final Map<LocalPos, BlockState> CHUNK_TEMPLATE = new ConcurrentHashMap<>();
    /**
     * Sanitized block-entity NBT (no x, y, z or id) for template cells. processBlockChange and
     * mirrorSignText store sign data here, and readStateNbt restores saved entries.
     */
    private static final Map<LocalPos, CompoundTag> CHUNK_TEMPLATE_NBT = new ConcurrentHashMap<>();
    /**
     * Disc held by a jukebox template cell. An empty stack is never stored; an empty jukebox
     * simply has no entry.
     */
    private static final Map<LocalPos, ItemStack> CHUNK_TEMPLATE_JUKEBOX = new ConcurrentHashMap<>();
    /**
     * Subset of template keys holding observers, comparators or repeaters. pollRedstoneComponents
     * reads their state each tick in the chunk where they were placed.
     */
    private static final Set<LocalPos> REDSTONE_TEMPLATE = ConcurrentHashMap.newKeySet();

    /**
     * Pending writes per destination chunk, keyed by position. A later enqueue at the same
     * position replaces the task but keeps its earlier place in the order.
     */
    private static final Map<DimChunkPos, Map<BlockPos, BlockTask>> PENDING_BLOCKS_BY_CHUNK = new ConcurrentHashMap<>();
    /**
     * FIFO of positions per chunk. A position is appended only when it had no task, so purged or
     * replaced tasks leave stale entries; runBlockPhase skips those when map.remove returns null.
     */
    private static final Map<DimChunkPos, Queue<BlockPos>> PENDING_BLOCK_ORDER = new ConcurrentHashMap<>();
    /**
     * Round-robin order of chunks with block work. QUEUED_CHUNK_KEYS tracks membership, so a chunk
     * is appended only once until finishChunk removes it.
     */
    private static final Queue<DimChunkPos> CHUNK_ORDER = new ConcurrentLinkedQueue<>();
    private static final Set<DimChunkPos> QUEUED_CHUNK_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * Total tasks across all chunks. Every path that adds or removes map entries adjusts it, and
     * enqueueBlockTask compares it with maxPendingBlockTasks.
     */
    private static final AtomicInteger PENDING_BLOCK_TASKS = new AtomicInteger();
    // Ticket propio (timeout de 200 ticks) para cargar los chunks destino con trabajo pendiente.
    private static final TicketType MIRROR_TICKET = new TicketType(200L, 2);
    /**
     * Radius 0 asks for the ticketed chunk itself and no ring around it.
     */
    private static final int TICKET_RADIUS = 0;

    /** Tickets que este mod mantiene: (chunk) -> mundo, para poder retirarlos. */
    private static final Map<DimChunkPos, ServerLevel> TICKETED_CHUNKS = new ConcurrentHashMap<>();

    // Explosión TNT del origen pendiente de replicarse en los demás chunks.
    private static final class PendingExplosion {
        /**
         * Dimension of the source TNT. Callers compare it with == against other dimension keys.
         */
        final ResourceKey<Level> dimension;
        /**
         * Chunk the primed TNT was in when scheduled. The replay, the visuals and the carving all
         * skip this chunk.
         */
        final int sourceCx, sourceCz;
        /**
         * Fractional position of the TNT entity relative to its chunk's corner. Explosions and
         * visuals are placed at the same offset in every destination chunk.
         */
        final double localX, y, localZ;
        /**
         * Local coordinates of the TNT entity's block. They locate TNT block copies to remove and
         * are matched against new TNT in isMirrorEcho and scheduleMirrorExplosion.
         */
        final int blockLocalX, blockY, blockLocalZ;
        /**
         * Scheduling tick plus fuse. The replay starts once the server tick reaches it.
         */
        final long explodeTick;
        /**
         * explodeTick plus tntLateChunkWindowTicks. Once the server tick passes it, runTntPhase
         * carves the crater into the chunks still missing and drops the record.
         */
        final long expireTick;
        // chunks ya resueltos (explotados o cubiertos por el cráter)
        final Set<DimChunkPos> done = ConcurrentHashMap.newKeySet();
        // Sync tardío: snapshot de sólidos antes de la explosión para escribir el cráter en el template.
        long templateSyncTick = -1;
        /**
         * Chunk whose blocks were captured before the blast. trySyncTemplate waits for this chunk
         * to have exploded before comparing.
         */
        DimChunkPos snapshotChunk = null;
        /**
         * Non-air positions captured before the blast, or null until captured and again after the
         * sync or when the chunk unloaded. A null here lets explodeMirror or the visual phase
         * capture a new one.
         */
        List<BlockPos> snapshotSolid = null;
        /**
         * Set by captureSourceSnapshot. The source chunk never enters done, so trySyncTemplate
         * uses this to know the source itself has exploded.
         */
        long sourceExplodedTick = -1;
        /**
         * Only read by the closing log line, as are carvedChunks and the carve count.
         */
        int explodedChunks = 0;
        int carvedChunks = 0;
        // Cráter de la explosión: posiciones que el sync dejó en aire
        final Set<LocalPos> crater = ConcurrentHashMap.newKeySet();
        // Chunks donde ya se mostró la ignición visual
        final Set<DimChunkPos> visuals = ConcurrentHashMap.newKeySet();

        /**
         * Fields other than the constructor arguments start empty or at -1, meaning no snapshot,
         * no sync and no source explosion yet.
         */
        PendingExplosion(ResourceKey<Level> dimension, int sourceCx, int sourceCz,
                         double localX, double y, double localZ,
                         int blockLocalX, int blockY, int blockLocalZ,
                         long explodeTick, long expireTick) {
            this.dimension = dimension;
            this.sourceCx = sourceCx; this.sourceCz = sourceCz;
            this.localX = localX; this.y = y; this.localZ = localZ;
            this.blockLocalX = blockLocalX; this.blockY = blockY; this.blockLocalZ = blockLocalZ;
            this.explodeTick = explodeTick;
            this.expireTick = expireTick;
        }
    }

    /**
     * Copy-on-write, so runTntPhase can remove expired records while a for-each loop runs over the
     * list without a concurrent-modification failure.
     */
    private static final List<PendingExplosion> PENDING_EXPLOSIONS = new CopyOnWriteArrayList<>();

    // Posiciones locales con TNT recién encendida -> tick hasta el que se ignora su paso a aire.
    private static final Map<LocalPos, Long> IGNITED_TNT_LOCALS = new ConcurrentHashMap<>();
    // Chunks donde explotó una copia propia -> tick de esa explosión.
    private static final Map<DimChunkPos, Long> SELF_EXPLODED_CHUNKS = new ConcurrentHashMap<>();
    // Entidades a descartar en el próximo tick (no durante su carga).
    private static final Queue<Entity> DISCARD_QUEUE = new ConcurrentLinkedQueue<>();
    // Tareas diferidas al próximo tick del servidor.
    private static final Queue<Runnable> NEXT_TICK_TASKS = new ConcurrentLinkedQueue<>();
    // Chunk y tick de la explosión espejo en curso, para reconocer TNT generada por ella.
    private static volatile DimChunkPos mirrorExplodingChunk = null;
    /**
     * Starts at Long.MIN_VALUE so it never equals a real tick count before the first copy
     * explodes, and isInsideMirrorTntExplosion returns false.
     */
    private static volatile long mirrorExplodingTick = Long.MIN_VALUE;

    // =====================================================
    //  Colas separadas por tipo de carga.
    // =====================================================
    private static final Queue<EntityTask> ENTITY_TASK_QUEUE = new ConcurrentLinkedQueue<>();

    // Copias de entidad ya agendadas (origen@dim@chunkDestino), para no encolarlas dos veces.
    private static final Set<String> QUEUED_ENTITY_MIRRORS = ConcurrentHashMap.newKeySet();
    // Copias de entidad ya creadas (misma clave).
    private static final Set<String> SPAWNED_ENTITY_MIRRORS = ConcurrentHashMap.newKeySet();
    /**
     * Count kept beside ENTITY_TASK_QUEUE. It is compared with maxEntityTasks and fixes how many
     * tasks runEntityPhase scans in one tick.
     */
    private static final AtomicInteger ENTITY_TASK_COUNT = new AtomicInteger();

    /**
     * Filled by mirrorJukebox and drained by runJukeboxPhase. Tasks for chunks that are not loaded
     * are dropped rather than retried.
     */
    private static final Queue<JukeboxTask> JUKEBOX_TASK_QUEUE = new ConcurrentLinkedQueue<>();

    // Índice de chunks cargados (poblado por CHUNK_LOAD) y el tick en que cargaron.
    private static final Map<DimChunkPos, ServerLevel> LOADED_CHUNK_WORLDS = new ConcurrentHashMap<>();
    /**
     * Tick at which each tracked chunk last loaded. runTntPhase uses it to skip chunks that loaded
     * after the crater was written into the template.
     */
    private static final Map<DimChunkPos, Long> CHUNK_LOAD_TICKS = new ConcurrentHashMap<>();

    // Último estado visto de cada componente redstone del template, por chunk.
    private static final Map<RedstoneWatchKey, BlockState> REDSTONE_LAST_STATE = new ConcurrentHashMap<>();
    // Chunk desde el que se colocó cada componente redstone del template.
    private static final Map<LocalPos, DimChunkPos> REDSTONE_SOURCES = new ConcurrentHashMap<>();
    /**
     * Persists between ticks so a redstone scan cut off by the budget resumes further along. It is
     * reset to 0 whenever it reaches the current key count.
     */
    private static int redstoneKeyCursor = 0;

    // Posiciones donde se colocó un spawner espejo; sus mobs no se replican.
    private static final Set<String> MIRRORED_SPAWNER_POSITIONS = ConcurrentHashMap.newKeySet();

    // Guard de reentrancia: los cambios hechos por el propio mod no se vuelven a replicar.
    private static final ThreadLocal<Boolean> IS_MIRRORING = ThreadLocal.withInitial(() -> false);
    /**
     * Persisted as "Enabled". While false, isMirroredDimension rejects every world and the tick
     * handler stops after its housekeeping.
     */
    private static volatile boolean MIRRORING_ENABLED = true;
    /**
     * Wall-clock time of the last warning for each key, read by warnDue.
     */
    private static final Map<String, Long> LAST_WARN = new ConcurrentHashMap<>();

    // =====================================================
    //  SIGNS — tras interactuar con un cartel, se compara su NBT cada tick
    //  durante unos ticks y se replica su texto cuando cambia.
    // =====================================================
    private static final class SignWatch {
        /**
         * lastNbt is the sanitized NBT last seen at the sign, and ticksLeft counts down once per
         * runSignPhase call.
         */
        final ServerLevel world; final BlockPos pos; CompoundTag lastNbt; int ticksLeft;
        SignWatch(ServerLevel world, BlockPos pos, CompoundTag lastNbt, int ticksLeft) {
            this.world = world; this.pos = pos; this.lastNbt = lastNbt; this.ticksLeft = ticksLeft;
        }
    }
    /**
     * Keyed by dimension id and pos.asLong(), so watching the same sign again replaces the entry
     * and restarts its countdown.
     */
    private static final Map<String, SignWatch> SIGN_WATCH_LIST = new ConcurrentHashMap<>();

    // =====================================================
    //  FLUIDOS — BFS acotado por tick desde el punto donde se vació un cubo.
    //  'queued' evita reencolar posiciones ya presentes en la frontera.
    // =====================================================
    private static final class FluidFlowWatch {
        /**
         * The dimension is cached so watches can be matched by dimension without calling
         * world.dimension() again.
         */
        final ServerLevel world; final ResourceKey<Level> dimension; final BlockPos origin;
        final Set<BlockPos> confirmed = new HashSet<>(); // todo lo que se replico
        final Set<BlockPos> queued = new HashSet<>();    // todo lo que esta en la frontera
        final ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        /**
         * Counted down once per pollFluidWatches call. The watch ends at 0, when its frontier is
         * empty, or when confirmed reaches fluidWatchMaxConfirmed.
         */
        int ticksLeft;
        /**
         * The origin is stored as an immutable copy and seeds both the frontier and the queued
         * set, so the first poll examines it.
         */
        FluidFlowWatch(ServerLevel world, BlockPos origin, int ticksLeft) {
            this.world = world; this.dimension = world.dimension();
            this.origin = origin.immutable();
            this.ticksLeft = ticksLeft;
            this.frontier.add(this.origin); this.queued.add(this.origin);
        }
    }
    /**
     * Copy-on-write list. Finished watches are collected during the loop and removed together
     * afterwards.
     */
    private static final List<FluidFlowWatch> FLUID_WATCH_LIST = new CopyOnWriteArrayList<>();
    /**
     * Both the clicked cell and the cell the bucket targets are kept, because the poured fluid can
     * end up in either of them.
     */
    private record FluidPlacementTask(ServerLevel world, BlockPos clickedPos, BlockPos targetPos, Direction side) {}
    private static final Queue<FluidPlacementTask> FLUID_PLACEMENT_QUEUE = new ConcurrentLinkedQueue<>();

    // Persistencia del template entre reinicios (SavedData del overworld).
    private static final class MirrorState extends SavedData {}
    /**
     * Decoding writes the stored NBT straight into the static maps through readStateNbt and
     * returns an empty holder. Encoding prefers a copy of SHUTDOWN_SNAPSHOT, taken at
     * SERVER_STOPPING before clearData empties the maps, so a save during shutdown still writes
     * the template.
     */
    private static final Codec<MirrorState> STATE_CODEC = CompoundTag.CODEC.xmap(
            nbt -> { MirrorState state = new MirrorState(); readStateNbt(nbt); return state; },
            state -> { CompoundTag snapshot = MirrorMod.SHUTDOWN_SNAPSHOT; return snapshot != null ? snapshot.copy() : writeStateNbt(new CompoundTag()); });
    /**
     * Saved-data id mirrormod:state. MirrorState::new builds a fresh holder when nothing is stored
     * yet.
     */
    private static final SavedDataType<MirrorState> STATE_TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath(MOD_ID, "state"), MirrorState::new,
            STATE_CODEC, DataFixTypes.LEVEL);
    /**
     * Null until loadPersistentState succeeds. While null, dirty marks go nowhere and
     * SERVER_STOPPING skips the save.
     */
    private static volatile MirrorState MIRROR_STATE = null;
    /**
     * Non-null only between SERVER_STOPPING and the next SERVER_STARTED. While set, the codec
     * encodes this snapshot instead of the live maps.
     */
    private static volatile CompoundTag SHUTDOWN_SNAPSHOT = null;
    /**
     * Set from any code path and handed to MIRROR_STATE.setDirty at the start of the next
     * end-of-tick handler, so many changes in one tick cost one dirty mark.
     */
    private static volatile boolean STATE_DIRTY = false;

    /**
     * Only raises the flag; the saved-data object is touched on the tick thread.
     */
    private static void markStateDirty() {
        STATE_DIRTY = true;
    }

    // Modo debug (CFG.debugLogging / /mirrormod debug): trazas por bloque.
    private static volatile boolean DEBUG = false;
    /**
     * The prefix is joined to the format, so SLF4J placeholders in format still apply. The
     * arguments are evaluated by the caller even when debug is off.
     */
    private static void dbg(String format, Object... args) {
        if (DEBUG) LOGGER.info("[MirrorMod/debug] " + format, args);
    }
    /**
     * Public way for other code to request a save of the state.
     */
    public static void markStateDirtyExternal() {
        markStateDirty();
    }

    // =====================================================
    //  INICIALIZACIÓN
    // =====================================================

    @Override
    public void onInitialize() {
        // Each step only registers callbacks; nothing runs until the server fires the events.
        registerLifecycle();
        registerTick();
        registerCommands();
        registerChunkEvents();
        registerBlockEvents();
        registerEntityEvents();
    }

    private void registerLifecycle() {
        // Clearing the snapshot makes the codec encode the live maps again for this server run.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            SHUTDOWN_SNAPSHOT = null;
            // The config is read again at every server start, so edits take effect after a
            // restart. The debug flag is reset from it here.
            CFG = MirrorConfig.loadOrCreate();
            BLOCK_UPDATE_HOOK_ENABLED = CFG.mirrorAllBlockUpdates;
            DEBUG = CFG.debugLogging;
            if (BLOCK_UPDATE_HOOK_ENABLED)
                LOGGER.warn("[MirrorMod] mirrorAllBlockUpdates=true: everything the world changes on its own will end up in the template. Experimental.");
            // Se limpia el estado conservando el registro de chunks ya cargados: tras
            // leer el template, applyTemplateToLoadedChunks lo proyecta sobre ellos.
            clearData(false);
            // clearData(false) runs first, keeping the chunks already indexed by CHUNK_LOAD
            // events. computeIfAbsent then decodes the saved data, which refills the template.
            loadPersistentState(server);
            applyTemplateToLoadedChunks();
        });

        // The snapshot is written before setDirty and saveAndJoin, so the save encodes it.
        // saveAndJoin waits for the write to finish. A failure is logged and clearData still runs.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            try {
                MirrorState state = MIRROR_STATE;
                if (state != null) {
                    SHUTDOWN_SNAPSHOT = writeStateNbt(new CompoundTag());
                    state.setDirty();
                    ServerLevel overworld = server.overworld();
                    if (overworld != null) overworld.getDataStorage().saveAndJoin();
                }
            } catch (Exception e) {
                LOGGER.error("[MirrorMod] Could not save the mod state", e);
            }
            // true also forgets the loaded-chunk index, since no chunk stays loaded once the
            // server stops.
            clearData(true);
        });
    }

    // =====================================================
    //  TICK DEL SERVIDOR
    // =====================================================

    private void registerTick() {
        // Runs once per server tick in a fixed order: dirty flag, deferred discards and tasks,
        // guard expiry, then the budgeted phases.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The flag is cleared before setDirty, so a mark raised later in this tick is carried
            // over to the next tick.
            if (STATE_DIRTY) {
                STATE_DIRTY = false;
                MirrorState state = MIRROR_STATE;
                if (state != null) state.setDirty();
            }
            // Discards and deferred tasks run before the enabled check, so neighbour diffs and
            // sign or jukebox checks scheduled last tick still run after /mirrormod off.
            // processBlockChange then rejects their changes through isMirroredDimension.
            drainDiscardQueue();
            drainNextTickTasks();
            long serverTick = server.getTickCount();
            // Expiry is based on the server tick count, so ignition marks and self-explosion
            // records age only while the server ticks.
            expireTntGuards(serverTick);
            tntExplosionsThisTick = 0;
            // When disabled, queued work is kept but not processed until mirroring is turned on
            // again.
            if (!MIRRORING_ENABLED) return;
            boolean redstoneIdle = REDSTONE_TEMPLATE.isEmpty();
            // Quick exit when every queue and watch is empty and no redstone component is tracked.
            // Redstone has to be included because it is polled rather than queued.
            if (CHUNK_ORDER.isEmpty() && ENTITY_TASK_QUEUE.isEmpty()
                    && PENDING_EXPLOSIONS.isEmpty() && JUKEBOX_TASK_QUEUE.isEmpty()
                    && SIGN_WATCH_LIST.isEmpty()
                    && FLUID_WATCH_LIST.isEmpty() && FLUID_PLACEMENT_QUEUE.isEmpty()
                    && redstoneIdle) {
                return;
            }

            // The guard covers every phase, so block changes and entity loads caused by mirrored
            // writes are not recorded as new sources. The earlier value is restored in finally.
            boolean previousGuard = beginMirroring();
            try {
                long tickStart = System.nanoTime();
                // The two TNT phases run before any budget check, so explosion replay gets time
                // even when a previous tick overran.
                runTntVisualPhase(serverTick);
                runTntPhase(serverTick);
                // Running out of the total budget ends the whole handler; later phases wait for
                // the next tick, and their queues keep the work.
                if (overBudget(tickStart)) return;
                runBlockPhase(tickStart, System.nanoTime());
                if (overBudget(tickStart)) return;
                runEntityPhase();
                if (overBudget(tickStart)) return;
                runJukeboxPhase();
                if (overBudget(tickStart)) return;
                runSignPhase();
                if (overBudget(tickStart)) return;
                pollRedstoneComponents();
                if (overBudget(tickStart)) return;
                runFluidPlacementPhase();
                pollFluidWatches();
            } catch (Exception e) {
                LOGGER.error("[MirrorMod] Error in the mirroring tick", e);
            } finally {
                endMirroring(previousGuard);
            }
        });
    }

    /**
     * Returns the earlier value so nested guarded sections, such as spawnTntVisual inside the
     * tick, restore true rather than false.
     */
    private static boolean beginMirroring() {
        boolean previous = IS_MIRRORING.get();
        IS_MIRRORING.set(true);
        return previous;
    }

    private static void endMirroring(boolean previous) {
        IS_MIRRORING.set(previous);
    }

    /**
     * Measured from the tick's start time against the configured total, so every phase shares one
     * budget.
     */
    private static boolean overBudget(long tickStart) {
        return System.nanoTime() - tickStart >= CFG.budgetTotalNanos();
    }

    /**
     * Fase de bloques. Las tareas se agrupan por chunk y por posición (la última
     * escritura gana) y se aplican en orden FIFO dentro del presupuesto del tick.
     * Los chunks sin cargar reciben un ticket y pasan al final de la cola.
     */
    private static void runBlockPhase(long tickStart, long blocksStart) {
        // Caps how often chunks that are not loaded are rotated to the back. With 3 queued chunks,
        // none loaded, the loop rotates 4 times and stops instead of spinning.
        int rotationBudget = QUEUED_CHUNK_KEYS.size() + 1;
        int rotations = 0;
        while (!CHUNK_ORDER.isEmpty()
                && System.nanoTime() - blocksStart < CFG.budgetBlocksNanos()
                && !overBudget(tickStart)) {
            if (rotations >= rotationBudget) break;
            // The chunk stays at the head while its tasks run. finishChunk later polls it, so it
            // must still be the head at that point.
            DimChunkPos key = CHUNK_ORDER.peek();
            if (key == null) break;
            Map<BlockPos, BlockTask> chunkTasks = PENDING_BLOCKS_BY_CHUNK.get(key);
            // An empty or missing map (for example after CHUNK_UNLOAD removed it) only needs the
            // chunk taken off the queue and its ticket released.
            if (chunkTasks == null || chunkTasks.isEmpty()) {
                finishChunk(key);
                continue;
            }
            // Any task gives the world, because all tasks under one DimChunkPos come from the same
            // dimension.
            ServerLevel world = chunkTasks.values().iterator().next().world();
            // getChunkNow returns null rather than loading, so an unloaded destination never
            // blocks the tick.
            LevelChunk chunk = world.getChunkSource().getChunkNow(key.cx(), key.cz());
            if (chunk == null) {
                // The ticket asks the server to load the chunk. The key moves to the back and is
                // retried when it reaches the head again.
                acquireChunkTicket(key, world);
                CHUNK_ORDER.poll();
                CHUNK_ORDER.add(key);
                rotations++;
                continue;
            }
            while (!chunkTasks.isEmpty()
                    && System.nanoTime() - blocksStart < CFG.budgetBlocksNanos()
                    && !overBudget(tickStart)) {
                // Looked up on every pass because the order queue can be replaced by the rebuild
                // below.
                Queue<BlockPos> positionOrder = PENDING_BLOCK_ORDER.get(key);
                BlockPos nextPos = positionOrder == null ? null : positionOrder.poll();
                // The order ran out while tasks remain, so a fresh order is built from the map.
                // The outer loop then picks the same head chunk up again with it.
                if (nextPos == null) {
                    // Quedan tareas sin referencia en el orden: se reconstruye desde el mapa.
                    PENDING_BLOCK_ORDER.put(key, new ConcurrentLinkedQueue<>(chunkTasks.keySet()));
                    break;
                }
                // remove returns null for stale order entries (purged or already applied), and the
                // counter is then left unchanged.
                BlockTask task = chunkTasks.remove(nextPos);
                if (task == null) continue;
                PENDING_BLOCK_TASKS.decrementAndGet();
                applyBlockTask(task);
            }
            if (chunkTasks.isEmpty()) finishChunk(key);
        }
    }

    private static void applyBlockTask(BlockTask task) {
                ServerLevel world = task.world(); BlockPos pos = task.pos(); BlockState state = task.state();
                // Template entries may lie outside this world's height range; such positions are
                // skipped.
                if (world.isOutsideBuildHeight(pos.getY())) return;
                if (state.getBlock() == Blocks.MOVING_PISTON) return;
                
                // Marking a mirrored spawner keeps mobs it spawns from being mirrored again by
                // ENTITY_LOAD. If the mark set reaches maxMirroredSpawnerKeys it is emptied
                // entirely before adding.
                if (state.getBlock() == Blocks.SPAWNER) {
                    if (MIRRORED_SPAWNER_POSITIONS.size() >= CFG.maxMirroredSpawnerKeys) {
                        MIRRORED_SPAWNER_POSITIONS.clear();
                        if (warnDue("spawner_keys")) LOGGER.warn("[MirrorMod] The mirrored spawner registry overflowed and was cleared.");
                    }
                    // Marcamos esta posición como spawner espejo.
                    MIRRORED_SPAWNER_POSITIONS.add(spawnerKey(world, pos));
                } else if (!MIRRORED_SPAWNER_POSITIONS.isEmpty()) {
                    // La clave solo se construye si hay algo que pueda retirarse.
                    MIRRORED_SPAWNER_POSITIONS.remove(spawnerKey(world, pos));
                }

                // Because states are shared instances, == on the next line is a full state
                // comparison.
                BlockState current = world.getBlockState(pos);
                boolean jukebox = task.state().getBlock() instanceof JukeboxBlock;
                // An identical state needs no write unless block-entity data or a jukebox disc
                // must still be applied.
                if (current == state && task.blockEntityNbt() == null && !jukebox) return;
                // Una TNT encendida en la celda bloquea la escritura de TNT.
                if (state.getBlock() == Blocks.TNT && hasPrimedTntAt(world, pos)) return;
                // When a block entity is replaced by a different block, its inventory is emptied
                // first, so no items remain from the old block.
                if (current != state && current.hasBlockEntity() && !current.is(state.getBlock()) && world.getBlockEntity(pos) instanceof Container inventory) inventory.clearContent();

                // Drops del cráter tallado: como en vanilla, cada bloque cae con
                // probabilidad 1/tntExplosionPower.
                boolean dropsAllowed = task.dropStacks() && CFG.dropItemsOnCarvedCrater
                        && !current.isAir() && state.isAir()
                        && !current.is(Blocks.TNT);
                // Crater drops follow the configured blast power: with tntExplosionPower 4,
                // nextFloat() <= 0.25, so about one carved block in four drops its loot. Drops are
                // computed from the old state before setBlock replaces it.
                if (dropsAllowed && world.getRandom().nextFloat()
                        <= 1.0f / CFG.tntExplosionPower) {
                    for (ItemStack drop : Block.getDrops(current, world, pos, world.getBlockEntity(pos))) {
                        Block.popResource(world, pos, drop);
                    }
                }
                // Writes with the mod's flags. The block-entity work below runs after the write,
                // so the new block entity exists.
                world.setBlock(pos, state, MIRROR_FLAG);

                boolean touchedBlockEntity = false;
                // For sign states the data is loaded only into a SignBlockEntity. For other states
                // any block entity present at the cell receives it.
                if (task.blockEntityNbt() != null) {
                    BlockEntity mirrorBlockEntity = world.getBlockEntity(pos);
                    boolean isSignNbt = task.state().getBlock() instanceof SignBlock;
                    boolean typeMatches = isSignNbt ? mirrorBlockEntity instanceof SignBlockEntity : true;

                    if (mirrorBlockEntity != null && typeMatches) {
                        try {
                            // A failing load is logged and skipped, so one bad entry cannot stop
                            // the block phase.
                            loadBlockEntityNbt(world, mirrorBlockEntity, task.blockEntityNbt());
                            mirrorBlockEntity.setChanged();
                            touchedBlockEntity = true;
                        } catch (Exception e) {
                            LOGGER.warn("[MirrorMod] Skipped invalid block entity NBT at {}: {}", pos, e.toString());
                        }
                    }
                }
                if (jukebox) {
                    // El disco se lee del template al aplicar, no al encolar.
                    LocalPos jukeboxLocal = new LocalPos(world.dimension(), Math.floorMod(pos.getX(), 16),
                            pos.getY(), Math.floorMod(pos.getZ(), 16));
                    // The disc comes from the template when the task is applied, so a disc changed
                    // after queuing is still the one applied.
                    ItemStack templateRecord = CHUNK_TEMPLATE_JUKEBOX.get(jukeboxLocal);
                    if (templateRecord != null) {
                        applyJukeboxRecord(world, pos, templateRecord);
                        touchedBlockEntity = true;
                    }
                }
                // Un BlockEntity puede cambiar sin cambiar el BlockState: se reenvía a los clientes.
                if (touchedBlockEntity) world.getChunkSource().blockChanged(pos);
    }

    // =====================================================
    //  EXPLOSIONES TNT
    // =====================================================

    private static void runTntPhase(long now) {
        // Nothing to replay or expire.
        if (PENDING_EXPLOSIONS.isEmpty()) return;
        long start = System.nanoTime();

        // Ventanas vencidas: se talla el cráter en los chunks que faltaron y se retiran.
        for (PendingExplosion pending : PENDING_EXPLOSIONS) {
            // Expired records are removed first, and their missing chunks are carved. Removing
            // during this loop is safe because the list is copy-on-write.
            if (now <= pending.expireTick) continue;
            PENDING_EXPLOSIONS.remove(pending);
            int carved = carveCraterInMissedChunks(pending);
            // done.size() counts chunks settled during the window. The loaded-chunk count for the
            // dimension is taken at log time.
            LOGGER.info("[MirrorMod] Mirrored explosion finished: {} of {} chunks covered ({} by a real explosion, {} by the crater, {} carved at window close). Crater size: {} blocks.",
                    pending.done.size(), countLoadedChunks(pending.dimension),
                    pending.explodedChunks, pending.carvedChunks, carved, pending.crater.size());
        }
        // Only records whose fuse has run out take part in the replay.
        for (PendingExplosion pending : PENDING_EXPLOSIONS) {
            if (now < pending.explodeTick) continue;
            // The sync runs first so the crater can be known before deciding whether an
            // out-of-radius chunk is carved or left waiting.
            trySyncTemplate(pending, now);
            for (Map.Entry<DimChunkPos, ServerLevel> entry : LOADED_CHUNK_WORLDS.entrySet()) {
                // The budget is checked per chunk. Progress is kept in done, so the next tick
                // resumes where this one stopped.
                if (System.nanoTime() - start >= CFG.budgetTntNanos()) return;
                DimChunkPos key = entry.getKey();
                if (key.dimension() != pending.dimension) continue;
                if (key.cx() == pending.sourceCx && key.cz() == pending.sourceCz) continue;
                if (pending.done.contains(key)) continue;

                ServerLevel world = entry.getValue();
                // El chunk ya explotó con una copia propia dentro de la ventana.
                Long selfExploded = SELF_EXPLODED_CHUNKS.get(key);
                // A copy counts as matching if it exploded no earlier than explodeTick minus
                // selfExplosionMatchTicks. With explodeTick 1000 and a margin of 5, any
                // self-explosion from tick 995 on counts.
                if (selfExploded != null
                        && selfExploded >= pending.explodeTick - CFG.selfExplosionMatchTicks) {
                    pending.done.add(key);
                    discardVisualAt(pending, key, world);
                    continue;
                }

                // Chunks cargados después del sync ya recibieron el cráter desde el template.
                if (pending.templateSyncTick >= 0) {
                    // CHUNK_LOAD queued the template, crater included, for chunks that loaded
                    // after the sync, so they are settled without another blast.
                    Long loadedAt = CHUNK_LOAD_TICKS.get(key);
                    if (loadedAt != null && loadedAt > pending.templateSyncTick) {
                        pending.done.add(key);
                        discardVisualAt(pending, key, world);
                        continue;
                    }
                }
                // An unloaded chunk is not marked done. It is retried on later ticks until the
                // window expires.
                if (world.getChunkSource().getChunkNow(key.cx(), key.cz()) == null) continue;

                // withinChunkRadius uses the largest of the x and z chunk offsets. A negative
                // radius means every chunk gets a real explosion.
                if (!withinChunkRadius(pending, key, CFG.tntExplosionChunkRadius)) {
                    // Fuera del radio de explosión: se talla el cráter conocido.
                    if (pending.crater.isEmpty()) continue;
                    // Outside the radius, a chunk waits until the crater is known and then gets it
                    // carved as air writes instead of a blast.
                    pending.done.add(key);
                    pending.carvedChunks++;
                    discardVisualAt(pending, key, world);
                    carveCraterInChunk(pending, key, world);
                    continue;
                }
                // Over the per-tick cap, the chunk stays pending and is exploded on a later tick.
                if (tntExplosionsThisTick >= CFG.maxTntExplosionsPerTick) continue;

                pending.done.add(key);
                pending.explodedChunks++;
                explodeMirror(world, key, pending, now);
            }
        }
    }

    /**
     * Cráter al expirar la ventana: encola aire en todos los chunks restantes para
     * las posiciones del cráter que siguen siendo aire en el template. Devuelve el
     * número de chunks tallados.
     */
    private static int carveCraterInMissedChunks(PendingExplosion pending) {
        // carved counts chunks, while tasks counts queued air writes, which is the quantity
        // capped.
        int carved = 0;
        int tasks = 0;
        boolean capped = false;
        for (Map.Entry<DimChunkPos, ServerLevel> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos key = entry.getKey();
            if (key.dimension() != pending.dimension) continue;
            if (key.cx() == pending.sourceCx && key.cz() == pending.sourceCz) continue;
            if (pending.done.contains(key)) continue;
            ServerLevel world = entry.getValue();
            discardVisualAt(pending, key, world);
            // After the cap, or with no crater known, the loop still runs only to remove the
            // visuals.
            if (capped || pending.crater.isEmpty()) continue;
            // The cap is checked before each chunk, so the chunk that crosses maxCraterCarveTasks
            // is still carved completely.
            if (tasks >= CFG.maxCraterCarveTasks) {
                capped = true;
                if (warnDue("crater_carve_cap"))
                    LOGGER.warn("[MirrorMod] Crater carving hit its limit ({} tasks). Some chunks will stay intact.",
                            CFG.maxCraterCarveTasks);
                continue;
            }
            tasks += carveCraterInChunk(pending, key, world);
            carved++;
        }
        return carved;
    }

    private static int carveCraterInChunk(PendingExplosion pending, DimChunkPos key,
                                           ServerLevel world) {
        // Returns the number of air writes queued, which the caller adds up against the cap.
        int tasks = 0;
        for (LocalPos local : pending.crater) {
            // The check uses the destination world's height range, since a crater cell can lie
            // outside it.
            if (world.isOutsideBuildHeight(local.y())) continue;
            // Solo si sigue siendo aire en el template.
            BlockState state = CHUNK_TEMPLATE.get(local);
            // A crater cell whose template entry was later changed to something else, or removed,
            // is not carved.
            if (state != AIR_STATE) continue;
            // Local to world position: chunk (-2, 3) and local (5, 64, 7) give (-32 + 5, 64, 48 +
            // 7) = (-27, 64, 55).
            BlockPos pos = new BlockPos((key.cx() << 4) + local.x(), local.y(),
                    (key.cz() << 4) + local.z());
            // dropStacks is true, so applyBlockTask may drop the replaced block's loot.
            enqueueBlockTask(key, new BlockTask(world, pos, AIR_STATE, null, true));
            tasks++;
        }
        return tasks;
    }

    /**
     * Muestra la ignición como PrimedTnt visual en los chunks cargados cercanos al
     * origen mientras arde la mecha, y captura el snapshot previo a la explosión si
     * todavía no existe.
     */
    private static void runTntVisualPhase(long now) {
        // Disabled by config, or no explosion is pending.
        if (!CFG.showTntVisuals) return;
        if (PENDING_EXPLOSIONS.isEmpty()) return;
        long start = System.nanoTime();
        int spawned = 0;
        for (PendingExplosion pending : PENDING_EXPLOSIONS) {
            // Ticks left on the fuse. Records at or past their explode tick are left to
            // runTntPhase.
            int remainingFuse = (int) (pending.explodeTick - now);
            if (remainingFuse <= 0) continue;
            for (Map.Entry<DimChunkPos, ServerLevel> entry : LOADED_CHUNK_WORLDS.entrySet()) {
                // Both caps end the whole phase, and the remaining chunks get their visuals on
                // later ticks while the fuse still burns.
                if (spawned >= CFG.maxTntVisualsPerTick) return;
                if (System.nanoTime() - start >= CFG.budgetTntVisualNanos()) return;
                DimChunkPos key = entry.getKey();
                if (key.dimension() != pending.dimension) continue;
                if (key.cx() == pending.sourceCx && key.cz() == pending.sourceCz) continue;
                // Each chunk gets at most one visual per explosion, tracked in visuals.
                if (pending.visuals.contains(key)) continue;
                if (!withinChunkRadius(pending, key, CFG.tntVisualChunkRadius)) continue;
                ServerLevel world = entry.getValue();
                if (world.getChunkSource().getChunkNow(key.cx(), key.cz()) == null) continue;

                // The first chunk in range that still has its TNT block copy provides the
                // pre-blast snapshot. If none has it, the snapshot is taken once the fuse is at or
                // below templateSyncFallbackTicks. It is captured before spawnTntVisual removes
                // that block.
                if (pending.snapshotSolid == null) {
                    BlockPos blockPos = new BlockPos((key.cx() << 4) + pending.blockLocalX,
                            pending.blockY, (key.cz() << 4) + pending.blockLocalZ);
                    boolean tntThere = world.getBlockState(blockPos).is(Blocks.TNT);
                    boolean lowFuse = remainingFuse <= CFG.templateSyncFallbackTicks;
                    if (tntThere || lowFuse) {
                        pending.snapshotChunk = key;
                        pending.snapshotSolid = snapshotSolidAround(world, blockPos);
                    }
                }
                // Recorded before spawning, so a failed spawn is not retried in this chunk.
                pending.visuals.add(key);
                spawnTntVisual(world, key, pending, remainingFuse);
                spawned++;
            }
        }
    }

    /** Quita la visual de un chunk si está cargado. */
    private static void discardVisualAt(PendingExplosion pending, DimChunkPos key,
                                        ServerLevel world) {
        // Only chunks that received a visual and are currently in memory are searched.
        if (!pending.visuals.contains(key)) return;
        if (world.getChunkSource().getChunkNow(key.cx(), key.cz()) == null) return;
        // Removes primed TNT around the visual's position, leaving only entities tagged
        // mirrored_source.
        discardPrimedTnt(world, (key.cx() << 4) + pending.localX, pending.y,
                (key.cz() << 4) + pending.localZ);
    }

    private static void discardAllVisuals() {
        // Runs before PENDING_EXPLOSIONS is cleared, because the visual positions come from those
        // records. Chunks missing from the loaded-chunk index are skipped.
        for (PendingExplosion pending : PENDING_EXPLOSIONS) {
            for (DimChunkPos key : pending.visuals) {
                ServerLevel world = LOADED_CHUNK_WORLDS.get(key);
                if (world != null) discardVisualAt(pending, key, world);
            }
        }
    }

    /**
     * Crea el PrimedTnt visual con la mecha restante y retira el bloque de TNT
     * espejo de ese chunk.
     */
    private static void spawnTntVisual(ServerLevel world, DimChunkPos key,
                                       PendingExplosion pending, int fuse) {
        // Under the guard, ENTITY_LOAD keeps primed TNT tagged mirrored_visual and marks every
        // other primed TNT for discard, so the tags must be set before addFreshEntity.
        boolean previousGuard = beginMirroring();
        try {
            PrimedTnt visual = EntityTypes.TNT.create(world, EntitySpawnReason.MOB_SUMMONED);
            if (visual == null) return;
            visual.addTag("mirrored_visual");
            visual.addTag("mirrored_copy");
            // The visual's fuse is longer than the real one, so the replay (discardPrimedTnt in
            // explodeMirror) or discardVisualAt removes it before it can go off.
            visual.setFuse(fuse + CFG.tntVisualExtraFuse);
            visual.snapTo((key.cx() << 4) + pending.localX, pending.y,
                    (key.cz() << 4) + pending.localZ, 0.0f, 0.0f);
            visual.setDeltaMovement(0.0, 0.0, 0.0);
            // A rejected entity is discarded and the TNT block copy is left in place.
            if (!world.addFreshEntity(visual)) { visual.discard(); return; }

            BlockPos blockPos = new BlockPos((key.cx() << 4) + pending.blockLocalX,
                    pending.blockY, (key.cz() << 4) + pending.blockLocalZ);
            // The visual replaces the TNT block copy of this chunk, as a lit TNT block would turn
            // into an entity.
            if (world.getBlockState(blockPos).is(Blocks.TNT))
                world.removeBlock(blockPos, false);
        } catch (Exception e) {
            LOGGER.warn("[MirrorMod] Could not show the ignition in chunk {},{}: {}",
                    key.cx(), key.cz(), e.toString());
        } finally {
            endMirroring(previousGuard);
        }
    }

    private static boolean withinChunkRadius(PendingExplosion pending, DimChunkPos key, int radius) {
        // Chebyshev distance in chunks. With radius 2, an offset of (2, -1) is inside and (3, 0)
        // is outside.
        if (radius < 0) return true; // sin límite
        return Math.abs(key.cx() - pending.sourceCx) <= radius
                && Math.abs(key.cz() - pending.sourceCz) <= radius;
    }

    private static int countLoadedChunks(ResourceKey<Level> dimension) {
        // Counts entries in the loaded-chunk index only, not all chunks the server has in memory.
        int count = 0;
        for (DimChunkPos key : LOADED_CHUNK_WORLDS.keySet()) if (key.dimension() == dimension) count++;
        return count;
    }

    /**
     * Explosión espejo en un chunk: captura el snapshot si aún falta, retira el
     * bloque de TNT y las TNT encendidas cercanas, y explota en la posición local.
     */
    private static void explodeMirror(ServerLevel world, DimChunkPos key, PendingExplosion pending, long now) {
        // Counted before the attempt, so a failing explosion still uses a slot of the per-tick
        // cap.
        tntExplosionsThisTick++;
        // Destination chunk corner plus the fractional offset of the source: chunk -1 with localX
        // 8.5 gives -16 + 8.5 = -7.5.
        double x = (key.cx() << 4) + pending.localX;
        double z = (key.cz() << 4) + pending.localZ;
        BlockPos blockPos = new BlockPos((key.cx() << 4) + pending.blockLocalX, pending.blockY,
                (key.cz() << 4) + pending.blockLocalZ);

        boolean previousGuard = beginMirroring();
        try {
            // Snapshot previo a la explosión, si no se capturó antes.
            if (pending.templateSyncTick < 0 && pending.snapshotSolid == null) {
                // Fallback snapshot when no earlier phase captured one, taken before the blast
                // changes anything.
                pending.snapshotChunk = key;
                pending.snapshotSolid = snapshotSolidAround(world, blockPos);
            }

            // The TNT block copy is removed so the blast does not ignite it.
            if (world.getBlockState(blockPos).is(Blocks.TNT))
                world.removeBlock(blockPos, false);
            // Primed TNT is cleared before the blast (the visual) and after it (any TNT the blast
            // ignited). Tagged originals are never touched.
            discardPrimedTnt(world, x, pending.y, z);
            // A sourceless explosion with the configured power and TNT block interaction. The
            // guard keeps entities it creates from being treated as new sources.
            world.explode(null, x, pending.y, z, CFG.tntExplosionPower, Level.ExplosionInteraction.TNT);
            discardPrimedTnt(world, x, pending.y, z);
        } catch (Exception e) {
            LOGGER.error("[MirrorMod] Mirrored explosion failed in chunk " + key.cx() + "," + key.cz(), e);
        } finally {
            endMirroring(previousGuard);
        }
    }

    /**
     * Escribe el cráter en el template en cuanto el chunk del snapshot ya explotó:
     * cada sólido del snapshot que ahora es aire pasa a ser aire en el template.
     */
    private static void trySyncTemplate(PendingExplosion pending, long now) {
        // The template is synced at most once per explosion.
        if (pending.templateSyncTick >= 0) return;
        DimChunkPos key = pending.snapshotChunk;
        if (key == null || pending.snapshotSolid == null) return;
        // The snapshot chunk counts as exploded if the replay settled it, if it is the source and
        // the source went off, or if a copy there exploded within the match window.
        boolean exploded = pending.done.contains(key);
        // El chunk del origen no entra en done; cuenta su propia explosión.
        if (!exploded && key.cx() == pending.sourceCx && key.cz() == pending.sourceCz) {
            exploded = pending.sourceExplodedTick >= 0;
        }
        if (!exploded) {
            Long selfExploded = SELF_EXPLODED_CHUNKS.get(key);
            exploded = selfExploded != null && selfExploded >= pending.explodeTick - CFG.selfExplosionMatchTicks;
        }
        if (!exploded) return;
        ServerLevel world = LOADED_CHUNK_WORLDS.get(key);
        // If the snapshot chunk left memory, the after-state cannot be read. The snapshot is
        // dropped so a later explosion can capture a new one.
        if (world == null || world.getChunkSource().getChunkNow(key.cx(), key.cz()) == null) {
            // Chunk descargado: se descarta el snapshot.
            pending.snapshotChunk = null;
            pending.snapshotSolid = null;
            return;
        }
        // The sync tick is set before the write, so chunks loading from now on are seen as already
        // holding the crater.
        pending.templateSyncTick = now;
        syncTemplateAfterExplosion(world, pending.dimension, pending.snapshotSolid, pending.crater);
        pending.snapshotSolid = null; // liberar
        // La celda de la propia TNT también forma parte del cráter si quedó en aire.
        LocalPos tntLocal = new LocalPos(pending.dimension,
                pending.blockLocalX, pending.blockY, pending.blockLocalZ);
        // markTntIgnition already turned a template TNT cell into air, so that cell joins the
        // crater and is carved too.
        if (CHUNK_TEMPLATE.get(tntLocal) == AIR_STATE) pending.crater.add(tntLocal);
    }

    /** Recoge los sólidos no-aire alrededor del TNT antes de la explosión. */
    private static List<BlockPos> snapshotSolidAround(ServerLevel world, BlockPos center) {
        // Scans a cube of side 2 * explosionScanRadius + 1 around center, clipped to chunks in
        // memory and to the build height. Results come out chunk by chunk, which the cache in
        // syncTemplateAfterExplosion relies on.
        List<BlockPos> snapshot = new ArrayList<>();
        int radius = CFG.explosionScanRadius;
        int minChunkX = (center.getX() - radius) >> 4, maxChunkX = (center.getX() + radius) >> 4;
        int minChunkZ = (center.getZ() - radius) >> 4, maxChunkZ = (center.getZ() + radius) >> 4;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                LevelChunk chunk = world.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                // Clips the cube to this chunk: with radius 4 and center x = 14, chunk 0 covers x
                // 10..15 and chunk 1 covers x 16..18.
                int minX = Math.max(center.getX() - radius, cx << 4), maxX = Math.min(center.getX() + radius, (cx << 4) + 15);
                int minZ = Math.max(center.getZ() - radius, cz << 4), maxZ = Math.min(center.getZ() + radius, (cz << 4) + 15);
                BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
                for (int y = center.getY() - radius; y <= center.getY() + radius; y++) {
                    if (world.isOutsideBuildHeight(y)) continue;
                    for (int x = minX; x <= maxX; x++)
                        for (int z = minZ; z <= maxZ; z++) {
                            cursor.set(x, y, z);
                            // The cursor is mutable and reused, so each stored position is an
                            // immutable copy.
                            if (!chunk.getBlockState(cursor).isAir()) snapshot.add(cursor.immutable());
                        }
                }
            }
        }
        return snapshot;
    }

    /**
     * Compara el snapshot (antes) con el estado actual (después): cada sólido que
     * cayó queda como aire en el template, con tope en maxTemplateEntries.
     */
    private static void syncTemplateAfterExplosion(ServerLevel world, ResourceKey<Level> dimension,
                                                    List<BlockPos> solidBefore, Set<LocalPos> craterOut) {
        // Without solid blocks before the blast there is nothing to compare.
        if (solidBefore.isEmpty()) return;
        Set<LocalPos> destroyed = new HashSet<>();
        boolean hitCap = false;
        // Se cachea el último chunk consultado: el snapshot viene ordenado por chunk.
        LevelChunk cached = null; int cachedCx = Integer.MIN_VALUE, cachedCz = Integer.MIN_VALUE;
        for (BlockPos pos : solidBefore) {
            int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
            if (cached == null || cx != cachedCx || cz != cachedCz) {
                cached = world.getChunkSource().getChunkNow(cx, cz);
                cachedCx = cx; cachedCz = cz;
            }
            // Only blocks that were solid before and are air now belong to the crater. Cells in
            // chunks no longer in memory are skipped.
            if (cached == null || !cached.getBlockState(pos).isAir()) continue;
            LocalPos local = new LocalPos(dimension,
                    Math.floorMod(pos.getX(), 16), pos.getY(), Math.floorMod(pos.getZ(), 16));
            // A scan wider than a chunk can map two world cells onto one local position, and only
            // the first of them is handled.
            if (!destroyed.add(local)) continue;
            // At the cap, new local keys are skipped but existing keys can still become air.
            if (CHUNK_TEMPLATE.size() >= CFG.maxTemplateEntries && !CHUNK_TEMPLATE.containsKey(local)) {
                hitCap = true; continue;
            }
            // The crater cell loses any sign data, disc or redstone watch along with its old
            // state.
            CHUNK_TEMPLATE.put(local, AIR_STATE);
            craterOut.add(local);
            CHUNK_TEMPLATE_NBT.remove(local); CHUNK_TEMPLATE_JUKEBOX.remove(local);
            if (REDSTONE_TEMPLATE.remove(local)) { REDSTONE_SOURCES.remove(local); REDSTONE_LAST_STATE.keySet().removeIf(watchKey -> watchKey.local().equals(local)); }
        }
        if (hitCap && warnDue("template_cap"))
            LOGGER.warn("[MirrorMod] Template limit reached ({} entries). Part of the crater was not stored. Clear it with: /mirrormod clear", CFG.maxTemplateEntries);
        if (destroyed.isEmpty()) return;
        // Se cancelan las escrituras ya encoladas en las celdas del cráter.
        purgePendingBlockTasks(dimension, destroyed);
        // Pending non-air writes at the crater cells were purged in every chunk of the dimension
        // just before, so earlier queued changes cannot refill the crater.
        markStateDirty();
        LOGGER.info("[MirrorMod] Crater written into the template: {} positions.", destroyed.size());
    }

    /** Descarta las TNT encendidas cercanas, salvo las del origen. */
    private static void discardPrimedTnt(ServerLevel world, double x, double y, double z) {
        // Box of 9 blocks in each direction on every axis. Every primed TNT inside it is discarded
        // except those tagged mirrored_source.
        AABB box = new AABB(x - 9, y - 9, z - 9, x + 9, y + 9, z + 9);
        for (PrimedTnt primed : world.getEntities(EntityTypes.TNT, box,
                entity -> true)) {
            if (primed.entityTags().contains("mirrored_source")) continue; // nunca un original
            primed.discard();
        }
    }

    // Una TNT que aparece en la misma posición local que una explosión pendiente de
    // otro chunk, dentro de la ventana de eco, es un eco de esa explosión.
    private static boolean isMirrorEcho(PrimedTnt tnt, ServerLevel world) {
        // A new primed TNT is an echo when a record in the same dimension is still within
        // explodeTick + mirrorEchoWindowTicks, shares its block-local position and came from a
        // different chunk.
        ResourceKey<Level> dimension = world.dimension();
        long now = world.getServer().getTickCount();
        BlockPos block = tnt.blockPosition();
        int bx = Math.floorMod(block.getX(), 16), bz = Math.floorMod(block.getZ(), 16);
        int sourceCx = tnt.chunkPosition().x(), sourceCz = tnt.chunkPosition().z();
        for (PendingExplosion existing : PENDING_EXPLOSIONS) {
            if (existing.dimension != dimension) continue;
            if (now > existing.explodeTick + CFG.mirrorEchoWindowTicks) continue;
            if (existing.blockLocalX != bx || existing.blockY != block.getY()
                    || existing.blockLocalZ != bz) continue;
            // A TNT at the same spot in the source chunk is not an echo; it is handled as a new
            // source.
            if (existing.sourceCx == sourceCx && existing.sourceCz == sourceCz) continue;
            return true;
        }
        return false;
    }

    /** Encola un discard para el próximo tick. */
    private static void discardLater(Entity entity) {
        // Entities seen during ENTITY_LOAD are discarded at the start of the next tick rather than
        // while they load.
        DISCARD_QUEUE.add(entity);
    }

    private static void drainDiscardQueue() {
        Entity entity;
        while ((entity = DISCARD_QUEUE.poll()) != null) {
            // Entities already removed are skipped, so an entity queued twice is discarded once.
            if (!entity.isRemoved()) entity.discard();
        }
    }

    /** Difiere una tarea al próximo tick del servidor. */
    private static void runNextTick(Runnable task) { NEXT_TICK_TASKS.add(task); }

    /** Corre las tareas encoladas antes de empezar; las que se agregan mientras tanto esperan al siguiente tick. */
    private static void drainNextTickTasks() {
        // Only tasks present at entry run. Tasks added while draining wait for the next tick. A
        // failing task is logged and the rest still run.
        int budget = NEXT_TICK_TASKS.size();
        Runnable task;
        while (budget-- > 0 && (task = NEXT_TICK_TASKS.poll()) != null) {
            try { task.run(); } catch (Exception e) { LOGGER.error("[MirrorMod] Error in a deferred task", e); }
        }
    }

    private static void scheduleMirrorExplosion(PrimedTnt tnt, ServerLevel world) {
        long now = world.getServer().getTickCount();
        ResourceKey<Level> dimension = world.dimension();
        int sourceCx = tnt.chunkPosition().x();
        int sourceCz = tnt.chunkPosition().z();
        BlockPos block = tnt.blockPosition();
        int blockLocalX = Math.floorMod(block.getX(), 16);
        int blockLocalZ = Math.floorMod(block.getZ(), 16);
        // A TNT at the same local spot and chunk whose record has not exploded yet is already
        // scheduled. Any other TNT, including one after the record's explode tick, gets a new
        // record.
        for (PendingExplosion existing : PENDING_EXPLOSIONS) {
            if (existing.dimension != dimension || existing.blockLocalX != blockLocalX
                    || existing.blockY != block.getY() || existing.blockLocalZ != blockLocalZ) {
                continue;
            }
            if (existing.sourceCx != sourceCx || existing.sourceCz != sourceCz) continue;
            if (now >= existing.explodeTick) continue;
            // Misma TNT del mismo origen aún sin explotar: ya está agendada.
            return;
        }
        // A fuse of zero or less falls back to CFG.defaultTntFuse, so explodeTick is always later
        // than now when that setting is positive.
        int fuse = tnt.getFuse();
        if (fuse <= 0) fuse = CFG.defaultTntFuse;
        // The offset is the entity position minus the chunk corner. A TNT at x = -7.5 in chunk -1
        // gives -7.5 - (-16) = 8.5.
        PENDING_EXPLOSIONS.add(new PendingExplosion(dimension, sourceCx, sourceCz,
                tnt.getX() - (sourceCx << 4), tnt.getY(), tnt.getZ() - (sourceCz << 4),
                blockLocalX, block.getY(), blockLocalZ, now + fuse,
                now + fuse + CFG.tntLateChunkWindowTicks));
    }

    private static void runEntityPhase() {
        // Solo se recorren las tareas presentes al entrar; las reencoladas esperan al siguiente tick.
        long entitiesStart = System.nanoTime();
        // The scan limit is the count at entry, so tasks put back in this tick because their chunk
        // was not loaded are not retried until the next tick.
        int scanLimit = ENTITY_TASK_COUNT.get(); int scanned = 0;
        while (scanned < scanLimit && System.nanoTime() - entitiesStart < CFG.budgetEntitiesNanos()) {
            EntityTask task = ENTITY_TASK_QUEUE.poll();
            if (task == null) break;
            scanned++;
            ENTITY_TASK_COUNT.decrementAndGet();
            spawnMirroredEntity(task);
        }
    }

    private static void spawnMirroredEntity(EntityTask task) {
        ServerLevel world = task.world();
        long currentTick = world.getServer().getTickCount();
        DimChunkPos chunkKey = new DimChunkPos(world.dimension(), task.cx(), task.cz());
        // One key per source entity and destination chunk, shared by the queued and the spawned
        // registries.
        String mirrorKey = entityMirrorKey(task.sourceUuid(), world, task.cx(), task.cz());
        // A task older than maxEntityTaskAgeTicks is dropped and its queued key released, so a
        // later event can queue it again.
        if (currentTick - task.queuedTick() > CFG.maxEntityTaskAgeTicks) {
            QUEUED_ENTITY_MIRRORS.remove(mirrorKey);
            return;
        }
        if (!world.getChunkSource().hasChunk(task.cx(), task.cz())) {
            // Chunk destino sin cargar: se pide ticket y la tarea vuelve a la cola.
            acquireChunkTicket(chunkKey, world);
            // The task goes back to the queue with a fresh ticket, and its queued key stays held.
            QUEUED_ENTITY_MIRRORS.add(mirrorKey);
            ENTITY_TASK_QUEUE.add(task);
            ENTITY_TASK_COUNT.incrementAndGet();
            return;
        }

        double targetX = (task.cx() << 4) + task.localX();
        double targetZ = (task.cz() << 4) + task.localZ();
        // rememberSpawnedMirror returns false if a copy for this source and chunk was already
        // created, so the task ends without spawning.
        if (!rememberSpawnedMirror(mirrorKey)) {
            QUEUED_ENTITY_MIRRORS.remove(mirrorKey);
            return;
        }

        // On a null result both keys are released so a later event can try again.
        Entity duplicate = task.type().create(world, EntitySpawnReason.MOB_SUMMONED);
        if (duplicate == null) {
            SPAWNED_ENTITY_MIRRORS.remove(mirrorKey);
            QUEUED_ENTITY_MIRRORS.remove(mirrorKey);
            return;
        }
        CompoundTag source = task.nbt();
        if (source != null) {
            // Se conserva el NBT de la entidad pero sin identidad, tags, pasajeros, correa ni cerebro.
            CompoundTag copy = source.copy();
            // Identity, tags, passengers, leash and brain data are dropped, while the rest of the
            // saved data is kept.
            copy.remove("UUID");
            copy.remove("Tags");
            copy.remove("Passengers");
            copy.remove("Leash");
            copy.remove("Brain");
            // Pos, Motion and Rotation are replaced so the loaded data already puts the copy at
            // the target, at rest.
            ListTag posList = new ListTag();
            posList.add(DoubleTag.valueOf(targetX));
            posList.add(DoubleTag.valueOf(task.y()));
            posList.add(DoubleTag.valueOf(targetZ));
            copy.put("Pos", posList);
            ListTag motionList = new ListTag();
            motionList.add(DoubleTag.valueOf(0.0));
            motionList.add(DoubleTag.valueOf(0.0));
            motionList.add(DoubleTag.valueOf(0.0));
            copy.put("Motion", motionList);
            ListTag rotationList = new ListTag();
            rotationList.add(FloatTag.valueOf(task.yaw()));
            rotationList.add(FloatTag.valueOf(task.pitch()));
            copy.put("Rotation", rotationList);
            try {
                // If the data does not load, the copy still spawns with default data at the target
                // position.
                duplicate.load(TagValueInput.create(ProblemReporter.DISCARDING,
                        world.registryAccess(), copy));
            } catch (Exception e) {
                LOGGER.warn("[MirrorMod] Could not apply NBT to the mirrored entity: {}", e.toString());
            }
        }
        // The UUID field was removed from the data, so a random one is set explicitly before
        // spawning.
        duplicate.setUUID(UUID.randomUUID());
        duplicate.snapTo(targetX, task.y(), targetZ, task.yaw(), task.pitch());
        duplicate.setDeltaMovement(0.0, 0.0, 0.0);
        // With this tag, ENTITY_LOAD ignores the copy, and armor-stand removal can find it.
        duplicate.addTag("mirrored_copy");
        // A rejected spawn frees the spawned key for a retry. The queued key is released on every
        // path that reaches the end.
        if (!world.addFreshEntity(duplicate)) {
            duplicate.discard();
            SPAWNED_ENTITY_MIRRORS.remove(mirrorKey);
        }
        QUEUED_ENTITY_MIRRORS.remove(mirrorKey);
    }

    /**
     * Marca la posición local de una TNT recién encendida durante ignitedTntMarkTicks
     * y, si el template tenía TNT ahí, la pasa a aire.
     */
    private static void markTntIgnition(Entity entity, ServerLevel world) {
        BlockPos pos = entity.blockPosition();
        ResourceKey<Level> dimension = world.dimension();
        int localX = Math.floorMod(pos.getX(), 16), localZ = Math.floorMod(pos.getZ(), 16);
        LocalPos local = new LocalPos(dimension, localX, pos.getY(), localZ);
        // The mark lasts until now + ignitedTntMarkTicks. Until then processBlockChange ignores
        // air at this local position, so the TNT block vanishing on ignition is not copied as air.
        IGNITED_TNT_LOCALS.put(local, (long) world.getServer().getTickCount() + CFG.ignitedTntMarkTicks);
        BlockState template = CHUNK_TEMPLATE.get(local);
        // A template TNT becomes air without any writes queued to other chunks; the visuals and
        // the replay handle their copies. Pending non-air writes at this cell are purged right
        // after.
        if (template != null && template.is(Blocks.TNT)) {
            CHUNK_TEMPLATE.put(local, AIR_STATE);
            CHUNK_TEMPLATE_NBT.remove(local);
            markStateDirty();
        }
        // Se descartan también las escrituras pendientes en la misma celda.
        purgePendingBlockTasks(dimension, localX, pos.getY(), localZ);
    }

    /** Descarta tareas no-aire pendientes en una celda local. */
    private static void purgePendingBlockTasks(ResourceKey<Level> dimension, int localX,
                                               int y, int localZ) {
        // Wraps the single cell in a set and uses the bulk version.
        purgePendingBlockTasks(dimension, Set.of(new LocalPos(dimension, localX, y, localZ)));
    }

    /** Variante masiva: una sola pasada por la cola para todas las celdas. */
    private static void purgePendingBlockTasks(ResourceKey<Level> dimension,
                                               Set<LocalPos> locals) {
        // Each local cell is turned into the world position inside every queued chunk of the
        // dimension. Air tasks are kept, so crater carving survives a purge.
        if (locals.isEmpty()) return;
        for (Map.Entry<DimChunkPos, Map<BlockPos, BlockTask>> entry : PENDING_BLOCKS_BY_CHUNK.entrySet()) {
            DimChunkPos key = entry.getKey();
            if (key.dimension() != dimension) continue;
            Map<BlockPos, BlockTask> chunkTasks = entry.getValue();
            if (chunkTasks.isEmpty()) continue;
            for (LocalPos local : locals) {
                BlockPos pos = new BlockPos((key.cx() << 4) + local.x(), local.y(), (key.cz() << 4) + local.z());
                BlockTask stale = chunkTasks.get(pos);
                if (stale == null || stale.state().isAir()) continue;
                // Removes the task only if it is still the one read, and only then adjusts the
                // counter. The position stays in the order queue as a stale entry.
                if (chunkTasks.remove(pos, stale)) PENDING_BLOCK_TASKS.decrementAndGet();
            }
        }
    }

    /** Retira marcas de ignición y explosiones propias ya vencidas. */
    private static void expireTntGuards(long now) {
        // Ignition marks go once the tick reaches their end. Self-explosion records are kept for
        // selfExplosionMemoryTicks after the blast.
        IGNITED_TNT_LOCALS.entrySet().removeIf(entry -> now >= entry.getValue());
        SELF_EXPLODED_CHUNKS.entrySet().removeIf(entry -> now - entry.getValue() >= CFG.selfExplosionMemoryTicks);
    }

    private static void runJukeboxPhase() {
        // Las tareas cuyo chunk no está cargado se descartan.
        long jukeboxStart = System.nanoTime();
        // A dropped task for an unloaded chunk still reaches it later: when the chunk loads, the
        // template queues the jukebox cell and applyBlockTask reads the disc from the template.
        while (!JUKEBOX_TASK_QUEUE.isEmpty() && System.nanoTime() - jukeboxStart < CFG.budgetJukeboxNanos()) {
                    JukeboxTask task = JUKEBOX_TASK_QUEUE.poll();
                    if (task == null) break;
                    if (!task.world().getChunkSource().hasChunk(task.cx(), task.cz())) continue;
                    BlockPos mirrorPos = new BlockPos((task.cx() << 4) + task.localX(), task.y(), (task.cz() << 4) + task.localZ());
                    applyJukeboxRecord(task.world(), mirrorPos, task.record());
        }
    }

    private static void runSignPhase() {
        // The sign phase has no time budget. Each watch costs one NBT save and one comparison per
        // tick.
        if (SIGN_WATCH_LIST.isEmpty()) return;
        Iterator<Map.Entry<String, SignWatch>> it = SIGN_WATCH_LIST.entrySet().iterator();
        while (it.hasNext()) {
            SignWatch w = it.next().getValue();
            // The countdown runs even while the sign's chunk is unloaded.
            w.ticksLeft--;
            if (w.world.getChunkSource().hasChunk(w.pos.getX() >> 4, w.pos.getZ() >> 4)) {
                BlockEntity be = w.world.getBlockEntity(w.pos);
                // If the block there is no longer a sign, the watch ends at once.
                if (!(be instanceof SignBlockEntity)) { it.remove(); continue; }
                // The NBT is sanitized like the baseline, so only content changes count, not the
                // position fields.
                CompoundTag nbt = sanitizeBlockEntityNbt(be.saveWithFullMetadata(w.world.registryAccess()));
                if (!nbt.equals(w.lastNbt)) {
                    w.lastNbt = nbt;
                    mirrorSignText(w.world, w.pos, nbt);
                }
            }
            if (w.ticksLeft <= 0) it.remove();
        }
    }

    // =====================================================
    //  COMANDOS Y EVENTOS
    // =====================================================

    private void registerCommands() {
        // The void-world commands are registered on the same dispatcher. /mirrormod needs
        // game-master permission level.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            VoidWorlds.register(dispatcher);
            dispatcher.register(Commands.literal("mirrormod")
                    .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                    .then(Commands.literal("on")
                            .executes(context -> {
                                MIRRORING_ENABLED = true;
                                markStateDirty();
                                context.getSource().sendSuccess(() -> ModLang.text(context.getSource(),
                                        "mirrormod.command.mirror.on").withStyle(ChatFormatting.GREEN), true);
                                return 1;
                            }))
                    .then(Commands.literal("off")
                            .executes(context -> {
                                // Turning off stops replay. Visuals are removed and pending
                                // explosions dropped, while block and entity queues are kept. The
                                // dirty mark saves the Enabled flag.
                                MIRRORING_ENABLED = false;
                                // Se retiran las visuales antes de vaciar la lista de explosiones.
                                discardAllVisuals();
                                PENDING_EXPLOSIONS.clear();
                                markStateDirty();
                                context.getSource().sendSuccess(() -> ModLang.text(context.getSource(),
                                        "mirrormod.command.mirror.off").withStyle(ChatFormatting.YELLOW), true);
                                return 1;
                            }))
                    .then(Commands.literal("status")
                            .executes(context -> {
                                // The loaded-chunk count uses the dimension the command runs in.
                                // coveredNow adds up settled chunks over all pending explosions.
                                ResourceKey<Level> dimension = context.getSource().getLevel().dimension();
                                int coveredNow = 0;
                                for (PendingExplosion pending : PENDING_EXPLOSIONS) coveredNow += pending.done.size();
                                Component info = ModLang.text(context.getSource(), "mirrormod.command.mirror.status",
                                                ModLang.text(context.getSource(), MIRRORING_ENABLED
                                                        ? "mirrormod.command.mirror.status.enabled"
                                                        : "mirrormod.command.mirror.status.disabled")
                                                        .withStyle(MIRRORING_ENABLED
                                                                ? ChatFormatting.GREEN : ChatFormatting.RED),
                                                CHUNK_TEMPLATE.size(),
                                                PENDING_BLOCK_TASKS.get(), CHUNK_ORDER.size(),
                                                countLoadedChunks(dimension), PENDING_EXPLOSIONS.size(), coveredNow)
                                        .withStyle(ChatFormatting.GRAY);
                                context.getSource().sendSuccess(() -> info, false);
                                return 1;
                            }))
                    .then(Commands.literal("debug")
                            .executes(context -> {
                                // Toggles debug logging for this run only. The next server start
                                // resets it from the config.
                                DEBUG = !DEBUG;
                                boolean on = DEBUG;
                                context.getSource().sendSuccess(() -> ModLang.text(context.getSource(),
                                        on ? "mirrormod.command.mirror.debug.on"
                                                : "mirrormod.command.mirror.debug.off")
                                        .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.YELLOW), true);
                                return 1;
                            }))
                    .then(Commands.literal("clear")
                            .executes(context -> {
                                // The size is read before clearing so the message reports how many
                                // entries were removed. The loaded-chunk index and the enabled
                                // flag are kept.
                                int size = CHUNK_TEMPLATE.size();
                                clearTemplateAndQueues();
                                markStateDirty();
                                context.getSource().sendSuccess(() -> ModLang.text(context.getSource(),
                                        "mirrormod.command.mirror.clear", size).withStyle(ChatFormatting.GREEN), true);
                                return 1;
                            }))
            );
        });
    }

    private void registerChunkEvents() {
        // The index is updated before the mirrored-dimension check, so chunks stay tracked even
        // while mirroring is off. Every load of a mirrored chunk queues the whole template for it.
        ServerChunkEvents.CHUNK_LOAD.register((world, chunk, newChunk) -> {
            ChunkPos chunkPos = chunk.getPos();
            ResourceKey<Level> dimension = world.dimension();
            DimChunkPos dimChunkKey = new DimChunkPos(dimension, chunkPos.x(), chunkPos.z());
            LOADED_CHUNK_WORLDS.put(dimChunkKey, world);
            CHUNK_LOAD_TICKS.put(dimChunkKey, (long) world.getServer().getTickCount());

            if (!isMirroredDimension(world)) return;
            if (CHUNK_TEMPLATE.isEmpty()) return;

            enqueueTemplateForChunk(world, chunk, dimChunkKey);
        });

        // Pending block writes for the chunk are dropped and the counter adjusted. Its key stays
        // in CHUNK_ORDER, and runBlockPhase later finds no map for it and finishes it. Entity
        // tasks for the chunk are kept.
        ServerChunkEvents.CHUNK_UNLOAD.register((world, chunk) -> {
            ResourceKey<Level> dimension = world.dimension();
            DimChunkPos key = new DimChunkPos(dimension, chunk.getPos().x(), chunk.getPos().z());
            LOADED_CHUNK_WORLDS.remove(key);
            CHUNK_LOAD_TICKS.remove(key);
            // Se descarta el trabajo pendiente del chunk descargado.
            Map<BlockPos, BlockTask> removed = PENDING_BLOCKS_BY_CHUNK.remove(key);
            // The counter is lowered by the size of the removed map, keeping it equal to the sum
            // of all chunk maps.
            if (removed != null) PENDING_BLOCK_TASKS.addAndGet(-removed.size());
            PENDING_BLOCK_ORDER.remove(key);
            releaseChunkTicket(key);
            // Last-seen redstone states read in this chunk are dropped, and components placed from
            // it lose their source, so pollRedstoneComponents skips them until a new placement
            // records a source again.
            REDSTONE_LAST_STATE.keySet().removeIf(watchKey -> watchKey.cx() == key.cx() && watchKey.cz() == key.cz() && watchKey.local().dimension() == dimension);
            REDSTONE_SOURCES.entrySet().removeIf(entry -> entry.getValue().equals(key));
        });
    }

    private static void enqueueTemplateForChunk(ServerLevel world, LevelChunk chunk, DimChunkPos dimChunkKey) {
        // Queues every template entry of the dimension into one chunk, converting local positions
        // to world positions.
        ResourceKey<Level> dimension = dimChunkKey.dimension();
        int baseX = dimChunkKey.cx() << 4, baseZ = dimChunkKey.cz() << 4;
        for (Map.Entry<LocalPos, BlockState> entry : CHUNK_TEMPLATE.entrySet()) {
            LocalPos local = entry.getKey();
            if (local.dimension() != dimension) continue;
            if (world.isOutsideBuildHeight(local.y())) continue;
            BlockState state = entry.getValue();
            BlockPos worldPos = new BlockPos(baseX + local.x(), local.y(), baseZ + local.z());
            CompoundTag templateNbt = CHUNK_TEMPLATE_NBT.get(local);
            // Las celdas que ya coinciden (sin NBT ni tocadiscos) no se encolan.
            if (chunk != null && templateNbt == null && !(state.getBlock() instanceof JukeboxBlock)) {
                // Cells that already match are skipped. When chunk is null, as for chunks
                // applyTemplateToLoadedChunks cannot get right away, every entry is queued.
                if (chunk.getBlockState(worldPos) == state) continue;
            }
            enqueueBlockTask(dimChunkKey, new BlockTask(world, worldPos, state, templateNbt));
        }
    }

    /**
     * Aplica el template a los chunks ya registrados en LOADED_CHUNK_WORLDS, sin
     * forzar su carga.
     */
    private static void applyTemplateToLoadedChunks() {
        // Chunks whose world is excluded by isMirroredDimension are skipped. getChunkNow may
        // return null, and then every template entry is queued for that chunk.
        if (CHUNK_TEMPLATE.isEmpty()) return;
        for (Map.Entry<DimChunkPos, ServerLevel> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            ServerLevel world = entry.getValue();
            if (!isMirroredDimension(world)) continue;
            DimChunkPos key = entry.getKey();
            enqueueTemplateForChunk(world, world.getChunkSource().getChunkNow(key.cx(), key.cz()), key);
        }
    }

    private void registerBlockEvents() {
        // Al romper un bloque se captura el entorno ahora y se compara en el próximo tick.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
            // Every path returns true, so the break is never cancelled. Breaks made while the mod
            // is writing are ignored.
            if (world.isClientSide() || IS_MIRRORING.get()) return true;
            if (!(world instanceof ServerLevel serverWorld)) return true;
            if (!isMirroredDimension(serverWorld)) return true;

            dbg("break: {} ({})", pos, state.getBlock().getClass().getSimpleName());
            // The state is captured before the block goes, and the next tick compares the cell and
            // its six neighbours and records each cell that changed.
            scheduleNeighbourDiff(serverWorld, pos);
            return true;
        });

        // Uso de bloques con ítems que modifican el mundo: se compara el entorno en el
        // próximo tick y se siguen carteles, fluidos y tocadiscos.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // Every path returns PASS, so the use is never consumed and vanilla handles it
            // normally.
            if (world.isClientSide()) return InteractionResult.PASS;
            if (IS_MIRRORING.get()) { dbg("use: rejected, IS_MIRRORING is set"); return InteractionResult.PASS; }
            if (!(world instanceof ServerLevel serverWorld)) { dbg("use: rejected, level is not a ServerLevel ({})", world.getClass().getName()); return InteractionResult.PASS; }
            if (!isMirroredDimension(serverWorld)) { dbg("use: rejected, dimension is not mirrored (enabled={}, dimension={})", MIRRORING_ENABLED, serverWorld.dimension().identifier()); return InteractionResult.PASS; }

            ItemStack stack = player.getItemInHand(hand);
            BlockPos clickedPos = hitResult.getBlockPos();
            Direction side = hitResult.getDirection();
            BlockState clickedState = serverWorld.getBlockState(clickedPos);
            Item item = stack.getItem();

            // Celda donde actúa el ítem
            BlockPos finalPos = clickedPos.relative(side);
            // The item acts on the clicked cell itself when it is liquid, replaceable, or when
            // bone meal is used; otherwise it acts on the cell next to the clicked face.
            if (clickedState.liquid() || clickedState.canBeReplaced() || item instanceof BoneMealItem) {
                finalPos = clickedPos;
            }
            // Ítems que modifican el mundo.
            boolean isModifier = (item instanceof BlockItem) || (item instanceof BucketItem) || (item instanceof HoeItem)
                    || (item instanceof ShovelItem) || (item instanceof BoneMealItem) || (item instanceof AxeItem) 
                    || (item instanceof ShearsItem) || (item instanceof FlintAndSteelItem);

            // Repetidores y comparadores cambian de estado al usarlos
            Block clickedBlock = clickedState.getBlock();
            // Clicking these with any item changes their state in place, so the diff is centred on
            // the clicked cell.
            boolean isRedstoneInteractable = clickedBlock == Blocks.REPEATER || clickedBlock == Blocks.COMPARATOR;
            dbg("use: held {} ({}), clicked {} ({}), side {}, target {}, isModifier={}",
                    stack, item.getClass().getSimpleName(), clickedPos, clickedBlock.getClass().getSimpleName(), side, finalPos, isModifier);
            if (isModifier || isRedstoneInteractable) {
                BlockPos posToWatch = isRedstoneInteractable ? clickedPos : finalPos;
                scheduleNeighbourDiff(serverWorld, posToWatch);

                // The poured fluid is searched for next tick by runFluidPlacementPhase, which also
                // starts a flow watch.
                if (isModifier && (item instanceof BucketItem)) {
                    // El fluido vertido se busca en el próximo tick alrededor de ambas celdas.
                    FLUID_PLACEMENT_QUEUE.add(new FluidPlacementTask(serverWorld, clickedPos.immutable(),
                            posToWatch.immutable(), side));
                }
                // Si lo colocado resulta ser un cartel, se sigue su texto.
                runNextTick(() -> {
                    // Runs next tick. If the watched cell now holds a sign, its text is followed.
                    BlockState actual = serverWorld.getBlockState(posToWatch);
                    if (actual.getBlock() instanceof SignBlock) watchSign(serverWorld, posToWatch);
                });
            }
            // Holding a block item counts as a modifier, so in that case a sign is only watched
            // through the next-tick check above.
            if (!isModifier && clickedState.getBlock() instanceof SignBlock) {
                // Editar un cartel no cambia su bloque: se sigue su texto.
                watchSign(serverWorld, clickedPos);
            }
            // The disc is read one tick later, after vanilla has inserted or ejected it.
            if (clickedState.getBlock() instanceof JukeboxBlock) {
                runNextTick(() -> mirrorJukebox(serverWorld, clickedPos));
            }

            return InteractionResult.PASS;
        });
    }

    /**
     * Captura ahora el estado de la celda y sus seis vecinos y, en el próximo tick,
     * replica las que cambiaron.
     */
    private static void scheduleNeighbourDiff(ServerLevel world, BlockPos pos) {
        // Seven entries: the cell and its six neighbours, keyed by immutable positions.
        Map<BlockPos, BlockState> oldStates = new HashMap<>();
        BlockPos immutable = pos.immutable();
        oldStates.put(immutable, world.getBlockState(immutable));
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = immutable.relative(direction);
            oldStates.put(neighborPos, world.getBlockState(neighborPos));
        }
        dbg("diff: captured {} positions around {}", oldStates.size(), immutable);
        // Compared with equals next tick. Each changed cell goes through processBlockChange, which
        // applies its own dimension and template checks.
        runNextTick(() -> {
            int changed = 0;
            for (Map.Entry<BlockPos, BlockState> entry : oldStates.entrySet()) {
                BlockPos checkPos = entry.getKey();
                BlockState oldState = entry.getValue();
                BlockState actualState = world.getBlockState(checkPos);
                if (!oldState.equals(actualState)) {
                    changed++;
                    dbg("diff: {} was {}, now {}", checkPos, oldState.getBlock().getClass().getSimpleName(), actualState.getBlock().getClass().getSimpleName());
                    processBlockChange(world, checkPos, actualState);
                }
            }
            if (changed == 0) dbg("diff: no changes found around {}", immutable);
        });
    }

    /**
     * Busca el fluido vertido por un cubo alrededor de la celda pulsada y la de
     * destino, lo replica y arranca su seguimiento (hasta 16 tareas por tick).
     */
    private static void runFluidPlacementPhase() {
        // processed++ < 16 lets at most 16 tasks run per tick; the rest wait.
        int processed = 0;
        FluidPlacementTask task;
        while (processed++ < 16 && (task = FLUID_PLACEMENT_QUEUE.poll()) != null) {
            ServerLevel world = task.world();
            BlockPos clicked = task.clickedPos();
            BlockPos target = task.targetPos();
            Direction side = task.side();
            // Six candidate cells around the click. A set skips duplicates, for example when the
            // target equals clicked.relative(side).
            BlockPos[] candidates = new BlockPos[] {
                    clicked, target, clicked.relative(side), clicked.relative(side.getOpposite()),
                    target.relative(Direction.UP), target.relative(Direction.DOWN)
            };
            Set<BlockPos> unique = new HashSet<>();
            for (BlockPos candidate : candidates) {
                if (!unique.add(candidate)) continue;
                BlockState actual = world.getBlockState(candidate);
                // Only water or lava blocks found at a candidate are recorded and watched.
                if (actual.getBlock() == Blocks.WATER || actual.getBlock() == Blocks.LAVA) {
                    processBlockChange(world, candidate, actual);
                    startFluidWatch(world, candidate);
                }
            }
        }
    }

    /** Arranca un seguimiento de fluido salvo que otro ya cubra la posición. */
    private static void startFluidWatch(ServerLevel world, BlockPos pos) {
        // Only starts when the cell still holds water or lava.
        BlockState pouredState = world.getBlockState(pos);
        if (pouredState.getBlock() != Blocks.WATER && pouredState.getBlock() != Blocks.LAVA) return;
        ResourceKey<Level> dimension = world.dimension();
        // A cell that another watch in the same dimension already has as origin, confirmed or
        // queued does not start a second watch.
        for (FluidFlowWatch existing : FLUID_WATCH_LIST) {
            if (existing.dimension == dimension && (existing.origin.equals(pos)
                    || existing.confirmed.contains(pos) || existing.queued.contains(pos))) return;
        }
        FLUID_WATCH_LIST.add(new FluidFlowWatch(world, pos, CFG.fluidWatchTicks));
    }

    private void registerEntityEvents() {
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // Entities loaded while the mod is writing are never sources. Primed TNT among them is
            // tagged and discarded unless it is a visual.
            if (IS_MIRRORING.get()) {
                // TNT creada por el propio mod (salvo las visuales): se marca como copia y se descarta.
                if (entity instanceof PrimedTnt) {
                    // Visuals are kept only while the mod itself creates them.
                    if (entity.entityTags().contains("mirrored_visual")) return;
                    entity.addTag("mirrored_copy");
                    discardLater(entity);
                }
                return;
            }

            // Una visual que se vuelve a cargar fuera del mod se descarta.
            if (entity instanceof PrimedTnt && entity.entityTags().contains("mirrored_visual")) {
                discardLater(entity);
                return;
            }
            // Copies and known originals are not processed a second time.
            if (entity.entityTags().contains("mirrored_copy")
                    || entity.entityTags().contains("mirrored_source")) return;
            if (!isMirroredDimension(world)) return;
            // While the template is empty, no entity is mirrored, TNT included; recording starts
            // with the first block change.
            if (CHUNK_TEMPLATE.isEmpty()) return;

            if (entity instanceof PrimedTnt tnt) {
                // TNT generada por una explosión espejo o eco de una pendiente: no es un origen.
                if (isInsideMirrorTntExplosion(entity, world) || isMirrorEcho(tnt, world)) {
                    // TNT born from a mirror blast in the same tick, or echoing a pending
                    // explosion, is marked as a copy and removed.
                    entity.addTag("mirrored_copy");
                    discardLater(entity);
                    return;
                }
                // The source tag shields the original from discardPrimedTnt. Ignition is marked
                // before scheduling so the TNT block turning into air is not recorded.
                entity.addTag("mirrored_source");
                markTntIgnition(entity, world);
                scheduleMirrorExplosion(tnt, world);
                return;
            }

            // Armor stands are always mirrored once, when they load.
            if (entity instanceof ArmorStand) {
                entity.addTag("mirrored_source");
                queueEntityMirror(entity, world);
                return;
            }

            if (entity instanceof Mob) {
                // Solo se replican mobs de un spawner cercano que no sea a su vez una copia.
                BlockPos spawnerPos = findNearbySpawner(world, entity.blockPosition());
                // Only mobs near a spawner are mirrored, and not if that spawner is itself a
                // mirror.
                if (spawnerPos == null) return;
                if (MIRRORED_SPAWNER_POSITIONS.contains(spawnerKey(world, spawnerPos))) return;
                entity.addTag("mirrored_source");
                queueEntityMirror(entity, world);
            }
        });

        // Al matar o descartar un armor stand original se retiran sus copias.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            // Only armor-stand originals that were killed or discarded remove their copies;
            // unloading with the chunk does not.
            if (IS_MIRRORING.get()) return;
            if (!(entity instanceof ArmorStand)) return;
            if (!isMirroredDimension(world)) return;

            Entity.RemovalReason reason = entity.getRemovalReason();
            if (reason != Entity.RemovalReason.KILLED && reason != Entity.RemovalReason.DISCARDED) return;

            mirrorArmorStandRemoval(entity, world);
        });
    }

    private static BlockPos findNearbySpawner(ServerLevel world, BlockPos entityPos) {
        // Searches the block entities of the 3x3 chunks around the entity. The first spawner
        // within 5 blocks horizontally and 3 vertically is returned, in map iteration order.
        int cx = entityPos.getX() >> 4;
        int cz = entityPos.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                LevelChunk chunk = world.getChunkSource().getChunkNow(cx + dx, cz + dz);
                if (chunk == null) continue;

                for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
                    if (!(entry.getValue() instanceof SpawnerBlockEntity)) continue;
                    BlockPos spawnerPos = entry.getKey();
                    if (Math.abs(spawnerPos.getX() - entityPos.getX()) <= 5
                            && Math.abs(spawnerPos.getY() - entityPos.getY()) <= 3
                            && Math.abs(spawnerPos.getZ() - entityPos.getZ()) <= 5) {
                        return spawnerPos.immutable();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Llamado al estallar un PrimedTnt. Si es un origen, captura el snapshot previo
     * a la explosión; si es una copia, registra la explosión propia de su chunk.
     */
    public static void onSourceTntExplode(PrimedTnt source) {
        // Called with the exploding PrimedTnt. Entities in a client level are ignored.
        if (source == null) return;
        if (!(source.level() instanceof ServerLevel serverWorld)) return;
        DimChunkPos chunkKey = new DimChunkPos(
                serverWorld.dimension(), source.chunkPosition().x(), source.chunkPosition().z());
        long now = serverWorld.getServer().getTickCount();
        // An original provides the pre-blast snapshot for its pending record.
        if (source.entityTags().contains("mirrored_source")) {
            captureSourceSnapshot(serverWorld, source, chunkKey, now);
            return;
        }
        // Untagged TNT is ignored.
        if (!source.entityTags().contains("mirrored_copy")) return;
        // Records the copy's blast for the replay and sync checks, and marks this chunk and tick
        // so TNT loading in the same tick within one chunk is treated as a product of it.
        SELF_EXPLODED_CHUNKS.put(chunkKey, now);
        mirrorExplodingChunk = chunkKey;
        mirrorExplodingTick = now;
    }

    /**
     * Asocia el snapshot a la explosión pendiente del mismo chunk o, si no hay,
     * de un chunk vecino.
     */
    private static void captureSourceSnapshot(ServerLevel world, PrimedTnt source,
                                               DimChunkPos chunkKey, long now) {
        // The exact chunk is tried first, then neighbours. A primed TNT can move into an adjacent
        // chunk before it explodes.
        PendingExplosion match = findSourcePending(chunkKey, now, 0);
        if (match == null) match = findSourcePending(chunkKey, now, 1);
        if (match == null) return;
        match.snapshotChunk = chunkKey;
        match.snapshotSolid = snapshotSolidAround(world, source.blockPosition());
        match.sourceExplodedTick = now;
    }

    /**
     * Returns the first record in list order that is in the same dimension and within the radius,
     * not yet synced, and whose window (explodeTick - selfExplosionMatchTicks to expireTick)
     * includes now.
     */
    private static PendingExplosion findSourcePending(DimChunkPos chunkKey, long now, int radius) {
        for (PendingExplosion pending : PENDING_EXPLOSIONS) {
            if (pending.dimension != chunkKey.dimension()) continue;
            if (Math.abs(pending.sourceCx - chunkKey.cx()) > radius) continue;
            if (Math.abs(pending.sourceCz - chunkKey.cz()) > radius) continue;
            if (pending.templateSyncTick >= 0) continue; // ya sincronizada
            if (now > pending.expireTick) continue;      // ventana cerrada
            if (now < pending.explodeTick - CFG.selfExplosionMatchTicks) continue;
            return pending;
        }
        return null;
    }

    /** ¿La entidad aparece en el mismo tick y a un chunk o menos de una explosión espejo? */
    private static boolean isInsideMirrorTntExplosion(Entity entity, ServerLevel world) {
        // True only during the tick in which the last copy exploded, for entities within one chunk
        // of it on both axes.
        DimChunkPos exploding = mirrorExplodingChunk;
        if (exploding == null) return false;
        if (mirrorExplodingTick != world.getServer().getTickCount()) return false;
        if (exploding.dimension() != world.dimension()) return false;
        return Math.abs(entity.chunkPosition().x() - exploding.cx()) <= 1
                && Math.abs(entity.chunkPosition().z() - exploding.cz()) <= 1;
    }

    /**
     * Encola copias de la entidad en los chunks cargados de su dimensión, del más
     * cercano al más lejano, con tope por evento y por cola.
     */
    private static void queueEntityMirror(Entity entity, ServerLevel world) {
        // The saved data is captured once and shared by all tasks; each spawn works on its own
        // copy of it.
        ResourceKey<Level> dimension = world.dimension();
        int centerChunkX = entity.chunkPosition().x();
        int centerChunkZ = entity.chunkPosition().z();
        double localX = entity.getX() - (centerChunkX << 4);
        double localZ = entity.getZ() - (centerChunkZ << 4);
        double y = entity.getY();
        float yaw = entity.getYRot();
        float pitch = entity.getXRot();

        CompoundTag nbt = null;
        try {
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, world.registryAccess());
            if (entity.save(out)) nbt = out.buildResult();
        } catch (Exception e) {
            LOGGER.warn("[MirrorMod] Could not capture entity NBT: {}", e.toString());
        }
        long queuedTick = world.getServer().getTickCount();
        UUID sourceUuid = entity.getUUID();

        // Every indexed chunk in the dimension except the source chunk is a target.
        List<Map.Entry<DimChunkPos, ServerLevel>> targets = new ArrayList<>();
        for (Map.Entry<DimChunkPos, ServerLevel> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos chunkKey = entry.getKey();
            if (chunkKey.dimension() != dimension) continue;
            if (chunkKey.cx() == centerChunkX && chunkKey.cz() == centerChunkZ) continue;
            targets.add(entry);
        }
        // Nearest first by squared chunk distance: an offset of (2, 2) gives 8 and comes before
        // (3, 4) with 25. Products are taken as long.
        targets.sort(Comparator.comparingLong(target -> {
            long dx = target.getKey().cx() - centerChunkX;
            long dz = target.getKey().cz() - centerChunkZ;
            return dx * dx + dz * dz;
        }));
        int queued = 0;
        for (Map.Entry<DimChunkPos, ServerLevel> entry : targets) {
            DimChunkPos chunkKey = entry.getKey();
            // Only the nearest maxMirrorChunksPerEntityEvent chunks get a copy for one event.
            if (queued >= CFG.maxMirrorChunksPerEntityEvent) {
                if (warnDue("entity_chunk_cap"))
                    LOGGER.warn("[MirrorMod] Too many loaded chunks: entity copies are limited to {} chunks per event.", CFG.maxMirrorChunksPerEntityEvent);
                break;
            }
            // At maxEntityTasks the remaining targets are skipped for this event.
            if (ENTITY_TASK_COUNT.get() < CFG.maxEntityTasks) {
                // Copias ya creadas o ya encoladas no se vuelven a encolar.
                String mirrorKey = entityMirrorKey(sourceUuid, entry.getValue(), chunkKey.cx(), chunkKey.cz());
                // Targets that already have a copy or a queued task are skipped without counting
                // toward the per-event cap.
                if (SPAWNED_ENTITY_MIRRORS.contains(mirrorKey)
                        || !QUEUED_ENTITY_MIRRORS.add(mirrorKey)) continue;
                EntityTask task = new EntityTask(entry.getValue(), chunkKey.cx(), chunkKey.cz(), localX, y, localZ,
                        yaw, pitch, entity.getType(), nbt, sourceUuid, queuedTick);
                ENTITY_TASK_QUEUE.add(task);
                // The ticket is requested when queuing, so the destination may be loaded by the
                // time the task runs.
                acquireChunkTicket(chunkKey, entry.getValue());
                ENTITY_TASK_COUNT.incrementAndGet();
                queued++;
            } else {
                if (warnDue("entity_queue_cap"))
                    LOGGER.warn("[MirrorMod] The entity queue overflowed, some copies were skipped.");
                break;
            }
        }
    }

    private static String entityMirrorKey(UUID sourceUuid, ServerLevel world, int cx, int cz) {
        return sourceUuid + "@" + world.dimension().identifier() + "@" + cx + "," + cz;
    }

    private static void mirrorArmorStandRemoval(Entity entity, ServerLevel world) {
        // Removing a copy never removes other copies.
        if (entity.entityTags().contains("mirrored_copy")) return;

        ResourceKey<Level> dimension = world.dimension();
        int centerChunkX = entity.chunkPosition().x();
        int centerChunkZ = entity.chunkPosition().z();
        double localX = entity.getX() - (centerChunkX << 4);
        double localZ = entity.getZ() - (centerChunkZ << 4);
        double y = entity.getY();
        int processed = 0;

        for (Map.Entry<DimChunkPos, ServerLevel> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos chunkKey = entry.getKey();
            if (chunkKey.dimension() != dimension) continue;
            if (chunkKey.cx() == centerChunkX && chunkKey.cz() == centerChunkZ) continue;
            // Only chunks actually searched count toward the cap; chunks not in memory are passed
            // over.
            if (processed >= CFG.maxMirrorChunksPerEntityEvent) break;

            ServerLevel chunkWorld = entry.getValue();
            if (!chunkWorld.getChunkSource().hasChunk(chunkKey.cx(), chunkKey.cz())) continue;

            processed++;
            double targetX = (chunkKey.cx() << 4) + localX;
            double targetZ = (chunkKey.cz() << 4) + localZ;
            // A 1.2-block square from y - 0.6 up to y + 2.6 around the mirrored position. Every
            // armor stand tagged mirrored_copy inside is discarded.
            AABB searchBox = new AABB(targetX - 0.6, y - 0.6, targetZ - 0.6, targetX + 0.6, y + 2.6, targetZ + 0.6);
            for (ArmorStand copy : chunkWorld.getEntities(EntityTypes.ARMOR_STAND, searchBox,
                    e -> e.entityTags().contains("mirrored_copy"))) {
                copy.discard();
            }
        }
    }

    // =====================================================
    //  CAMBIOS DE BLOQUE -> TEMPLATE -> COLA
    // =====================================================

    /** Punto de entrada para cambios de bloque detectados fuera de los eventos del jugador. */
    public static void mirrorExternalBlockChange(ServerLevel world, BlockPos pos, BlockState newState) {
        // Public entry for block changes found outside the player events. It adds null checks, the
        // reentrancy guard and the filter for blocks that change on their own.
        if (world == null || pos == null || newState == null) return;
        if (world.isClientSide() || IS_MIRRORING.get()) return;
        if (isSelfDrivenBlock(newState.getBlock())) return;
        if (!isMirroredDimension(world)) return;
        processBlockChange(world, pos, newState);
    }

    private static boolean isSelfDrivenBlock(Block block) {
        // Fire, ice, snow, portals, fluids and plant-like blocks are filtered only on the external
        // path; the player and fluid-watch paths call processBlockChange directly.
        return block == Blocks.FIRE || block == Blocks.SOUL_FIRE || block == Blocks.SNOW ||
                block == Blocks.ICE || block == Blocks.FROSTED_ICE || block == Blocks.NETHER_PORTAL ||
                block == Blocks.END_PORTAL || block == Blocks.MOVING_PISTON ||
                block == Blocks.WATER || block == Blocks.LAVA ||
                block instanceof VegetationBlock ||
                block instanceof LeavesBlock || block instanceof CropBlock ||
                block instanceof SaplingBlock || block instanceof MushroomBlock ||
                block instanceof SpreadingSnowyBlock;
    }

    private static void processBlockChange(ServerLevel world, BlockPos pos, BlockState newState) {
        // Records the new state in the template, then queues it for every other indexed chunk of
        // the dimension.
        if (!isMirroredDimension(world)) { dbg("process {}: rejected, dimension is not mirrored", pos); return; }
        if (VoidWorlds.isSyntheticPlatform(world, pos)) { dbg("process {}: rejected, voidworld service platform", pos); return; }
        Block block = newState.getBlock();
        if (block == Blocks.MOVING_PISTON) return;
        // Nether portal blocks are never recorded.
        if (isPortalIgnition(newState)) return;

        // Example: pos (-17, 70, 33) gives local (15, 70, 1) in chunk (-2, 2), since >> 4 and
        // floorMod both round toward negative infinity.
        int localX = Math.floorMod(pos.getX(), 16);
        int localZ = Math.floorMod(pos.getZ(), 16);
        int y = pos.getY();
        ResourceKey<Level> dimension = world.dimension();
        LocalPos local = new LocalPos(dimension, localX, y, localZ);
        BlockState previous = CHUNK_TEMPLATE.get(local);

        // El paso a aire de una TNT recién encendida no se replica.
        if (newState.isAir()) {
            // A cell turning into air is ignored while its ignition mark lasts, or while a
            // template TNT there has a primed TNT in the cell.
            Long ignitedUntil = IGNITED_TNT_LOCALS.get(local);
            if (ignitedUntil != null && world.getServer().getTickCount() < ignitedUntil) return;
            if (previous != null && previous.is(Blocks.TNT) && hasPrimedTntAt(world, pos)) return;
        }

        if (previous != null) {
            // No change to the template; nothing is queued.
            if (previous.equals(newState)) return;
            // Abrir/cerrar puertas, trampillas, vallas, botones y palancas no se replica.
            if (isTogglingExcludedInteractable(previous, newState)) return;
        } else if (CHUNK_TEMPLATE.size() >= CFG.maxTemplateEntries) {
            // The cap only blocks new local positions; known positions are still updated.
            if (warnDue("template_cap"))
                LOGGER.warn("[MirrorMod] Template limit reached ({} entries). New blocks are no longer stored. Clear it with: /mirrormod clear",
                        CFG.maxTemplateEntries);
            return;
        }

        // The template write comes before the fan-out, so chunks loading meanwhile get the new
        // state from it.
        CHUNK_TEMPLATE.put(local, newState);
        // Sign data is taken from the source now. Any other block clears data stored at that cell.
        if (block instanceof SignBlock) {
            BlockEntity sourceEntity = world.getBlockEntity(pos);
            if (sourceEntity instanceof SignBlockEntity) {
                CHUNK_TEMPLATE_NBT.put(local,
                        sanitizeBlockEntityNbt(sourceEntity.saveWithFullMetadata(world.registryAccess())));
            }
        } else {
            CHUNK_TEMPLATE_NBT.remove(local);
        }
        if (!(block instanceof JukeboxBlock)) CHUNK_TEMPLATE_JUKEBOX.remove(local);

        // The chunk where a redstone component was placed becomes the one it is read from.
        // Replacing it with another block ends its watch.
        if (isWatchedRedstoneBlock(block)) {
            REDSTONE_SOURCES.put(local, new DimChunkPos(dimension, pos.getX() >> 4, pos.getZ() >> 4)); REDSTONE_TEMPLATE.add(local);
        } else if (REDSTONE_TEMPLATE.remove(local)) {
            REDSTONE_LAST_STATE.keySet().removeIf(watchKey -> watchKey.local().equals(local)); REDSTONE_SOURCES.remove(local);
        }
        markStateDirty();

        // Fan-out to every indexed chunk of the dimension except the source, each with the
        // template's block-entity data.
        CompoundTag templateNbt = CHUNK_TEMPLATE_NBT.get(local);
        int centerChunkX = pos.getX() >> 4;
        int centerChunkZ = pos.getZ() >> 4;
        int queued = 0;
        int skippedDimension = 0;
        for (Map.Entry<DimChunkPos, ServerLevel> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos chunkKey = entry.getKey();
            if (chunkKey.dimension() != dimension) { skippedDimension++; continue; }
            if (chunkKey.cx() == centerChunkX && chunkKey.cz() == centerChunkZ) continue;
            ServerLevel chunkWorld = entry.getValue();
            BlockPos mirrorPos = new BlockPos((chunkKey.cx() << 4) + localX, y, (chunkKey.cz() << 4) + localZ);
            enqueueBlockTask(chunkKey, new BlockTask(chunkWorld, mirrorPos, newState, templateNbt));
            queued++;
        }

        dbg("process {}: template entries {}, known chunks {}, tasks queued {}, skipped by dimension {}",
                pos, CHUNK_TEMPLATE.size(), LOADED_CHUNK_WORLDS.size(), queued, skippedDimension);
    }

    /** Encola el estado en la posición local de todos los chunks cargados de la dimensión, salvo el central. */
    private static void enqueueChunkUpdates(ResourceKey<Level> dimension, int centerChunkX, int centerChunkZ,
                                            LocalPos local, BlockState state) {
        // Same fan-out as processBlockChange but without block-entity data. The redstone poll uses
        // it after the template was already updated.
        for (Map.Entry<DimChunkPos, ServerLevel> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos chunkKey = entry.getKey();
            if (chunkKey.dimension() != dimension) continue;
            if (chunkKey.cx() == centerChunkX && chunkKey.cz() == centerChunkZ) continue;
            BlockPos mirrorPos = new BlockPos((chunkKey.cx() << 4) + local.x(), local.y(),
                    (chunkKey.cz() << 4) + local.z());
            enqueueBlockTask(chunkKey, new BlockTask(entry.getValue(), mirrorPos, state, null));
        }
    }

    /**
     * Encola una tarea de bloque; por posición gana la última escritura y el orden
     * FIFO se conserva entre posiciones distintas.
     */
    private static void enqueueBlockTask(DimChunkPos key, BlockTask task) {
        // At the global cap, new writes are dropped, including replacements for positions already
        // queued.
        if (PENDING_BLOCK_TASKS.get() >= CFG.maxPendingBlockTasks) {
            if (warnDue("pending_cap"))
                LOGGER.warn("[MirrorMod] The block queue overflowed ({}). Some changes were skipped.", CFG.maxPendingBlockTasks);
            return;
        }
        Map<BlockPos, BlockTask> chunkTasks = PENDING_BLOCKS_BY_CHUNK.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        BlockPos taskPos = task.pos().immutable();
        // Replacing a queued task does not change the counter or the order; only a new position
        // adds both.
        BlockTask previousTask = chunkTasks.put(taskPos, task);
        if (previousTask == null) {
            PENDING_BLOCK_ORDER.computeIfAbsent(key, k -> new ConcurrentLinkedQueue<>()).add(taskPos);
            PENDING_BLOCK_TASKS.incrementAndGet();
        }
        // A chunk enters the round robin only if it is not already in it.
        if (QUEUED_CHUNK_KEYS.add(key)) CHUNK_ORDER.add(key);
    }

    /** Retira el chunk de la cabeza de la cola, descarta su trabajo restante y libera su ticket. */
    private static void finishChunk(DimChunkPos key) {
        // Called only after peeking key, so poll removes that same key. Writes left for the chunk
        // are dropped and its ticket released.
        CHUNK_ORDER.poll();
        QUEUED_CHUNK_KEYS.remove(key);
        Map<BlockPos, BlockTask> removed = PENDING_BLOCKS_BY_CHUNK.remove(key);
        if (removed != null) PENDING_BLOCK_TASKS.addAndGet(-removed.size());
        PENDING_BLOCK_ORDER.remove(key);
        releaseChunkTicket(key);
    }

    private static void acquireChunkTicket(DimChunkPos key, ServerLevel world) {
        ChunkPos pos = new ChunkPos(key.cx(), key.cz());
        // The ticket loads the chunk in the background; the block and entity phases retry it on
        // later ticks.
        world.getChunkSource().addTicketWithRadius(MIRROR_TICKET, pos, TICKET_RADIUS);
        TICKETED_CHUNKS.put(key, world);
    }

    private static void releaseChunkTicket(DimChunkPos key) {
        // Chunks without a recorded ticket are ignored.
        ServerLevel world = TICKETED_CHUNKS.remove(key);
        if (world == null) return;
        ChunkPos pos = new ChunkPos(key.cx(), key.cz());
        world.getChunkSource().removeTicketWithRadius(MIRROR_TICKET, pos, TICKET_RADIUS);
    }

    private static boolean rememberSpawnedMirror(String mirrorKey) {
        // At maxSpawnedMirrorKeys the whole set is emptied before adding. Returns false when the
        // key was already present.
        if (SPAWNED_ENTITY_MIRRORS.size() >= CFG.maxSpawnedMirrorKeys) {
            SPAWNED_ENTITY_MIRRORS.clear();
            if (warnDue("mirror_keys"))
                LOGGER.warn("[MirrorMod] The spawned-copy registry overflowed and was cleared.");
        }
        return SPAWNED_ENTITY_MIRRORS.add(mirrorKey);
    }

    // =====================================================
    //  CARTELES Y TOCADISCOS
    // =====================================================

    /** Empieza (o reinicia) el seguimiento del texto de un cartel durante signWatchTicks. */
    private static void watchSign(ServerLevel world, BlockPos pos) {
        // The baseline NBT is taken now, so only later edits count. With no block entity it starts
        // as an empty tag, so the first sign read differs and is mirrored.
        String key = world.dimension().identifier() + "@" + pos.asLong();
        BlockEntity be = world.getBlockEntity(pos);
        CompoundTag initialNbt = be != null ? sanitizeBlockEntityNbt(be.saveWithFullMetadata(world.registryAccess())) : new CompoundTag();
        SIGN_WATCH_LIST.put(key, new SignWatch(world, pos.immutable(), initialNbt, CFG.signWatchTicks));
    }

    /** Guarda el texto del cartel en el template y lo aplica a los carteles espejo cargados. */
    private static void mirrorSignText(ServerLevel world, BlockPos pos, CompoundTag nbt) {
        int localX = Math.floorMod(pos.getX(), 16), localZ = Math.floorMod(pos.getZ(), 16);
        int y = pos.getY();
        ResourceKey<Level> dimension = world.dimension();
        LocalPos templateKey = new LocalPos(dimension, localX, y, localZ);
        // The text always replaces the stored NBT. The block state is added only when the cell has
        // no entry yet.
        CHUNK_TEMPLATE_NBT.put(templateKey, nbt);
        CHUNK_TEMPLATE.putIfAbsent(templateKey, world.getBlockState(pos));
        markStateDirty();

        int centerChunkX = pos.getX() >> 4, centerChunkZ = pos.getZ() >> 4;
        // Only signs already present in chunks in memory get the text now. Other chunks receive it
        // later through the template when their sign cell is queued.
        for (Map.Entry<DimChunkPos, ServerLevel> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos key = entry.getKey();
            if (key.dimension() != dimension) continue;
            if (key.cx() == centerChunkX && key.cz() == centerChunkZ) continue;
            ServerLevel chunkWorld = entry.getValue();
            if (!chunkWorld.getChunkSource().hasChunk(key.cx(), key.cz())) continue;
            BlockPos mirrorPos = new BlockPos((key.cx() << 4) + localX, y, (key.cz() << 4) + localZ);
            BlockEntity be = chunkWorld.getBlockEntity(mirrorPos);
            if (be instanceof SignBlockEntity) {
                try {
                    loadBlockEntityNbt(chunkWorld, be, nbt);
                } catch (Exception e) {
                    LOGGER.warn("[MirrorMod] Skipped invalid sign text at {}: {}", mirrorPos, e.toString());
                    // A failed load skips setChanged and the client update for that sign.
                    continue;
                }
                be.setChanged();
                chunkWorld.getChunkSource().blockChanged(mirrorPos);
            }
        }
    }

    /** Guarda el disco del tocadiscos en el template y encola su copia en los chunks cargados. */
    private static void mirrorJukebox(ServerLevel world, BlockPos pos) {
        if (!isMirroredDimension(world)) return;
        BlockEntity sourceEntity = world.getBlockEntity(pos);
        if (!(sourceEntity instanceof JukeboxBlockEntity sourceJukebox)) return;
        // The disc is copied; an empty slot clears the template disc.
        ItemStack record = sourceJukebox.getItem(0).copy();

        int localX = Math.floorMod(pos.getX(), 16), localZ = Math.floorMod(pos.getZ(), 16);
        int y = pos.getY();
        ResourceKey<Level> dimension = world.dimension();
        LocalPos templateKey = new LocalPos(dimension, localX, y, localZ);
        if (record.isEmpty()) CHUNK_TEMPLATE_JUKEBOX.remove(templateKey);
        else CHUNK_TEMPLATE_JUKEBOX.put(templateKey, record.copy());

        // The cell's state is written even when the cap is reached, since this path never checks
        // it.
        CHUNK_TEMPLATE.put(templateKey, world.getBlockState(pos));
        markStateDirty();

        int centerChunkX = pos.getX() >> 4, centerChunkZ = pos.getZ() >> 4;
        for (Map.Entry<DimChunkPos, ServerLevel> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos key = entry.getKey();
            if (key.dimension() != dimension) continue;
            if (key.cx() == centerChunkX && key.cz() == centerChunkZ) continue;
            // Each destination gets its own copy of the disc, applied by runJukeboxPhase.
            JUKEBOX_TASK_QUEUE.add(new JukeboxTask(entry.getValue(), key.cx(), key.cz(), localX, y, localZ, record.copy()));
        }
    }

    /** Pone o quita el disco en un tocadiscos espejo, si hace falta. */
    private static void applyJukeboxRecord(ServerLevel world, BlockPos mirrorPos, ItemStack record) {
        BlockState mirrorState = world.getBlockState(mirrorPos);
        // Does nothing unless the mirror cell still holds a jukebox with its block entity.
        if (!(mirrorState.getBlock() instanceof JukeboxBlock)) return;
        BlockEntity be = world.getBlockEntity(mirrorPos);
        if (!(be instanceof JukeboxBlockEntity jukebox)) return;

        if (record.isEmpty()) {
            // Ya vacío: nada que hacer.
            if (jukebox.getItem(0).isEmpty() && !mirrorState.getValue(JukeboxBlock.HAS_RECORD)) return;
            jukebox.setItem(0, ItemStack.EMPTY);
            jukebox.setChanged();
            world.setBlock(mirrorPos, mirrorState.setValue(JukeboxBlock.HAS_RECORD, false), MIRROR_FLAG);
            world.getChunkSource().blockChanged(mirrorPos);
            return;
        }
        // Ya tiene el mismo disco: nada que hacer.
        if (ItemStack.matches(jukebox.getItem(0), record) && mirrorState.getValue(JukeboxBlock.HAS_RECORD)) return;
        jukebox.setItem(0, record.copy());
        world.setBlock(mirrorPos, mirrorState.setValue(JukeboxBlock.HAS_RECORD, true), MIRROR_FLAG);
        jukebox.onSongChanged();
        jukebox.setChanged();
        world.getChunkSource().blockChanged(mirrorPos);
    }

    // =====================================================
    //  REDSTONE
    // =====================================================

    /** Componentes redstone cuyo estado se sondea cada tick. */
    private static boolean isWatchedRedstoneBlock(Block block) {
        // These three are the only blocks whose state is polled.
        return block == Blocks.OBSERVER || block == Blocks.COMPARATOR || block == Blocks.REPEATER;
    }

    private static void pollRedstoneComponents() {
        // Nothing is tracked, or no chunk is indexed to read from.
        if (REDSTONE_TEMPLATE.isEmpty() || LOADED_CHUNK_WORLDS.isEmpty()) return;

        // Recorrido circular con cursor persistente entre ticks, dentro del presupuesto.
        List<LocalPos> keys = new ArrayList<>(REDSTONE_TEMPLATE); if (keys.isEmpty()) return;
        // The key list is rebuilt each tick, so the cursor is reset when the set has shrunk below
        // it.
        if (redstoneKeyCursor >= keys.size()) redstoneKeyCursor = 0;
        long start = System.nanoTime(); int visited = 0;
        // Each key is visited at most once per tick. With 5 keys, the cursor at 3 and time for 2
        // visits, keys 3 and 4 are read and the cursor wraps to 0.
        while (visited < keys.size() && System.nanoTime() - start < CFG.budgetRedstoneNanos()) {
            LocalPos local = keys.get(redstoneKeyCursor); visited++;
            redstoneKeyCursor = (redstoneKeyCursor + 1) % keys.size();
            DimChunkPos chunkKey = REDSTONE_SOURCES.get(local);
            // Components without a source chunk in the same dimension are skipped.
            if (chunkKey == null || chunkKey.dimension() != local.dimension()) continue;
            ServerLevel world = LOADED_CHUNK_WORLDS.get(chunkKey);
            if (world == null || !world.getChunkSource().hasChunk(chunkKey.cx(), chunkKey.cz()) || world.isOutsideBuildHeight(local.y())) continue;
            BlockPos worldPos = new BlockPos((chunkKey.cx() << 4) + local.x(), local.y(), (chunkKey.cz() << 4) + local.z());
            BlockState actualState = world.getBlockState(worldPos);
            // If the source cell no longer holds a watched component, it is skipped;
            // processBlockChange handles replacements.
            if (!isWatchedRedstoneBlock(actualState.getBlock())) continue;
            // Estado leído en el chunk donde se colocó el componente.
            RedstoneWatchKey watchKey = new RedstoneWatchKey(local, chunkKey.cx(), chunkKey.cz());
            // The first read only stores a baseline. Later reads that differ update the template
            // and queue the new state to the other chunks.
            BlockState lastState = REDSTONE_LAST_STATE.get(watchKey);
            if (lastState == null) { REDSTONE_LAST_STATE.put(watchKey, actualState); continue; }
            if (lastState.equals(actualState)) continue;
            REDSTONE_LAST_STATE.put(watchKey, actualState);
            CHUNK_TEMPLATE.put(local, actualState); markStateDirty();
            enqueueChunkUpdates(local.dimension(), chunkKey.cx(), chunkKey.cz(), local, actualState);
        }
    }

    // =====================================================
    //  SEGUIMIENTO DE FLUIDOS con frontera BFS acotada por tick.
    // =====================================================
    private static void pollFluidWatches() {
        // A watch ends when its time runs out, its frontier empties or confirmed reaches the cap.
        if (FLUID_WATCH_LIST.isEmpty()) return;
        long start = System.nanoTime();
        List<FluidFlowWatch> finished = new ArrayList<>();
        int globalProcessed = 0;
        for (FluidFlowWatch watch : FLUID_WATCH_LIST) {
            // The countdown runs even on ticks where the global budget leaves the watch
            // unprocessed.
            watch.ticksLeft--;
            if (watch.ticksLeft <= 0 || watch.frontier.isEmpty() || watch.confirmed.size() >= CFG.fluidWatchMaxConfirmed) {
                finished.add(watch); continue;
            }
            // Over the global block or time budget, the remaining watches only count down this
            // tick.
            if (globalProcessed >= CFG.fluidGlobalBlockBudget || System.nanoTime() - start >= CFG.budgetFluidNanos()) continue;
            // At most the frontier size at entry is processed, so neighbours added this tick wait
            // for the next one. The flood grows roughly one step per tick.
            int processed = 0; int frontierSizeAtStart = watch.frontier.size();
            while (processed < CFG.fluidWatchBudgetPerTick && globalProcessed < CFG.fluidGlobalBlockBudget
                    && processed < frontierSizeAtStart && !watch.frontier.isEmpty()) {
                BlockPos pos = watch.frontier.poll(); processed++; globalProcessed++;
                if (pos == null) break;
                watch.queued.remove(pos);
                // Cells outside the radius cube, outside build height or in unloaded chunks are
                // dropped. They leave queued, so a neighbour can add them again later.
                if (Math.abs(pos.getX() - watch.origin.getX()) > CFG.fluidWatchMaxRadius
                        || Math.abs(pos.getY() - watch.origin.getY()) > CFG.fluidWatchMaxRadius
                        || Math.abs(pos.getZ() - watch.origin.getZ()) > CFG.fluidWatchMaxRadius
                        || watch.world.isOutsideBuildHeight(pos.getY())
                        || !watch.world.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) continue;
                BlockState actualState = watch.world.getBlockState(pos);
                // A cell that is not fluid now is dropped and not re-checked unless a neighbour
                // adds it again.
                if (actualState.getBlock() != Blocks.WATER && actualState.getBlock() != Blocks.LAVA) continue;
                if (!watch.confirmed.add(pos)) continue;  // ya confirmada
                int localX = Math.floorMod(pos.getX(), 16); int localZ = Math.floorMod(pos.getZ(), 16);
                LocalPos local = new LocalPos(watch.dimension, localX, pos.getY(), localZ);
                BlockState knownState = CHUNK_TEMPLATE.get(local);
                // Only cells whose template differs are recorded, which avoids queuing identical
                // writes again.
                if (knownState == null || !knownState.equals(actualState)) processBlockChange(watch.world, pos, actualState);
                if (watch.confirmed.size() >= CFG.fluidWatchMaxConfirmed) break;
                for (Direction direction : Direction.values()) {
                    BlockPos neighbor = pos.relative(direction);
                    // Neighbours already confirmed or already in the frontier are not added again.
                    if (watch.confirmed.contains(neighbor) || !watch.queued.add(neighbor)) continue; // ya conocida o en la frontera
                    watch.frontier.add(neighbor);
                }
            }
        }
        if (!finished.isEmpty()) FLUID_WATCH_LIST.removeAll(finished);
    }

    // =====================================================
    //  PERSISTENCIA
    // =====================================================

    private static void loadPersistentState(MinecraftServer server) {
        try {
                    // computeIfAbsent decodes through STATE_CODEC, which fills the template.
                    // setDirty makes the next save write the state even if nothing changes. On
                    // failure the holder stays null and no save happens.
                    ServerLevel overworld = server.overworld(); if (overworld == null) return;
                    MIRROR_STATE = overworld.getDataStorage().computeIfAbsent(STATE_TYPE);
                    MIRROR_STATE.setDirty();
        } catch (Exception e) { LOGGER.error("[MirrorMod] Could not load the saved state", e); MIRROR_STATE = null; }
    }

    private static CompoundTag writeStateNbt(CompoundTag nbt) {
        // Each template cell becomes one record: Dim, X, Y, Z and State, plus BlockEntity,
        // RsCx/RsCz and Record when present.
        nbt.putInt("SchemaVersion", TEMPLATE_SCHEMA_VERSION);
        nbt.putBoolean("Enabled", MIRRORING_ENABLED);
        ListTag blocks = new ListTag();

        for (Map.Entry<LocalPos, BlockState> entry : CHUNK_TEMPLATE.entrySet()) {
            LocalPos local = entry.getKey(); CompoundTag record = new CompoundTag();
            record.putString("Dim", local.dimension().identifier().toString()); record.putInt("X", local.x()); record.putInt("Y", local.y()); record.putInt("Z", local.z());
            record.put("State", NbtUtils.writeBlockState(entry.getValue()));
            CompoundTag beNbt = CHUNK_TEMPLATE_NBT.get(local); if (beNbt != null) record.put("BlockEntity", beNbt.copy());
            DimChunkPos redstoneSource = REDSTONE_SOURCES.get(local); if (redstoneSource != null) { record.putInt("RsCx", redstoneSource.cx()); record.putInt("RsCz", redstoneSource.cz()); }
            ItemStack disc = CHUNK_TEMPLATE_JUKEBOX.get(local);
            if (disc != null && !disc.isEmpty()) {
                // A disc that fails to encode is logged and its record is written without it.
                ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, disc).resultOrPartial(LOGGER::warn)
                        .ifPresent(encoded -> record.put("Record", encoded));
            }
            blocks.add(record);
        }

        nbt.put("Template", blocks);
        // The void-world state is written into the same compound.
        VoidWorlds.writeNbt(nbt);
        return nbt;
    }

    private static void readStateNbt(CompoundTag nbt) {
        try {
            // Enabled defaults to true when missing.
            MIRRORING_ENABLED = nbt.getBooleanOr("Enabled", true);
            // A missing or older schema version skips the whole template, while the Enabled flag
            // and the void-world data are still read.
            int schemaVersion = nbt.contains("SchemaVersion") ? nbt.getIntOr("SchemaVersion", 0) : 0;
            ListTag blocks = schemaVersion >= TEMPLATE_SCHEMA_VERSION ? nbt.getListOrEmpty("Template") : new ListTag();
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag record = blocks.getCompoundOrEmpty(i);
                // Records whose dimension id cannot be parsed are skipped.
                Identifier dimensionId = Identifier.tryParse(record.getStringOr("Dim", ""));
                if (dimensionId == null) continue;
                LocalPos local = new LocalPos(ResourceKey.create(Registries.DIMENSION, dimensionId), record.getIntOr("X", 0), record.getIntOr("Y", 0), record.getIntOr("Z", 0));
                CompoundTag stateNbt = record.getCompoundOrEmpty("State"); BlockState blockState = NbtUtils.readBlockState(BuiltInRegistries.BLOCK, stateNbt);
                // Un aire que no fue guardado como aire es un bloque desconocido: se omite.
                if (blockState == null || (blockState.isAir() && !"minecraft:air".equals(stateNbt.getStringOr("Name", "")))) continue;
                // An existing entry for the same local position is overwritten by the later
                // record.
                CHUNK_TEMPLATE.put(local, blockState);
                if (record.contains("BlockEntity")) CHUNK_TEMPLATE_NBT.put(local, record.getCompoundOrEmpty("BlockEntity"));
                if (record.contains("Record")) {
                    ItemStack.CODEC.parse(NbtOps.INSTANCE, record.getCompoundOrEmpty("Record"))
                            .resultOrPartial(LOGGER::warn)
                            .filter(disc -> !disc.isEmpty())
                            .ifPresent(disc -> CHUNK_TEMPLATE_JUKEBOX.put(local, disc));
                }
                // A redstone component is watched again only if it was saved with its source
                // chunk.
                if (isWatchedRedstoneBlock(blockState.getBlock()) && record.contains("RsCx") && record.contains("RsCz")) { REDSTONE_TEMPLATE.add(local); REDSTONE_SOURCES.put(local, new DimChunkPos(local.dimension(), record.getIntOr("RsCx", 0), record.getIntOr("RsCz", 0))); }
            }
            VoidWorlds.readNbt(nbt);
        } catch (Exception e) { LOGGER.error("[MirrorMod] Corrupted saved data, part of the template was skipped", e); }
    }

    private static boolean isMirroredDimension(ServerLevel world) {
        // Acts as the global switch: every entry point consults it, so mirroring off rejects every
        // world.
        if (!MIRRORING_ENABLED) return false;
        if (world == null) return false;
        // Las dimensiones propias del mod solo se espejan si la config lo permite.
        if (!CFG.mirrorInVoidDimension && world.dimension().identifier().getNamespace().equals(MOD_ID)) return false;
        return true;
    }

    /** ¿Es solo abrir/cerrar una puerta, trampilla, valla, botón o palanca? */
    private static boolean isTogglingExcludedInteractable(BlockState oldState, BlockState newState) {
        // Only a change of properties on the same block counts; a different block is never treated
        // as a toggle.
        Block oldBlock = oldState.getBlock();
        if (oldBlock != newState.getBlock()) return false;
        return oldBlock instanceof DoorBlock
                || oldBlock instanceof TrapDoorBlock
                || oldBlock instanceof FenceGateBlock
                || oldBlock instanceof ButtonBlock
                || oldBlock instanceof LeverBlock;
    }

    /** ¿El nuevo estado es un portal del Nether? */
    private static boolean isPortalIgnition(BlockState newState) {
        // Used by processBlockChange to ignore portal blocks.
        return newState.getBlock() == Blocks.NETHER_PORTAL;
    }

    private static String spawnerKey(ServerLevel world, BlockPos pos) {
        // Same format as the sign watch key: dimension id, "@", pos.asLong().
        return world.dimension().identifier() + "@" + pos.asLong();
    }

    /** ¿Hay alguna TNT encendida en la celda (con 0.3 de margen)? */
    private static boolean hasPrimedTntAt(ServerLevel world, BlockPos pos) {
        // Box from 0.3 below the cell's corner to 1.3 above it on each axis, so a TNT slightly off
        // the cell still counts.
        AABB box = new AABB(pos.getX() - 0.3, pos.getY() - 0.3, pos.getZ() - 0.3,
                pos.getX() + 1.3, pos.getY() + 1.3, pos.getZ() + 1.3);
        return !world.getEntities(EntityTypes.TNT, box, tnt -> true).isEmpty();
    }

    private static void loadBlockEntityNbt(ServerLevel world, BlockEntity blockEntity, CompoundTag nbt) {
        // Errors from the load are not caught here; callers wrap it.
        blockEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, world.registryAccess(), nbt));
    }

    /** Copia del NBT sin posición ni id, para poder aplicarlo en otra celda. */
    private static CompoundTag sanitizeBlockEntityNbt(CompoundTag nbt) {
        // Works on a copy, so the caller's tag keeps its position and id.
        CompoundTag copy = nbt.copy();
        copy.remove("x"); copy.remove("y"); copy.remove("z"); copy.remove("id");
        return copy;
    }

    /** Limita cada tipo de aviso a uno cada 30 segundos. */
    private static boolean warnDue(String key) {
        // Uses wall-clock milliseconds: each key warns at most once per 30 000 ms.
        long now = System.currentTimeMillis(); Long last = LAST_WARN.get(key);
        if (last != null && now - last < 30_000) return false; LAST_WARN.put(key, now); return true;
    }

    /** Vacía el template y todas las colas (comando /mirrormod clear). */
    private static void clearTemplateAndQueues() {
        // Visuals are removed first because their positions come from the pending records cleared
        // below.
        discardAllVisuals();
        CHUNK_TEMPLATE.clear(); CHUNK_TEMPLATE_NBT.clear(); CHUNK_TEMPLATE_JUKEBOX.clear(); REDSTONE_TEMPLATE.clear();
        REDSTONE_LAST_STATE.clear(); REDSTONE_SOURCES.clear(); redstoneKeyCursor = 0;
        // Tickets are released only for chunks with queued block work. Tickets taken for entity
        // tasks stay until they time out.
        for (DimChunkPos key : new ArrayList<>(QUEUED_CHUNK_KEYS)) releaseChunkTicket(key);
        PENDING_BLOCKS_BY_CHUNK.clear(); PENDING_BLOCK_ORDER.clear(); CHUNK_ORDER.clear(); QUEUED_CHUNK_KEYS.clear(); PENDING_BLOCK_TASKS.set(0);
        PENDING_EXPLOSIONS.clear(); IGNITED_TNT_LOCALS.clear();
        SELF_EXPLODED_CHUNKS.clear();
        ENTITY_TASK_QUEUE.clear(); ENTITY_TASK_COUNT.set(0); QUEUED_ENTITY_MIRRORS.clear(); SPAWNED_ENTITY_MIRRORS.clear();
        JUKEBOX_TASK_QUEUE.clear();
        SIGN_WATCH_LIST.clear(); FLUID_WATCH_LIST.clear(); FLUID_PLACEMENT_QUEUE.clear();
        MIRRORED_SPAWNER_POSITIONS.clear();
        NEXT_TICK_TASKS.clear();
    }

    /**
     * Reinicia todo el estado del mod y libera sus tickets. Con
     * dropLoadedChunkTracking también olvida los chunks cargados.
     */
    private static void clearData(boolean dropLoadedChunkTracking) {
        // Every recorded ticket is removed; a failure on one is ignored so the rest are still
        // released.
        for (Map.Entry<DimChunkPos, ServerLevel> entry : TICKETED_CHUNKS.entrySet()) {
            try {
                ChunkPos pos = new ChunkPos(entry.getKey().cx(), entry.getKey().cz());
                entry.getValue().getChunkSource().removeTicketWithRadius(MIRROR_TICKET, pos, TICKET_RADIUS);
            } catch (Exception ignored) {  }
        }
        TICKETED_CHUNKS.clear();
        CHUNK_TEMPLATE.clear(); CHUNK_TEMPLATE_NBT.clear(); CHUNK_TEMPLATE_JUKEBOX.clear(); REDSTONE_TEMPLATE.clear();
        PENDING_BLOCKS_BY_CHUNK.clear(); PENDING_BLOCK_ORDER.clear(); CHUNK_ORDER.clear(); QUEUED_CHUNK_KEYS.clear(); PENDING_BLOCK_TASKS.set(0);
        ENTITY_TASK_QUEUE.clear(); PENDING_EXPLOSIONS.clear();
        QUEUED_ENTITY_MIRRORS.clear(); SPAWNED_ENTITY_MIRRORS.clear();
        ENTITY_TASK_COUNT.set(0); IGNITED_TNT_LOCALS.clear(); SELF_EXPLODED_CHUNKS.clear(); mirrorExplodingChunk = null; DISCARD_QUEUE.clear(); NEXT_TICK_TASKS.clear(); tntExplosionsThisTick = 0; JUKEBOX_TASK_QUEUE.clear();
        SIGN_WATCH_LIST.clear();
        // false keeps the index of loaded chunks, so a template loaded after a start can be
        // projected onto them.
        if (dropLoadedChunkTracking) {
            LOADED_CHUNK_WORLDS.clear();
            CHUNK_LOAD_TICKS.clear();
        }
        REDSTONE_LAST_STATE.clear(); REDSTONE_SOURCES.clear(); redstoneKeyCursor = 0; MIRRORED_SPAWNER_POSITIONS.clear();
        // Clears the void-world state kept elsewhere.
        VoidWorlds.clear();
        // Mirroring is on again until readStateNbt restores the saved flag. The reentrancy guard
        // is reset only for the calling thread.
        MIRRORING_ENABLED = true; FLUID_WATCH_LIST.clear(); FLUID_PLACEMENT_QUEUE.clear(); LAST_WARN.clear(); IS_MIRRORING.set(false);
    }
}
