/*
 * Formats a whole amount as a grouped string, optionally prefixed with the locale's currency sign,
 * and wraps negative values in parentheses; the one-argument overload always adds the sign.
 */
package com.elrimex.enginemanager.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Formats whole currency amounts, showing negative values in parentheses.
 */

public final class CurrencyUtils {

    private CurrencyUtils() { } // prevents instantiation

    public static String format(int dollarsIn, boolean appendSymbol) {
        NumberFormat decimalFormat;

        // The part after the semicolon is the negative pattern, so -1234 gives (1,234) without the
        // sign and the sign plus 1,234 inside parentheses with it.
        if(appendSymbol)
            decimalFormat = new DecimalFormat("¤#,##0;(¤#,##0)");
        else
            decimalFormat = new DecimalFormat("#,##0;(#,##0)");

        decimalFormat.setMaximumFractionDigits(0);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

        return decimalFormat.format((double) dollarsIn);
    }

    public static String format(int dollarsIn) {
        return format(dollarsIn, true);
    }

}
