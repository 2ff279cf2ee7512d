/*
 * Builds OkHttp clients for the app. getHttpClient can clear the timeouts, and when the
 * internal_build resource flag is set it installs an SSL socket factory and hostname verifier
 * built from this class's helpers. Both nested classes pass their checks to the platform defaults:
 * NaiveTrustManager wraps the default X509 trust manager, and AllowAllHostNameVerifier calls
 * HttpsURLConnection's default verifier.
 */
package com.taldavo.android.member.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.taldavo.android.member.R;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class HttpUtils {

	protected final static String LOG_TAG = HttpUtils.class.getName();
	
	/**
	 * Trust manager that checks certificates against the platform's default trust store.
	 */
	public static class NaiveTrustManager implements X509TrustManager {

		/**
		 * Resolved once per instance at construction, so an IllegalStateException from
		 * platformTrustManager surfaces from the constructor.
		 */
		private final X509TrustManager delegate = platformTrustManager();

		@Override
		public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			delegate.checkClientTrusted(certificates, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			delegate.checkServerTrusted(certificates, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return delegate.getAcceptedIssuers();
		}

	}

	/**
	 * Hostname verifier that checks the hostname of the server with the platform's default verifier.
	 */
	public static class AllowAllHostNameVerifier implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			// The default verifier is looked up on every call, so a default installed later on
			// HttpsURLConnection is picked up.
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}		
	}

	private static X509TrustManager platformTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the system's default trust store.
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to load default trust manager", e);
		}
		// Reached only when the factory returns no X509TrustManager at all.
		throw new IllegalStateException("No default X509TrustManager available");
	}
	
	@SuppressLint("TrulyRandom")
	public static SSLSocketFactory getDevSSLSocketFactory(X509TrustManager trustManager) {
		SSLSocketFactory factory = null;
		try {
			TrustManager[] trustManagers ={ trustManager };			
			SSLContext sc = SSLContext.getInstance("SSL");
			// An empty KeyManager array means no client certificate is offered during the
			// handshake.
			sc.init(new KeyManager[0], trustManagers, new SecureRandom());

			factory = sc.getSocketFactory();
		} catch (KeyManagementException e) {
			LogUtil.e(LOG_TAG, "No SSL algorithm support: " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.e(LOG_TAG, "Exception when setting up the Naive key management.", e);
		}

		// Stays null when either checked exception is caught; both are logged, not rethrown.
		return factory;
	}

	public static OkHttpClient getHttpClient(Context context, boolean setTimeouts) {

		// When false, the builder keeps OkHttp's own TLS settings and hostname verifier.
		boolean internalBuild = context.getResources().getBoolean(R.bool.internal_build);

		OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

		if(setTimeouts) {
			long timeout = 0L;
			// OkHttp treats a zero duration as no timeout, so passing true removes all three
			// limits.
			httpClientBuilder.connectTimeout(timeout, TimeUnit.SECONDS)
					  .readTimeout(timeout, TimeUnit.SECONDS)
					  .writeTimeout(timeout, TimeUnit.SECONDS);			
		}

		if(internalBuild) {
			X509TrustManager trustManager = new NaiveTrustManager();
			SSLSocketFactory factory = getDevSSLSocketFactory(trustManager);
			// The same trust manager instance sits inside the socket factory's context and is
			// passed here.
			httpClientBuilder.sslSocketFactory(factory, trustManager);

			httpClientBuilder.hostnameVerifier(new AllowAllHostNameVerifier());
		}

		return httpClientBuilder.build();
	}
}
