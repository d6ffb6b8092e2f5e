/*
 * Defines one constant, KEYPAD, the only PinEntrySource value.
 */
package unnamed;

public enum PinEntrySource {
	KEYPAD
}
