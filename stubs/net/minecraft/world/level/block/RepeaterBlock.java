// Stand-in for Minecraft's RepeaterBlock (the game is not rebuilt): its delay, 1 to 4 ticks.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class RepeaterBlock extends Block {
    public static final Property<Integer> DELAY = Property.integer("delay", 1, 4);

    public RepeaterBlock() {
        super(DELAY);
    }
}
