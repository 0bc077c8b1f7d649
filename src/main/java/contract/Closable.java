package contract;

/**
 * Something that can be closed (hidden, released).
 */
public interface Closable {

    void close();
}
