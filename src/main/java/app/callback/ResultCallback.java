package app.callback;

import org.jetbrains.annotations.NotNull;

public interface ResultCallback {

   /**
    * Gets the URL of each page that finished loading.
    */
   void onMessage(@NotNull String url);

   /**
    * Gets a load that failed: its URL, the error and the page's title.
    */
   void onResult(@NotNull String url, @NotNull String error, @NotNull String title);
}
