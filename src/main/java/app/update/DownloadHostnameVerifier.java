/*
 * Hostname check for the update download client: a null host or session fails, and anything else
 * is decided by the platform's default HttpsURLConnection verifier.
 */
package app.update;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class DownloadHostnameVerifier implements HostnameVerifier
{

    @Override
    public boolean verify(final String s, final SSLSession sslSession)
    {
        // delegate to the platform's hostname check
        return s != null && sslSession != null
                && HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
    }
}
