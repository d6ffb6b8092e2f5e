/*
 * Declares the callback pair that receives reader query answers as a raw-typed HashMap and List.
 */
package com.ralnenor.interfaces;

import java.util.HashMap;
import java.util.List;

/**
 * Receives the answers to Reader.getReaderInfo() and Reader.getCapkList().
 */
public interface CardFlightReaderRequestHandler {

    void readerInfoResponse(HashMap readerInfo);

    void capkListResponse(List capkList);
}
