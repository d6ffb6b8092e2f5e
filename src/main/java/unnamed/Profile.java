/*
 * A plain holder of audio and decoding settings, with one getter and setter per field and no
 * checks. ReaderCallback.onProfileFound hands one over after auto-config, and ProfileDatabase
 * keeps a serialized list of them.
 */
package unnamed;

import java.io.Serializable;

/**
 * Audio settings of the Shuttle reader on this phone, found by auto-config or sent by the server.
 * The Short fields stay null when a setting is unknown.
 */
public class Profile implements Serializable {

    /**
     * Short wrappers let null mean unset, so unboxing one into a plain short throws
     * NullPointerException while it is null.
     */
    private Short directionOutputWave, secondaryHigh, secondaryLow, high, low, highThreshold,
            lowThreshold, min, max, preambleFactor, headsetForcePlug, useVoiceRecognition,
            volumeLevelAdjust;
    /**
     * These primitives cannot be null, so an unset value reads as 0 and cannot be told apart from
     * a real 0.
     */
    private int inputFrequency, outputFrequency, recordBufferSize, readBufferSize, waveDirection,
            baudRate;
    /**
     * Reads 0.0 until set, just as shuttleChannel reads 0.
     */
    private double deviceApmBase;
    private byte shuttleChannel;

    /**
     * Serialization stores the fields, not these accessors, by name. With no serialVersionUID
     * declared, the class version is derived from the class shape, so adding, removing or retyping
     * a field makes an existing profiles.db unreadable, and ProfileDatabase.open then keeps the
     * list it already held.
     */
    public Short getDirectionOutputWave() { return directionOutputWave; }
    public void setDirectionOutputWave(Short value) { directionOutputWave = value; }
    public Short getSecondaryHigh() { return secondaryHigh; }
    public void setSecondaryHigh(Short value) { secondaryHigh = value; }
    public Short getSecondaryLow() { return secondaryLow; }
    public void setSecondaryLow(Short value) { secondaryLow = value; }
    public Short getHigh() { return high; }
    public void setHigh(Short value) { high = value; }
    public Short getLow() { return low; }
    public void setLow(Short value) { low = value; }
    public Short getHighThreshold() { return highThreshold; }
    public void setHighThreshold(Short value) { highThreshold = value; }
    public Short getLowThreshold() { return lowThreshold; }
    public void setLowThreshold(Short value) { lowThreshold = value; }
    public Short getMin() { return min; }
    public void setMin(Short value) { min = value; }
    public Short getMax() { return max; }
    public void setMax(Short value) { max = value; }
    public Short getPreambleFactor() { return preambleFactor; }
    public void setPreambleFactor(Short value) { preambleFactor = value; }
    public Short getHeadsetForcePlug() { return headsetForcePlug; }
    public void setHeadsetForcePlug(Short value) { headsetForcePlug = value; }
    public Short getUseVoiceRecognition() { return useVoiceRecognition; }
    public void setUseVoiceRecognition(Short value) { useVoiceRecognition = value; }
    public Short getVolumeLevelAdjust() { return volumeLevelAdjust; }
    public void setVolumeLevelAdjust(Short value) { volumeLevelAdjust = value; }
    public int getInputFrequency() { return inputFrequency; }
    public void setInputFrequency(int value) { inputFrequency = value; }
    public int getOutputFrequency() { return outputFrequency; }
    public void setOutputFrequency(int value) { outputFrequency = value; }
    public int getRecordBufferSize() { return recordBufferSize; }
    public void setRecordBufferSize(int value) { recordBufferSize = value; }
    public int getReadBufferSize() { return readBufferSize; }
    public void setReadBufferSize(int value) { readBufferSize = value; }
    public int getWaveDirection() { return waveDirection; }
    public void setWaveDirection(int value) { waveDirection = value; }
    public int getBaudRate() { return baudRate; }
    public void setBaudRate(int value) { baudRate = value; }
    public double getDeviceApmBase() { return deviceApmBase; }
    public void setDeviceApmBase(double value) { deviceApmBase = value; }
    public byte getShuttleChannel() { return shuttleChannel; }
    public void setShuttleChannel(byte value) { shuttleChannel = value; }
}
