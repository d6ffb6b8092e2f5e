/*
 * Static slot shared by the package; every user sees the same controller.
 */
package unnamed;

/**
 * Holds the controller whose commands are being built.
 */
final class CommandUtil {
	static CardReaderController controller;
}
