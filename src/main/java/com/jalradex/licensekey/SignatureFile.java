/*
 * Base for files carrying a base64 signature over bytes each subclass chooses to feed.
 */
package com.jalradex.licensekey;

import java.security.Signature;
import java.security.SignatureException;

public abstract class SignatureFile {
    public String signature;

    public abstract void updateDataToBeSigned(Signature s) throws SignatureException;
}
