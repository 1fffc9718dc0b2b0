/*
 * Animation listener that starts its stored animation on its stored view whenever the animation it
 * listens to ends; start and repeat events do nothing.
 */
package app.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public final class ViewAnimationListener implements Animation.AnimationListener {
  
  public final View view;
  public final Animation animation;

  public ViewAnimationListener(View view, AlphaAnimation animation) {
    this.view = view;
    this.animation = animation;
  }

  public final void onAnimationStart(Animation animation) {}

  public final void onAnimationEnd(Animation animation) {
    // Registered on its own stored animation, this replays that animation each time it ends.
    this.view.startAnimation(this.animation);
  }

  public final void onAnimationRepeat(Animation animation) {}
}
