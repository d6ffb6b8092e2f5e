/*
 * Runs when the fade-out of the extra card fields, started in
 * PaymentFieldListener.onCardFieldShown, ends. It hides those fields, tells the card number holder
 * that its field is revealed, and focuses that field with the cursor at its end.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.ralnenor.views.PaymentView;

class CardFlipEndListener extends AnimatorListenerAdapter {
    final PaymentFieldListener owner;

    CardFlipEndListener(PaymentFieldListener owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        PaymentView.getExtraFields(owner.paymentView).setVisibility(View.GONE);
        PaymentView.getCardNumHolder(owner.paymentView).onCardFieldRevealed();
        PaymentView.getCardNumHolder(owner.paymentView).getCardField().requestFocus();
        // move cursor to the end
        PaymentView.getCardNumHolder(owner.paymentView).getCardField().setSelection(PaymentView.getCardNumHolder(owner.paymentView).getCardField().length());
    }
}
