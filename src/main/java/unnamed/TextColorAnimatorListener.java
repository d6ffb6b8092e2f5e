/*
 * Applies a fixed text color to a view when an animation ends, but only if the flag was set at
 * construction.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.TextView;

final class TextColorAnimatorListener extends AnimatorListenerAdapter {

   final boolean applyColor;
   final TextView textView;
   final int color;

   TextColorAnimatorListener(boolean applyColor, TextView textView, int color) {
      this.applyColor = applyColor;
      this.textView = textView;
      this.color = color;
   }

   @Override
   public void onAnimationEnd(Animator animator) {
      // onAnimationEnd also runs after cancel(), so a cancelled animation still sets the color.
      if(this.applyColor) {
         this.textView.setTextColor(this.color);
      }

   }
}
