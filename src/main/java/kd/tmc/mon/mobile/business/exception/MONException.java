package kd.tmc.mon.mobile.business.exception;

import java.util.Collection;

/**
 * A business error of the monitoring app; its message is the error code's, naming the items
 * given.
 */
public class MONException extends RuntimeException {

    public MONException(MONErrorCodeBox errorCode, Collection<String> names) {
        // Names are joined with ", "; an empty collection leaves the %s blank.
        super(String.format(errorCode.getMessage(), String.join(", ", names)));
    }
}
