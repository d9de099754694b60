/*
 * Installs, for the whole process, a default socket factory and host-name check for every
 * HttpsURLConnection opened afterwards: the trust manager's checks return without throwing, and
 * any host name passes.
 */
package dalvovia.com.spokeomobile.api;

import android.annotation.SuppressLint;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * For a local host only (RestClient): accepts any certificate and host name on https connections.
 */
public class TrustAllCertificates {

  @SuppressLint("TrustAllX509TrustManager")
  public static void trustAllCertificates() {
    TrustManager[] trustManagers = new TrustManager[] {
        new X509TrustManager() {
          @Override
          public void checkClientTrusted(X509Certificate[] chain, String authType) {
          }

          @Override
          public void checkServerTrusted(X509Certificate[] chain, String authType) {
          }

          @Override
          public X509Certificate[] getAcceptedIssuers() {
            // An empty array names no accepted issuers.
            return new X509Certificate[0];
          }
        }
    };
    // If getInstance or init throws, the trace is printed and neither default is replaced.
    try {
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, trustManagers, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
      HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
