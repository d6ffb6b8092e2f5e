/*
 * The same flip ending as FlipToBackListener, with the images reversed: the back goes out and the
 * front comes in.
 */
package unnamed;

import android.animation.ObjectAnimator;

import com.ralnenor.views.CardIcon;

public class FlipToFrontListener extends FlipToBackListener {
    public FlipToFrontListener(CardIcon cardIcon, ObjectAnimator flipIn) {
        super(cardIcon, flipIn, CardIcon.getBackImage(cardIcon), CardIcon.getFrontImage(cardIcon));
    }
}
