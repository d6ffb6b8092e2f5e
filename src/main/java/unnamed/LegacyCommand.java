package unnamed;

/**
 * Fixed commands of the older reader firmware (runLegacyCommand is deprecated); none is known, the
 * ordinal is the command byte sent.
 */
enum LegacyCommand {
}
