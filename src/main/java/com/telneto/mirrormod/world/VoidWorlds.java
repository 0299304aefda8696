/*
 * Gives players named void worlds, each a fixed slot on a 32 by 32 grid inside one shared void
 * dimension, reached through the /voidworld create, tp and list commands. A command runs through
 * run, which checks the caller, the name and the dimension, gets the name's slot from
 * allocateSlot, records the owner and builds a stone platform before teleporting the player there.
 * Three shared maps hold the state: name to slot, slot to name, and name to owner UUID. writeNbt
 * and readNbt persist them, readNbt merges into whatever the maps already hold, and clear empties
 * all three.
 */
package com.telneto.mirrormod.world;

import com.telneto.mirrormod.MirrorMod;
import com.telneto.mirrormod.ModLang;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public final class VoidWorlds {
    /**
     * The grid has 32 columns and 32 rows, so there are 1024 slots.
     */
    private static final int GRID_SIZE = 32;
    private static final int SLOT_COUNT = GRID_SIZE * GRID_SIZE;
    /**
     * Slot centres lie 8192 blocks apart on both X and Z, which keeps neighbouring worlds far from
     * each other.
     */
    private static final int SLOT_SPACING = 8192;
    private static final int FLOOR_Y = 64;
    /**
     * A radius of 2 gives a 5 by 5 platform one block below FLOOR_Y, at Y 63.
     */
    private static final int PLATFORM_RADIUS = 2;

    public static final Identifier DIMENSION_ID = Identifier.fromNamespaceAndPath(MirrorMod.MOD_ID, "void");
    public static final ResourceKey<Level> WORLD_KEY = ResourceKey.create(Registries.DIMENSION, DIMENSION_ID);

    /**
     * WORLD_SLOTS and SLOT_OWNERS are inverse maps that allocateSlot and readNbt keep in step.
     * WORLD_OWNERS can briefly hold a name that has no slot.
     */
    private static final Map<String, Integer> WORLD_SLOTS = new ConcurrentHashMap<>();
    private static final Map<Integer, String> SLOT_OWNERS = new ConcurrentHashMap<>();
    private static final Map<String, UUID> WORLD_OWNERS = new ConcurrentHashMap<>();

    private VoidWorlds() {
    }

    /**
     * Both create and tp go through run and differ only in whether an unknown name may be created.
     * The word() argument limits a name to one unquoted word.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("voidworld")
                .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(ctx -> run(ctx.getSource(), StringArgumentType.getString(ctx, "name"), true))))
                .then(Commands.literal("tp")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(ctx -> run(ctx.getSource(), StringArgumentType.getString(ctx, "name"), false))))
                .then(Commands.literal("list").executes(ctx -> list(ctx.getSource()))));
    }

    /**
     * Returns 1 on success and 0 on any failure, after sending the matching message.
     */
    private static int run(CommandSourceStack source, String name, boolean create) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(ModLang.text(source, "mirrormod.command.voidworld.player_only"));
            return 0;
        }
        if (name.length() > 32) {
            source.sendFailure(ModLang.text(source, "mirrormod.command.voidworld.name_too_long"));
            return 0;
        }

        var voidDim = source.getServer().getLevel(WORLD_KEY);
        if (voidDim == null) {
            source.sendFailure(ModLang.text(source, "mirrormod.command.voidworld.dimension_missing"));
            return 0;
        }

        // A name counts as existing if either map holds it, so a name that has an owner but no
        // slot is not treated as new.
        boolean existed = WORLD_SLOTS.containsKey(name) || WORLD_OWNERS.containsKey(name);
        // Access is refused only when another player owns the name and the source lacks gamemaster
        // permission.
        if (existed && !canAccess(source, player, name)) {
            source.sendFailure(ModLang.text(source, "mirrormod.command.voidworld.occupied", name));
            return 0;
        }
        if (!existed && !create) {
            source.sendFailure(ModLang.text(source, "mirrormod.command.voidworld.unknown", name, name));
            return 0;
        }

        // For a known name this returns the slot it already has, so tp always leads to the same
        // place. It returns null only when the grid is full.
        Integer slot = allocateSlot(name);
        if (slot == null) {
            source.sendFailure(ModLang.text(source, "mirrormod.command.voidworld.limit", SLOT_COUNT));
            return 0;
        }
        // The owner is recorded only after a slot was found, so a failed allocation leaves no
        // owner entry behind.
        if (!existed) {
            WORLD_OWNERS.put(name, player.getUUID());
            MirrorMod.markStateDirtyExternal();
        }

        BlockPos targetPos = slotToPos(slot);
        // The platform is built before the teleport so the player lands on stone instead of
        // falling into the void.
        ensurePlatform(voidDim, targetPos);
        // The player lands on the centre of the block at Y 64 with zero velocity and keeps their
        // facing.
        player.teleport(new TeleportTransition(
                voidDim,
                new Vec3(targetPos.getX() + 0.5, targetPos.getY(), targetPos.getZ() + 0.5),
                Vec3.ZERO,
                player.getYRot(),
                player.getXRot(),
                TeleportTransition.DO_NOTHING));

        if (!existed) {
            source.sendSuccess(() -> ModLang.text(source, "mirrormod.command.voidworld.created", name)
                    .withStyle(ChatFormatting.GREEN), false);
        } else {
            source.sendSuccess(() -> ModLang.text(source, "mirrormod.command.voidworld.teleporting", name)
                    .withStyle(ChatFormatting.YELLOW), false);
        }
        return 1;
    }

    private static int list(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        List<String> mine = new ArrayList<>();
        // The console (null player) and gamemasters see every owned name, and other players see
        // only their own. A name with no owner is never listed.
        for (Map.Entry<String, UUID> entry : WORLD_OWNERS.entrySet()) {
            if (player == null
                    || Commands.LEVEL_GAMEMASTERS.check(source.permissions())
                    || entry.getValue().equals(player.getUUID())) {
                mine.add(entry.getKey());
            }
        }
        mine.sort(String::compareTo);
        Component text = mine.isEmpty()
                ? ModLang.text(source, "mirrormod.command.voidworld.list_empty")
                        .withStyle(ChatFormatting.GRAY)
                : ModLang.text(source, "mirrormod.command.voidworld.list",
                                Component.literal(String.join(", ", mine)).withStyle(ChatFormatting.WHITE))
                        .withStyle(ChatFormatting.GRAY);
        source.sendSuccess(() -> text, false);
        return 1;
    }

    private static boolean canAccess(CommandSourceStack source, ServerPlayer player, String name) {
        UUID owner = WORLD_OWNERS.get(name);
        if (owner == null) {
            return true;
        }
        if (owner.equals(player.getUUID())) {
            return true;
        }
        return Commands.LEVEL_GAMEMASTERS.check(source.permissions());
    }

    /**
     * Synchronized so that the size check and the probing run as one step across threads.
     */
    private static synchronized Integer allocateSlot(String name) {
        Integer existing = WORLD_SLOTS.get(name);
        if (existing != null) {
            return existing;
        }
        if (WORLD_SLOTS.size() >= SLOT_COUNT) {
            return null;
        }
        // Linear probing starts from the name's hash. floorMod keeps the start in 0..1023 even for
        // a negative hashCode, and a taken slot moves on to the next one, wrapping from 1023 to 0.
        int base = Math.floorMod(name.hashCode(), SLOT_COUNT);
        for (int i = 0; i < SLOT_COUNT; i++) {
            int slot = (base + i) % SLOT_COUNT;
            // putIfAbsent claims the slot in one step. The name's slot is stored and the state is
            // marked dirty only once that claim succeeds.
            if (SLOT_OWNERS.putIfAbsent(slot, name) == null) {
                WORLD_SLOTS.put(name, slot);
                MirrorMod.markStateDirtyExternal();
                return slot;
            }
        }
        return null;
    }

    private static BlockPos slotToPos(int slot) {
        // Slots fill rows along X. For example, slot 40 gives gx 8 and gz 1, which is position
        // (65536, 64, 8192).
        int gx = slot % GRID_SIZE;
        int gz = slot / GRID_SIZE;
        return new BlockPos(gx * SLOT_SPACING, FLOOR_Y, gz * SLOT_SPACING);
    }

    private static void ensurePlatform(ServerLevel world, BlockPos center) {
        for (int dx = -PLATFORM_RADIUS; dx <= PLATFORM_RADIUS; dx++) {
            for (int dz = -PLATFORM_RADIUS; dz <= PLATFORM_RADIUS; dz++) {
                BlockPos floor = center.offset(dx, -1, dz);
                // Only air is replaced, so blocks a player has put in the floor stay as they are.
                // Flag 3 makes the world update neighbours and send the change to clients.
                if (world.getBlockState(floor).isAir()) {
                    world.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
                }
            }
        }
    }

    // True for blocks of the stone platform laid under a slot's spawn point.
    public static boolean isSyntheticPlatform(ServerLevel world, BlockPos pos) {
        if (world == null || world.dimension() != WORLD_KEY) {
            return false;
        }
        // Platform blocks exist only at Y 63, one below the standing height.
        if (pos.getY() != FLOOR_Y - 1) {
            return false;
        }
        // Rounded to the nearest centre; floorDiv sends coordinates more than half a cell below 0
        // to negative cells, rejected below; any cell matches, allocated or not.
        int gridX = Math.floorDiv(pos.getX() + SLOT_SPACING / 2, SLOT_SPACING);
        // Example: x 8190 gives floorDiv(8190 + 4096, 8192) = 1, so the centre is 8192. The
        // distance is 2, which is still inside the platform.
        int gridZ = Math.floorDiv(pos.getZ() + SLOT_SPACING / 2, SLOT_SPACING);
        if (gridX < 0 || gridX >= GRID_SIZE || gridZ < 0 || gridZ >= GRID_SIZE) {
            return false;
        }
        int centerX = gridX * SLOT_SPACING;
        int centerZ = gridZ * SLOT_SPACING;
        // Within 2 on both axes, which is the 5 by 5 square ensurePlatform lays.
        return Math.abs(pos.getX() - centerX) <= PLATFORM_RADIUS
                && Math.abs(pos.getZ() - centerZ) <= PLATFORM_RADIUS;
    }

    /**
     * Only names that have a slot are written, and Owner is left out when none is known.
     */
    public static void writeNbt(CompoundTag nbt) {
        ListTag voids = new ListTag();
        for (Map.Entry<String, Integer> entry : WORLD_SLOTS.entrySet()) {
            CompoundTag record = new CompoundTag();
            record.putString("Name", entry.getKey());
            record.putInt("Slot", entry.getValue());
            UUID owner = WORLD_OWNERS.get(entry.getKey());
            if (owner != null) {
                record.putString("Owner", owner.toString());
            }
            voids.add(record);
        }
        nbt.put("VoidWorlds", voids);
    }

    public static void readNbt(CompoundTag nbt) {
        // A missing list reads as empty. Records are added to the current maps, so the maps are
        // not replaced.
        ListTag voids = nbt.getListOrEmpty("VoidWorlds");
        for (int i = 0; i < voids.size(); i++) {
            CompoundTag record = voids.getCompoundOrEmpty(i);
            String name = record.getStringOr("Name", "");
            int slot = record.getIntOr("Slot", 0);
            // A record with no name, or with a negative slot, is skipped. A missing Slot defaults
            // to 0.
            if (name.isEmpty() || slot < 0) {
                continue;
            }
            // The first record to claim a slot keeps it. A later name with the same slot gets a
            // new slot in the loop below, provided it has an owner.
            if (SLOT_OWNERS.putIfAbsent(slot, name) == null) {
                WORLD_SLOTS.put(name, slot);
            }
            String owner = record.getStringOr("Owner", "");
            if (!owner.isEmpty()) {
                try {
                    // A malformed UUID is ignored, so the world stays without an owner and
                    // canAccess lets any player in.
                    WORLD_OWNERS.put(name, UUID.fromString(owner));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        // The key set is copied first, then each owned name without a slot is placed by hash
        // probing.
        for (String name : new ArrayList<>(WORLD_OWNERS.keySet())) {
            if (!WORLD_SLOTS.containsKey(name)) {
                allocateSlot(name);
            }
        }
    }

    public static void clear() {
        WORLD_SLOTS.clear();
        SLOT_OWNERS.clear();
        WORLD_OWNERS.clear();
    }
}
