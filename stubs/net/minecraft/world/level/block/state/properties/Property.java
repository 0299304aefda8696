// Stand-in for Minecraft's block state Property (the game is not rebuilt): a name and its values,
// the first being the default.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * One final class serves booleans and integers, where Minecraft has BooleanProperty,
 * IntegerProperty and EnumProperty subclasses.
 */
public final class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    private Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public static Property<Boolean> bool(String name) {
        return new Property<>(name, List.of(false, true));
    }

    public static Property<Integer> integer(String name, int min, int max) {
        List<Integer> values = new ArrayList<>();
        for (int value = min; value <= max; value++) {
            values.add(value);
        }
        return new Property<>(name, values);
    }

    public String getName() {
        return name;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    public Optional<T> getValue(String text) {
        return values.stream().filter(value -> value.toString().equals(text)).findFirst();
    }
}
