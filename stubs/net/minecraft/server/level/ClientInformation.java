// Stand-in for Minecraft's ClientInformation (the game is not rebuilt): the client's language.
package net.minecraft.server.level;

public record ClientInformation(String language) {
}
