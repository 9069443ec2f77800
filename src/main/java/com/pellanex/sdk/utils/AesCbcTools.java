/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using a key and IV
 * supplied by the caller. It also builds a 16-byte key from three strings. Each call creates its
 * own Cipher, so no state is shared between calls.
 */
package com.pellanex.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

    //安卓 AES/CBC/PKCS5Padding 使用IV 进行加密
public class AesCbcTools {

    public static final String AES_CBC_PADDING = "AES/CBC/PKCS5Padding";
    public static final String ALGORITHM = "AES";

    /**
     * Cipher.init throws if the key is not 16, 24 or 32 bytes or the IV is not 16 bytes. doFinal
     * usually throws BadPaddingException when the key is wrong or the data is corrupt.
     */
    public static byte[] decodeByCBC(byte[] secrKey, byte[] iv, byte[] decode)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        SecretKey key = new SecretKeySpec(secrKey, ALGORITHM);
        Cipher cipher = Cipher.getInstance(AES_CBC_PADDING);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(decode);
    }

    /**
     * The output is padded up to the next multiple of 16: 20 bytes become 32, and 16 bytes also
     * become 32, since a full block of padding is added.
     */
    public static byte[] encodeByCBC(byte[] secrKey, byte[] iv, byte[] content)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        SecretKey key = new SecretKeySpec(secrKey, ALGORITHM);
        Cipher cipher = Cipher.getInstance(AES_CBC_PADDING);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(content);
    }

    /**
     * 获取key
     */
    public static byte[] getSecretKey(String ps,String ts,String pk) throws Exception {
        // The key is the first 8 UTF-8 bytes of ps, then the first 4 of ts, then the first 4 of
        // pk; any later bytes are ignored. Lengths are checked in encoded bytes, so a multi-byte
        // character counts for each of its bytes. For example, ps "abcdefghij", ts "123456" and pk
        // "wxyz" give the bytes of "abcdefgh1234wxyz".
        byte[] AESKey = new byte[16];
        byte[] tmpPS = ps.getBytes(StandardCharsets.UTF_8);
        int idx = 0;
        if (tmpPS.length < 8) {
            throw new Exception("sonce 小于8字节");
        }
        for (idx = 0; idx < 8; idx++) {
            AESKey[idx] = tmpPS[idx];
        }

        byte[] tmpTs = ts.getBytes(StandardCharsets.UTF_8);
        if (tmpTs.length < 4) {
            throw new Exception("ts 小于4个字节");
        }
        for (idx = 8; idx < 12; idx++) {
            AESKey[idx] = tmpTs[idx - 8];
        }

        byte[] tmpPK = pk.getBytes(StandardCharsets.UTF_8);
        if (tmpPK.length < 4) {
            throw new Exception("pk 小于4个字节");
        }

        for (idx = 12; idx < 16; idx++) {
            AESKey[idx] = tmpPK[idx - 12];
        }
        return AESKey;
    }

}
