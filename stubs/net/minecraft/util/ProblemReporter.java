// Stand-in for Minecraft's ProblemReporter (the game is not rebuilt): DISCARDING drops what it hears.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
    };
}
