// Stand-in (not part of the app): one TV connection's handler, used by the TV stand-in stubs.tv.Tv.
package stubs.tv;

public interface Session { void serve(java.net.Socket socket) throws java.io.IOException; }
