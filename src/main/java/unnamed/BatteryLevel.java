/*
 * The two levels that both the callback and the task classes pass to onBatteryLow.
 */
package unnamed;

/**
 * Battery warnings from the reader.
 */
public enum BatteryLevel {
	LOW, CRITICALLY_LOW
}
