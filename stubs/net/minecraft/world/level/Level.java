// Stand-in for Minecraft's Level (the game is not rebuilt): blocks kept per chunk over a generated
// layout (flat: stone below y 64; empty: all air), block entities made with their blocks, and a
// plain explosion. No lighting, neighbour updates, redstone or fluid simulation.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps blocks in maps with no lighting, neighbour updates or physics: setBlock ignores flags and
 * recursionLeft, removeBlock always leaves air where Minecraft leaves the cell's fluid,
 * isClientSide is always false, and the build height is fixed at -64 to 319 for every dimension.
 * explode ignores its source and interaction and turns every non-air block within power of the
 * centre to air, with no drops, blast resistance or entity damage, unlike the game's ray-based
 * explosion.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    private final ResourceKey<Level> dimension;
    private final boolean flat;
    private final Map<ChunkPos, Map<BlockPos, BlockState>> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Random random = new Random();

    protected Level(ResourceKey<Level> dimension, boolean flat) {
        this.dimension = dimension;
        this.flat = flat;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return false;
    }

    public Random getRandom() {
        return random;
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < MIN_Y || y >= MIN_Y + HEIGHT;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState generated = flat && pos.getY() < 64 && !isOutsideBuildHeight(pos.getY())
                ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
        Map<BlockPos, BlockState> chunk = blocks.get(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? generated : chunk.getOrDefault(pos, generated);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** False when the cell is outside the build height or already holds the state. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        BlockState old = getBlockState(pos);
        if (isOutsideBuildHeight(pos.getY()) || old == state) {
            return false;
        }
        BlockPos cell = pos.immutable();
        blocks.computeIfAbsent(new ChunkPos(cell.getX() >> 4, cell.getZ() >> 4), key -> new HashMap<>()).put(cell, state);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(cell);
            if (state.hasBlockEntity()) {
                blockEntities.put(cell, state.getBlock().newBlockEntity(cell));
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** The block entities whose cells lie in the chunk. */
    public Map<BlockPos, BlockEntity> getBlockEntities(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> found = new HashMap<>();
        blockEntities.forEach((pos, blockEntity) -> {
            if (pos.getX() >> 4 == chunk.x() && pos.getZ() >> 4 == chunk.z()) {
                found.put(pos, blockEntity);
            }
        });
        return found;
    }

    public abstract boolean addFreshEntity(Entity entity);

    /** Plain: every block within the power's radius of the centre becomes air. */
    public void explode(Entity source, double x, double y, double z, float power, ExplosionInteraction interaction) {
        int radius = (int) Math.ceil(power);
        BlockPos center = BlockPos.containing(x, y, z);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    double ox = pos.getX() + 0.5 - x;
                    double oy = pos.getY() + 0.5 - y;
                    double oz = pos.getZ() + 0.5 - z;
                    if (ox * ox + oy * oy + oz * oz <= power * power && !getBlockState(pos).isAir()) {
                        setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
    }

    public enum ExplosionInteraction {
        TNT
    }
}
