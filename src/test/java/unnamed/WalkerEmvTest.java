/*
 * Points the global CardFlight environment at a custom API whose URL comes from an ApiServer
 * started with port 0, and sets matching tokens on the CardFlight instance. tearDown stops both
 * the Walker and the server. Each test connects through on.connectWalker(), inserts or swipes a
 * card on the simulated Walker, begins a transaction on on.reader and answers the card's prompts
 * in the order they arrive. Results are read through on.await, and stored charges through
 * api.charges.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.models.APIResource;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.CardFlight;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;
import com.ralnenor.models.Reader;
import com.ralnenor.models.SuperUserMode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;

import stubs.ApiServer;

/**
 * Walker EMV sales through Reader, with a chip card in the simulated Walker and the API stand-in
 * (WalkerTest connects the Walker and records the app's callbacks).
 */
@RunWith(RobolectricTestRunner.class)
public class WalkerEmvTest {
	static final String VISA = ";4761739001010010=25122011143804400000?";
	static final String VISA_APP = "A0000000031010 VISA CREDIT";
	final WalkerTest on = new WalkerTest();
	final ApiServer api = new ApiServer("sk_test", "acct_test");
	/**
	 * Transaction data passed to every beginEMVTransaction; startApi gives it a description.
	 */
	final HashMap<String, Object> emvData = new HashMap<>();

	@Before
	public void startApi() throws Exception {
		CardFlight.environment = SuperUserMode.CUSTOM;
		APIResource.CUSTOM_API_URL = api.start(0);
		CardFlight.getInstance().setApiTokenAndAccountToken("sk_test", "acct_test");
		emvData.put("description", "Coffee");
	}

	@After
	public void tearDown() {
		on.tearDown();
		api.stop();
	}

	/** Goes online when the card's request comes, and returns the result: charge, signature, message. */
	Object[] online(boolean decline) throws Exception {
		on.await("emvCardResponse");
		on.reader.emvProcessTransaction(decline);
		// Drops the callback name, leaving charge, success flag and message, which the tests
		// compare as a list.
		return Arrays.copyOfRange(on.await("emvTransactionResult"), 1, 4);
	}

	/**
	 * Checks without removing anything; it idles first so pending callbacks get recorded, and it
	 * locks the list because callbacks may append to it from another thread.
	 */
	boolean heard(String name) {
		shadowOf(Looper.getMainLooper()).idle();
		synchronized (on.calls) {
			return on.calls.stream().anyMatch(call -> call[0].equals(name));
		}
	}

	@Test
	public void approvedSaleWithAmountAskedAndChipSwipeTurnedToDip() throws Exception {
		on.connectWalker();
		on.reader.beginEMVTransaction(0, emvData);
		// The swipe is repeated, up to 50 tries of 100 ms, because an early swipe may come before
		// the reader is waiting for a card.
		for (int i = 0; i < 50 && !heard("emvMessage"); i++) {
			on.walker.swipe("%B4761739001010010^CHIP/CARD^2512201000000000000?", VISA);
			Thread.sleep(100);
		}
		// A chip card that is swiped is turned away with USE_CHIP_READER, and the sale goes on
		// once the card is inserted.
		assertEquals(CFEMVMessage.USE_CHIP_READER, on.await("emvMessage")[1]);
		on.walker.insertCard(VISA, VISA_APP);
		on.await("emvCardDipped");
		on.await("emvAmountRequested");
		// Beginning with amount 0 is what makes the reader ask for the amount here.
		on.reader.emvTransactionAmount(12.34);
		assertEquals(CFEMVMessage.PROCESSING, on.await("emvMessage")[1]);
		Object[] result = online(false);
		assertEquals(Arrays.asList(true, CFEMVMessage.APPROVED), Arrays.asList(result).subList(1, 3));
		Charge charge = (Charge) result[0];
		assertEquals(new BigDecimal("12.34"), charge.getAmount());
		JSONObject stored = api.charges.get(charge.getToken());
		assertEquals("0010", stored.getString("last_4"));
		assertTrue(stored.getBoolean("confirmed"));
		assertFalse(stored.getBoolean("voided"));
		// The stored charge keeps the last four digits, is confirmed and not voided, and is marked
		// as dipped.
		assertEquals("dipped", stored.getJSONObject("metadata").getString("transaction_method"));
	}

	@Test
	public void amountRefusedAtTheStartIsAskedForNextTime() throws Exception {
		on.connectWalker();
		on.walker.insertCard(VISA, VISA_APP);
		// 1e10 is refused with READER_ERROR, and the next begin with 0 still asks for the amount.
		on.reader.beginEMVTransaction(1e10, emvData);
		assertEquals(CardFlightError.READER_ERROR, on.await("emvErrorResponse")[1]);
		on.reader.beginEMVTransaction(0, emvData);
		on.await("emvAmountRequested");
	}

