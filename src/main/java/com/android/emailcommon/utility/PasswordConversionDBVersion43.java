/*
 * Encrypts and decrypts strings with AES under one static key derived from the device ID.
 * initSecretKey must run before encrypt or decrypt, since both init their cipher with the shared
 * secretKey field. encrypt Base64-encodes the text, encrypts those bytes and Base64-encodes the
 * result; decrypt undoes the same steps in reverse order. Each failure is printed and turned into
 * a null return rather than thrown.
 */
package com.android.emailcommon.utility;

import android.content.Context;
import android.util.Base64;

import com.android.emailcommon.Device;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class PasswordConversionDBVersion43 {
    /**
     * Shared by all calls and set once by initSecretKey; later calls with another context keep the
     * first key.
     */
    private static SecretKeySpec secretKey = null;

    public PasswordConversionDBVersion43() {
    }

    public static String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }

        Cipher cipher = null;
        try {
            // A bare "AES" transformation leaves mode and padding to the provider default, so
            // encrypt and decrypt must resolve the same way for values to round-trip.
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            return null;
        } catch (NoSuchPaddingException nspe) {
            nspe.printStackTrace();
            return null;
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        } catch (InvalidKeyException ike) {
            ike.printStackTrace();
            return null;
        }

        byte[] encrypted = null;
        try {
            // The text is Base64-encoded before encryption, so decrypt must decode twice: once for
            // the ciphertext and once for the inner text.
            encrypted = cipher.doFinal(new String(Base64.encode(plainText.getBytes(), Base64.DEFAULT)).getBytes());
        } catch (IllegalBlockSizeException ibse) {
            ibse.printStackTrace();
        } catch (BadPaddingException bpe) {
            bpe.printStackTrace();
        }

        String encodeString = null;
        // A failed doFinal leaves encrypted null, so the method returns null.
        if (encrypted != null) {
            encodeString = Base64.encodeToString(encrypted, Base64.DEFAULT);
        }

        return encodeString;
    }

    public static String decrypt(String encodedString) {
        if (encodedString == null) {
            return null;
        }

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            return null;
        } catch (NoSuchPaddingException nspe) {
            nspe.printStackTrace();
            return null;
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
        } catch (InvalidKeyException ike) {
            ike.printStackTrace();
            return null;
        }

        byte[] decrypted = null;
        try {
            decrypted = cipher.doFinal(Base64.decode(encodedString.getBytes(), Base64.DEFAULT));
        } catch (IllegalBlockSizeException ibse) {
            ibse.printStackTrace();
        } catch (BadPaddingException bpe) {
            bpe.printStackTrace();
        }

        String decodeString = null;
        if (decrypted != null) {
            // The decrypted bytes are the inner Base64 text; decoding them again restores the
            // original string.
            decodeString = new String(decrypted);
            decodeString = new String(Base64.decode(decodeString, Base64.DEFAULT));
        }

        return decodeString;
    }

    public static void initSecretKey(Context context) {
        if (secretKey == null) {
            byte[] keyBytes = deriveKeyBytes(context);
            secretKey = new SecretKeySpec(keyBytes, "AES");
        }
    }

    /**
     * The key bytes are the SHA-1 digest of the device ID in UTF-8. That digest is 20 bytes, cut
     * to the first 16 so the key is AES-128. A lookup, encoding or digest failure returns null.
     */
    private static byte[] deriveKeyBytes(Context context) {
        byte[] keyBytes = null;

        String deviceSerial = null;
        try {
            deviceSerial = Device.getDeviceId(context);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }

        byte[] bytes = null;
        try {
            bytes = deviceSerial.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        }

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            return null;
        }

        keyBytes = digest.digest(bytes);
        keyBytes = Arrays.copyOf(keyBytes, 16);

        return keyBytes;
    }
}
