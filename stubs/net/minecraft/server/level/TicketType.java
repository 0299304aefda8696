// Stand-in for Minecraft's TicketType (the game is not rebuilt): a ticket's timeout in ticks (0:
// none) and its flags.
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
}
