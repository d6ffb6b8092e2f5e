/*
 * Outcomes delivered for terminal-setting updates, for example through
 * UpdateTerminalSettingResultTask.
 */
package unnamed;

/**
 * Result of reading or writing a terminal setting tag.
 */
public enum TagStatus {
	SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, TAG_INCORRECT, BOOTLOADER_NOT_SUPPORT
}
