/*
 * Uploads JPEG bytes to S3 through one lazily built client shared by all callers, created from the
 * session credentials of the first token it receives.
 */
package com.jalnotix.client.utils;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.jalnotix.shared.dto.AwsToken;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class S3Utils {

	public static final String DEFAULT_BUCKET = "example-bucket";
	
	private static AmazonS3Client sS3Client = null;

	/**
	 * The first call fixes the credentials, so tokens passed on later calls are not used even if
	 * they differ.
	 */
	public static AmazonS3Client getS3Client(AwsToken awsToken) {
		synchronized (S3Utils.class) {
			if (sS3Client == null) {
				BasicSessionCredentials credentials = new BasicSessionCredentials(awsToken.getAccessKey(),
						awsToken.getSecretKey(), awsToken.getSecurityToken());
				sS3Client = new AmazonS3Client(credentials);
			}
		}
		return sS3Client;
	}

	public static boolean uploadImage(AwsToken awsToken, String keyName, byte[] data) {

		boolean ok = true;
		try {
			InputStream in = new ByteArrayInputStream(data);
			ObjectMetadata meta = new ObjectMetadata();
			meta.setContentType("image/jpeg");
			getS3Client(awsToken).putObject(DEFAULT_BUCKET, keyName, in, meta);
		} catch (Exception e) {
			// Any exception, including null data or a failed request, gives false instead of
			// propagating.
			ok = false;
		}
		return ok;
	}
}
