/*
 * Holds ready-made setting frames as constants, so nothing builds or checksums them at run time.
 */
package unnamed;

// Reader setting frames: STX 'S' function 01 value ETX LRC.
interface ReaderSettingFrames {
	// the default settings, in the order they are sent
	byte[] INIT_START = { 2, 83, 26, 1, 49, 3, 120 };
	/**
	 * INIT_START holds the same bytes as STATUS_OPTION_1 and INIT_1 the same as CRYPT_OPTION_1, so
	 * the defaults select option 1 of both.
	 */
	byte[] INIT_0 = { 2, 83, 19, 1, 51, 3, 115 };
	byte[] INIT_1 = { 2, 83, 76, 1, 49, 3, 46 };
	byte[] INIT_2 = { 2, 83, 29, 1, 49, 3, 127 };
	// data format 0, 1, 2
	byte[] STATUS_OPTION_0 = { 2, 83, 26, 1, 48, 3, 121 };
	byte[] STATUS_OPTION_1 = { 2, 83, 26, 1, 49, 3, 120 };
	byte[] STATUS_OPTION_2 = { 2, 83, 26, 1, 50, 3, 123 };
	// encryption 0, 1, 2
	byte[] CRYPT_OPTION_0 = { 2, 83, 76, 1, 48, 3, 47 };
	byte[] CRYPT_OPTION_1 = { 2, 83, 76, 1, 49, 3, 46 };
	byte[] CRYPT_OPTION_2 = { 2, 83, 76, 1, 50, 3, 45 };
}
