package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host platform's API: loggers on java.util.logging. Info lines go out at FINE,
 * below the default level, so that the examples' output stays readable.
 */
public class LogFactory {
    public static Log getLog(Class<?> owner) {
        Logger logger = Logger.getLogger(owner.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.fine(message);
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String message, Throwable error) {
                logger.log(Level.SEVERE, message, error);
            }
        };
    }
}
