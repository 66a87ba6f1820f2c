/*
 * Stand-in for Google Play Services' GoogleAuthUtil (OAuth tokens), which is not rebuilt here.
 * It issues a token for a Google account on the device. The token carries the account's person
 * id and a digest of it, so the userinfo stand-in in stubs/ can answer for the
 * tokens issued here and refuse others.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	private static final String TOKEN_PREFIX = "standin.";

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		for (Account a : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE))
			if (a.name.equals(accountName))
				return tokenFor(personIdFor(accountName));
		throw new GoogleAuthException("No Google account '" + accountName + "' on this device");
	}

	public static void invalidateToken(Context context, String token) {
		// Tokens here are derived, not stored, so there is nothing to forget.
	}

	/** The Google+ person id of an account: 21 digits derived from its name. */
	public static String personIdFor(String accountName) {
		return "1" + new BigInteger(1, sha256(accountName.toLowerCase())).mod(BigInteger.TEN.pow(20))
				.add(BigInteger.TEN.pow(20)).toString().substring(1);
	}

	public static String tokenFor(String personId) {
		return TOKEN_PREFIX + personId + "." + new BigInteger(1, sha256("token:" + personId)).toString(16);
	}

	/** The person id a token was issued for, or null when it was not issued here. */
	public static String personIdOfToken(String token) {
		if (token == null || !token.startsWith(TOKEN_PREFIX))
			return null;
		int dot = token.indexOf('.', TOKEN_PREFIX.length());
		String id = dot < 0 ? "" : token.substring(TOKEN_PREFIX.length(), dot);
		return token.equals(tokenFor(id)) ? id : null;
	}

	private static byte[] sha256(String s) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