	@Test
	public void applicationChosenFromTheCardsList() throws Exception {
		on.connectWalker();
		on.walker.insertCard(";5413330089010434=25122010123409172?", "A0000000041010 MASTERCARD", "A0000000043060 MAESTRO");
		on.reader.beginEMVTransaction(5.00, emvData);
		assertEquals(Arrays.asList("MASTERCARD", "MAESTRO"), on.await("emvRequestApplicationSelection")[1]);
		// Index 1 picks the second application, MAESTRO, whose AID the charge records; the amount
		// 5.00 is stored as 500 and, since it was given up front, is never asked for.
		Reader.selectApplication(1);
		Charge charge = (Charge) online(false)[0];
		assertEquals("A0000000043060", api.charges.get(charge.getToken()).getString("aid"));
		assertEquals(500, api.charges.get(charge.getToken()).getInt("amount"));
		assertFalse(heard("emvAmountRequested"));
	}

	@Test
	public void applicationIndexOutOfTheListEndsTheTransaction() throws Exception {
		on.connectWalker();
		on.walker.insertCard(";5413330089010434=25122010123409172?", "A0000000041010 MASTERCARD", "A0000000043060 MAESTRO");
		on.reader.beginEMVTransaction(5.00, emvData);
		on.await("emvRequestApplicationSelection");
		Reader.selectApplication(5);
		// Index 5 is beyond the two applications, so the transaction ends DECLINED, the fourth
		// entry of the result.
		assertEquals(CFEMVMessage.DECLINED, on.await("emvTransactionResult")[3]);
	}

	@Test
	public void declinedByAppServerOrFailedRequest() throws Exception {
		// With emvLimit 10000, the 100.01 sale, stored as 10001, is the one the server declines.
		api.emvLimit = 10000;
		on.connectWalker();
		on.walker.insertCard(VISA, VISA_APP);
		on.reader.beginEMVTransaction(5.00, emvData);
		// A decline from the card gives no charge and leaves nothing stored.
		assertEquals(Arrays.asList(null, false, CFEMVMessage.DECLINED), Arrays.asList(online(true)));
		assertTrue(api.charges.isEmpty());

		on.reader.beginEMVTransaction(100.01, emvData);
		Object[] result = online(false);
		assertEquals(CFEMVMessage.DECLINED, result[2]);
		JSONObject stored = api.charges.get(((Charge) result[0]).getToken());
		assertEquals("declined", stored.getString("status"));
		assertTrue(stored.getBoolean("voided"));

		// An empty API token gives no charge and also an API_KEY_NOT_SET error.
		CardFlight.getInstance().setApiTokenAndAccountToken("", "acct_test");
		on.reader.beginEMVTransaction(5.00, emvData);
		assertEquals(Arrays.asList(null, false, CFEMVMessage.DECLINED), Arrays.asList(online(false)));
		assertEquals(CardFlightError.API_KEY_NOT_SET, on.await("emvErrorResponse")[1]);
	}

	@Test
	public void cardPulledBeforeTheReaderFinishesVoidsTheCharge() throws Exception {
		on.connectWalker();
		on.walker.insertCard(VISA, VISA_APP);
		on.reader.beginEMVTransaction(5.00, emvData);
		on.await("emvCardResponse");
		on.walker.pullCard();
		on.reader.emvProcessTransaction(false);
		on.await("emvCardRemoved");
		// The void lands after the removal callback, so the stored charge is polled for up to ten
		// seconds.
		for (int i = 0; i < 500 && !api.charges.values().iterator().next().getBoolean("voided"); i++) {
			Thread.sleep(20);
		}
		assertTrue(api.charges.values().iterator().next().getBoolean("voided"));
		assertFalse(heard("emvTransactionResult"));
	}

	@Test
	public void onlineRequestFailingWithNoCurrentSessionStillReachesTheApp() throws Exception {
		on.connectWalker();
		// current is cleared only around the call and restored before waiting; the error still
		// reaches the app through the session the handler was given.
		TransactionSession session = TransactionSession.current;
		TransactionSession.current = null;
		new OnlineProcessHandler(session).requestFailed(CardFlightError.COMMUNCATION_ERROR, null);
		TransactionSession.current = session;
		assertEquals(CardFlightError.COMMUNCATION_ERROR, on.await("emvErrorResponse")[1]);
	}

	@Test
	public void withoutWalkerEmvCallsReportNotConnected() throws Exception {
		// A Reader that never connected a Walker, with a recorder in place of the app's handler.
		on.reader = new Reader(on.context, on.recorder(CardFlightDeviceHandler.class));
		on.reader.beginEMVTransaction(5.00, emvData);
		on.reader.emvTransactionAmount(5.00);
		on.reader.emvProcessTransaction(false);
		// Each of the three calls reports EMV_READER_NOT_CONNECTED once.
		for (int i = 0; i < 3; i++) {
			assertEquals(CardFlightError.EMV_READER_NOT_CONNECTED, on.await("emvErrorResponse")[1]);
		}
	}
}
