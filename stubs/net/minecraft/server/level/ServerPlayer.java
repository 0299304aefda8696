// Stand-in for Minecraft's ServerPlayer (the game is not rebuilt): a joined player with its UUID
// (derived from its name, as a server without accounts does), client language, operator flag, hand
// items and received messages, and the actions by which the mod sees players: useItemOn (fires
// UseBlockCallback, then does what the game does) and destroyBlock (fires
// PlayerBlockBreakEvents.BEFORE, then removes the block).
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.BlockHitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerPlayer extends Entity {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerPlayer");

    private final String name;
    private final ClientInformation clientInformation;
    private final boolean operator;
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    private final List<Component> messages = new ArrayList<>();

    public ServerPlayer(ServerLevel level, String name, String language, boolean operator) {
        super(EntityTypes.PLAYER, level);
        this.name = name;
        this.clientInformation = new ClientInformation(language);
        this.operator = operator;
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hands.getOrDefault(hand, ItemStack.EMPTY);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        hands.put(hand, stack);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public void teleport(TeleportTransition transition) {
        setLevel(transition.newLevel());
        snapTo(transition.position().x(), transition.position().y(), transition.position().z(),
                transition.yRot(), transition.xRot());
        transition.postTeleportTransition().onTransition(this);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(serverLevel().getServer(), serverLevel(), this, operator ? 4 : 0);
    }

    /**
     * The message is kept in a list and logged rather than sent to a client; getMessages has no
     * counterpart in the game.
     */
    public void sendSystemMessage(Component message) {
        messages.add(message);
        LOGGER.info("[to {}] {}", name, message.getString());
    }

    public List<Component> getMessages() {
        return messages;
    }

    /**
     * Only the item and block cases below are handled and any other use passes, while the game
     * runs each item's and block's own use logic.
     */
    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        ServerLevel level = serverLevel();
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(this, level, hand, hit);
        if (result != InteractionResult.PASS) {
            return result;
        }
        ItemStack stack = getItemInHand(hand);
        Item item = stack.getItem();
        BlockPos clicked = hit.getBlockPos();
        BlockState state = level.getBlockState(clicked);
        BlockPos target = state.canBeReplaced() ? clicked : clicked.relative(hit.getDirection());
        boolean targetFree = level.getBlockState(target).canBeReplaced();
        // Unlike the game, the flint and steel takes no durability damage here.
        if (item instanceof FlintAndSteelItem && state.is(Blocks.TNT)) {
            level.removeBlock(clicked, false);
            PrimedTnt tnt = EntityTypes.TNT.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
            tnt.snapTo(clicked.getX() + 0.5, clicked.getY(), clicked.getZ() + 0.5, 0.0F, 0.0F);
            level.addFreshEntity(tnt);
        } else if (state.getBlock() instanceof JukeboxBlock && level.getBlockEntity(clicked) instanceof JukeboxBlockEntity jukebox
                && (state.getValue(JukeboxBlock.HAS_RECORD) ? stack.isEmpty() : item.toString().startsWith("minecraft:music_disc_"))) {
            boolean insert = !stack.isEmpty();
            if (!insert) {
                Block.popResource(level, clicked.relative(Direction.UP), jukebox.getItem(0));
            }
            jukebox.setItem(0, insert ? stack.copy() : ItemStack.EMPTY);
            level.setBlock(clicked, state.setValue(JukeboxBlock.HAS_RECORD, insert), 3);
            jukebox.onSongChanged();
        } else if (stack.isEmpty() && state.getBlock() instanceof RepeaterBlock) {
            level.setBlock(clicked, state.setValue(RepeaterBlock.DELAY, state.getValue(RepeaterBlock.DELAY) % 4 + 1), 3);
        } else if (item instanceof BlockItem blockItem && targetFree) {
            // The held stack is never shrunk or swapped here, while the game uses up the item
            // outside creative mode.
            level.setBlock(target, blockItem.getBlock().defaultBlockState(), 3);
        } else if (item instanceof BucketItem bucket && targetFree) {
            level.setBlock(target, bucket.getContent().defaultBlockState(), 3);
        } else if (item == Items.ARMOR_STAND && targetFree) {
            Entity stand = EntityTypes.ARMOR_STAND.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
            stand.snapTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, getYRot(), 0.0F);
            level.addFreshEntity(stand);
        } else {
            return InteractionResult.PASS;
        }
        return InteractionResult.SUCCESS;
    }

    /** False when a listener cancelled the break or nothing was there. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = serverLevel();
        BlockState state = level.getBlockState(pos);
        // Fabric's AFTER and CANCELED break events never fire and no drops appear, unlike in the
        // game.
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, this, pos, state, level.getBlockEntity(pos))) {
            return false;
        }
        return level.removeBlock(pos, false);
    }
}
