/*
 * Runs CardReaderController over a Robolectric Bluetooth socket whose two streams are wired to
 * BluetoothEmvReader. That scripted reader logs each command it gets as "code:payload" hex in
 * received and answers like a card reader. The listener is a dynamic proxy that appends every
 * callback to calls as its name plus its first two arguments. await() idles the main looper and
 * takes entries off that list in arrival order, while sent() reads commands from the reader's log.
 * Each test starts connected and is disconnected afterwards unless it did so itself, and it chains
 * controller calls in the order the reader's prompts demand.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BluetoothEmvReader;

@RunWith(RobolectricTestRunner.class)
public class CardReaderControllerTest {
	/**
	 * Filled by the proxy and drained by await(), so a callback that was never awaited stays here
	 * for later checks, such as the empty check in the checksum test.
	 */
	private final List<Object[]> calls = new ArrayList<Object[]>();
	private CardReaderController controller;
	private BluetoothEmvReader reader;
	private BluetoothDevice device;
	private static final String VISA = ";4761739001010010=25121011143804400000?";

	@Before
	public void connect() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:55");
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		reader = new BluetoothEmvReader(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		controller = CardReaderController.getInstance(app, (CardReaderControllerListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { CardReaderControllerListener.class }, (proxy, method, args) -> {
					// Object methods such as equals and hashCode go to the list so the proxy can
					// be compared and hashed; every other call is stored as name, first argument
					// and second argument, with null where an argument is absent.
					if (method.getDeclaringClass() == Object.class) {
						return method.invoke(calls, args);
					}
					calls.add(new Object[] { method.getName(), args == null ? null : args[0], args == null || args.length < 2 ? null : args[1] });
					return null;
				}));
		// The connection completes asynchronously; the test waits for onBTv2Connected and checks
		// that it names the same device.
		controller.connectBluetoothV2(device, socket);
		assertEquals(device, await("onBTv2Connected")[1]);
	}

	@After
	public void disconnect() throws Exception {
		// A test may already have disconnected, and then no second onBTv2Disconnected would come
		// and await would fail.
		if (CardReaderController.getConnectionModeStatic() == ConnectionMode.BLUETOOTH_2) {
			controller.disconnect();
			await("onBTv2Disconnected");
		}
	}

	@Test
	public void connectsAndReturnsDeviceInfo() throws Exception {
		controller.getDeviceInfo();
		Hashtable<?, ?> info = (Hashtable<?, ?>) await("onReturnDeviceInfo")[1];
		assertEquals("3.9.010203", info.get("firmwareVersion"));
		assertEquals("3.694", info.get("batteryLevel"));
		assertEquals("30", info.get("batteryPercentage"));
		assertEquals("3230313231303030", info.get("productId"));
		assertEquals("FFFF9876543210E00001", info.get("emvKsn"));
		controller.disconnect();
		await("onBTv2Disconnected");
		assertEquals(ConnectionMode.NONE, CardReaderController.getConnectionModeStatic());
	}

	@Test
	public void chipSaleReachesItsResult() throws Exception {
		reader.insertCard(VISA, "A0000000031010 VISA CREDIT", "A0000000032010 VISA DEBIT");
		controller.checkCard();
		assertEquals(CheckCardMode.SWIPE_OR_INSERT, await("onWaitingForCard")[1]);
		assertEquals(ReadStatus.ICC, await("onReturnCheckCardResult")[1]);
		Hashtable<String, Object> emv = new Hashtable<String, Object>();
		emv.put("emvOption", EmvOption.START);
		emv.put("checkCardTimeout", 30);
		controller.startEmv(emv);
		// The checkCardTimeout of 30 reaches the reader as the single byte 1E, which is 30 in hex,
		// inside the start command's payload.
		assertTrue(sent("86").contains("DF60011E"));
		assertEquals(ResultCode.SUCCESS, await("onReturnStartEmvResult")[1]);
		await("onRequestSetAmount");
		assertTrue(controller.setAmount("12,5", "", "840", TransactionType.GOODS,
				new CurrencyCharacter[] { CurrencyCharacter.U, CurrencyCharacter.S, CurrencyCharacter.D }));
		// "12,5" is read with a comma as the decimal mark and sent as the 12-digit amount
		// 000000001250, followed by a zero cashback, currency 0840 and, at the end, the three
		// currency characters.
		assertEquals("000000001250" + "000000000000" + "0840" + "04" + "02" + "03" + "555344", sent("04"));
		assertEquals(Arrays.asList("VISA CREDIT", "VISA DEBIT"), await("onRequestSelectApplication")[1]);
		controller.selectApplication(1);
		Hashtable<String, String> request = CardReaderController.decodeTlv((String) await("onRequestOnlineProcess")[1]);
		assertEquals("000000001250", request.get("9F02"));
		assertEquals("0840", request.get("5F2A"));
		assertEquals("4761739001010010", request.get("5A"));
		// Track 2 goes online with its '=' replaced by D and an F added to reach an even length,
		// so 4761739001010010=25121011143804400000 becomes 4761739001010010D25121011143804400000F.
		assertEquals("4761739001010010D25121011143804400000F", request.get("57"));
		controller.sendOnlineProcessResult("8A023030");
		Object[] result = await("onReturnTransactionResult");
		assertEquals(EmvOutcome.APPROVED, result[1]);
		// The reply passed to sendOnlineProcessResult is carried at the end of the receipt data.
		assertTrue(((Hashtable<?, ?>) result[2]).get("receiptData").toString().endsWith("8A023030"));
	}

	@Test
	public void singleApplicationGoesOnlineAndPulledCardEndsTheSale() throws Exception {
		reader.insertCard(VISA, "A0000000031010 VISA CREDIT");
		controller.startEmv(new Hashtable<String, Object>());
		await("onRequestSetAmount");
		controller.setAmount("5", "", "840", TransactionType.GOODS, null);
		await("onRequestOnlineProcess");
		// Pulling the card after the online request but before the reply turns the result into
		// ICC_CARD_REMOVED.
		reader.pullCard();
		controller.sendOnlineProcessResult("8A023030");
		assertEquals(EmvOutcome.ICC_CARD_REMOVED, await("onReturnTransactionResult")[1]);
	}

	@Test
	public void swipedCardReturnsItsTracks() throws Exception {
		controller.checkCard();
		await("onWaitingForCard");
		reader.swipeCard("%B4761739001010010^CARDHOLDER/TEST^2512101?", ";4761739001010010=2512101?");
		Object[] result = await("onReturnCheckCardResult");
		assertEquals(ReadStatus.MCR, result[1]);
		Hashtable<?, ?> data = (Hashtable<?, ?>) result[2];
		// The masked PAN keeps the first six and the last four digits.
		assertEquals("476173******0010", data.get("maskedPAN"));
		assertEquals("CARDHOLDER/TEST", data.get("cardholderName"));
		assertEquals("2512", data.get("expiryDate"));
		controller.checkCard();
		await("onWaitingForCard");
		// A second checkCard is cancelled while it waits, and the callback's first argument
		// reports true.
		controller.cancelCheckCard();
		assertEquals(true, await("onReturnCancelCheckCardResult")[1]);
	}

	@Test
	public void encryptsDataBlockByBlock() throws Exception {
		byte[] data = new byte[256];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		controller.encryptData(HexUtils.toHex(data));
		Hashtable<?, ?> result = (Hashtable<?, ?>) await("onReturnEncryptDataResult")[2];
		assertEquals(HexUtils.toHex(reader.ksn), result.get("ksn"));
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(reader.dataKey, "DESede"));
		assertEquals(HexUtils.toHex(data), HexUtils.toHex(cipher.doFinal(HexUtils.hexToBytes((String) result.get("encData")))));
		// The 256 bytes take exactly two encrypt commands, and decrypting the joined result with
		// the reader's data key in ECB gives the input back, so the blocks return in order.
		assertEquals(2, reader.received.stream().filter(s -> s.startsWith("42:")).count());
	}

	@Test
	public void emvCardNumberComesFromTheCard() throws Exception {
		reader.insertCard(VISA, "A0000000031010 VISA CREDIT");
		controller.getEmvCardNumber();
		Object[] result = await("onReturnEmvCardNumber");
		assertEquals(true, result[1]);
		assertEquals("4761739001010010", CardReaderController.decodeTlv((String) result[2]).get("5A"));
		// Called directly as a reader callback, onReturnEmvCardDataResult hands its data to the
		// listener unchanged.
		controller.onReturnEmvCardDataResult(true, "5A084761739001010010");
		assertEquals("5A084761739001010010", await("onReturnEmvCardDataResult")[2]);
	}

	@Test
	public void serverConnectivityIsSentAsGiven() throws Exception {
		controller.sendServerConnectivity(false);
		// false reaches the reader as the payload 01.
		assertEquals("01", sent("0c"));
	}

	@Test
	public void keyExchangeResultReachesTheListener() throws Exception {
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("data", "0123456789ABCDEF");
		controller.onReturnKeyExchangeResult(true, data);
		Object[] result = await("onReturnKeyExchangeResult");
		assertEquals(true, result[1]);
		assertEquals(data, result[2]);
	}

	@Test
	public void badInputAndReaderErrorsReachOnError() throws Exception {
		// Each refused setAmount returns false and also raises onError; the cases are three
		// decimals, any cashback, a non-digit currency code, an unknown code, and four currency
		// characters.
		assertFalse(controller.setAmount("12.505", "", "840", TransactionType.GOODS, null));
		assertEquals(CommandError.INPUT_INVALID_FORMAT, await("onError")[1]);
		assertFalse(controller.setAmount("12", "1", "840", TransactionType.GOODS, null));
		assertEquals(CommandError.CASHBACK_NOT_SUPPORTED, await("onError")[1]);
		assertFalse(controller.setAmount("12", "", "84G", TransactionType.GOODS, null));
		assertEquals(CommandError.INPUT_INVALID, await("onError")[1]);
		assertFalse(controller.setAmount("12", "", "999", TransactionType.GOODS, null));
		assertEquals(CommandError.INPUT_INVALID, await("onError")[1]);
		assertFalse(controller.setAmount("12", "", "840", TransactionType.GOODS, new CurrencyCharacter[4]));
		assertEquals(CommandError.INPUT_INVALID, await("onError")[1]);
		// Without an application list, index 7 is out of range; the controller also sends command
		// 06 with 00, and the transaction ends as CANCEL.
		controller.selectApplication(7);
		assertEquals(CommandError.INPUT_OUT_OF_RANGE, await("onError")[1]);
		assertEquals("00", sent("06"));
		assertEquals(EmvOutcome.CANCEL, await("onReturnTransactionResult")[1]);
		// Starting EMV straight after that is refused with CMD_NOT_AVAILABLE.
		controller.startEmv(new Hashtable<String, Object>());
		assertEquals(CommandError.CMD_NOT_AVAILABLE, await("onError")[1]);
	}

	@Test
	public void replyWithBadChecksumIsNakedAndResent() throws Exception {
		reader.corruptNext = true;
		controller.getDeviceInfo();
		await("onReturnDeviceInfo");
		// The corrupted reply makes the controller send a NAK, and the resent reply still yields
		// onReturnDeviceInfo.
		assertTrue(reader.received.contains("nak 09"));
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing else was reported, so the bad reply raised no callback of its own.
		assertEquals(0, calls.size());
	}

	/**
	 * The first call of that name, taken off the list once it arrives on the main thread.
	 */
	private Object[] await(String name) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so
		// callbacks posted there get recorded.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Object[] call : calls) {
				if (call[0].equals(name)) {
					// Removing and returning at once avoids iterating after the change, and makes
					// repeated awaits of one name take successive calls.
					calls.remove(call);
					return call;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError(name + " not called; got " + (calls.isEmpty() ? "none" : Arrays.asList(calls.get(0))) + ", reader got " + reader.received);
	}

	/**
	 * Payload of the last data command of that code the reader got, as hex.
	 */
	private String sent(String code) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			// Searched newest first; substring(3) drops a two-character code and its colon.
			for (int j = reader.received.size() - 1; j >= 0; j--) {
				if (reader.received.get(j).startsWith(code + ":")) {
					return reader.received.get(j).substring(3);
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError(code + " not sent");
	}
}
