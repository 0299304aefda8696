// Stand-in for Minecraft's DoorBlock (the game is not rebuilt): one block, open or closed.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class DoorBlock extends Block {
    public static final Property<Boolean> OPEN = Property.bool("open");

    public DoorBlock() {
        super(OPEN);
    }
}
