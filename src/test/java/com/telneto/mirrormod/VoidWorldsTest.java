/*
 * Drives the voidworld command's create, tp and list subcommands through a server that Host starts
 * in a temporary game folder. The tests check where players land, who may reach or see each world,
 * and what survives a restart on the same folder. The expected layout is 1024 slots, 32 to a row
 * and 8192 blocks apart, with stone under each arrival point at y 64. A name's first slot is its
 * hashCode mod 1024. Saved records are built by worlds and record and fed in through
 * VoidWorlds.readNbt.
 */
package com.telneto.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.telneto.mirrormod.world.VoidWorlds;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoidWorldsTest {
    /**
     * floorMod keeps the slot in 0..1023 even for a negative hash code; "base".hashCode() is
     * 3016401, which leaves 721.
     */
    private static final int BASE_SLOT = Math.floorMod("base".hashCode(), 1024);

    @TempDir
    Path gameDir;

    private static BlockPos centre(int slot) {
        // Slot 721 gives column 721 % 32 = 17 and row 721 / 32 = 22, so x 139264 and z 180224;
        // slot 1023 is the far corner at 253952, 253952.
        return new BlockPos(slot % 32 * 8192, 64, slot / 32 * 8192);
    }

    private static int run(Host host, ServerPlayer player, String args) throws Exception {
        // The tests read the returned result as 1 for success and 0 for a refusal.
        return host.run(player.createCommandSourceStack(), "voidworld " + args);
    }

    private static void assertOnPlatform(ServerPlayer player, int slot) {
        BlockPos c = centre(slot);
        assertSame(VoidWorlds.WORLD_KEY, player.level().dimension());
        // The player must stand in the middle of the centre block in x and z, at y 64; comparing
        // lists checks all three coordinates in one assertion.
        assertEquals(List.of(c.getX() + 0.5, 64.0, c.getZ() + 0.5), List.of(player.getX(), player.getY(), player.getZ()));
        assertEquals(Blocks.STONE, player.level().getBlockState(c.offset(0, -1, 0)).getBlock());
    }

    private static CompoundTag worlds(CompoundTag... records) {
        ListTag list = new ListTag();
        for (CompoundTag record : records) {
            list.add(record);
        }
        CompoundTag nbt = new CompoundTag();
        nbt.put("VoidWorlds", list);
        return nbt;
    }

    /**
     * Leaves out the Owner key when owner is null, which is how the full-grid test writes records
     * that have no owner.
     */
    private static CompoundTag record(String name, int slot, String owner) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", name);
        tag.putInt("Slot", slot);
        if (owner != null) {
            tag.putString("Owner", owner);
        }
        return tag;
    }

    @Test
    void createdWorldIsListedAndReachableAfterRestart() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerPlayer alex = host.join("Alex", "en_us", false);
            assertEquals(1, run(host, alex, "create base"));
            assertOnPlatform(alex, BASE_SLOT);
            run(host, alex, "list");
            assertEquals("Void worlds: base", Host.lastMessage(alex));
        }
        // A second server on the same gameDir must still know base and tie it to Alex, who can
        // reach it while Bob is refused.
        try (Host host = Host.start(gameDir)) {
            ServerPlayer alex = host.join("Alex", "en_us", false);
            assertEquals(1, run(host, alex, "tp base"));
            assertOnPlatform(alex, BASE_SLOT);
            run(host, alex, "list");
            assertEquals("Void worlds: base", Host.lastMessage(alex));
            assertEquals(0, run(host, host.join("Bob", "en_us", false), "tp base"));
        }
    }

    @Test
    void collidingNamesProbeToTheNextSlotAndTpKeepsTheSlot() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerPlayer alex = host.join("Alex", "en_us", false);
            // "aaaefa".hashCode() is -1425368065 and "ega".hashCode() is 100351, and both leave
            // 1023 mod 1024, so the second name collides and wraps round to slot 0.
            run(host, alex, "create aaaefa");
            assertOnPlatform(alex, 1023);
            run(host, alex, "create ega");
            assertOnPlatform(alex, 0);
            // tp must return to slot 1023, the slot stored for this world.
            assertEquals(1, run(host, alex, "tp aaaefa"));
            assertOnPlatform(alex, 1023);
        }
    }

    @Test
    void otherPlayersWorldsAreClosedAndHiddenExceptToOperators() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerPlayer alex = host.join("Alex", "en_us", false);
            ServerPlayer bob = host.join("Bob", "en_us", false);
            ServerPlayer op = host.join("Op", "en_us", true);
            run(host, alex, "create base");
            run(host, bob, "create bobw");
            ServerPlayer carol = host.join("Carol", "en_us", false);
            assertEquals(0, run(host, carol, "tp base"));
            assertEquals("The void world base belongs to another player", Host.lastMessage(carol));
            assertSame(Level.OVERWORLD, carol.level().dimension());
            // A player who is not an operator sees only their own worlds, while the operator below
            // sees both players' worlds.
            run(host, bob, "list");
            assertEquals("Void worlds: bobw", Host.lastMessage(bob));
            run(host, op, "list");
            assertEquals("Void worlds: base, bobw", Host.lastMessage(op));
            assertEquals(1, run(host, op, "tp base"));
            assertOnPlatform(op, BASE_SLOT);
        }
    }

    @Test
    void refusesConsoleOverlongNameUnknownWorldAndFullGrid() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerPlayer alex = host.join("Alex", "en_us", false);
            // A source from the server itself has no player, and create must refuse it, so base is
            // never made and the tp below fails too.
            assertEquals(0, host.run(host.server.createCommandSourceStack(), "voidworld create base"));
            assertEquals(0, run(host, alex, "tp base"));
            // A 33-character name is refused and leaves the player in the overworld, while 32
            // characters are accepted.
            assertEquals(0, run(host, alex, "create " + "x".repeat(33)));
            assertSame(Level.OVERWORLD, alex.level().dimension());
            assertEquals(1, run(host, alex, "create " + "x".repeat(32)));

            // One ownerless record per slot fills all 1024 slots; clear first drops every world,
            // including the 32-character one made just above.
            CompoundTag[] full = new CompoundTag[1024];
            for (int slot = 0; slot < full.length; slot++) {
                full[slot] = record("w" + slot, slot, null);
            }
            VoidWorlds.clear();
            VoidWorlds.readNbt(worlds(full));
            // With every slot taken, create has no slot left to move to and must fail.
            assertEquals(0, run(host, alex, "create extra"));
            run(host, alex, "list");
            // None of the loaded records has an Owner, so Alex, who is not an operator, sees an
            // empty list.
            assertEquals("No void worlds", Host.lastMessage(alex));
        }
    }

    @Test
    void loadedDuplicateSlotIsReallocatedAndMalformedOwnerOpensTheWorld() throws Exception {
        UUID alexId = UUID.randomUUID();
        UUID bobId = UUID.randomUUID();
        try (Host host = Host.start(gameDir)) {
            // These records must still be there after the restart; two of them claim slot 5, and
            // the third has an Owner that does not parse as a UUID.
            VoidWorlds.readNbt(worlds(record("first", 5, alexId.toString()),
                    record("second", 5, bobId.toString()), record("open", 7, "not-a-uuid")));
        }
        try (Host host = Host.start(gameDir)) {
            ServerPlayer alex = host.join("Alex", "en_us", false);
            // Each player takes a UUID stored as an owner, so the loaded records match them.
            alex.setUUID(alexId);
            ServerPlayer bob = host.join("Bob", "en_us", false);
            bob.setUUID(bobId);
            ServerPlayer carol = host.join("Carol", "en_us", false);
            assertEquals(1, run(host, alex, "tp first"));
            assertOnPlatform(alex, 5);
            // The first record keeps slot 5 and the duplicate moves to the slot its own name
            // hashes to; "second".hashCode() is -906279820, which gives 116.
            assertEquals(1, run(host, bob, "tp second"));
            assertOnPlatform(bob, Math.floorMod("second".hashCode(), 1024));
            assertEquals(0, run(host, carol, "tp second"));
            // An Owner that is not a UUID leaves the world open, so Carol reaches it although the
            // owned world second refuses her.
            assertEquals(1, run(host, carol, "tp open"));
            assertOnPlatform(carol, 7);
        }
    }

    @Test
    void breakingPlatformBlocksIsNeverMirrored() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerPlayer alex = host.join("Alex", "en_us", false);
            run(host, alex, "create base");
            host.tick(1);
            for (int d : new int[] {2, -2}) {
                BlockPos platform = centre(BASE_SLOT).offset(d, -1, d);
                // copy is the same spot one chunk width (16 blocks) east, where a mirrored change
                // would show.
                BlockPos copy = platform.offset(16, 0, 0);
                Host.use(alex, Items.STONE, copy, Direction.UP);
                host.tick(5);
                // Breaking the corner must not carry over to the copy spot, which must still be
                // stone afterwards.
                alex.destroyBlock(platform);
                host.tick(5);
                assertEquals(Blocks.STONE, alex.level().getBlockState(copy).getBlock(), "platform corner " + d);
            }
        }
    }
}
