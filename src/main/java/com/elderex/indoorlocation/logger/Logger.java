package com.elderex.indoorlocation.logger;

/**
 * Base logger whose methods do nothing; subclasses override log, start and stop.
 */
public class Logger {

    public Logger() {
    }

    /**
     * Add new log to logging queue
     */
    public void log(PositionLog log) {

    }

    /**
     * Start logging
     */
    public void start() {

    }

    /**
     * Stop logging
     */
    public void stop() {

    }
}
