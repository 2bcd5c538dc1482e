package com568e.portal568play.sdk;

import android.content.Context;
import android.util.Base64;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing, request signatures and small string helpers. Failures are logged through ErrorUtils and
 * give null (or the input, for decodeURL).
 */
class StringUtils {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * The secret that signatures are encrypted with; ConfigUtils sets it from the portal's config or
     * from the host manifest.
     */
    static String appSecret;

    /**
     * Lowercase hex MD5 of the UTF-8 bytes.
     */
    public static String md5(Context context, String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            ErrorUtils.getInstance(context).logException(e);
            return null;
        }
    }

    /**
     * The signature that the portal decrypts with the same secret: AES/CBC/PKCS5Padding keyed with the
     * first 16 bytes of SHA-256(appSecret), a random 16-byte IV before the cipher text, all in Base64
     * without line breaks.
     */
    public static String encrypt(String text) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(appSecret.getBytes("UTF-8")), 16);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            ErrorUtils.getInstance(SDK568Play.sdkContext).logException(e);
            return null;
        }
    }

    public static String decodeURL(Context context, String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            ErrorUtils.getInstance(context).logException(e);
            return text;
        }
    }

    public static String getRandomString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
