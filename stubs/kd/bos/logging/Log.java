/*
 * Stand-in for the host platform (kd.bos), which no registry serves: a log, handed on to
 * java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }
}
