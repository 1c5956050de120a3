package kd.tmc.mon.mobile.business;

import java.math.BigDecimal;

/**
 * One slice of a balance pie: its name, the amount in the user's currency, the amount in the
 * slice's own currency where it has one, and the currency sign to show.
 */
public class PieModel {

    private final String name;
    private final BigDecimal amount;
    private final BigDecimal currencyAmount;
    private final String sign;

    /**
     * Leaves currencyAmount null, so callers that format it must expect null.
     */
    public PieModel(String name, BigDecimal amount, String sign) {
        this(name, amount, null, sign);
    }

    public PieModel(String name, BigDecimal amount, BigDecimal currencyAmount, String sign) {
        this.name = name;
        this.amount = amount;
        this.currencyAmount = currencyAmount;
        this.sign = sign;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getCurrencyAmount() {
        return currencyAmount;
    }

    public String getSign() {
        return sign;
    }
}
