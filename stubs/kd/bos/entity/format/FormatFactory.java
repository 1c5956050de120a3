/*
 * Stand-in for the host platform (kd.bos), which no registry serves: formats built from a
 * user's format settings; a currency format writes the symbol, grouping and the fraction digits
 * set, such as ¥1,234.50.
 */
package kd.bos.entity.format;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Locale;

public class FormatFactory {

    public static FormatFactory get(FormatTypes formatType) {
        return new FormatFactory();
    }

    public Format getFormat(FormatObject formatObject) {
        FormatObject.CurrencyFormat settings = formatObject.getCurrencyFormat();
        String symbol = settings.currencySymbols == null ? "" : settings.currencySymbols;
        DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setMinimumFractionDigits(settings.minimumFractionDigits);
        format.setMaximumFractionDigits(settings.minimumFractionDigits);
        format.setRoundingMode(RoundingMode.HALF_UP);
        format.setPositivePrefix(symbol);
        format.setNegativePrefix("-" + symbol);
        return format;
    }
}
