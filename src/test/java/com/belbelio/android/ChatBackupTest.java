package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.startAtHome;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.fragments.ImportExportFragment;
import com.belbelio.android.util.GoogleDriverUtilHelper;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J29: from Information the backup screen opens; its export and import start the app's Google
 * sign-in for Drive, which with no Google account on the phone comes back cancelled and leaves
 * nothing backed up. The share backup writes the chats to a zip that is offered to other apps
 * through the app's FileProvider, and that zip restores a deleted message.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatBackupTest {
    private static final String USER = "7911126230";
    private final SdkSession session = new SdkSession();

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void driveNeedsAGoogleAccountAndASharedBackupRestoresTheChats() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkSession.RemoteUser friend = new SdkSession.RemoteUser("447911126231");
        MainActivityVyke home = startAtHome(USER);
        session.waitFor(() -> ZalteriaSDK.getIMManager().hasIMConnection());
        friend.send("44" + USER, "message", "b1", new JSONObject().put("msg_id", "b1")
                .put("body", "kept in the backup").put("chat_type", "chat").put("receipt", false)
                .put("created", System.currentTimeMillis()));
        ZKChat[] received = new ZKChat[1];
        session.waitFor(() -> (received[0] = firstChat()) != null && received(received[0]) != null);
        ZKChat chat = received[0];

        MainMenuItemsActivity information = open(MainMenuItemsActivity.getMainMenuItemIntent(home, 29, "Information"));
        View row = information.findViewById(R.id.import_export_view);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        SimpleDefaultActivity backup = open(nextStarted(information));
        View screen = backup.findViewById(android.R.id.content);
        String noAccount = backup.getString(R.string.BACKUP_backup_email_not_selected);
        assertTrue(text(screen), text(screen).contains(noAccount));

        // Drive: export and import both ask Google sign-in first; with no account it is cancelled
        for (int button : new int[] {R.id.export_chats, R.id.import_chats}) {
            backup.findViewById(button).performClick();
            Intent signIn = nextStarted(backup);
            assertTrue(signIn.toString(), signIn.getComponent().getClassName().contains("SignInHubActivity"));
            shadowOf(backup).receiveResult(signIn, Activity.RESULT_CANCELED, null);
            assertTrue(text(screen).contains(noAccount));
            assertEquals(View.GONE, backup.findViewById(R.id.lastUpdatedTime).getVisibility());
        }

        // the share backup (exportOptionDialog's first item)
        GoogleDriverUtilHelper.INSTANCE.backUpLocal(backup);
        Intent share = nextStarted(backup);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/zip", share.getType());
        Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.belbelio.android.provider", zip.getAuthority());
        assertTrue(zip.getPath(), zip.getPath().endsWith(".zip"));
        assertTrue(backup.getString(R.string.APP_name) + " Chat backup", share.getStringExtra(Intent.EXTRA_SUBJECT)
                .equals(backup.getString(R.string.APP_name) + " Chat backup"));
        assertTrue(json(app, zip).contains("kept in the backup"));
        assertEquals(View.VISIBLE, backup.findViewById(R.id.lastUpdatedTime).getVisibility());

        // restore, as the Drive file dialog hands a downloaded backup to the screen
        File copy = new File(app.getCacheDir(), "restore.zip");
        Files.copy(file(app, zip).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        chat.deleteMessages(chat.getLatestMessages(ZKMessage.ZKMessageSenderType.Others, 10));
        session.waitFor(() -> received(chat) == null);
        fragment(backup).importFile(copy);
        session.waitFor(() -> ShadowToast.getLatestToast() != null
                && backup.getString(R.string.BACKUP_successfully_imported).equals(ShadowToast.getTextOfLatestToast()),
                ShadowToast::getTextOfLatestToast);
        assertEquals("kept in the backup", received(chat).getBody());
    }

    private static ImportExportFragment fragment(SimpleDefaultActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ImportExportFragment) {
                return (ImportExportFragment) f;
            }
        }
        throw new AssertionError("no ImportExportFragment");
    }

    /**
     * The file behind a content URI of the app's FileProvider, as the provider resolves it from
     * xml/provider_paths (the first path segment names the root).
     */
    private static File file(Application app, Uri uri) {
        List<String> segments = uri.getPathSegments();
        File root;
        switch (segments.get(0)) {
            case "files":
                root = app.getFilesDir();
                break;
            case "cache":
                root = app.getCacheDir();
                break;
            case "external_files":
                root = app.getExternalFilesDir(null);
                break;
            default:
                root = Environment.getExternalStorageDirectory();
                break;
        }
        File file = new File(root, String.join("/", segments.subList(1, segments.size())));
        assertTrue(file.getPath(), file.isFile());
        return file;
    }

    /** The chats file inside a backup zip shared through its content URI. */
    private static String json(Application app, Uri zip) throws Exception {
        StringBuilder names = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file(app, zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.append(e.getName()).append('\n');
                if (e.getName().endsWith(".json")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toString(StandardCharsets.UTF_8.name());
                }
            }
        }
        throw new AssertionError("no .json in the backup:\n" + names);
    }

    private static ZKChat firstChat() {
        try (Cursor chats = ZalteriaSDK.getIMManager().queryChats()) {
            return chats != null && chats.moveToFirst() ? ZalteriaSDK.getIMManager().readChatFromCursor(chats) : null;
        }
    }

    private static ZKMessage received(ZKChat chat) {
        List<ZKMessage> messages = chat.getLatestMessages(ZKMessage.ZKMessageSenderType.Others, 1);
        return messages == null || messages.isEmpty() ? null : messages.get(0);
    }
}
