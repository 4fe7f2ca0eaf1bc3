/*
 * Decides whether TLS peers are trusted, using the platform's default trust manager built from the
 * given keystore. Client checks and accepted issuers pass straight to that manager. In a server
 * check, if the first certificate's subject CN names one of two hosts, it is accepted only when it
 * is within its validity period and its SHA-1 digest matches that host's stored table. Any other
 * chain goes to the default chain validation.
 */
package com.solsavo.curiosity;

import android.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EasyX509TrustManager implements X509TrustManager
{
    private static final String TAG = "X509TrustManager";
    /**
     * Default manager that every delegated check goes through; it is set once, in the constructor.
     */
    private X509TrustManager standardTrustManager = null;
    
    /**
     * Expected SHA-1 digest for the first host, with twenty entries, each XORed with OBF before
     * comparison.
     */
    public static final int[] experimentsComFingerprint = new int[] {
    	0x4c, 0x59, 0xc5, 0x9d, 0xbf, 0x2a, 0xeb, 0x37, 0x2f, 0x27, 
    	0xe2, 0x2d, 0xf1, 0x9b, 0xd4, 0x2d, 0x42, 0x9d, 0x11, 0x4b
    };
    
    public static final int[] experimentsNetFingerprint = new int[] {
    	0x05, 0x94, 0xc3, 0x8c, 0x0f, 0x17, 0xa8, 0xf6, 0xd2, 0x6a, 
    	0xc2, 0x2b, 0xe1, 0xe4, 0x43, 0xf9, 0x50, 0x1c, 0xa1, 0x0a
    };

    /**
     * Key XORed onto each table entry at comparison time; for example, an entry of 0x00 would
     * demand a digest byte of 0x71.
     */
    private static final byte OBF = 0x71;
    
    public EasyX509TrustManager(final KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException
    {
        super();
        // Passing a null keystore to init makes the factory fall back to the platform's default
        // trust store.
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keystore);
        final TrustManager[] trustmanagers = factory.getTrustManagers();
        if (trustmanagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        // Only the first manager returned is used.
        this.standardTrustManager = (X509TrustManager)trustmanagers[0];
    }

    /**
     * @see javax.net.ssl.X509TrustManager#checkClientTrusted(X509Certificate[],String authType)
     */
    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException
    {
        standardTrustManager.checkClientTrusted(certificates, authType);
    }

    /**
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(X509Certificate[],String authType)
     */
    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException
    {
    	boolean bFoundCertificate = false;
    	if (certificates != null && certificates.length >= 1) {
    		// Only the first (leaf) certificate is pinned; the rest of the chain is not examined
    		// on this path.
    		final int cert = 0;
    		{
	    		Principal principal = certificates[cert].getSubjectDN();
	    		// Splitting on commas yields entries such as "CN=host"; only the first CN= entry
	    		// is inspected, and the loop stops there whether or not it matched.
	    		String[] unprocessedNames = principal.getName().split(",");
	    		int[] correctHash = null;
	    		for (int i = 0; i < unprocessedNames.length; i++)
	    			if (unprocessedNames[i].startsWith("CN=")) {
	    				if (unprocessedNames[i].substring(3).equals("service.example"))
	    					correctHash = experimentsComFingerprint;
	    				else if (unprocessedNames[i].substring(3).equals("service-alt.example"))
	    					correctHash = experimentsNetFingerprint;
	    				break;
	    			}
	    		if (correctHash != null) {
	    			// From here on, default validation is skipped, so any exception below rejects
	    			// the certificate outright.
	    			bFoundCertificate = true;
			        // Throws CertificateException subclasses when the certificate is expired or
			        // not yet valid.
			        certificates[cert].checkValidity();
			        try {
			            MessageDigest md = MessageDigest.getInstance("SHA-1");
			            byte[] encodedCertificate = certificates[cert].getEncoded();
			            final byte[] digest = md.digest(encodedCertificate);
			            if (digest.length != correctHash.length) {
			            	Log.i(TAG, "CheckCert failed - length");
			            	throw new CertificateException();
			            }
			            for (int i = 0; i < digest.length; i++) {
			            	// Masks the signed byte, so 0x9d, read as -99, compares as 157.
			            	int d = digest[i] & 0xff;
			            	int c = correctHash[i] ^ OBF;
			            	if (d != c) {
			            		Log.i(TAG, "CheckCert failed - fingerprint mismatch");
			            		throw new CertificateException();
			            	}
			            }
			            Log.i(TAG, "CheckCert(S) succeeded");
			        } catch (NoSuchAlgorithmException e) {
			        	Log.i(TAG, "CheckCert failed - noSuchAlgorithm");
			        	throw new CertificateException();
			        }
	    		}
    		}
    	}
    	// Reached when no pinned host matched, including for a null or empty chain, and then the
    	// default manager decides.
    	if (!bFoundCertificate) {
    		standardTrustManager.checkServerTrusted(certificates, authType);
			Log.i(TAG, "CheckCert succeeded");
    	}
    }

    /**
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return this.standardTrustManager.getAcceptedIssuers();
    }
}
