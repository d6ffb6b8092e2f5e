package unnamed;

/**
 * Stand-in (with DelegateController): the link the delegate reader SDK uses.
 */
enum DelegateConnectionType {
	AUDIO, USB
}
