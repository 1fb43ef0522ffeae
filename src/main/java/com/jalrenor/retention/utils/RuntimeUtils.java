/*
 * Runs a supplier and passes its value to onSuccess. Any Exception, including one thrown by
 * onSuccess itself, goes to onThrown, while Errors still propagate.
 */
package com.jalrenor.retention.utils;

import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

@UtilityClass
public class RuntimeUtils {
    public <T> void safeTryGetValue(@NonNull Supplier<T> code, @NonNull Consumer<Throwable> onThrown, @NonNull Consumer<T> onSuccess) {
        try {
            T value = code.get();
            onSuccess.accept(value);
        } catch (Exception exception) {
            onThrown.accept(exception);
        }
    }
}
