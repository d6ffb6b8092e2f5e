/*
 * Holds the progress, completion and failure callbacks an app implements to follow reader
 * auto-configuration.
 */
package com.ralnenor.interfaces;

/**
 * Callbacks for the reader auto-config process started by Reader.startAutoConfigProcess().
 */
public interface CardFlightAutoConfigHandler {

    void autoConfigUpdate(int progress);

    void autoConfigFinished();

    void autoConfigFailed();
}
