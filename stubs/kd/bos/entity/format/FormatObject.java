/*
 * Stand-in for the host platform (kd.bos), which no registry serves: a user's format settings;
 * only the currency format is held.
 */
package kd.bos.entity.format;

public class FormatObject {

    private final CurrencyFormat currencyFormat = new CurrencyFormat();

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }

    public static class CurrencyFormat {
        String currencySymbols;
        int minimumFractionDigits;

        public void setCurrencySymbols(String currencySymbols) {
            this.currencySymbols = currencySymbols;
        }

        public void setMinimumFractionDigits(int minimumFractionDigits) {
            this.minimumFractionDigits = minimumFractionDigits;
        }
    }
}
