/*
 * Drives a Reader against a SimulatedWalker on a Robolectric audio jack. connectWalker loads two
 * CAPKs into the walker, plugs it in, sends the headset-plug broadcast and waits for the connect
 * callbacks; tearDown unplugs it and destroys the reader. Handlers come from recorder, which
 * appends every callback, name first, to the shared calls list that await polls while it pumps the
 * main looper. The later tests skip the Reader and feed messages straight into
 * PaymentDeviceController through fromWalker.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.interfaces.CardFlightReaderRequestHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Reader;
import com.ralnenor.models.ReaderType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * The Walker jobs through Reader, with the simulated Walker on the audio jack, and the rules of
 * ResponseParser that they rest on, fed in as the audio link hands messages to the controller.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkerTest {
	/**
	 * 22 copies of a 16-digit block give 352 hex digits, a 176-byte modulus. With two such CAPKs
	 * the list the walker sends is over 240 bytes, so sendChunked splits it into more than one
	 * message.
	 */
	static final String MODULUS = String.join("", Collections.nCopies(22, "C696034213D7D854"));
	final Context context = RuntimeEnvironment.getApplication();
	final List<Object[]> calls = new ArrayList<>();
	final SimulatedWalker walker = new SimulatedWalker("5745000000123456");
	Reader reader;

	@SuppressWarnings("unchecked")
	<T> T recorder(Class<T> type) {
		// Each call is stored as its method name followed by its arguments, or by none when args
		// is null. Returning null fits void callbacks, but a handler method with a primitive
		// return type would throw.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
			List<Object> call = new ArrayList<>(Arrays.asList(method.getName()));
			call.addAll(Arrays.asList(args == null ? new Object[0] : args));
			synchronized (calls) {
				calls.add(call.toArray());
			}
			return null;
		});
	}

	/** Runs the main looper until name is heard, and returns that call, name first. */
	Object[] await(String name) throws InterruptedException {
		// Each of the 800 rounds first runs what is posted to the main looper. It then sleeps 10
		// ms, giving AudioEngine's 20 ms deliveries and the walker's Timer time to land, so the
		// wait lasts about 8 seconds before it fails.
		for (int i = 0; i < 800; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (calls) {
				for (Object[] call : calls) {
					if (call[0].equals(name)) {
						// Takes and removes the earliest match, so awaiting the same name again
						// waits for a newer call. Returning right after remove keeps the for-each
						// loop off the changed list.
						calls.remove(call);
						return call;
					}
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError(name + " not heard");
	}

	@Before
	public void connectWalker() throws Exception {
		walker.loadCapk("A000000003", "92", MODULUS, "03", "251231");
		walker.loadCapk("A000000004", "05", MODULUS, "010001", "261231");
		walker.plugIn();
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		// A sticky broadcast stays around, so a receiver registered after this still sees state 1,
		// plugged in.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
		reader = new Reader(context, recorder(CardFlightDeviceHandler.class), ReaderType.WALKER_READER.value);
		await("readerIsConnecting");
		assertEquals(Arrays.asList("readerIsConnected", true, null), Arrays.asList(await("readerIsConnected")));
	}

	@After
	public void tearDown() {
		SimulatedWalker.unplug();
		reader.destroy();
		Reader.tearDown();
	}

	@Test
	public void walkerReportsSerialInfoAndCapks() throws Exception {
		assertEquals("5745000000123456", Reader.serialNumber);
		assertEquals(ReaderType.WALKER_READER.value, reader.getReaderType());
		CardFlightReaderRequestHandler handler = recorder(CardFlightReaderRequestHandler.class);
		reader.getReaderInfo(handler);
		HashMap info = (HashMap) await("readerInfoResponse")[1];
		assertEquals("5745000000123456", info.get("csn"));
		// deviceInfo packs 3.9 V as the raw count round(3900 × 4.096 / 3 × 5 / 69 × 47) = 18135 in
		// bytes 10 and 11. This checks that the count is read back as "3.9".
		assertEquals("3.9", info.get("batteryLevel"));
		reader.getCapkList(handler);
		List capks = (List) await("capkListResponse")[1];
		assertEquals(2, capks.size());
		HashMap second = (HashMap) capks.get(1);
		assertEquals("A000000004", second.get("rid"));
		assertEquals("05", second.get("index"));
		assertEquals(MODULUS, second.get("modulus"));
		assertEquals("010001", second.get("exponent"));
	}

	@Test
	public void walkerSwipeBadSwipeAndTimeout() throws Exception {
		reader.beginSwipe();
		await("deviceBeginSwipe");
		// Track 1 splits into the number, DOE/JANE and 2512101000000000000, whose first four
		// digits YYMM give year 25 and month 12. The walker sends the number as 411111******1111.
		walker.swipe("%B4111111111111111^DOE/JANE^2512101000000000000?", ";4111111111111111=25121010000000000000?");
		await("readerSwipeDetected");
		Object[] response = await("readerCardResponse");
		Card card = (Card) response[1];
		assertEquals(null, response[2]);
		// The Card also hides the first six digits, which the walker left in clear.
		assertEquals("************1111", card.getCardNumber());
		assertEquals("DOE/JANE", card.getName());
		assertEquals(12, card.getExpirationMonth());
		assertEquals(25, card.getExpirationYear());
		// This is the walker's first swipe, so its counter makes the KSN FFFF9876543210E00001.
		assertTrue(card.getEncryptedCardData().startsWith("4514FFFF9876543210E00001"));
		reader.beginSwipe();
		await("deviceBeginSwipe");
		// A track 1 with no ^ splits into one field, so the walker stops waiting and sends 123
		// with 3: a swipe error and no card.
		walker.swipe("%B4111111111111111?", "");
		assertEquals(Arrays.asList("readerCardResponse", null, CardFlightError.SWIPE_ERROR),
				Arrays.asList(await("readerCardResponse")));
		reader.setSwipeTimeoutDuration(1);
		reader.beginSwipe();
		await("readerSwipeDidCancel");
	}

	@Test
	public void apduBatchWithoutExtrasRunsNoneOfTheLastOnes() throws Exception {
		Hashtable<Integer, String[]> batch = new Hashtable<>();
		batch.put(1, new String[] { "15", "00A4040007A000", "00", "80CA9F1700" });
		HexUtils.controller.sendApduBatch(batch);
		batch.put(1, new String[] { "00", "00B2010C000000", "00" });
		HexUtils.controller.sendApduBatch(batch);
		assertNull(PaymentDeviceController.extraApduCommands);
	}

	static void fromWalker(int command, String payloadHex) {
		// Runs onCommandReceived on the test thread, with no AudioEngine delay and no
		// acknowledgement.
		PaymentDeviceController.onCommandReceived(new DeviceMessage((byte) command, HexUtils.hexToBytes(payloadHex)));
	}

	@Test
	public void chunksOnlyJoinInOrder() throws Exception {
		// The first 24 hex digits are the C0 element: tag C0, length 0A, then a 10-byte KSN. The
		// rest is 9F02. Each payload starts with the part count 02, then the part number.
		String tlv = "C00AFFFF9876543210E00007" + "9F0206000000001234";
		// A chunk 2 with no chunk 1 before it, and a chunk 3 after chunk 1, are not taken.
		fromWalker(15, "0202" + tlv.substring(24));
		fromWalker(15, "0201" + tlv.substring(0, 24));
		fromWalker(15, "0203" + tlv.substring(24));
		fromWalker(15, "0202" + tlv.substring(24));
		assertEquals("FFFF9876543210E00007", await("emvCardResponse")[2]);
		synchronized (calls) {
			// await removed the one good response, so any other would mean a stray chunk was
			// joined.
			assertTrue(calls.stream().noneMatch(call -> call[0].equals("emvCardResponse")));
		}
	}

	@Test
	public void blockWithBadCheckByteIsCrcError() throws Exception {
		String data = "C00AFFFF9876543210E00008";
		String block = "6100" + HexUtils.byteToHex((byte) (data.length() / 2)) + data;
		byte check = Checksum.calculate(HexUtils.hexToBytes(block));
		// Flipping the lowest bit of the check byte makes it wrong, which must come back as a CRC
		// error.
		fromWalker(15, "0101FF" + block + HexUtils.byteToHex((byte) (check ^ 1)));
		assertEquals(CardFlightError.CRC_ERROR, await("emvErrorResponse")[1]);
		fromWalker(15, "0101FF" + block + HexUtils.byteToHex(check));
		assertEquals("FFFF9876543210E00008", await("emvCardResponse")[2]);
	}
}
