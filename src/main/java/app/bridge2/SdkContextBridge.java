/*
 * Object whose annotated methods page JavaScript can call once it is added to a WebView, giving
 * scripts the sdkContext string and a fixed version of "1".
 */
package app.bridge2;

import android.webkit.JavascriptInterface;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SdkContextBridge implements Serializable
{
  @JavascriptInterface
  @Nullable
  public final String getSdkContext() {
    return sdkContext;
  }

  /**
   * Public and mutable, so scripts see whatever value was assigned last, or null if none was.
   */
  @Nullable
  public String sdkContext;

  @JavascriptInterface
  @NotNull
  public final String getVersion(){
    return "1"; }
}
