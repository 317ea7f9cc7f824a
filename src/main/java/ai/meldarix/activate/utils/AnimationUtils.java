/*
 * Slides a view from an offset of one full width and/or height back to its laid-out position while
 * fading it in from transparent, optionally overshooting at the end. Three independent animators
 * start together, and the fade lasts 500 ms longer than the slide.
 */
package ai.meldarix.activate.utils;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

public class AnimationUtils {
  static public void fadeInFrom(View view, long duration, String from, Boolean bounce) {
    // A null direction, or any string not matched below, leaves both offsets at zero, so the view
    // only fades in place.
    if(from == null) {
      from = "center";
    }
    float translationFromX = 0f;
    float translationFromY = 0f;
    switch (from) {
      case "center":
        break;
      case "TopLeft":
        // Offsets use the view's current size: a 200×100 view from TopLeft starts 200 px left and
        // 100 px up, while an unmeasured view reports 0 and only fades.
        translationFromX = -view.getWidth();
        translationFromY = -view.getHeight();
        break;
      case "TopRight":
        translationFromX = view.getWidth();
        translationFromY = -view.getHeight();
        break;
      case "BottomLeft":
        translationFromX = -view.getWidth();
        translationFromY = view.getHeight();
        break;
      case "BottomRight":
        translationFromX = view.getWidth();
        translationFromY = view.getHeight();
        break;
      case "CenterLeft":
        translationFromX = -view.getWidth();
        break;
      case "CenterRight":
        translationFromX = view.getWidth();
        break;
      case "TopCenter":
        translationFromY = -view.getHeight();
        break;
      case "BottomCenter":
        translationFromY = view.getHeight();
        break;
    }

    ObjectAnimator translationX = ObjectAnimator.ofFloat(view, "translationX", translationFromX, 0f);
    ObjectAnimator translationY = ObjectAnimator.ofFloat(view, "translationY", translationFromY, 0f);
    if(bounce != null && bounce) {
      translationX.setInterpolator(new OvershootInterpolator(1.1f));
      translationY.setInterpolator(new OvershootInterpolator(1.1f));
    }
    ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
    translationX.setDuration(duration);
    translationY.setDuration(duration);
    // Alpha keeps rising after the slide ends; for example, a duration of 300 gives a 300 ms slide
    // and an 800 ms fade.
    fadeIn.setDuration(duration + 500);

    translationX.start();
    translationY.start();
    fadeIn.start();
  }
}
