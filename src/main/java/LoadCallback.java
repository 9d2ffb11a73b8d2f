/**
 * A one-method listener told of an event by its kind and an id.
 */
public interface LoadCallback {
    void onEvent(int kind, int id);
}
