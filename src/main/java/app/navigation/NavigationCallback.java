/*
 * Callback contract for a navigation host. It has lifecycle hooks from intent delivery and restore
 * through ready, pause, resume, stop and destroy, plus result, error, message, event and cancel
 * notifications. Implementations must accept null for every argument.
 */
package app.navigation;

import android.content.Intent;
import android.os.Bundle;

import org.jetbrains.annotations.Nullable;

public interface NavigationCallback {
    void onIntent(@Nullable Intent intent, @Nullable Bundle bundle);
    
    void onReady();
    
    void onRestore(@Nullable Bundle bundle);
    
    void onPause();
    
    void onResume();
    
    void onStop();
    
    void onDestroy();
    
    void onResult(@Nullable String action, @Nullable String transactionId, @Nullable String status);
    
    void onError(@Nullable String errorCode, @Nullable String errorMessage, @Nullable String request);
    
    void onMessage(@Nullable String message);
    
    void onEvent(@Nullable String eventName);
    
    void onCancel(@Nullable String reason);
}
