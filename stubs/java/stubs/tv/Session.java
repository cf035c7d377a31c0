package stubs.tv;

/**
 * Stand-in (the TV): one connection's handler; the Tv calls it on a thread of its own for each
 * accepted connection.
 */
public interface Session {
    void serve(java.net.Socket socket) throws java.io.IOException;
}
