/*
 * Converts major-unit amounts to integer minor units by moving the decimal point two places and
 * rounding half up.
 */
package unnamed;

import com.ralnenor.models.APIResource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

/**
 * Turns amounts in major units (10.5) into the minor units the server takes (1050).
 */
public class Amounts {

    public static Integer fromDouble(double amount) {
        // BigDecimal.valueOf uses the double's shortest decimal text, so 10.5 becomes exactly 1050
        // with no binary error.
        return fromDecimal(BigDecimal.valueOf(amount));
    }

    /**
     * Reads "amount" from the caller's options, given as a number or its text. A missing amount
     * gives 0.
     */
    public static Integer fromOptions(HashMap options) {
        Object amount = options.get(APIResource.REQUEST_KEY_AMOUNT);
        return amount == null ? 0 : fromDecimal(new BigDecimal(amount.toString()));
    }

    private static Integer fromDecimal(BigDecimal amount) {
        // Example: 25.005 becomes 2500.5, which rounds half up to 2501.
        return amount.movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValue();
    }
}
