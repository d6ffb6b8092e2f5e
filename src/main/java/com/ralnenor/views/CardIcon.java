package com.ralnenor.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralnenor.util.CardType;

import unnamed.BackFlipEndListener;
import unnamed.CardSide;
import unnamed.FlipToBackListener;
import unnamed.FlipToFrontListener;
import unnamed.FrontFlipEndListener;
import unnamed.ResourceLookup;

/**
 *
 * A view to show either the "card" side of a header or the "back of card" side
 *
 */
public class CardIcon extends FrameLayout {

    /**
     * Each half of a flip takes 125 ms, so a full flip takes 250 ms.
     */
    private static final Long ANIMATION_DURATION = 125L;

    private CardType cardType = CardType.UNKNOWN_CARD;
    /**
     * Holds the side last requested, not a flag. It starts as FRONT to match the hidden back
     * image.
     */
    private CardSide requestedSide = CardSide.FRONT;
    private ImageView frontImage;
    private ImageView backImage;

    /**
     * Constructor defining the view context.
     *
     * @param context The context manager.
     * @param attrs Any attributes associated to it.
     */
    public CardIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initViews must run before setCardType, which writes into frontImage.
        initViews();
        setCardType(CardType.UNKNOWN_CARD);
    }

    /**
     * Initialize the front and back images, stacked on top of each other, and hide the back image.
     */
    private void initViews() {
        frontImage = new ImageView(getContext());
        backImage = new ImageView(getContext());
        frontImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        backImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The back image is added first so the front draws on top; the back is also made invisible
        // by alpha.
        addView(backImage, lp);
        addView(frontImage, lp);
        backImage.setImageResource(ResourceLookup.getResourceId(getContext(), "drawable", "checkout_card_cvc"));
        // A zero-duration animator sets alpha at once, here to 0.
        fadeOut(backImage);
    }

    /**
     * Sets the card type and shows the matching card image on the front side.
     *
     * @param cardType The card type to show.
     */
    public void setCardType(CardType cardType) {
        this.cardType = cardType;
        // A null cardType throws NullPointerException at this switch. UNKNOWN_CARD and any
        // unlisted type fall to the default image.
        switch (cardType) {
            case VISA:
                frontImage.setImageResource(ResourceLookup.getResourceId(getContext(), "drawable", "checkout_card_visa"));
                break;

            case MASTERCARD:
                frontImage.setImageResource(ResourceLookup.getResourceId(getContext(), "drawable", "checkout_card_master"));
                break;

            case DISCOVER:
                frontImage.setImageResource(ResourceLookup.getResourceId(getContext(), "drawable", "checkout_card_discover"));
                break;

            case AMERICAN_EXPRESS:
                frontImage.setImageResource(ResourceLookup.getResourceId(getContext(), "drawable", "checkout_card_amex"));
                break;

            default:
                frontImage.setImageResource(ResourceLookup.getResourceId(getContext(), "drawable", "checkout_default_card"));
                break;
        }
    }

    /**
     * Check if passed in card type matches what was already passed in.
     * @param cardType The passed in card type.
     * @return {@code true} If passed in matches currently set card type, else {@code false}.
     */
    public boolean matchesCardType(CardType cardType) {
        return cardType == this.cardType;
    }

    /**
     * Sets which side to display.
     * @param cardSide The requested side.
     */
    public void setSide(CardSide cardSide) {
        // The side is recorded before the flip starts, so a repeated call for the same side during
        // a flip is ignored.
        if (requestedSide != cardSide) {
            if (cardSide == CardSide.BACK) {
                requestedSide = cardSide;
                animateFlipToBack();
            } else {
                requestedSide = cardSide;
                animateFlipToFront();
            }
        }
    }

    /**
     * These static accessors expose private images and fade helpers to code outside this class.
     */
    public static ImageView getFrontImage(CardIcon cardIcon) {
        return cardIcon.frontImage;
    }

    public static ImageView getBackImage(CardIcon cardIcon) {
        return cardIcon.backImage;
    }

    private void animateFlipToBack() {
        ResourceLookup.prepareForAnimation(frontImage);
        // Front shrinks horizontally to zero width. flipIn is passed to the listener rather than
        // started here.
        ObjectAnimator flipOut = ObjectAnimator.ofFloat(frontImage, "scaleX", 1f, 0f);
        flipOut.setDuration(ANIMATION_DURATION);

        ResourceLookup.prepareForAnimation(backImage);
        ObjectAnimator flipIn = ObjectAnimator.ofFloat(backImage, "scaleX", 0f, 1f);
        flipIn.setDuration(ANIMATION_DURATION);
        flipIn.addListener(new BackFlipEndListener(this));

        flipOut.addListener(new FlipToBackListener(this, flipIn));

        flipOut.start();
    }

    private void animateFlipToFront() {
        ResourceLookup.prepareForAnimation(backImage);
        ObjectAnimator flipOut = ObjectAnimator.ofFloat(backImage, "scaleX", 1f, 0f);
        flipOut.setDuration(ANIMATION_DURATION);

        ResourceLookup.finishAnimation(frontImage);
        ObjectAnimator flipIn = ObjectAnimator.ofFloat(frontImage, "scaleX", 0f, 1f);
        flipIn.setDuration(ANIMATION_DURATION);
        flipIn.addListener(new FrontFlipEndListener(this));

        flipOut.addListener(new FlipToFrontListener(this, flipIn));

        flipOut.start();
    }

    private void fadeOut(View v) {
        ObjectAnimator.ofFloat(v, "alpha", 0f).setDuration(0).start();
    }

    private void fadeIn(View v) {
        ObjectAnimator.ofFloat(v, "alpha", 1f).setDuration(0).start();
    }

    public CardType getCardType() {
        return cardType;
    }

    public static void hideView(CardIcon cardIcon, View view) {
        cardIcon.fadeOut(view);
    }

    public static void showView(CardIcon cardIcon, View view) {
        cardIcon.fadeIn(view);
    }

}
