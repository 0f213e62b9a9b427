/*
 * Runs one long scenario as the user on the SIM profile. It picks recipients on the new-SMS
 * screen, is refused for lack of credit, tops up through the voucher page, sends, and then
 * receives a reply. Each step waits with session.waitFor until the SDK or the UI catches up, and
 * the final balance check depends on the voucher's 1.00. rowOf finds contact rows by name in the
 * view tree. count reads a cursor's size and closes it. redeemVoucher fetches the buy page URL
 * from the SDK and posts the voucher code to it, as the web view would. A new SdkSession is made
 * for each test and closed after it, and the server is started once before the class.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.pickNumber;
import static com.belbelio.android.AppDriver.startAtHome;
import static com.belbelio.android.AppDriver.tap;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.CreateNewMsgActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.widget.google.chips.RecipientEditTextView;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.Server;

/**
 * An SMS typed on the new-SMS screen to a phone number is refused with the Buy prompt while
 * the balance is zero; once a voucher is redeemed it leaves through the server's SMS gateway, which
 * charges it, and the SMS conversation opens. The phone's answer raises the SMS badge and a
 * notification that opens the same conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    /**
     * The local user's number without country code. The reply goes to "44" + USER, and the voucher
     * code is "SMS-" + USER.
     */
    private static final String USER = "7911126210";
    /** A phone of the phone network, not a user. */
    private static final String PHONE = "447400123456";
    private final SdkSession session = new SdkSession();

    @BeforeClass
    public static void server() throws Exception {
        // StandIns.start returns at once if the server is already up, so every test class can call
        // it.
        StandIns.start();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void anSmsNeedsCreditIsSentOnceToppedUpAndAReceivedOneIsNotified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission the reply's notification would not be posted, and the await near
        // the end would find nothing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Gil's second mobile becomes a user, unlike Pat's numbers. The test later expects Gil's
        // row on the pager's second page.
        new SdkSession.RemoteUser("447400123459");
        AddressBook book = AddressBook.install();
        book.add("Pat", "Phone", "+44 7400 123457", "+44 7400 123458");
        book.add("Gil", "Phone", "+44 20 7946 0018", "+44 7400 123459");
        MainActivityVyke home = startAtHome(USER);
        // Later steps read Session.getInstance().balanceInfo directly, so it must be non-null
        // before going on.
        session.waitFor(() -> ZalteriaSDK.getIMManager().hasIMConnection()
                && Session.getInstance().balanceInfo != null);
        ZKProfile sim = ZalteriaSDK.getProfileManager().getSimProfile();
        // Forces the SDK to take in the address-book contacts that were just installed.
        ZalteriaSDK.getContactsManager().forceSyncContact();

        MainMenuItemsActivity smsList = open(MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_PROFILE_SMS, "SMS"));
        smsList.findViewById(R.id.create_new_sms).performClick();
        CreateNewMsgActivity create = open(nextStarted(smsList));
        // Pat has two mobiles: the one picked in the popup ticks his row, taking it back clears it.
        View pat = rowOf(create, "Pat Phone");
        // Pat has two mobiles, so the tap opens a number popup, and pickNumber chooses one entry
        // in it.
        pat.performClick();
        pickNumber("+44 7400 123457");
        assertTrue(((CheckBox) pat.findViewById(R.id.select_contact)).isChecked());
        pat.performClick();
        pickNumber("+44 7400 123457");
        assertFalse(((CheckBox) pat.findViewById(R.id.select_contact)).isChecked());
        RecipientEditTextView to = create.findViewById(R.id.phone_retv);
        // Pat's chip deleted in the To field: his number is no longer ticked, and picking it again brings him back.
        CheckBox patTick = pat.findViewById(R.id.select_contact);
        pat.performClick();
        pickNumber("+44 7400 123457");
        session.waitFor(() -> to.length() > 0);
        // Deleting one character before the cursor through the input connection acts like a
        // backspace on the chip. This drives the chip removal that should untick Pat.
        to.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
        session.waitFor(() -> !patTick.isChecked());
        pat.performClick();
        pickNumber("+44 7400 123457");
        session.waitFor(() -> text(to).contains("Pat Phone") && patTick.isChecked(), () -> text(to));
        pat.performClick();
        pickNumber("+44 7400 123457");
        session.waitFor(() -> to.length() == 0);
        // Gil's landline is stored first: ticked again on the app's tab, where his row is not ticked yet, he is one chip.
        View free = ((ViewGroup) create.findViewById(R.id.pager)).getChildAt(1);
        session.waitFor(() -> rowOf(free, "Gil Phone") != null);
        View gil = rowOf(free, "Gil Phone");
        rowOf(create, "Gil Phone").performClick();
        tap(create.getWindow().getDecorView(), create.getString(R.string.APP_name).toUpperCase());
        assertFalse(((CheckBox) gil.findViewById(R.id.select_contact)).isChecked());
        gil.performClick();
        session.waitFor(() -> to.length() > 0);
        // A single chip with its ", " separator shows that Gil was not added twice.
        assertEquals("Gil Phone, ", to.getText().toString());
        gil.performClick();
        session.waitFor(() -> to.length() == 0, () -> to.getText());
        // A raw international number is typed and confirmed with DONE, the way a keyboard would
        // commit it as a recipient.
        to.setText("+" + PHONE);
        to.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((EditText) create.findViewById(R.id.sms_text_editor)).setText("hello by sms");

        // no credit: the Buy prompt, and nothing leaves the phone
        create.findViewById(R.id.sms_send_button).performClick();
        // dialog() returns the shown dialog. Its whole text is used as the failure message.
        Dialog prompt = dialog();
        assertTrue(text(prompt.getWindow().getDecorView()), text(prompt.getWindow().getDecorView())
                .contains(create.getString(R.string.SMS_Insufficient_blance_msg)));
        tap(prompt.getWindow().getDecorView(), create.getString(R.string.COMMON_cancel));
        // Nothing reached the server's gateway, and no SMS was stored for the SIM profile.
        assertEquals(List.of(), Server.textsTo(PHONE));
        assertEquals(0, count(ZalteriaSDK.getProfileManager().getAllSMS(sim.getProfileId())));

        // The voucher gives 1.00. The wait below needs the balance to be exactly 1.0f before the
        // same screen sends again.
        redeemVoucher("SMS-" + USER, "1.00");
        session.waitFor(() -> Session.getInstance().balanceInfo.getBalanceValue() == 1.0f,
                () -> Session.getInstance().balanceInfo.getBalanceValue());
        // The recipient and text typed earlier are still in the composer, so only the send is
        // repeated.
        create.findViewById(R.id.sms_send_button).performClick();
        session.waitFor(() -> Server.textsTo(PHONE).contains("hello by sms"), () -> Server.textsTo(PHONE));
        // The intent the create screen started is built into a real ConversationActivity, so the
        // sent message can be read in its list.
        ActivityController<ConversationActivity> conversation =
                Robolectric.buildActivity(ConversationActivity.class, nextStarted(create)).setup();
        ListView messages = conversation.get().findViewById(R.id.listview_message_detail);
        session.waitFor(() -> text(messages).contains("hello by sms"), () -> text(messages));
        // The chat id comes from the intent extra. A missing extra gives -1.
        ZKChat chat = ZalteriaSDK.getIMManager().getChatById(
                conversation.get().getIntent().getLongExtra("INTENT_DATA_CHAT_ID", -1));
        assertEquals(ZKChat.ZKChatType.SMS, chat.getChatType());
        assertEquals(1, count(ZalteriaSDK.getProfileManager().getAllSMS(sim.getProfileId())));
        // the gateway charged the UK SMS price
        session.waitFor(() -> Session.getInstance().balanceInfo.getBalanceValue() < 1.0f,
                () -> Session.getInstance().balanceInfo.getBalanceValue());
        // A balance of 0.96 means 1.00 - 0.96 = 0.04 was charged, checked within half a tenth of a
        // cent.
        assertEquals(0.96f, Session.getInstance().balanceInfo.getBalanceValue(), 0.0005f);

        // the user goes back; the phone answers: badge and notification, which opens the conversation
        conversation.pause().stop().destroy();
        // The reply goes to the user's full number, for example "44" + "7911126210" =
        // "447911126210".
        Server.textFromPhone(PHONE, "44" + USER, "a reply by text");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until a notification's text ends with the reply. String.valueOf turns a missing
        // text into "null", so other notifications are skipped without failing.
        Notification shown = session.await(() -> shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith(": a reply by text"))
                .findFirst().orElse(null));
        assertTrue(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(PHONE));
        // The badge shows the one unread reply. The SMS cursor still counts 1, as after the send,
        // so the reply adds no second row to it.
        assertEquals(1, ZalteriaSDK.getProfileManager().getSMSBadgeCount(sim.getProfileId()));
        assertEquals(1, count(ZalteriaSDK.getProfileManager().getAllSMS(sim.getProfileId())));
        // Opens the intent saved in the notification's PendingIntent. The next line checks that it
        // targets the same chat.
        ConversationActivity reopened = open(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals(chat.getId(), reopened.getIntent().getLongExtra("INTENT_DATA_CHAT_ID", -1));
        ListView thread = reopened.findViewById(R.id.listview_message_detail);
        session.waitFor(() -> text(thread).contains("hello by sms") && text(thread).contains("a reply by text"),
                () -> text(thread));
        // The badge falls to 0 once the conversation is shown.
        session.waitFor(() -> ZalteriaSDK.getProfileManager().getSMSBadgeCount(sim.getProfileId()) == 0);
    }

    /** The contact's row on the contacts tab that lists it, once it shows. */
    private View rowOf(Activity screen, String name) {
        // A one-slot array lets the lambda hand the found row out. waitFor keeps searching until
        // the row is rendered.
        View[] row = new View[1];
        session.waitFor(() -> (row[0] = rowOf(screen.getWindow().getDecorView(), name)) != null);
        return row[0];
    }

    private static View rowOf(View view, String name) {
        TextView shown = view.findViewById(R.id.contact_name);
        // A row matches only if the name TextView sits exactly two levels below it, so containers
        // higher in the tree are passed over. contentEquals compares the displayed CharSequence
        // with the name.
        if (shown != null && shown.getParent().getParent() == view && name.contentEquals(shown.getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowOf(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int count(Cursor cursor) {
        try {
            // A null cursor counts as 0. The finally block closes the cursor even if getCount
            // throws.
            return cursor == null ? 0 : cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The credit screen's voucher page, as its web view shows it: the code typed in and submitted. */
    private void redeemVoucher(String code, String amount) throws Exception {
        // The code must be issued on the server before it can be redeemed.
        Server.issueVoucher(code, amount);
        AtomicReference<String> page = new AtomicReference<>();
        // Both callbacks set page, so the wait below ends on success or on error.
        InnerAPI.getAccountManager().getBuyProductDetailFromNetwork("0", new IAAccountManager.GetBuyProductDetailCallback() {
            @Override
            public void onSuccess(String url) {
                page.set(url);
            }

            @Override
            public void onError(int errorCode, String errorText) {
                page.set("error " + errorCode);
            }
        });
        session.waitFor(() -> page.get() != null);
        // The voucher page type and user agent are added to the URL. The code is posted as a form
        // field, and the reply must say "added".
        HttpURLConnection c = (HttpURLConnection) new URL(page.get() + "&pt=VR&ua=android").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("code=" + code).getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(reply, reply.contains("added"));
    }
}
