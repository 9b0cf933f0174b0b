package com.ai.ipu.basic.log;

/**
 * Stand-in for the maker's logger interface, which cannot be had: only the members this project calls.
 */
public interface ILogger {
    void debug(String message);

    void error(String message);

    void error(String message, Throwable e);
}
