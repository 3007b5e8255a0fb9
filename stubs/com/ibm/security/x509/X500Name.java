// Stand-in for the X.500 name class of an outside security library: a DER
// distinguished name, parsed with the JDK, named as
// X509Certificate.getIssuerDN().getName() names it.
package com.ibm.security.x509;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

public class X500Name implements Principal {
    private final X500Principal principal;

    public X500Name(byte[] der) throws IOException {
        try {
            principal = new X500Principal(der);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }

    public String getName() {
        return principal.toString();
    }

    public String toString() {
        return getName();
    }
}
