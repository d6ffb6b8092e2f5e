/*
 * Ends the first half of a card flip between two image views. The public constructor flips from
 * the card's front image to its back image, and subclasses pass the views the other way round.
 * When the first animator finishes, the outgoing view is hidden, the incoming one is shown, and
 * flipIn, the second half, starts.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.widget.ImageView;

import com.ralnenor.views.CardIcon;

/**
 * Ends the first half of a flip: the image that shrank away is hidden, the other one shown, and
 * the second half started.
 */
public class FlipToBackListener extends AnimatorListenerAdapter {
    final CardIcon cardIcon;
    final ObjectAnimator flipIn;
    final ImageView outgoing;
    final ImageView incoming;

    public FlipToBackListener(CardIcon cardIcon, ObjectAnimator flipIn) {
        this(cardIcon, flipIn, CardIcon.getFrontImage(cardIcon), CardIcon.getBackImage(cardIcon));
    }

    FlipToBackListener(CardIcon cardIcon, ObjectAnimator flipIn, ImageView outgoing, ImageView incoming) {
        this.cardIcon = cardIcon;
        this.flipIn = flipIn;
        this.outgoing = outgoing;
        this.incoming = incoming;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Hiding and showing happen before flipIn.start(), so the second half animates a view that
        // is already visible. Reversing the order would run part of the animation on a hidden
        // view.
        CardIcon.hideView(cardIcon, outgoing);
        CardIcon.showView(cardIcon, incoming);
        flipIn.start();
    }
}
