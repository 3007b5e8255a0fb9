/*
 * Returns the issuer name of a certificate by casting it to X509Certificate, so any other
 * certificate type fails with ClassCastException.
 */
package com.ibm.jsse;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

// Certificate helpers.
final class CertificateUtil
{
    static X500Principal getIssuerX500Principal(Certificate certificate)
    {
        return ((X509Certificate)certificate).getIssuerX500Principal();
    }
}
