/*
 * Encrypts a string with the RSA public key given at construction, using PKCS#1 v1.5 padding, and
 * returns the ciphertext as Base64 text.
 */
package com.ralnenor.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Encryption {
    PublicKey publicKey;

    public Encryption(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public String RSAEncrypt(final String plain) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        // The plain text is turned into bytes with the platform default charset, and a 2048-bit
        // key takes at most 245 bytes. Longer input throws IllegalBlockSizeException.
        byte[] encrypted = cipher.doFinal(plain.getBytes());

        // DEFAULT flags add line breaks to the Base64 output.
        return new String(Base64.encode(encrypted, Base64.DEFAULT));

    }

}
