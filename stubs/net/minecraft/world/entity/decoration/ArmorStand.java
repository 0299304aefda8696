// Stand-in for Minecraft's ArmorStand (the game is not rebuilt).
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ArmorStand extends Entity {
    public ArmorStand(EntityType<?> type, Level level) {
        super(type, level);
    }
}
