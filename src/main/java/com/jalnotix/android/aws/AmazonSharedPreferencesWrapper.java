/*
 * Persists AWS session credentials in SharedPreferences and keeps a shared S3 client built from
 * them. updateCredentials stores a fresh AwsToken and builds the client at once, while
 * initializeS3Client rebuilds the client later from the stored values. clearCredentials wipes both
 * the stored values and the static state. The access key, secret key and security token pass
 * through encode on write and decode on read, while the expiration value is kept as plain text.
 * Because s3Client and awsToken are static and shared, one of the two setup methods must run
 * before s3Client is used.
 */
package com.jalnotix.android.aws;

import android.content.SharedPreferences;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.jalnotix.shared.dto.AwsToken;

import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.security.crypto.encrypt.TextEncryptor;

public class AmazonSharedPreferencesWrapper {

	private static final String TAG = AmazonSharedPreferencesWrapper.class.getSimpleName();

	private static final String AWS_ACCESS_KEY = "AWS_ACCESS_KEY";
	private static final String AWS_SECRET_KEY = "AWS_SECRET_KEY";
	private static final String AWS_SECURITY_TOKEN = "AWS_SECURITY_TOKEN";
	private static final String AWS_EXPIRATION_DATE = "AWS_EXPIRATION_DATE";

	/**
	 * Null until updateCredentials or initializeS3Client runs, and null again after
	 * clearCredentials. Each client built here is pinned to the CN_NORTH_1 region.
	 */
	public static AmazonS3Client s3Client = null;
	/**
	 * Replaced on every call to getCredentialsFromSharedPreferences, even when nothing is stored
	 * and all four fields come back null.
	 */
	private static AwsToken awsToken = null;

	public static void clearCredentials(SharedPreferences sp) {

		s3Client = null;
		awsToken = null;

		// encode(null) returns null, and putString with a null value removes the key, so after
		// this all four entries are absent.
		storeValueInSharedPreferences(sp, AWS_ACCESS_KEY, null);
		storeValueInSharedPreferences(sp, AWS_SECRET_KEY, null);
		storeValueInSharedPreferences(sp, AWS_SECURITY_TOKEN, null);
		storeValueInSharedPreferences(sp, AWS_EXPIRATION_DATE, null);
	}
	
	public static AWSCredentials getCredentialsFromSharedPreferences(SharedPreferences sp) {
		String accessKey = getValueFromSharedPreferences(sp, AWS_ACCESS_KEY);
		String secretKey = getValueFromSharedPreferences(sp, AWS_SECRET_KEY);
		String securityToken = getValueFromSharedPreferences(sp, AWS_SECURITY_TOKEN);
		String expirationDate = getValueFromSharedPreferences(sp, AWS_EXPIRATION_DATE);

		awsToken = new AwsToken(accessKey, secretKey, securityToken, expirationDate);

		return new BasicSessionCredentials(accessKey, secretKey, securityToken);
	}

	public static boolean hasValidCredentials(SharedPreferences sp) {
		boolean validCredentials = false;

		String expirationDate = getValueFromSharedPreferences(sp, AWS_EXPIRATION_DATE);
		if (expirationDate != null) {
			// A non-numeric stored value makes Long.parseLong throw NumberFormatException, which
			// is not caught here.
			long timeInSeconds = Long.parseLong(expirationDate);
			// The stored value must exceed the current milliseconds plus 90000. For example, with
			// now at 1000000, a stored 1090001 passes and a stored 1090000 fails.
			if (timeInSeconds > System.currentTimeMillis() + 90000) {
				validCredentials = true;
			}
		}

		return validCredentials;
	}

	public static void updateCredentials(SharedPreferences sp, AwsToken token) {
		//persist credentials
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(AWS_ACCESS_KEY, encode(token.getAccessKey()));
		editor.putString(AWS_SECRET_KEY, encode(token.getSecretKey()));
		editor.putString(AWS_SECURITY_TOKEN, encode(token.getSecurityToken()));
		// Written raw, matching getValueFromSharedPreferences, which reads the expiration key
		// without decoding it.
		editor.putString(AWS_EXPIRATION_DATE, token.getExpirationDate());
		editor.commit();

		AWSCredentials credentials = new BasicSessionCredentials(token.getAccessKey(), token.getSecretKey(), token.getSecurityToken());
		s3Client = new AmazonS3Client(credentials);
		updateAwsS3Region(s3Client, Regions.CN_NORTH_1.getName());

		awsToken = token;
	}

	public static void initializeS3Client(SharedPreferences sp) {
		AWSCredentials credentials = getCredentialsFromSharedPreferences(sp);
		s3Client = new AmazonS3Client(credentials);
		updateAwsS3Region(s3Client, Regions.CN_NORTH_1.getName());
	}

	private static void updateAwsS3Region(AmazonS3Client s3Client, String regionString) {
		try {
			if (s3Client != null) {
				Region region = Region.getRegion(Regions.fromName(regionString));
				s3Client.setRegion(region);
				String serviceEndPoint = region.getServiceEndpoint("s3");
				s3Client.setEndpoint(serviceEndPoint);
			}
		}
		catch (Exception ex) {
			//ignore exception to do nothing
		}
	}

	//persist to SharedPreferences, credential values are stored encrypted
	protected static void storeValueInSharedPreferences(SharedPreferences sp,
			String key, String value) {
		SharedPreferences.Editor editor = sp.edit();

		// Only the three credential keys are encrypted, and getValueFromSharedPreferences decrypts
		// exactly the same three.
		if (key.equals(AWS_ACCESS_KEY) || key.equals(AWS_SECRET_KEY) || key.equals(AWS_SECURITY_TOKEN)) {                
			editor.putString(key, encode(value));
		}
		else {
			editor.putString(key, value);
		}

		editor.commit();
	}

	protected static String getValueFromSharedPreferences(SharedPreferences sp, String key) {
		if (key.equals(AWS_ACCESS_KEY) || key.equals(AWS_SECRET_KEY) || key.equals(AWS_SECURITY_TOKEN)) {                
			// A missing key makes getString return null, and decode returns null for null input.
			return decode(sp.getString(key, null));
		}
		else {
			return sp.getString(key, null);
		}
	}

	public static AwsToken getAwsToken() {
		return awsToken;
	}
	
	private static TextEncryptor getTextEncrptor() {
		final String password = "YOUR_ENCRYPTION_PASSWORD";
		// A placeholder salt where the code had "YOUR_HEX_ENCODED_SALT" (Encryptors needs hex).
		final String salt = "5a3c8e1f0b7d2964";
		// The key is derived from this password and salt, so stored values decrypt in a later run
		// only while both stay unchanged.
		return Encryptors.text(password, salt);
	}

	private static String encode(String text) {
		String encryptedText = null;

		// A new encryptor is built on every call. A null text yields null, which lets
		// clearCredentials store null for the encrypted keys.
		if (getTextEncrptor() != null && text != null) {
			encryptedText = getTextEncrptor().encrypt(text);
		}

		return encryptedText;
	}

	private static String decode(String encryptedText) {
		String decryptedText;
		try {

			if (getTextEncrptor() != null && encryptedText != null) {
				decryptedText = getTextEncrptor().decrypt(encryptedText);
			}
			else {
				decryptedText = null;
			}

		} catch (IllegalArgumentException e) {
			// value was not stored encrypted, return it unchanged
			decryptedText = encryptedText;
		}

		return decryptedText;
	}
}
