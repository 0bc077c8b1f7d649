package contract;

/**
 * Something that can be opened (shown, started).
 */
public interface Openable {

    void open();
}
