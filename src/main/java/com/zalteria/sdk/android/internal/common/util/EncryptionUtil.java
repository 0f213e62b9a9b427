package com.zalteria.sdk.android.internal.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts stored attachment and avatar files. Each file is keyed by the string its
 * caller gives (a message id, a file name or a shared avatar key): the AES-128 key is the first
 * 16 bytes of SHA-256 over that string in UTF-8. The encrypted file is a random 16-byte IV
 * followed by the AES/CBC/PKCS5Padding cipher text, so decrypt with the same key string gives
 * back the original bytes.
 */
public class EncryptionUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_ALGORITHM = "AES";
    private static final int KEY_LENGTH = 16;
    private static final int IV_LENGTH = 16;
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Writes the encrypted form of source to destination, replacing any file there. The source is
     * left as it is.
     */
    public static void encrypt(File source, File destination, String key) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, buildKey(key), new IvParameterSpec(iv));

        InputStream in = new BufferedInputStream(new FileInputStream(source));
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(destination));
            try {
                out.write(iv);
                CipherOutputStream cipherOut = new CipherOutputStream(out, cipher);
                copy(in, cipherOut);
                // Closing the cipher stream writes the final padded block and closes out.
                cipherOut.close();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the plain form of an encrypted source to destination, replacing any file there. A
     * source shorter than the IV fails with an IOException. When decryption fails (a wrong key
     * or a damaged file), no destination is left behind: the callers take an existing
     * destination as an already decrypted copy.
     */
    public static void decrypt(File source, File destination, String key) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        InputStream in = new BufferedInputStream(new FileInputStream(source));
        try {
            byte[] iv = new byte[IV_LENGTH];
            int read = 0;
            while (read < IV_LENGTH) {
                int count = in.read(iv, read, IV_LENGTH - read);
                if (count < 0) {
                    throw new IOException("Encrypted file is too short: " + source);
                }
                read += count;
            }

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, buildKey(key), new IvParameterSpec(iv));

            OutputStream out = new BufferedOutputStream(new FileOutputStream(destination));
            boolean decrypted = false;
            try {
                copy(new CipherInputStream(in, cipher), out);
                decrypted = true;
            } finally {
                out.close();
                if (!decrypted) {
                    destination.delete();
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Removes the decrypted copies kept in the temporary "enc_temp" cache folder, with the folder
     * itself. The next access to that folder creates it again.
     */
    public static void deleteAttachmentTempEncFolder() {
        FileUtils.deleteRecursive(new File(ZKFileStorage.getEncTempStorageFolder()), true);
    }

    private static SecretKeySpec buildKey(String key) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, KEY_LENGTH), KEY_ALGORITHM);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
