/*
 * Makes numeric reset codes from a seed. generateRandom draws three secure random bytes and
 * encodes them as a six-character hex seed. getCode hashes a fixed salt followed by the seed with
 * SHA-1, turns the first eight bytes into a long, takes its absolute value and keeps the first six
 * decimal characters.
 */
package com.jalradex;

import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import java.security.SecureRandom;

public class ResetCode {

	private static final int SALT = 832743;
	private final String mSeed;

	public static ResetCode generateRandom() {
		final byte[] data = new byte[3];
		final SecureRandom r = new SecureRandom();
		r.nextBytes(data);
		final String seed = BaseEncoding.base16().encode(data);
		return new ResetCode(seed);
	}

	public ResetCode(String seed) {
		// Uppercasing means "a1b2c3" and "A1B2C3" produce the same code.
		mSeed = seed.toUpperCase();
	}
	
	public String getSeed() {
		return mSeed;
	}

	public String getCode() {
		final HashFunction hf = Hashing.sha1();
		final HashCode hc = hf.newHasher()
				.putInt(SALT)
				.putString(mSeed, Charsets.UTF_8)
				.hash();
		long value = hc.asLong();
		value = Math.abs(value);
		final String retval = String.valueOf(value).substring(0,6); 
		return retval;
	}
}
