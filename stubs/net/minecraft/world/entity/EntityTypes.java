// Stand-in for Minecraft's entity types (the game is not rebuilt): those MirrorMod and the host use.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;

public final class EntityTypes {
    public static final EntityType<PrimedTnt> TNT = new EntityType<>("tnt", PrimedTnt::new);
    public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>("armor_stand", ArmorStand::new);
    public static final EntityType<Mob> ZOMBIE = new EntityType<>("zombie", Mob::new);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", ItemEntity::new);
    /** Players join through the player list; they are never created from their type. */
    public static final EntityType<ServerPlayer> PLAYER = new EntityType<>("player", (type, level) -> null);

    private EntityTypes() {
    }
}
