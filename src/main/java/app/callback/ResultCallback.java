package app.callback;

import org.jetbrains.annotations.NotNull;

public interface ResultCallback {

   /**
    * Gets a plain message on its own.
    */
   void onMessage(@NotNull String message);

   /**
    * Gets the final result, carrying a message, the response and details.
    */
   void onResult(@NotNull String message, @NotNull String response, @NotNull String details);
}
