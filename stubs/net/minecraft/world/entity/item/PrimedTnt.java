// Stand-in for Minecraft's PrimedTnt (the game is not rebuilt): its fuse counts down each tick; at
// 0 it discards itself and explodes with power 4.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    private int fuse = 80;

    public PrimedTnt(EntityType<?> type, Level level) {
        super(type, level);
    }

    public int getFuse() {
        return fuse;
    }

    public void setFuse(int fuse) {
        this.fuse = fuse;
    }

    @Override
    public void tick() {
        fuse--;
        if (fuse <= 0) {
            discard();
            explode();
        }
    }

    /** The target of TntEntityMixin, which runs at its head. */
    private void explode() {
        level().explode(this, getX(), getY() + 0.0625, getZ(), 4.0F, Level.ExplosionInteraction.TNT);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("fuse", fuse);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        fuse = tag.getIntOr("fuse", fuse);
    }
}
