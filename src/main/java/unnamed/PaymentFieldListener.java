/*
 * Reacts to card entry events from the payment fields of one PaymentView. It moves focus between
 * the card number, expiration, CVV and zip fields, flips the card icon, and notifies the
 * card-keyed listener. Several steps are gated on the swiped flag, while onReset acts on a swiped
 * card even without a reset request. The card type detected as digits change sets the card and CVV
 * length limits. onCardFieldShown animates the card number field back into view.
 */
package unnamed;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.ralnenor.util.CardType;
import com.ralnenor.views.PaymentView;

public class PaymentFieldListener implements CardEntryListener {
    final PaymentView paymentView;

    public PaymentFieldListener(PaymentView paymentView) {
        this.paymentView = paymentView;
    }

    @Override
    public void onCvvFocused() {
        PaymentView.getCardIcon(paymentView).setSide(CardSide.BACK);
        // The icon flips to its back even for a swiped card; only the focus move is skipped.
        if (!PaymentView.isCardSwiped(paymentView)) {
            PaymentView.getCvvEditText(paymentView).requestFocus();
        }
    }

    @Override
    public void onExpirationFocused() {
        if (!PaymentView.isCardSwiped(paymentView)) {
            PaymentView.getExpirationEditText(paymentView).requestFocus();
            PaymentView.getCardIcon(paymentView).setSide(CardSide.FRONT);
        }
    }

    @Override
    public void onCardNumberComplete() {
        PaymentView.getCardIcon(paymentView).setSide(CardSide.FRONT);
        if (PaymentView.isZipCodeEnabled(paymentView)) {
            onZipCodeEntry();
        }
        // For keyed entry, the completed card goes to the listener when one is set.
        if (!PaymentView.isCardSwiped(paymentView) && PaymentView.getOnCardKeyedListener(paymentView) != null) {
            PaymentView.getOnCardKeyedListener(paymentView).onCardKeyed(PaymentView.getCard(paymentView));
        }
        // With no zip field left to fill, the keyboard is hidden and focus is cleared; the cast
        // requires the view's context to be an Activity.
        if (!PaymentView.isZipCodeEnabled(paymentView)){
            ResourceLookup.hideKeyboard((Activity) paymentView.getContext());
            paymentView.clearFocus();
        }
    }

    @Override
    public void onCardNumberChanged() {
        if (!PaymentView.isCardSwiped(paymentView)) {
            PaymentView.getCardNumHolder(paymentView).refreshCardNumber();
            final CardType type = CardNumberUtils.getCardType(PaymentView.getCardNumHolder(paymentView).getCardField().getText()
                    .toString());
            // The lengths and icon change only when the detected type differs from the icon's
            // current type, not on every keystroke.
            if (!PaymentView.getCardIcon(paymentView).matchesCardType(type)) {
                if (type == CardType.AMERICAN_EXPRESS) { // Amex cards need more room for its card number
                    // Amex gets a card field limit of 17 and a four-char CVV; any other type gets
                    // 19 and three.
                    PaymentView.getCardNumHolder(paymentView).getCardField().setMaxCardLength(17);
                    PaymentView.getCvvEditText(paymentView).setCVVMaxLength(4);
                } else { // All other cards in this mode are 16 digits
                    PaymentView.getCardNumHolder(paymentView).getCardField().setMaxCardLength(19);
                    PaymentView.getCvvEditText(paymentView).setCVVMaxLength(3);
                }
                PaymentView.getCardIcon(paymentView).setCardType(type);
            }
        }
    }

    @Override
    public void onReset(boolean resetCard) {
        // ExpirationWatcher calls this with false on a deletion, so there the fields are reset
        // only for a swiped card.
        if (PaymentView.isCardSwiped(paymentView) || resetCard) {
            paymentView.resetFields();
        }
    }

    /**
     * Shows the card number field with an animation, then focuses it.
     */
    @Override
    public void onCardFieldShown() {
        PaymentView.getCardIcon(paymentView).setSide(CardSide.FRONT); // show the card front on the icon
        AnimatorSet animatorSet = new AnimatorSet();
        // Show keyed card entry field
        PaymentView.getCardNumHolder(paymentView).getCardField().setVisibility(View.VISIBLE);

        // Animation to fade out other card entry fields
        ObjectAnimator goAway = ObjectAnimator.ofFloat(PaymentView.getExtraFields(paymentView), "alpha", 0f);
        // The 100 ms fade ends well before the 500 ms slide, so CardFlipEndListener hides the
        // extra fields and focuses the card field while the slide is still running.
        goAway.setDuration(100L);
        goAway.addListener(new CardFlipEndListener(this));

        // Fade in card number field
        ObjectAnimator cardFragFade = ObjectAnimator.ofFloat(PaymentView.getCardNumHolder(paymentView).getCardField(), "alpha",
                0.5f, 1f);
        cardFragFade.setDuration(500L);

        // slide the card number holder in
        ObjectAnimator bounceIn = ObjectAnimator.ofFloat(PaymentView.getCardNumHolder(paymentView), "translationX",
                -PaymentView.getCardNumHolder(paymentView).getLeftOffset(), 0f);
        // The holder starts shifted left by its left offset and overshoots past 0 before settling.
        bounceIn.setInterpolator(new OvershootInterpolator());
        bounceIn.setDuration(500L);

        animatorSet.playTogether(goAway, cardFragFade, bounceIn);
        animatorSet.start();
    }

    @Override
    public void onZipCodeEntry() {
        Logger.logDebug("onZipCodeEntry()" + PaymentView.isZipCodeEnabled(paymentView));
        if (PaymentView.isZipCodeEnabled(paymentView)) {
            PaymentView.getZipCodeEditText(paymentView).requestFocus();
        }
        else {
            paymentView.requestFocus();
        }
    }

    @Override
    public void onCardKeyedDone() {
        // The card is reported only once a CVV has been entered.
        if (PaymentView.getOnCardKeyedListener(paymentView) != null && PaymentView.getCvvEditText(paymentView).length() > 0) {
            PaymentView.getOnCardKeyedListener(paymentView).onCardKeyed(PaymentView.getCard(paymentView));
        }
    }

    @Override
    public void onBackFromCvv() {
        // ZipCodeInputConnection signals this on a backspace at the very start of the zip field,
        // so focus returns to the CVV field.
        PaymentView.getCvvEditText(paymentView).requestFocus();
    }

    @Override
    public void onCardEntryStarted() {
        if (!PaymentView.isCardSwiped(paymentView)) {
            PaymentView.refreshCardState(paymentView);
        }
    }
}
