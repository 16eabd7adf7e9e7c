package q7;

/**
 * One-shot event carried by LiveData: the value is handed out once, so an observer that comes
 * back (a rebuilt view) does not act on it again.
 */
public class BridgeSource<T> {
    private T content;

    public BridgeSource(T content) {
        this.content = content;
    }

    /** Returns the value the first time, null after. */
    public T getContent() {
        // Reading and clearing are not atomic, so call from one thread only.
        T value = content;
        content = null;
        return value;
    }
}
