// Stand-in for Minecraft's JukeboxBlock (the game is not rebuilt): HAS_RECORD and its block entity.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.properties.Property;

public class JukeboxBlock extends Block {
    public static final Property<Boolean> HAS_RECORD = Property.bool("has_record");

    public JukeboxBlock() {
        super(JukeboxBlockEntity::new, HAS_RECORD);
    }
}
