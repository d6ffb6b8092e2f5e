/*
 * Implementers act in onTimeout; the interface carries no timer state and takes no arguments.
 */
package unnamed;

/** Told when a CountdownTickTimer's countdown has finished. */
interface TimeoutListener {
    void onTimeout();
}
