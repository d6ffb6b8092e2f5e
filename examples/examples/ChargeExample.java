// Example of the SDK as a library: set the credentials, point the SDK at the API stand-in, build a
// keyed card, charge it and refund part of it, printing what comes back. Runs under Robolectric,
// which plays the Android host: mvn -B -q test-compile exec:exec -Dmain=examples.ChargeExample
package examples;

import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.models.APIResource;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlight;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;
import com.ralnenor.models.SuperUserMode;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;

/**
 * Runs one charge and then a partial refund through the SDK and prints both results. main drives
 * Run through JUnitCore so that the Robolectric runner can supply the application context that
 * chargeCard takes. chargeAndRefund starts a local ApiServer, points the SDK at its URL and stores
 * the keys before making any request. Both requests report to the same Outcome, whose queue turns
 * each asynchronous callback into a blocking await. The charge must be awaited before the refund,
 * because the refund needs the charge's token.
 */
public class ChargeExample {
    public static void main(String[] args) {
        // The exit status is 0 only when every test in Run passed, so a failed charge or refund
        // exits with 1.
        System.exit(new JUnitCore().run(Run.class).wasSuccessful() ? 0 : 1);
    }

    /** Waits for one payment outcome and prints it. */
    static class Outcome implements CardFlightPaymentHandler {
        /**
         * The queue is unbounded, so a callback's offer never blocks, while take in await waits
         * until one arrives.
         */
        final LinkedBlockingQueue<Object> result = new LinkedBlockingQueue<Object>();

        public void transactionSuccessful(Charge charge) { result.offer(charge); }

        public void transactionFailed(CardFlightError error) { result.offer(error); }

        Charge await(String what) throws InterruptedException {
            Object taken = result.take();
            // An error ends the run: the exception fails the test, and main turns that into exit
            // status 1.
            if (taken instanceof CardFlightError) throw new IllegalStateException(what + " failed: " + taken);
            Charge charge = (Charge) taken;
            System.out.println(what + ": token " + charge.getToken() + ", amount " + charge.getAmount()
                    + ", refunded " + charge.getAmountRefunded() + " (" + charge.isRefunded() + ")");
            return charge;
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void chargeAndRefund() throws Exception {
            ApiServer api = new ApiServer("example_key", "example_account");
            // The environment, URL and keys are all set before the first request is made.
            CardFlight.environment = SuperUserMode.CUSTOM;
            APIResource.CUSTOM_API_URL = api.start(0);
            CardFlight.getInstance().setApiTokenAndAccountToken("example_key", "example_account");

            // The leading 4 makes CardType.fromNumber give VISA for this number.
            Card card = new Card("4242 4242 4242 4242", 12, 30, "123", "94110");
            System.out.println("Card " + card.getType() + " " + card.getCardNumber() + " valid: " + card.validateCard());
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("amount", 25.00);
            params.put("description", "Example charge");
            Outcome outcome = new Outcome();
            card.chargeCard(RuntimeEnvironment.getApplication(), params, outcome);
            Charge charge = outcome.await("Charge");
            // Refunds 10.00 of the 25.00 just charged; the charge's result was already taken from
            // the queue, so this await sees only the refund's result.
            Charge.processRefund(charge.getToken(), 10.00, outcome);
            outcome.await("Refund");
            api.stop();
        }
    }
}
