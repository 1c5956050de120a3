package kd.tmc.mon.mobile.enums;

/**
 * Kind of financial institution of an account (its finorgtype): 0 a bank, 1 the settlement
 * centre; NON_EXIST stands for an account without one.
 */
public enum FinOrgTypeEnum {

    /**
     * Codes are text, compared with finorgtype as stored; the settlement centre's 1 has no
     * constant here.
     */
    BANK("0"),
    NON_EXIST("-1");

    private final String code;

    FinOrgTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
