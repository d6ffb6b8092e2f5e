/*
 * The BackFlipEndListener behaviour, pointed at the card's front image.
 */
package unnamed;

import com.ralnenor.views.CardIcon;

public class FrontFlipEndListener extends BackFlipEndListener {
    public FrontFlipEndListener(CardIcon cardIcon) {
        super(CardIcon.getFrontImage(cardIcon));
    }
}
