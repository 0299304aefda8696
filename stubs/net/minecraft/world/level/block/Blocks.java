// Stand-in for Minecraft's Blocks (the game is not rebuilt): one object per block that MirrorMod or
// the host names, registered by id.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;

/**
 * Holds only these blocks, and most are plain Blocks without properties, where Minecraft uses
 * classes such as LiquidBlock, FireBlock, ObserverBlock and ComparatorBlock with their own states.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block());
    public static final Block STONE = register("stone", new Block());
    public static final Block TNT = register("tnt", new Block());
    public static final Block SPAWNER = register("spawner", new Block(SpawnerBlockEntity::new));
    public static final Block MOVING_PISTON = register("moving_piston", new Block());
    public static final Block REPEATER = register("repeater", new RepeaterBlock());
    public static final Block COMPARATOR = register("comparator", new Block());
    public static final Block OBSERVER = register("observer", new Block());
    public static final Block WATER = register("water", new Block());
    public static final Block LAVA = register("lava", new Block());
    public static final Block FIRE = register("fire", new Block());
    public static final Block SOUL_FIRE = register("soul_fire", new Block());
    public static final Block SNOW = register("snow", new Block());
    public static final Block ICE = register("ice", new Block());
    public static final Block FROSTED_ICE = register("frosted_ice", new Block());
    public static final Block NETHER_PORTAL = register("nether_portal", new Block());
    public static final Block END_PORTAL = register("end_portal", new Block());
    public static final Block OAK_SIGN = register("oak_sign", new SignBlock());
    public static final Block JUKEBOX = register("jukebox", new JukeboxBlock());
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock());
    public static final Block WHEAT = register("wheat", new CropBlock());

    private Blocks() {
    }

    private static Block register(String id, Block block) {
        return BuiltInRegistries.BLOCK.register(id, block);
    }
}
