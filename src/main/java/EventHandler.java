/**
 * Receives the messages of screen changes: 1000 show the screen packed in an Object[],
 * 1001 a transition has ended, 2001 back.
 */
public interface EventHandler {

    void onMessage(int code, Object value);
}
