/*
 * Delegates X.509 certificate checks for TLS to the platform's default trust manager. The delegate
 * is looked up once per instance, and every check method forwards to it unchanged.
 */
package app.jsbridge;

import kotlin.jvm.internal.Intrinsics;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SystemTrustManager implements X509TrustManager
{
    /**
     * Resolved when the object is built, so a platform without a default X509TrustManager makes
     * the constructor throw IllegalStateException.
     */
    private final X509TrustManager defaultTrustManager = findDefaultTrustManager();

    // Uses the platform's default trust store for certificate validation
    private static X509TrustManager findDefaultTrustManager()
    {
        try
        {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trusted certificates.
            factory.init((KeyStore) null);
            // The first X509TrustManager the factory returns is used; other kinds are skipped.
            for (TrustManager manager : factory.getTrustManagers())
            {
                if (manager instanceof X509TrustManager)
                {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e)
        {
            // Lookup errors such as an unknown algorithm are rethrown unchecked, with the original
            // as the cause.
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No default X509TrustManager");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        Intrinsics.checkNotNullParameter(chain, "chain");
        Intrinsics.checkNotNullParameter(authType, "authType");
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        Intrinsics.checkNotNullParameter(chain, "chain");
        Intrinsics.checkNotNullParameter(authType, "authType");
        // Throws CertificateException when the server chain is not trusted, which aborts the
        // handshake.
        defaultTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // Reports the default store's issuers.
        return defaultTrustManager.getAcceptedIssuers();
    }
}
