package kd.tmc.mon.mobile.business;

import kd.bos.servicehelper.parameter.AppParameterServiceHelper;

/**
 * The app's system parameters, read from the host platform's application parameters.
 */
public class SystemParamHelper {

    private static final String APP_ID = "mon";

    /**
     * Data source: A bank-side data only, B cash side only, else each account by its own kind.
     */
    public static Object getDataSource() {
        // Returns the raw value; null when unset, and then each account goes by its own kind.
        return AppParameterServiceHelper.getParameter(APP_ID, "datasource");
    }

    /**
     * Whether settlement-centre accounts (finorgtype 1) count.
     */
    public static boolean getSettleContain() {
        // Anything but Boolean.TRUE, including null or the text "true", counts as false.
        return Boolean.TRUE.equals(AppParameterServiceHelper.getParameter(APP_ID, "settlecontain"));
    }

    /**
     * Account range: BANK, NOTBANK, else all accounts.
     */
    public static String getAcctRange() {
        // Throws ClassCastException if the parameter is stored as anything but text.
        return (String) AppParameterServiceHelper.getParameter(APP_ID, "acctrange");
    }
}
