package adb;

/**
 * The ADB daemon's address as mDNS resolved it.
 */
public final class ResolvedEndpoint {
    public final String host;
    public final int port;

    public ResolvedEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
