/*
 * Animation-end callback that takes the card number field of a PaymentView out of layout once its
 * animation finishes, then has ResourceLookup refresh the layout of the card number holder.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.ralnenor.views.PaymentView;

public class CardFieldHideListener extends AnimatorListenerAdapter {
    final PaymentView paymentView;

    public CardFieldHideListener(PaymentView paymentView) {
        this.paymentView = paymentView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        PaymentView.getCardNumHolder(paymentView).getCardField().setVisibility(View.GONE);
        ResourceLookup.refreshLayout(PaymentView.getCardNumHolder(paymentView));
    }
}
