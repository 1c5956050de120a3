package kd.tmc.mon.mobile.business.exception;

import kd.bos.dataentity.resource.ResManager;

/**
 * Errors of the monitoring app, each with its message; %s takes the details.
 */
public enum MONErrorCodeBox {

    /**
     * The text is loaded once, when the enum class initializes.
     */
    NO_EXCHANGE_RATE(ResManager.loadKDString("以下币别未维护汇率：%s", "MONErrorCodeBox_0", "tmc-mon-mobile-business", new Object[0]));

    private final String message;

    MONErrorCodeBox(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
