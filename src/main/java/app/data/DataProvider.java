package app.data;

import java.util.Map;

import app.core.Container;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Source of a token, a name and values read from a container.
 */
public interface DataProvider {
    @Nullable String getToken();

    /**
     * Kotlin suspend function seen from Java: returns the map directly or a suspension marker.
     */
    @Nullable Object fetchData(@NotNull Continuation<? super Map<String, String>> continuation);

    @NotNull String getName();

    @NotNull String getValue(@NotNull Container container);
}
