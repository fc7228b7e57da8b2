/**
 * Timed task that reports when it next needs a tick.
 */
public interface Tickable {
    long nextTick();
}
