// Stand-in for Minecraft's Items (the game is not rebuilt): the items the host's players use,
// registered by id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers only these fifteen items, and the armor stand is a plain Item here, where Minecraft
 * uses ArmorStandItem; the game's other items do not exist in this stub.
 */
public final class Items {
    public static final Item AIR = register("air", new Item());
    public static final Item STONE = block("stone", Blocks.STONE);
    public static final Item TNT = block("tnt", Blocks.TNT);
    public static final Item SPAWNER = block("spawner", Blocks.SPAWNER);
    public static final Item REPEATER = block("repeater", Blocks.REPEATER);
    public static final Item COMPARATOR = block("comparator", Blocks.COMPARATOR);
    public static final Item OBSERVER = block("observer", Blocks.OBSERVER);
    public static final Item OAK_SIGN = block("oak_sign", Blocks.OAK_SIGN);
    public static final Item JUKEBOX = block("jukebox", Blocks.JUKEBOX);
    public static final Item OAK_DOOR = block("oak_door", Blocks.OAK_DOOR);
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Blocks.WATER));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Blocks.LAVA));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new FlintAndSteelItem());
    public static final Item MUSIC_DISC_CAT = register("music_disc_cat", new Item());
    public static final Item ARMOR_STAND = register("armor_stand", new Item());

    private Items() {
    }

    private static Item block(String id, Block block) {
        return register(id, new BlockItem(block));
    }

    private static Item register(String id, Item item) {
        return BuiltInRegistries.ITEM.register(id, item);
    }
}
