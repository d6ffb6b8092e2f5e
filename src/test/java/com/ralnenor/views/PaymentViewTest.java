/*
 * Drives a PaymentView in a Robolectric activity the way a person would, typing one key at a time
 * into whichever field holds the focus. The tests check formatting, the card icon, focus moves
 * between the number, expiry, CVV and zip fields, and what reaches the keyed-card listener. After
 * each key the main looper idles for a second, so posted focus changes and animations finish
 * before the next key. The inner fields are read through PaymentView's static accessors, and
 * swiped cards enter through setCardData instead of typing.
 */
package com.ralnenor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.ralnenor.models.Card;
import com.ralnenor.util.CardType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import unnamed.EditTextStyle;

@RunWith(RobolectricTestRunner.class)
public class PaymentViewTest {
    /**
     * Two-digit current year, so EXPIRY is December two years ahead; in 2025 it is "1227", which
     * is always a future date.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) % 100;
    private static final String EXPIRY = "12" + (YEAR + 2);

    private Activity activity;
    private PaymentView paymentView;
    /**
     * Every card the listener receives, in order; it holds a null when the form completes with
     * invalid data.
     */
    private final List<Card> keyed = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        paymentView = show(new PaymentView(activity));
        paymentView.setOnCardKeyedListener(keyed::add);
        // The person taps the number field.
        number().requestFocus();
    }

    private PaymentView show(PaymentView view) {
        // saveHierarchyState stores a view's state only if it has an id, and the recreated view
        // gets the same id so its state is restored.
        view.setId(1);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private CardNumberEditText number() {
        return PaymentView.getCardNumHolder(paymentView).getCardField();
    }

    /** Types into whichever field has the focus, one key at a time, as a soft keyboard does. */
    private void type(String keys) {
        for (char key : keys.toCharArray()) {
            // Each key is committed through the focused field's InputConnection, so keys after a
            // focus move land in the next field; "1111" + EXPIRY finishes the number and then
            // fills the expiry.
            paymentView.findFocus().onCreateInputConnection(new EditorInfo()).commitText(String.valueOf(key), 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void typedVisaCollapsesFlipsForTheCvvAndReachesTheListener() throws Exception {
        type("411111111111");
        assertEquals("4111 1111 1111", number().getText().toString());
        assertTrue(PaymentView.getCardIcon(paymentView).matchesCardType(CardType.VISA));
        type("1111" + EXPIRY);
        // Once sixteen valid digits are in, the number field collapses and the expiry and CVV
        // fields appear, with the expiry shown as the month, a slash and the year.
        assertEquals(View.GONE, number().getVisibility());
        assertEquals(View.VISIBLE, PaymentView.getExtraFields(paymentView).getVisibility());
        assertEquals(EXPIRY.substring(0, 2) + "/" + EXPIRY.substring(2), PaymentView.getExpirationEditText(paymentView).getText().toString());
        assertTrue(PaymentView.getCvvEditText(paymentView).hasFocus());
        // The back of the card is fully shown while the CVV has focus, and no card is reported
        // until the CVV is complete.
        assertEquals(1f, CardIcon.getBackImage(PaymentView.getCardIcon(paymentView)).getAlpha(), 0f);
        assertTrue(keyed.isEmpty());

        type("123");
        Card card = keyed.get(0);
        // The tokenize parameters carry the digits without the spaces used for display.
        assertEquals("4111111111111111", card.getTokenizeParams().getString("card[number]"));
        assertEquals(CardType.VISA, card.getCardType());
        assertEquals(12, card.getExpirationMonth());
        assertEquals(YEAR + 2, card.getExpirationYear());
        assertTrue(card.validateCard());
        assertEquals(1f, CardIcon.getFrontImage(PaymentView.getCardIcon(paymentView)).getAlpha(), 0f);
    }

    @Test
    public void resetClearsTheFormAndTellsTheListener() {
        boolean[] told = {false};
        paymentView.setOnFieldResetListener(() -> told[0] = true);
        paymentView.enableZipCode(true);
        // With the zip field enabled, the tail "12310001" splits into CVV "123" and zip "10001".
        type("4111111111111111" + EXPIRY + "12310001");
        paymentView.resetFields();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(told[0]);
        assertEquals("", number().getText().toString());
        assertTrue(number().hasFocus());
        assertEquals(View.GONE, PaymentView.getExtraFields(paymentView).getVisibility());
        assertEquals("", PaymentView.getExpirationEditText(paymentView).getText().toString());
        assertEquals("", PaymentView.getCvvEditText(paymentView).getText().toString());
        assertEquals("", PaymentView.getZipCodeEditText(paymentView).getText().toString());
        assertTrue(PaymentView.getCardIcon(paymentView).matchesCardType(CardType.UNKNOWN_CARD));
    }

    @Test
    public void swipedCardIsShownMasked() {
        paymentView.setCardData(new Card("5555555555554444", 3, YEAR + 1, "", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A swiped card shows only its last four digits and a masked CVV, the month is zero-padded
        // to "03", and the listener is not called for it.
        assertEquals("**** **** **** 4444", number().getText().toString());
        assertEquals("03/" + (YEAR + 1), PaymentView.getExpirationEditText(paymentView).getText().toString());
        assertEquals("***", PaymentView.getCvvEditText(paymentView).getText().toString());
        assertTrue(PaymentView.getCardIcon(paymentView).matchesCardType(CardType.MASTERCARD));
        assertTrue(keyed.isEmpty());
    }

    @Test
    public void swipedCardTakesTheZipCodeTyped() {
        paymentView.enableZipCode(true);
        paymentView.setCardData(new Card("5555555555554444", 3, YEAR + 1, "", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ZipCodeEditText zip = PaymentView.getZipCodeEditText(paymentView);
        zip.requestFocus();
        type("10001");
        assertEquals("10001", zip.getText().toString());
    }

    @Test
    public void keyedCardSurvivesARecreate() {
        type("4111111111111111" + EXPIRY + "123");
        SparseArray<Object> state = new SparseArray<>();
        // Saving and then reading back through a Parcel checks that the saved state survives being
        // parceled, as it must on a real recreate.
        paymentView.saveHierarchyState((SparseArray) state);
        Parcel parcel = Parcel.obtain();
        parcel.writeSparseArray(state);
        parcel.setDataPosition(0);

        paymentView = show(new PaymentView(activity));
        paymentView.restoreHierarchyState(parcel.readSparseArray(getClass().getClassLoader()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("4111 1111 1111 1111", number().getText().toString());
        // The restored card counts as keyed, so the number comes back unmasked and the extra
        // fields stay open.
        assertFalse(PaymentView.isCardSwiped(paymentView));
        assertEquals(View.VISIBLE, PaymentView.getExtraFields(paymentView).getVisibility());
        assertEquals(EXPIRY.substring(0, 2) + "/" + EXPIRY.substring(2), PaymentView.getExpirationEditText(paymentView).getText().toString());
    }

    @Test
    public void inputStylePicksTheBackground() {
        // Compares the top-left pixel of the background bitmap; another input style must pick a
        // different image.
        int holoLight = ((BitmapDrawable) paymentView.getBackground()).getBitmap().getPixel(0, 0);
        paymentView.setInputStyle(EditTextStyle.GINGERBREAD);
        assertNotEquals(holoLight, ((BitmapDrawable) paymentView.getBackground()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void amexTakesFifteenDigitsAndAFourDigitCvv() {
        type("378282246310005");
        // Fifteen digits complete an American Express number, grouped 4-6-5, and the focus moves
        // on to the expiry.
        assertEquals("3782 822463 10005", number().getText().toString());
        assertTrue(PaymentView.getExpirationEditText(paymentView).hasFocus());
        type(EXPIRY + "123");
        // Three CVV digits are not enough for this card; the fourth completes it.
        assertTrue(keyed.isEmpty());
        type("4");
        assertEquals(CardType.AMERICAN_EXPRESS, keyed.get(0).getCardType());
        assertTrue(keyed.get(0).validateCard());
    }

    @Test
    public void dashesTypedInTheNumberAreDropped() {
        // The dashes are not kept, so the sixteen digits still complete the number and open the
        // extra fields.
        type("4111-1111-1111-1111");
        assertEquals("4111 1111 1111 1111", number().getText().toString());
        assertEquals(View.VISIBLE, PaymentView.getExtraFields(paymentView).getVisibility());
    }

    @Test
    public void invalidNumberIsFlaggedAndKeepsTheFocus() {
        // Differs from the valid test number only in its last digit; the field turns red, keeps
        // the focus, and the extra fields stay hidden.
        type("4111111111111112");
        assertEquals(Color.RED, number().getCurrentTextColor());
        assertTrue(number().hasFocus());
        assertEquals(View.GONE, PaymentView.getExtraFields(paymentView).getVisibility());
    }

    @Test
    public void expiryRefusesImpossibleMonthsAndPastDates() {
        type("4111111111111111");
        ExpirationEditText expiry = PaymentView.getExpirationEditText(paymentView);
        // A lone 5 is dropped, of "13" only the 1 stays, and a date in last year does not
        // validate, so the focus stays on the expiry.
        type("5");
        assertEquals("", expiry.getText().toString());
        type("13");
        assertEquals("1", expiry.getText().toString());
        type("2" + (YEAR - 1));
        assertNotEquals("12/" + (YEAR - 1), expiry.getText().toString());
        assertFalse(expiry.isValid());
        assertTrue(expiry.hasFocus());
    }

    @Test
    public void pastedExpiryWithoutASlashIsFlagged() {
        type("4111111111111111");
        ExpirationEditText expiry = PaymentView.getExpirationEditText(paymentView);
        // Committing the four digits in one go skips the slash formatting, so the text stays as
        // pasted and is shown in red.
        expiry.onCreateInputConnection(new EditorInfo()).commitText(EXPIRY, 1);
        type("123");
        assertEquals(EXPIRY, expiry.getText().toString());
        assertEquals(Color.RED, expiry.getCurrentTextColor());
        // The CVV still completes the form, and the listener is told once, with null instead of a
        // card.
        assertEquals(Collections.singletonList(null), keyed);
    }

    @Test
    public void zipCodeCompletesTheCardAndDoneEndsEntry() {
        paymentView.enableZipCode(true);
        type("4111111111111111" + EXPIRY + "123");
        ZipCodeEditText zip = PaymentView.getZipCodeEditText(paymentView);
        assertTrue(zip.hasFocus());
        type("10001");
        assertEquals("10001", keyed.get(keyed.size() - 1).getZipCode());
        // The Done action on the zip field ends entry by clearing its focus.
        zip.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(zip.hasFocus());
    }
}
