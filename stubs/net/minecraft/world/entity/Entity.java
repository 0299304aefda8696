// Stand-in for Minecraft's Entity (the game is not rebuilt): position, rotation, motion, UUID, tags
// and removal, saved to and loaded from NBT. No physics: motion is only kept.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public class Entity {
    private final EntityType<?> type;
    private final Set<String> tags = new HashSet<>();
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private double[] deltaMovement = new double[3];
    private UUID uuid = UUID.randomUUID();
    private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        BlockPos pos = blockPosition();
        return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void setDeltaMovement(double x, double y, double z) {
        deltaMovement = new double[] {x, y, z};
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void discard() {
        setRemoved(RemovalReason.DISCARDED);
    }

    public void kill() {
        setRemoved(RemovalReason.KILLED);
    }

    /** The level drops the entity and fires ENTITY_UNLOAD with the reason already set. */
    public void setRemoved(RemovalReason reason) {
        if (removalReason != null) {
            return;
        }
        removalReason = reason;
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.removeEntity(this);
        }
    }

    public void tick() {
    }

    /** False for a removed entity, which is not saved. */
    public boolean save(TagValueOutput output) {
        if (isRemoved()) {
            return false;
        }
        // Only position, motion, rotation, UUID, tags and the subclass data are written, while the
        // game also saves fields such as fire, air and the on-ground state.
        CompoundTag tag = output.buildResult();
        tag.putString("id", type.toString());
        tag.put("Pos", doubles(x, y, z));
        tag.put("Motion", doubles(deltaMovement));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        // Written as a string here; the game stores an entity UUID as an array of four ints.
        tag.putString("UUID", uuid.toString());
        ListTag tagList = new ListTag();
        tags.forEach(name -> tagList.add(new StringTag(name)));
        tag.put("Tags", tagList);
        addAdditionalSaveData(tag);
        return true;
    }

    public void load(TagValueInput input) {
        CompoundTag tag = input.tag();
        ListTag pos = tag.getListOrEmpty("Pos");
        ListTag motion = tag.getListOrEmpty("Motion");
        ListTag rotation = tag.getListOrEmpty("Rotation");
        if (pos.size() == 3) {
            x = ((DoubleTag) pos.get(0)).value();
            y = ((DoubleTag) pos.get(1)).value();
            z = ((DoubleTag) pos.get(2)).value();
        }
        if (motion.size() == 3) {
            setDeltaMovement(((DoubleTag) motion.get(0)).value(), ((DoubleTag) motion.get(1)).value(),
                    ((DoubleTag) motion.get(2)).value());
        }
        if (rotation.size() == 2) {
            yRot = ((FloatTag) rotation.get(0)).value();
            xRot = ((FloatTag) rotation.get(1)).value();
        }
        if (tag.contains("UUID")) {
            uuid = UUID.fromString(tag.getStringOr("UUID", ""));
        }
        if (tag.contains("Tags")) {
            tags.clear();
            ListTag tagList = tag.getListOrEmpty("Tags");
            for (int i = 0; i < tagList.size(); i++) {
                tags.add(((StringTag) tagList.get(i)).value());
            }
        }
        readAdditionalSaveData(tag);
    }

    /**
     * Empty here, while in the game these save hooks are abstract, so each entity type must supply
     * them.
     */
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double value : values) {
            list.add(DoubleTag.valueOf(value));
        }
        return list;
    }

    public enum RemovalReason {
        KILLED, DISCARDED
    }
}
