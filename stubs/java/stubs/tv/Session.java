package stubs.tv;

/**
 * Part of the TV stand-in (see Tv): one connection's handler. The Tv calls it on a thread of its
 * own for each connection it accepts, and closes the socket when it returns.
 */
public interface Session {
    void serve(java.net.Socket socket) throws java.io.IOException;
}
