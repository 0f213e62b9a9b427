package com.belbelio.android;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.startAtHome;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belbelio.android.ui.DefaultScreenResolver;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Server;

/**
 * From Information the backup screen opens. Its import and export sign in to Google with the
 * phone's Google account; with nothing on Drive the import says so, the export puts the chats on
 * Drive, and after they are deleted the import lists the backup and picking it restores them. The
 * share backup writes the chats to a zip that is offered to other apps through the app's
 * FileProvider.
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
    public void chatsGoToDriveAndComeBackAndASharedBackupRestoresThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Account google = new Account("user26230@gmail.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(google);
        SdkSession.RemoteUser friend = new SdkSession.RemoteUser("447911126231");
        SdkSession.RemoteUser other = new SdkSession.RemoteUser("447911126232");
        MainActivityVyke home = startAtHome(USER);
        // WorkManager runs the Drive backup in the app's process, which the phone names after the
        // package, Robolectric not
        app.getApplicationInfo().processName = app.getPackageName();
        session.waitFor(() -> ZalteriaSDK.getIMManager().hasIMConnection());
        send(friend, "b1", "kept in the backup");
        send(friend, "b2", "and the second one");
        send(other, "b3", "from another chat");
        session.waitFor(() -> messages().size() == 3, ChatBackupTest::messages);

        MainMenuItemsActivity information = open(MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_INFORMATION_FRAGMENT, "Information"));
        View row = information.findViewById(R.id.import_export_view);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        SimpleDefaultActivity backup = open(nextStarted(information));
        View screen = backup.findViewById(android.R.id.content);
        assertTrue(text(screen), text(screen).contains(backup.getString(R.string.BACKUP_backup_email_not_selected)));

        // Drive: import signs in with the phone's account first and finds no backup yet
        backup.findViewById(R.id.import_chats).performClick();
        signIn(backup);
        toast(backup.getString(R.string.BACKUP_no_backup_to_import));
        assertTrue(text(screen), text(screen).contains(google.name));
        backup.findViewById(R.id.export_chats).performClick();
        session.waitFor(() -> Server.driveFilesOf(google.name).size() == 1, () -> Server.driveFilesOf(google.name));
        assertTrue(Server.driveFilesOf(google.name).get(0).endsWith(".zip"));

        for (ZKChat chat : chats()) {
            chat.deleteChat();
        }
        session.waitFor(() -> chats().isEmpty());
        backup.findViewById(R.id.import_chats).performClick();
        session.waitFor(() -> dialog().findViewById(R.id.listView) != null);
        // the user leaves the app with the list open: the phone parcels its state, arguments included
        Fragment picker = null;
        for (Fragment f : backup.getSupportFragmentManager().getFragments()) {
            if (f instanceof ImportExportFragment) {
                picker = f.getChildFragmentManager().findFragmentByTag("Dialog");
            }
        }
        Parcel state = Parcel.obtain();
        state.writeParcelable(picker.getParentFragmentManager().saveFragmentInstanceState(picker), 0);
        state.recycle();
        ListView backups = dialog().findViewById(R.id.listView);
        shadowOf(backups).populateItems();
        assertEquals(1, backups.getChildCount());
        backups.getChildAt(0).performClick();
        toast(backup.getString(R.string.BACKUP_successfully_imported));
        assertEquals(List.of("and the second one", "from another chat", "kept in the backup"), messages());
        assertEquals(2, chats().size());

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
        assertTrue(json(app, zip).contains("from another chat"));
    }

    private static void send(SdkSession.RemoteUser from, String id, String body) throws Exception {
        from.send("44" + USER, "message", id, new JSONObject().put("msg_id", id).put("body", body)
                .put("chat_type", "chat").put("receipt", false).put("created", System.currentTimeMillis()));
    }

    /** Google sign-in's screen, as the system runs it, with its result handed back to the screen that opened it. */
    private static void signIn(Activity opener) throws Exception {
        Intent signIn = nextStarted(opener);
        Activity picker = open(signIn);
        shadowOf(opener).receiveResult(signIn, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private void toast(String text) {
        session.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), ShadowToast::getTextOfLatestToast);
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

    private static List<ZKChat> chats() {
        List<ZKChat> chats = new ArrayList<>();
        try (Cursor cursor = ZalteriaSDK.getIMManager().queryChats()) {
            while (cursor != null && cursor.moveToNext()) {
                chats.add(ZalteriaSDK.getIMManager().readChatFromCursor(cursor));
            }
        }
        return chats;
    }

    /** The bodies of the messages others sent in all chats, sorted. */
    private static List<String> messages() {
        List<String> bodies = new ArrayList<>();
        for (ZKChat chat : chats()) {
            for (ZKMessage m : chat.getLatestMessages(ZKMessage.ZKMessageSenderType.Others, 10)) {
                bodies.add(m.getBody());
            }
        }
        Collections.sort(bodies);
        return bodies;
    }
}
