package timer;

/**
 * Life of a MyTimer: nothing scheduled yet, a task pending, the task has run, or cancelled.
 */
public enum TimerState {
    None, Scheduled, Executed, Cancelled
}
