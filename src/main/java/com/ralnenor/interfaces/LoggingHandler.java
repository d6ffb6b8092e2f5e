/*
 * Declares the hook through which an app can collect the SDK's log output.
 */
package com.ralnenor.interfaces;

/**
 * Receives every log line the SDK writes through its Logger.
 */
public interface LoggingHandler {

    void Log(String message);
}
