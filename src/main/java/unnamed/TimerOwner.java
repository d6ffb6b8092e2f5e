package unnamed;

/** What a CountdownTickTimer counts down for. */
interface TimerOwner {
}
