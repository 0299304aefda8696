// Stand-in for DataFixerUpper's Codec (not served by any registry): a pair of functions between a
// value and its encoded form in the one format used here (NBT through NbtOps).
package com.mojang.serialization;

import java.util.function.Function;

public final class Codec<A> {
    private final Function<A, Object> encoder;
    private final Function<Object, A> decoder;

    public Codec(Function<A, Object> encoder, Function<Object, A> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return new Codec<>(value -> encoder.apply(from.apply(value)), input -> to.apply(decoder.apply(input)));
    }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        try {
            return DataResult.success((T) encoder.apply(value));
        } catch (RuntimeException exception) {
            return DataResult.error("Could not encode " + value + ": " + exception.getMessage());
        }
    }

    public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(decoder.apply(input));
        } catch (RuntimeException exception) {
            return DataResult.error("Could not decode " + input + ": " + exception.getMessage());
        }
    }
}
