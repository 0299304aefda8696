// Stand-in for DataFixerUpper's DataResult (not served by any registry): a value or an error.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;

public record DataResult<R>(R result, String error) {
    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> error(String error) {
        return new DataResult<>(null, error);
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) {
            onError.accept(error);
        }
        return Optional.ofNullable(result);
    }
}
