package com.zalteria.sdk.android.internal.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.belbelio.android.StandIns;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.media.AttachmentMediaHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An attachment kept encrypted under its message id, as AttachmentMediaHandler stores and reads it:
 * the same id gives the file back; another key never does, and leaves no plain copy behind.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void attachmentDecryptsBackUnderItsMessageIdAndAWrongKeyLeavesNoCopyToShow() throws Exception {
        byte[] original = new byte[20003];
        new Random(7).nextBytes(original);
        String messageId = "5d41402abc4b2a76b9719d911017c592";
        String name = messageId + ".pdf";
        ZKMessage.ZKAttachmentType type = ZKMessage.ZKAttachmentType.FILE;
        AttachmentMediaHandler media = AttachmentMediaHandler.getInstance();

        Files.write(new File(ZKFileUtil.getEncTempFilePath(type), name).toPath(), original);
        media.encryptFromTemp(messageId, name, type);
        File encrypted = new File(ZKFileUtil.getEncFilePath(type), name);
        assertFalse(Arrays.equals(original, Files.readAllBytes(encrypted.toPath())));
        // the plain copies go when the app goes to the background
        EncryptionUtil.deleteAttachmentTempEncFolder();
        assertArrayEquals(original, Files.readAllBytes(new File(media.decryptImage(name, type, messageId)).toPath()));

        // Another key never gives the file back; almost every key is refused outright (bad padding).
        EncryptionUtil.deleteAttachmentTempEncFolder();
        File out = File.createTempFile("attachment", ".out");
        String refused = null;
        for (int i = 0; i < 20 && refused == null; i++) {
            try {
                EncryptionUtil.decrypt(encrypted, out, "other-" + i);
                assertFalse(Arrays.equals(original, Files.readAllBytes(out.toPath())));
            } catch (IOException e) {
                refused = "other-" + i;
            }
        }
        assertNotNull(refused);
        // A refused decrypt gives no path and must leave no half-written copy: the readers take an
        // existing copy as already decrypted and would show it from then on.
        assertNull(media.decryptImage(name, type, refused));
        assertFalse(new File(ZKFileUtil.getEncTempFilePath(type), name).exists());
        assertArrayEquals(original, Files.readAllBytes(new File(media.decryptImage(name, type, messageId)).toPath()));
    }
}
