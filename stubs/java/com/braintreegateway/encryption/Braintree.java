// Stand-in for the card-field encryption library API, used to run the payment UI on the JVM under Robolectric.
// Encrypts for real: RSA/ECB/PKCS1Padding with the given public key; the text form is the base64 of the ciphertext.
package com.braintreegateway.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class Braintree {
	private final PublicKey publicKey;

	/**
	 * publicKey: base64 of an X.509 DER RSA public key, or a PEM text of one. Throws IllegalArgumentException
	 * when it is not such a key.
	 */
	public Braintree(String publicKey) {
		String body = publicKey.replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
		try {
			this.publicKey = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Not an RSA public key", e);
		}
	}

	public String encrypt(String plain) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot encrypt", e);
		}
	}
}
