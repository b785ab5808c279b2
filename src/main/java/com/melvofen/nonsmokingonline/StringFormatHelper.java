package com.melvofen.nonsmokingonline;

import android.widget.EditText;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StringFormatHelper {
    /**
     * With Locale.ROOT this always yields a dot and exactly two decimals, e.g. 4.5f gives "4.50",
     * which Float.parseFloat reads back.
     */
    private final static String MONEY_VALUE_FORMAT = "%.02f";

    /**
     * Formats a currency value correctly.
     * @param currencyValue The value to format.
     * @return The formatted string.
     */
    public static String formatCurrencyValue(float currencyValue) {
        return formatCurrencyValue(NumberFormat.getCurrencyInstance(), currencyValue);
    }

    /**
     * The one-argument overload passes the default locale's currency format. This overload lets a
     * caller pass its own format.
     */
    public static String formatCurrencyValue(NumberFormat format, float currencyValue) {
        return format.format(currencyValue);
    }

    /**
     * Converts a textinput text into a float. Removes separators and signs first.
     * @param priceInputField The textinput to read the text from.
     * @return The float value.
     */
    public static float convertTextInputIntoFloat(EditText priceInputField) {
        float value;
        String priceContent = priceInputField.getText().toString();
        // Empty text and unparsable text both return 0, so callers cannot tell them apart from a
        // typed zero.
        if(priceContent.isEmpty()) {
            return 0.0f;
        }
        // The comma is dropped as a separator, not read as a decimal mark: "1,50" becomes 150.
        // Minus signs are removed anywhere, so "-3" becomes 3.
        try {
            // Fail safe: Remove separators and minus signs before parsing
            value = Float.parseFloat(priceContent.replace(",", "").replace("-", "").replace("'", "").replace(" ", ""));
        } catch(RuntimeException e) {
            return 0.0f;
        }
        return value;
    }

    /**
     * Converts a textinput text into a float. Removes separators first, keeps the minus sign.
     * @param priceInputField The textinput to read the text from.
     * @return The float value.
     */
    public static float convertTextInputWithMinusIntoFloat(EditText priceInputField) {
        float value;
        String priceContent = priceInputField.getText().toString();
        if(priceContent.isEmpty()) {
            return 0.0f;
        }
        // Same as above, but the sign survives: "-3" stays -3, while "1,50" still becomes 150.
        try {
            // Fail safe: Remove separators before parsing
            value = Float.parseFloat(priceContent.replace(",", "").replace("'", "").replace(" ", ""));
        } catch(RuntimeException e) {
            return 0.0f;
        }
        return value;
    }

    /**
     * Formats a float value correctly as a currency value.
     */
    public static String formatMoneyValueForTextInput(float currencyValue) {
        return String.format(Locale.ROOT, MONEY_VALUE_FORMAT, currencyValue);
    }

    public static String formatDecimalValueForTextInput(float floatValue) {
        // Unlike formatMoneyValueForTextInput, trailing zeros are dropped (4.5f gives "4.5") and
        // grouping stays on (1234.5f gives "1,234.5"). The converters above strip that comma
        // again.
        NumberFormat exactFormat = NumberFormat.getNumberInstance(Locale.ROOT);
        exactFormat.setMaximumFractionDigits(2);
        return exactFormat.format(floatValue);
    }

    /**
     * Rounds a value to two decimal places.
     */
    public static float roundValue(float originalValue) {
        // Math.round(float) returns an int, and halves round up: 1.006f gives 100.6, then 101,
        // then 1.01.
        originalValue = Math.round(originalValue * 100.0f);
        originalValue /= 100.0f;
        return originalValue;
    }

    public static String formatDateValue(Date date) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    public static String formatTimeValue(Date date) {
        return DateFormat.getTimeInstance().format(date);
    }

    public static String formatLongDateValue(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    public static String formatLongDateWithTimeValue(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Don't display the time, if it is the beginning of the day
        if(cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.HOUR_OF_DAY) == 0) {
            return formatLongDateValue(date);
        }
        return formatLongDateValue(date) + " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }


}
