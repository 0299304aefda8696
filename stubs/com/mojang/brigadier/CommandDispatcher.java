// Stand-in for Brigadier's CommandDispatcher (not served by any registry): registers literal trees
// and walks space-separated input through literal and word-argument nodes.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(ArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        List<ArgumentBuilder<S>> children = roots;
        ArgumentBuilder<S> node = null;
        Map<String, Object> arguments = new HashMap<>();
        for (String token : input.trim().split("\\s+")) {
            ArgumentBuilder<S> next = null;
            for (ArgumentBuilder<S> child : children) {
                // A node the source may not use is invisible, as in the game.
                if (child.accepts(token) && child.getRequirement().test(source)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            if (!next.isLiteral()) {
                arguments.put(next.getName(), token);
            }
            node = next;
            children = next.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
