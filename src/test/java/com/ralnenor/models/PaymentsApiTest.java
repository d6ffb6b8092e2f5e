/*
 * Drives the payment jobs through the public Card, Charge and CardFlight calls: charge, authorize,
 * capture, refund, void, signature, tokenize, vault, decrypt and cash. SuperUserMode.CUSTOM and
 * APIResource.CUSTOM_API_URL point these calls at a local ApiServer that is started fresh for each
 * test. Results arrive asynchronously, so every handler writes into one Outcome queue and each
 * test blocks on Outcome.await before inspecting the charges or cards the server recorded. The
 * later tests cover server errors, a reply that is not JSON, a server that has gone away, and the
 * checks the SDK makes before it sends anything.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ralnenor.interfaces.CardFlightAuthHandler;
import com.ralnenor.interfaces.CardFlightCaptureHandler;
import com.ralnenor.interfaces.CardFlightCardVaultHandler;
import com.ralnenor.interfaces.CardFlightDecryptHandler;
import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightSignatureHandler;
import com.ralnenor.interfaces.CardFlightTokenizationHandler;
import com.ralnenor.util.CardType;
import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.ApiServer;

/** The payments jobs through the SDK's public calls, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsApiTest {
    /**
     * Raw swipe data shared by the swiped-charge and decrypt tests; only the fields the server
     * sends back are compared.
     */
    static final String TRACK = "%B6011000000000004^DOE/JANE^2812101?;6011000000000004=2812101?";
    ApiServer api;
    Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test, so each test gets its own queue and no leftover
     * callback leaks into the next test.
     */
    Outcome outcome = new Outcome();

    /** Every handler the SDK calls back; each call queues its name and value. */
    static class Outcome implements CardFlightPaymentHandler, CardFlightAuthHandler, CardFlightCaptureHandler,
            CardFlightCardVaultHandler, CardFlightTokenizationHandler, CardFlightSignatureHandler,
            CardFlightDecryptHandler {
        /**
         * A blocking queue is used because the SDK calls handlers on its own threads while the
         * test thread waits; each entry is a {name, value} pair.
         */
        final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();

        /**
         * Success callbacks that carry no value queue null, so await returns null for vault and
         * signature.
         */
        void on(String name, Object value) { calls.add(new Object[] {name, value}); }
        public void transactionSuccessful(Charge c) { on("success", c); }
        public void transactionFailed(CardFlightError e) { on("failed", e); }
        /**
         * Every handler family maps onto the same two names, "success" and "failed", so one await
         * serves every kind of job.
         */
        public void authValid(Charge c) { on("success", c); }
        public void authFailed(CardFlightError e) { on("failed", e); }
        public void captureSuccessful(Charge c) { on("success", c); }
        public void captureFailed(CardFlightError e) { on("failed", e); }
        public void vaultSuccess() { on("success", null); }
        public void vaultFailed(CardFlightError e) { on("failed", e); }
        public void tokenizationSuccessful(String t) { on("success", t); }
        public void tokenizationFailed(CardFlightError e) { on("failed", e); }
        public void signatureSuccess() { on("success", null); }
        public void signatureFailed(CardFlightError e) { on("failed", e); }
        public void decryptSuccess(HashMap m) { on("success", m); }
        public void decryptFailed(CardFlightError e) { on("failed", e); }

        /**
         * Waits up to ten seconds for the next queued call. On a mismatch the message shows the
         * value that came instead, such as the CardFlightError of a failed job; on a timeout it
         * shows "nothing". When call is null, assertEquals fails before call[1] is read. Calls are
         * taken strictly in order, so a test must await each job before it starts the next.
         */
        Object await(String expected) throws InterruptedException {
            Object[] call = calls.poll(10, TimeUnit.SECONDS);
            assertEquals(expected + " expected, got " + (call == null ? "nothing" : call[1]), expected, call == null ? null : call[0]);
            return call[1];
        }
    }

    @Before
    public void start() throws Exception {
        // The server is built with the same key and account that the SDK is given on the lines
        // below.
        api = new ApiServer("sk_test", "acct_test");
        CardFlight.environment = SuperUserMode.CUSTOM;
        // Port 0 lets the system choose a free port, and start returns the base URL the SDK then
        // uses. The environment is switched to CUSTOM first so that this URL is the one requests
        // go to.
        APIResource.CUSTOM_API_URL = api.start(0);
        // Tests that change the tokens rely on this reset running before every test.
        CardFlight.getInstance().setApiTokenAndAccountToken("sk_test", "acct_test");
    }

    @After
    public void stop() {
        // The logging handler is static, so it is cleared here to keep one test's handler from
        // outliving that test.
        CardFlight.setLoggingHandler(null);
        api.stop();
    }

    static Card keyedCard() {
        return new Card("4242 4242 4242 4242", 12, 30, "123", "94110");
    }

    static HashMap<String, Object> amount(Object amount) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("amount", amount);
        return params;
    }

    /**
     * Charges the card and blocks until the charge arrives; a failure callback fails the test and
     * shows the error.
     */
    Charge charge(Card card, Object amount) throws Exception {
        card.chargeCard(context, amount(amount), outcome);
        return (Charge) outcome.await("success");
    }

    @Test
    public void credentialsReachTheServerAndLogging() throws Exception {
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        // Logging is switched off below, yet the test still expects the setApiTokenAndAccountToken
        // line, so that line reaches the handler even with logging off.
        CardFlight.setLoggingHandler(lines::add);
        CardFlight.getInstance().setLogging(false);
        for (boolean emv : new boolean[] {false, true}) {
            // The server reports EMV per account, and setting the tokens again makes the SDK fetch
            // it anew off the test thread. The loop therefore polls up to 100 × 50 ms, about 5 s.
            api.emvEnabled = emv;
            CardFlight.getInstance().setApiTokenAndAccountToken("sk_test", "acct_test");
            for (int i = 0; i < 100 && CardFlight.getInstance().isEMVMerchantAccount() != emv; i++) Thread.sleep(50);
            assertEquals(emv, CardFlight.getInstance().isEMVMerchantAccount());
        }
        // With both tokens set, ValidateApiAccess returns null.
        assertNull(CardFlight.getInstance().ValidateApiAccess());
        assertTrue(lines.contains("[sdk_logging]:  CardFlight: setApiTokenAndAccountToken"));
        // The CardFlight instance is shared across tests, so its logging flag is restored.
        CardFlight.getInstance().setLogging(true);
    }

    @Test
    public void keyedChargeRecordsTheAmountInMinorUnits() throws Exception {
        // The amount is given as the string "10.50". The server stores minor units (1050), while
        // the returned Charge reports BigDecimal 10.50.
        Charge charge = charge(keyedCard(), "10.50");
        assertEquals(new BigDecimal("10.50"), charge.getAmount());
        assertEquals(1050, api.charges.get(charge.getToken()).getInt("amount"));
        assertEquals("4242", api.charges.get(charge.getToken()).getString("last_4"));
    }

    @Test
    public void swipedChargeSendsTheCardData() throws Exception {
        // Builds a swiped card from a masked number, name, last four and a type taken from the
        // prefix; the server reads the card data set on the next line.
        Card card = new Card("**** **** ****0004", 12, 28, "", "JANE DOE", "0004", CardType.fromPrefix("6011"), false);
        card.setCardData(TRACK);
        // An integer amount (3) is accepted as well as a string.
        assertEquals("0004", api.charges.get(charge(card, 3).getToken()).getString("last_4"));
    }

    @Test
    public void restoredKeyedCardIsSentByItsFields() throws Exception {
        // A card rebuilt from toJson is still sent with its full number, so both tokenize and
        // authorize record last four 4242 on the server.
        new Card(keyedCard().toJson()).tokenize(context, outcome);
        assertEquals("4242", api.cards.get((String) outcome.await("success")).getString("last_4"));
        new Card(keyedCard().toJson()).authorize(context, amount(20), outcome);
        assertEquals("4242", api.charges.get(((Charge) outcome.await("success")).getToken()).getString("last_4"));
    }

    @Test
    public void authorizeThenCapturePart() throws Exception {
        HashMap<String, Object> params = amount(20);
        // Metadata is passed as a JSONObject and comes back on the Charge, readable through
        // getMetadata.
        params.put("metadata", new JSONObject().put("order", "42"));
        keyedCard().authorize(context, params, outcome);
        Charge auth = (Charge) outcome.await("success");
        // authorize leaves the charge uncaptured. Capturing 15.00 of the 20 authorized then
        // returns a captured charge that reports the captured amount.
        assertFalse(auth.getCaptured());
        assertEquals("42", auth.getMetadata().get("order"));
        Charge.processCapture(auth.getToken(), 15.00, outcome);
        Charge captured = (Charge) outcome.await("success");
        assertTrue(captured.getCaptured());
        assertEquals(new BigDecimal("15.00"), captured.getAmount());
    }

    @Test
    public void tokenizeAndVault() throws Exception {
        keyedCard().tokenize(context, outcome);
        assertEquals("4242", api.cards.get((String) outcome.await("success")).getString("last_4"));
        Card card = keyedCard();
        card.vault(context, outcome);
        outcome.await("success");
        // vault stores the token on the same Card instance as cardToken, and the server keeps
        // exp_year as the string "30".
        assertEquals("30", api.cards.get(card.cardToken).getString("exp_year"));
    }

    @Test
    public void decryptPrivateLabelReturnsTheSwipedFields() throws Exception {
        // The number and type play no part here; decryption works on the card data set from bytes
        // on the next line.
        Card card = new Card("4444", CardType.UNKNOWN_CARD);
        card.setCardDataFromBytes(TRACK.getBytes("US-ASCII"));
        card.decryptPrivateLabel(context, outcome);
        HashMap fields = (HashMap) outcome.await("success");
        assertEquals("6011000000000004", fields.get("card_number"));
        assertEquals("DOE/JANE", fields.get("name"));
    }

    @Test
    public void refundVoidAndSignatureActOnTheCharge() throws Exception {
        Charge charge = charge(keyedCard(), 30);
        // A partial refund of 12.25 out of 30. The same token is then voided, and the signature
        // text is stored by the server exactly as sent.
        Charge.processRefund(charge.getToken(), 12.25, outcome);
        Charge refunded = (Charge) outcome.await("success");
        assertTrue(refunded.isRefunded());
        assertEquals(new BigDecimal("12.25"), refunded.getAmountRefunded());
        Charge.processVoid(charge.getToken(), outcome);
        assertTrue(((Charge) outcome.await("success")).isVoided());
        Charge.sendSignatureData(context, charge.getToken(), "c2lnbmF0dXJl", outcome);
        outcome.await("success");
        assertEquals("c2lnbmF0dXJl", api.charges.get(charge.getToken()).getString("signature"));
    }

    @Test
    public void cashCharge() throws Exception {
        // The double 7.5 comes back as BigDecimal 7.50, scale two.
        HashMap<String, Object> params = amount(7.5);
        params.put("metadata", new JSONObject().put("till", "3"));
        Charge.cashCharge(context, params, outcome);
        Charge charge = (Charge) outcome.await("success");
        assertEquals(new BigDecimal("7.50"), charge.getAmount());
        assertEquals("3", charge.getMetadata().get("till"));
        assertEquals("cash", api.charges.get(charge.getToken()).getString("transaction_method"));
        // Without a metadata parameter the charge's metadata is empty rather than absent, and a
        // new Charge likewise serializes an empty metadata object.
        Charge.cashCharge(context, amount(2), outcome);
        assertTrue(((Charge) outcome.await("success")).getMetadata().isEmpty());
        assertEquals(0, new Charge().toJson().getJSONObject("metadata").length());
    }

    @Test
    public void serverErrorsReachTheFailureHandler() throws Exception {
        // The server does not know this token, so its message and the 404 status reach the
        // CardFlightError.
        Charge.processRefund("ch_missing", 1.00, outcome);
        CardFlightError error = (CardFlightError) outcome.await("failed");
        assertEquals("Charge ch_missing not found", error.getMessage());
        assertEquals(404, error.getCode());
    }

    @Test
    public void replyThatIsNotJsonOrNoServerReachesTheFailureHandler() throws Exception {
        // Bound on a loopback port chosen by the system, this server answers every path with 200
        // and the body "OK", which is not JSON.
        HttpServer text = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        text.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes("UTF-8"));
            exchange.close();
        });
        text.start();
        APIResource.CUSTOM_API_URL = "http://127.0.0.1:" + text.getAddress().getPort();
        keyedCard().chargeCard(context, amount(5), outcome);
        assertSame(CardFlightError.BAD_RESPONSE_FROM_SERVER, outcome.await("failed"));
        // Once the server is stopped, the URL points at a closed port, so the next charge cannot
        // connect.
        text.stop(0);
        keyedCard().chargeCard(context, amount(5), outcome);
        assertSame(CardFlightError.COMMUNCATION_ERROR, outcome.await("failed"));
    }

    @Test
    public void sdkChecksFailBeforeAnyRequest() throws Exception {
        // Every case here fails inside the SDK; the final assertion proves the server recorded no
        // charge.
        keyedCard().authorize(context, amount(0), outcome);
        assertSame(CardFlightError.TRANSACTION_AMOUNT_CANNOT_BE_ZERO, outcome.await("failed"));
        // A zero given as the string "0.00" is rejected just like the integer 0.
        Charge.cashCharge(context, amount("0.00"), outcome);
        assertSame(CardFlightError.TRANSACTION_AMOUNT_CANNOT_BE_ZERO, outcome.await("failed"));
        // Tokenizing is refused because this number fails the checksum.
        new Card("4242424242424241", 12, 30, "123", "94110").tokenize(context, outcome);
        assertSame(CardFlightError.CARD_NUMBER_NOT_VALID, outcome.await("failed"));
        // The empty key stays in place for the rest of this test. The network case below still
        // reports NO_INTERNET_CONNECTION, so the connection check comes before the key check.
        CardFlight.getInstance().setApiTokenAndAccountToken("", "acct_test");
        keyedCard().chargeCard(context, amount(5), outcome);
        assertSame(CardFlightError.API_KEY_NOT_SET, outcome.await("failed"));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info makes the SDK see no connection.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        keyedCard().chargeCard(context, amount(5), outcome);
        assertSame(CardFlightError.NO_INTERNET_CONNECTION, outcome.await("failed"));
        assertTrue(api.charges.isEmpty());
    }
}
