/*
 * Commands a navigation host: turning it on or off with an optional UI tag, navigating by screen
 * tag or URI, setting title and subtitle, opening a flow from five nullable strings, and closing.
 */
package app.navigation;

import android.net.Uri;

import org.jetbrains.annotations.Nullable;

public interface NavigationController {
    void setEnabled(boolean enabled);
    
    void setEnabled(boolean enabled, @Nullable String ui);
    
    void navigate(@Nullable String screenTag);
    
    void navigate(@Nullable Uri url);
    
    void setTitle(@Nullable String title);
    
    void setSubtitle(@Nullable String subtitle);
    
    void open(@Nullable String flowType, @Nullable String orderData, @Nullable String merchantId,
              @Nullable String eventListener, @Nullable String environment);
    
    void close();
}
