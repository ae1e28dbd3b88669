// Stand-in for DataFixerUpper's DataResult: a value, or the reason there is none.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

public record DataResult<R>(R value, String error) {
    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    /**
     * DataFixerUpper's error takes a Supplier<String>, but this one takes the message itself.
     */
    public static <R> DataResult<R> error(String error) {
        return new DataResult<>(null, error);
    }

    public <U> DataResult<U> flatMap(Function<R, DataResult<U>> next) {
        return error == null ? next.apply(value) : error(error);
    }

    public Optional<R> result() {
        return Optional.ofNullable(error == null ? value : null);
    }

    public R getOrThrow() {
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return value;
    }
}
