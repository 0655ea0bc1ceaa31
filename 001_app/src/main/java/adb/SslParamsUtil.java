package adb;

import javax.net.ssl.SSLParameters;

public abstract class SslParamsUtil {
    /**
     * HTTPS endpoint identification makes the TLS handshake check the server's name against the
     * host that was dialled.
     */
    public static void enableHostnameVerification(SSLParameters params) {
        params.setEndpointIdentificationAlgorithm("HTTPS");
    }
}
