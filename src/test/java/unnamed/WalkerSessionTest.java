package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.ralnenor.interfaces.CardFlightReaderRequestHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The Walker stack (TransactionSession, PaymentDeviceController, ResponseParser, CommandChannel)
 * against the simulated Walker on the audio jack.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkerSessionTest {
	private static final String MODULUS = String.join("", java.util.Collections.nCopies(22, "C696034213D7D854"));
	private final List<Object[]> calls = new ArrayList<>();
	private final SimulatedWalker walker = new SimulatedWalker("5745000000123456");
	private TransactionSession session;

	private final WalkerReaderListener reader = (WalkerReaderListener) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class[] { WalkerReaderListener.class, CardFlightReaderRequestHandler.class },
			(proxy, method, args) -> {
				List<Object> call = new ArrayList<>(Arrays.asList(method.getName()));
				call.addAll(Arrays.asList(args == null ? new Object[0] : args));
				synchronized (calls) {
					calls.add(call.toArray());
				}
				return method.getReturnType() == boolean.class ? false : null;
			});

	/** Runs the main looper until the reader has heard name, and returns that call's arguments. */
	private Object[] await(String name) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			synchronized (calls) {
				for (Object[] call : calls) {
					if (call[0].equals(name)) {
						calls.remove(call);
						return call;
					}
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError(name + " not heard, only " + calls.size() + " calls");
	}

	private void start(boolean walkerOnJack) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
		if (walkerOnJack) {
			walker.loadCapk("A000000003", "92", MODULUS, "03", "251231");
			walker.loadCapk("A000000004", "05", MODULUS, "010001", "261231");
			walker.plugIn();
		}
		session = new TransactionSession(context, false, reader);
		session.start();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(session.isConnected());
		session.checkReader();
	}

	@After
	public void tearDown() {
		SimulatedWalker.unplug();
		session.destroy();
	}

	@Test
	public void walkerConnectsWithSerialAndGivesInfoAndCapks() throws Exception {
		start(true);
		assertEquals("5745000000123456", await("walkerSerialNumber")[1]);
		await("walkerConnected");
		session.getReaderInfo((CardFlightReaderRequestHandler) reader);
		HashMap info = (HashMap) await("readerInfoResponse")[1];
		assertEquals("5745000000123456", info.get("csn"));
		assertEquals("3.9", info.get("batteryLevel"));
		session.getCapkList((CardFlightReaderRequestHandler) reader);
		List capks = (List) await("capkListResponse")[1];
		assertEquals(2, capks.size());
		HashMap second = (HashMap) capks.get(1);
		assertEquals("A000000004", second.get("rid"));
		assertEquals("05", second.get("index"));
		assertEquals(MODULUS, second.get("modulus"));
		assertEquals("010001", second.get("exponent"));
	}

	@Test
	public void walkerSwipeGivesCardBadSwipeAndTimeout() throws Exception {
		start(true);
		await("walkerConnected");
		session.beginSwipe();
		await("walkerReadyToSwipe");
		walker.swipe("%B4111111111111111^DOE/JANE^2512101000000000000?", ";4111111111111111=25121010000000000000?");
		Card card = (Card) await("walkerCard")[1];
		assertEquals("1111", card.getLast4());
		assertEquals("DOE/JANE", card.getName());
		assertEquals(12, card.getExpirationMonth());
		assertEquals(25, card.getExpirationYear());
		assertEquals("************1111", card.getCardNumber());
		session.beginSwipe();
		await("walkerReadyToSwipe");
		walker.swipe("%B4111111111111111?", "");
		await("walkerSwipeFailed");
		session.setSwipeTimeout(1);
		session.beginSwipe();
		await("walkerSwipeTimeout");
	}

	@Test
	public void silentJackIsDeviceTimeout() throws Exception {
		start(false);
		assertEquals(CardFlightError.DEVICE_TIMEOUT, await("walkerEMVError")[1]);
	}

	private static void fromReader(int command, String payloadHex) {
		PaymentDeviceController.onCommandReceived(new DeviceMessage((byte) command, HexUtils.hexToBytes(payloadHex)));
	}

	@Test
	public void chunksOutOfOrderAreDroppedAndACompleteSetIsDecoded() throws Exception {
		start(true);
		await("walkerConnected");
		String record = "FF824209" + "9F220192" + "DF824A01A0";
		// A chunk 2 with no chunk 1 before it, and a chunk 3 after chunk 1, are not taken.
		fromReader(97, "0202" + record.substring(10));
		fromReader(97, "0201" + record.substring(0, 10));
		fromReader(97, "0203" + record.substring(10));
		fromReader(97, "0202" + record.substring(10));
		List capks = (List) await("walkerCAPKList")[1];
		assertEquals(1, capks.size());
		assertEquals("92", ((HashMap) capks.get(0)).get("index"));
		synchronized (calls) {
			assertTrue(calls.stream().noneMatch(call -> call[0].equals("walkerCAPKList")));
		}
	}

	@Test
	public void onlineRequestBlockWithBadCheckByteIsCrcError() throws Exception {
		start(true);
		await("walkerConnected");
		String data = "9F02060000000012345F2A020840";
		String block = "6100" + HexUtils.byteToHex((byte) (data.length() / 2)) + data;
		byte check = Checksum.calculate(HexUtils.hexToBytes(block));
		fromReader(15, "0101FF" + block + HexUtils.byteToHex((byte) (check ^ 1)));
		assertEquals(CardFlightError.CRC_ERROR, await("walkerEMVError")[1]);
		fromReader(15, "0101FF" + block + HexUtils.byteToHex(check));
		await("walkerEMVCard");
	}
}
