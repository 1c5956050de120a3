package kd.tmc.mon.mobile.enums;

/**
 * Where bank-account balances come from: FROM_A forces data source A (bank-side data);
 * FROM_SYSTEM_PARAM leaves it to the system parameter.
 */
public enum BankAccountDataSourceEnum {
    /**
     * FROM_A ignores the datasource parameter, even when it is set to B.
     */
    FROM_A,
    FROM_SYSTEM_PARAM
}
