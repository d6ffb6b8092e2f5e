/*
 * Formats the expiration field as MM/YY while the user types, and moves focus on once a full date
 * is entered. beforeTextChanged stores the old length, and onTextChanged uses it to decide whether
 * text was added. afterTextChanged then either reports a deletion through onReset(false) or runs
 * formatExpiration. The month and year checks reject impossible digits by passing the field to
 * revertInput.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.ralnenor.views.ExpirationEditText;

import java.util.Calendar;

public class ExpirationWatcher implements TextWatcher {
    final ExpirationEditText expirationEditText;

    public ExpirationWatcher(ExpirationEditText expirationEditText) {
        this.expirationEditText = expirationEditText;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The watcher is detached while editing so that the replaceText calls below don't re-enter
        // it; it is re-added at the end.
        expirationEditText.removeTextChangedListener(this);
        // A shorter text than before means a deletion, which skips formatting and only signals
        // onReset(false).
        if (s.length() < ExpirationEditText.getPrevLength(expirationEditText)) {
            ExpirationEditText.getCardEntryListener(expirationEditText).onReset(false);
        } else {
            formatExpiration(s);
        }
        expirationEditText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        ExpirationEditText.setPrevLength(expirationEditText, expirationEditText.length());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Adding is true only when the length grew, e.g. from 1 to 2 chars; the month and year
        // checks act only while adding, so a deletion never triggers a revert.
        ExpirationEditText.setAdding(expirationEditText, (expirationEditText.length() - ExpirationEditText.getPrevLength(expirationEditText)) > 0);
    }

    /**
     * Handles the Expiration formatting to allow auto completing "/" based on month
     */
    public void formatExpiration(Editable s) {
        Logger.logDebug("Expiration editable: " + s.toString());
        CharSequence month = formatMonth(expirationEditText.getMonth());
        CharSequence year = formatYear(expirationEditText.getYearAbv());
        Logger.logDebug("Expiration month: " + month + " year: " + year);

        // A month of one or two chars plus a two-digit year counts as complete; the text is left
        // unchanged and focus moves on to the CVV.
        if (isValidExpiration(month, year)) {
            ExpirationEditText.getCardEntryListener(expirationEditText).onCvvFocused();
        } else if (month.length() != 2 && CardValidator.isEmpty(year)) {
            ResourceLookup.replaceText(s, month);
        } else {
            ResourceLookup.replaceText(s, month + "/" + year);
        }

        // Once the month is complete, move the cursor to the end of the text:
        if (month.length() == 2) {
            expirationEditText.setSelection(s.length ());
        }
    }

    private boolean isValidExpiration(CharSequence month, CharSequence year) {
        return (month.length() == 1 || month.length() == 2) && year.length() == 2;
    }

    private CharSequence formatMonth(String month) {
        CharSequence formatted = month;
        if (CardValidator.isEmpty((CharSequence) month)) {
            month = "";
            formatted = month;
        } else {
            CharSequence expirationString = expirationEditText.getText().subSequence(0, 1);
            int firstMonthDigit = Integer.parseInt(expirationString.toString());
            if (ExpirationEditText.isAdding(expirationEditText) && month.length() == 1) { //  First month digit above 1
                // A first digit of 2 to 9 is rejected here, so typing "3" goes to revertInput with
                // an empty month.
                if (firstMonthDigit > 1) {
                    formatted = ExpirationEditText.revertInput(expirationEditText, "");
                }
            } else if (ExpirationEditText.isAdding(expirationEditText) && expirationEditText.length() == 2) {
                expirationString = expirationEditText.getText().subSequence(1, 2);
                int secondDigit = Integer.parseInt(expirationString.toString());
                // Rejects a second digit that gives a month above 12, or the month 00; e.g. "13"
                // and "00" revert, while "01" to "09" and "10" to "12" pass.
                if ((firstMonthDigit == 1 && secondDigit > 2)
                        || (firstMonthDigit == 0 && secondDigit == 0)) {
                    formatted = ExpirationEditText.revertInput(expirationEditText, month);
                }
            }
        }
        return formatted;
    }

    private CharSequence formatYear(String year) {
        CharSequence formatted = year;
        if (ExpirationEditText.isAdding(expirationEditText) && year.length() == 1) {
            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            // Takes the third char of the current four-digit year; a first year digit below it is
            // reverted, e.g. when that char is 3, typing 2 is rejected.
            String cValue = Integer.valueOf(currentYear).toString().substring(2, 3);
            int min = Integer.parseInt(cValue);
            int yearVal = Integer.parseInt(year.substring(0, 1));
            if (yearVal < min) {
                formatted = ExpirationEditText.revertInput(expirationEditText, "");
            }
        } else if (ExpirationEditText.isAdding(expirationEditText) && year.length() == 2) {
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH is zero-based, so 1 is added to match the typed month.
            int currentMonth = calendar.get(Calendar.MONTH) + 1;
            int currentYear = calendar.get(Calendar.YEAR) - 2000; //  2000 for YY years (2000s).
            int year_int = Integer.parseInt(year);

            if (!CardValidator.isEmpty((CharSequence) expirationEditText.getMonth())) {
                int month_int = Integer.parseInt(expirationEditText.getMonth());

                // Rejects a year already past, or the current year with a month already past; e.g.
                // with current year 31 and month 5, entering 04/31 reverts while 05/31 is kept.
                if (year_int < currentYear || (month_int < currentMonth && (year_int == currentYear))) {
                    formatted = ExpirationEditText.revertInput(expirationEditText, year);
                }
            } else if (year_int < currentYear) {
                formatted = ExpirationEditText.revertInput(expirationEditText, year);
            }
        }
        return formatted;
    }
}
