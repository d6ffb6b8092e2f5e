/*
 * Null-tolerant text checks.
 */
package unnamed;

/**
 * Plain text checks used by the card validation.
 */
public class CardValidator {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNumeric(String text) {
        // Needs at least one digit and nothing else, so null and "" both give false.
        return text != null && text.matches("\\d+");
    }
}
