package app.events;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Event reporting sink; every argument may be null except the category of the four-argument screen
 * overload.
 */
public interface Reporter {
    void report(@Nullable String action, @Nullable String category, @Nullable String screen, @Nullable String label, @Nullable String value);
    
    void report(@Nullable String screen);
    
    void report(@Nullable String screen, @Nullable String category, @Nullable String action);
    
    void track(@Nullable String screenName, @Nullable String subscreen, @Nullable String properties);
    
    void report(@Nullable String screen, @NotNull String category, @Nullable String action, @Nullable String label);
}
