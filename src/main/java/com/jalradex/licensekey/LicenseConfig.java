/*
 * Holds a license's fields and feeds the signed ones into a Signature: the timestamp as eight
 * big-endian bytes, then the id, then each enabled feature; rgn is not part of the signed data.
 */
package com.jalradex.licensekey;

import com.google.common.base.Charsets;
import com.google.common.primitives.Longs;

import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

final public class LicenseConfig extends SignatureFile {
    public long timestamp;
    public String id;
    public String rgn;
    public String [] enabledFeatures;

    @Override
    public void updateDataToBeSigned(Signature s) throws SignatureException {
        s.update(Longs.toByteArray(timestamp));
        s.update(id.getBytes(Charsets.UTF_8));
        // Sorting in place makes the signed bytes independent of array order, so signer and
        // verifier agree; it also reorders the caller's array.
        Arrays.sort(enabledFeatures);
        for (String enabledFeature : enabledFeatures) {
            s.update(enabledFeature.getBytes(Charsets.UTF_8));
        }
    }
}
