/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.core.jpaas.security.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Checks a password against a stored hash: the lowercase hex SHA-256 of the password's UTF-8 bytes.
 */
public class PasswordHash {

	private final char[] password;

	public PasswordHash(char[] password) {
		this.password = password;
	}

	public boolean checkHash(String storedHash) throws NoSuchAlgorithmException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(new String(password).getBytes(StandardCharsets.UTF_8));
		return HexFormat.of().formatHex(hash).equals(storedHash);
	}
}
