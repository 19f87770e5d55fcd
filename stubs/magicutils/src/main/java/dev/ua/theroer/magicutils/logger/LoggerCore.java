// Utility library stand-in: only the members the plug-in calls.
package dev.ua.theroer.magicutils.logger;

import org.slf4j.Logger;

public final class LoggerCore {
    private final Logger logger;

    public LoggerCore(Logger logger) { this.logger = logger; }
    public void info(String message) { logger.info(message); }
    public void warn(String message) { logger.warn(message); }
    public void debug(String message) { logger.debug(message); }
}
