/*
 * An animator end hook that runs ResourceLookup.finishAnimation on one view, which is the card
 * icon's back image when built from a CardIcon.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.ralnenor.views.CardIcon;

/**
 * Ends a flip: the image that was just shown leaves its animation setup.
 */
public class BackFlipEndListener extends AnimatorListenerAdapter {
    final View shown;

    public BackFlipEndListener(CardIcon cardIcon) {
        // The back image is looked up when the listener is built, not when the animation ends.
        this(CardIcon.getBackImage(cardIcon));
    }

    BackFlipEndListener(View shown) {
        this.shown = shown;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        ResourceLookup.finishAnimation(shown);
    }
}
