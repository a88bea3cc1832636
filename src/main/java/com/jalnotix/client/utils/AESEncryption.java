package com.jalnotix.client.utils;

import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnotix.shared.dto.AwsToken;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens the S3 credentials the server sends encrypted: value is Base64 of a 16-byte IV followed
 * by AES/CBC/PKCS5Padding cipher text of the AwsToken JSON; the key is the UTF-8 bytes of the
 * hyphen-free access token (32 characters of a UUID make an AES-256 key).
 */
public class AESEncryption
{
	public static AwsToken decode(String key, String value)
	{
		try
		{
			byte[] in = Base64.decode(value, Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
					new IvParameterSpec(Arrays.copyOf(in, 16)));
			JsonNode n = new ObjectMapper().readTree(cipher.doFinal(in, 16, in.length - 16));
			return new AwsToken(n.path("accessKey").asText(null), n.path("secretKey").asText(null),
					n.path("securityToken").asText(null), n.path("expirationDate").asText(null));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("could not decode the S3 token", e);
		}
	}
}
