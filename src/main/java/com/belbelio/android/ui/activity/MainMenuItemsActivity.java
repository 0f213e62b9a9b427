/*
 * Opens one main-menu screen. The screen is picked by an integer extra in the launching intent and
 * turned into a list fragment by the session's screen resolver. On tablets whose layout shows the
 * detail frame, it can also drive a second detail pane beside the list. Each show method replaces
 * the detail fragment, records it in mDetailFragment and the numeric mDetailFragmentId, and sets
 * the detail toolbar title and back icon. doBackNavigationInDetailPane then goes back by checking
 * the current fragment's class. The shared chat, contact and flag fields are written to the saved
 * state and read back by restoreDetailPane. From onCreate to onDestroy it is registered with
 * ZalteriaCallManager, so it can show a tappable bar for the current call.
 */
package com.belbelio.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.controller.Session;
import com.belbelio.android.model.Call;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.IScreenResolver;
import com.belbelio.android.ui.adapter.CreateNewMsgListAdapter;
import com.belbelio.android.ui.block.BlockContactListFragment;
import com.belbelio.android.ui.fragments.AddToListDialogFragment;
import com.belbelio.android.ui.fragments.AssignToProfileDialogFragment;
import com.belbelio.android.ui.fragments.BaseFragment;
import com.belbelio.android.ui.fragments.ContactDetailFragment;
import com.belbelio.android.ui.fragments.ConversationFragment;
import com.belbelio.android.ui.fragments.ConversationInfoFragment;
import com.belbelio.android.ui.fragments.CreateNewSmsBaseFragment;
import com.belbelio.android.ui.fragments.CreateNewSmsFragment;
import com.belbelio.android.ui.fragments.EditContactFragment;
import com.belbelio.android.ui.fragments.MsgContactSelectionFragment;
import com.belbelio.android.ui.fragments.NewContactFragment;
import com.belbelio.android.ui.fragments.ProfileAvailabilityFragment;
import com.belbelio.android.ui.fragments.ProfileRenameFragment;
import com.belbelio.android.ui.fragments.ProfileRenewFragment;
import com.belbelio.android.ui.fragments.ProfileRenewItemFragment;
import com.belbelio.android.ui.fragments.ProfileSetVoiceMailFragment;
import com.belbelio.android.ui.fragments.ProfileSettingsFragment;
import com.belbelio.android.ui.fragments.ProfileVoiceMailFragment;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.StatisticsAgent;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZKTelephonyHelper;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;

/**
 * The dialog, message-selection and SMS-creation fragments call back into this activity through
 * these interfaces. ZalteriaCallManager reports call time and status through CallStatusListener,
 * and those reports are moved to the UI thread below.
 */
public class MainMenuItemsActivity extends BaseActivity implements AssignToProfileDialogFragment.OnAssignToProfileListener,
        AddToListDialogFragment.OnListUpdateListener, MsgContactSelectionFragment.MsgContactSelectionListener, CreateNewSmsFragment.OnActionListener,
        CreateNewSmsBaseFragment.OnBaseActionListener, ZalteriaCallManager.CallStatusListener{

    private static final String TAG = "MainMenuItemsActivity";
    /**
     * Passed to the base class's onCreate together with the theme overlay.
     */
    private static final boolean DBG = true;

    /**
     * Private key, so callers build the intent through getMainMenuItemIntent rather than putting
     * the extra themselves.
     */
    private static final String INTENT_KEY_FRAGMENT_ID = "id";

    /**
     * Read in onCreate; a missing or empty value shows the logo instead of a title.
     */
    public static final String INTENT_KEY_SCREEN_NAME = "title_name";

    /**
     * Set in onCreate from the session and used only to build the list fragment for mFragmentId on
     * a fresh start.
     */
    private IScreenResolver mDefaultScreenResolver;
    /**
     * Holds a DefaultScreenResolver id taken from the intent, or 0 if the extra is missing. Most
     * branches in this class compare against it.
     */
    private int mFragmentId;
    private ImageView mGsmImageView;
    /**
     * Package-visible and assigned in onCreate. setDetailToolbarTitle null-checks it before
     * looking up the detail title view.
     */
    Toolbar toolbar = null;

    /**
     * Text views in the call top bar: one for the elapsed time or hold status, one for the
     * caller's name or number.
     */
    private ZalteriaTextView calTime, callContactName;

    /**
     * The fragment now shown in the detail frame, or null when the pane is empty. Back navigation,
     * onActivityResult and the list-update callbacks all pick their action from its runtime class.
     */
    private BaseFragment mDetailFragment;
    private ImageView mDetailHomeIcon;
    /**
     * Saved across recreation only by contact id, and re-read from the SDK on restore.
     */
    private ZKContact mLastSelectedContact;
    /**
     * One of the private detail-screen constants below, or -1. restoreDetailPane switches on it to
     * reapply the title and back icon.
     */
    private int mDetailFragmentId = -1;

    /**
     * A value of -1 means no conversation is recorded. Back navigation then empties the pane
     * instead of reopening a chat.
     */
    private long mChatId = -1;
    /**
     * While mIsConversationNotShown is true, non-forced calls to showChatConversationInDetailPane
     * return early and keep the current pane. Showing a conversation, conversation info or message
     * contact selection sets it. It is cleared by showEmptyScreenInDetailPane, by back navigation
     * from message contact selection, or through setIsConversationNotShown.
     */
    private boolean mIsForSMS = false, mIsVoiceMail = false, mSendAndClose = false, mIsConversationNotShown = false;
    /**
     * Kept so the restored NEW_SMS pane shows the share-my-number title rather than the new-SMS
     * title.
     */
    private boolean mIsShareNumber = false;
    /**
     * Backing list for the CreateNewSms callbacks below. It is final, so it is emptied in place
     * instead of being replaced. Duplicate numbers are allowed, and a remove drops only the first
     * equal entry.
     */
    private final ArrayList<String> mSelectedEnteredNumber = new ArrayList<>();

    /**
     * Ids private to this activity for mDetailFragmentId. They only travel through this activity's
     * saved state and do not overlap in meaning with the DefaultScreenResolver ids.
     */
    private static final int CONTACT_DETAIL_FRAGMENT = 1;
    private static final int NEW_CONTACT_FRAGMENT = 2;
    private static final int EDIT_CONTACT_FRAGMENT = 3;
    private static final int CONVERSATION_FRAGMENT = 4;
    private static final int CONVERSATION_INFO_FRAGMENT = 5;
    private static final int ADD_TO_CONVERSATION_FRAGMENT = 6;
    private static final int NEW_MESSAGE_FRAGMENT = 7;
    private static final int NEW_SMS_FRAGMENT = 8;
    private static final int PROFILE_AVAILABILITY_FRAGMENT = 9;
    private static final int PROFILE_VOICE_MAIL_FRAGMENT = 10;
    private static final int PROFILE_RENAME_FRAGMENT = 11;
    private static final int PROFILE_VOICE_MAIL_ON_OFF_FRAGMENT = 12;
    private static final int PROFILE_SET_VOICE_MAIL_FRAGMENT = 13;
    private static final int PROFILE_RENEW_FRAGMENT = 14;
    private static final int PROFILE_RENEW_ITEM_FRAGMENT = 15;
    private static final int BLOCKED_CONTACT_LIST_FRAGMENT = 16;
    private static final int INVALID_FRAGMENT_ID = -1;
    /**
     * Bundle keys written in onSaveInstanceState and read back in restoreDetailPane.
     */
    private static final String STATE_CHAT_ID = "chat_id";
    private static final String STATE_IS_FOR_SMS = "is_for_sms";
    private static final String STATE_IS_VOICE_MAIL = "is_voice_mail";
    private static final String STATE_SEND_AND_CLOSE = "send_and_close";
    private static final String STATE_IS_CONVERSATION_NOT_SHOWN = "is_conversation_not_shown";
    private static final String STATE_DETAIL_FRAGMENT_ID = "detail_fragment_id";
    private static final String STATE_SELECTED_CONTACT_ID = "selected_contact_id";
    private static final String STATE_IS_SHARE_MY_NUMBER = "is_share_my_number";

    /**
     * Picks the previous detail screen from the current fragment's class. The first matching
     * branch wins, and a fragment that matches none, or a null fragment, leaves the pane
     * unchanged.
     */
    private void doBackNavigationInDetailPane() {
        if (mDetailFragment instanceof NewContactFragment || mDetailFragment instanceof EditContactFragment) {
            // With no remembered contact there is nothing to return to, so the new or edit screen
            // stays.
            if (mLastSelectedContact == null) {
                return;
            }
            // forceVisible true skips the early return that would otherwise keep the pane as it is
            // when a contact is already remembered.
            showContactDetailsInDetailPane(mLastSelectedContact, true);
            // When the flag is set, the back icon is shown, overriding the visibility that
            // showContactDetailsInDetailPane chose from mFragmentId.
            if (mIsConversationNotShown) {
                showDetailPaneHomeIcon(true);
            }
        } else if (mDetailFragment instanceof ConversationInfoFragment) {
            if (mChatId < 0) {
                showEmptyScreenInDetailPane();
            } else {
                // forceShow true lets the conversation reopen even though mIsConversationNotShown
                // is still set.
                showChatConversationInDetailPane(mChatId, mIsForSMS, mIsVoiceMail, mSendAndClose, true);
            }
        } else if (mDetailFragment instanceof MsgContactSelectionFragment) {
            if (mChatId < 0) {
                showEmptyScreenInDetailPane();
            } else {
                // Cleared first because opening message contact selection set it, and the call
                // below passes forceShow false. Without the clear, the call would return early and
                // the selection screen would stay.
                mIsConversationNotShown = false;
                showChatConversationInDetailPane(mChatId, mIsForSMS, mIsVoiceMail, mSendAndClose, false);
            }
        } else if (mDetailFragment instanceof ContactDetailFragment) {
            // From contact details, back leads to the info screen of the chat recorded in mChatId.
            showConversationInfoInDetailPane(mChatId);
        } else if (mDetailFragment instanceof ProfileVoiceMailFragment
                || mDetailFragment instanceof ProfileSetVoiceMailFragment) {
            // Both voice-mail sub-screens return to the voice-mail settings item; the renew item
            // below returns to the renew list.
            showSettingMenuItemsInDualPane(ProfileSettingsFragment.ITEM.VoiceMail);
        } else if (mDetailFragment instanceof ProfileRenewItemFragment) {
            showSettingMenuItemsInDualPane(ProfileSettingsFragment.ITEM.Renew);
        } else if (mDetailFragment instanceof CreateNewSmsBaseFragment) {
            if (mChatId < 0) {
                showEmptyScreenInDetailPane();
            } else {
                showChatConversationInDetailPane(mChatId, mIsForSMS, mIsVoiceMail, mSendAndClose, true);
            }
        } else if (mDetailFragment instanceof ConversationFragment) {
            showContactDetailsInDetailPane(mLastSelectedContact, true);
        }
    }

    /**
     * Builds the launch intent carrying the DefaultScreenResolver id and the title that onCreate
     * reads back.
     */
    public static Intent getMainMenuItemIntent(Activity activity, int fragmentId, String title) {
        Intent intent = new Intent(activity, MainMenuItemsActivity.class);
        intent.putExtra(INTENT_KEY_FRAGMENT_ID, fragmentId);
        intent.putExtra(INTENT_KEY_SCREEN_NAME, title);
        return intent;
    }

    /**
     * An empty title makes onCreate show the logo instead of a title.
     */
    public static Intent getMainMenuItemIntent(Activity activity, int fragmentId) {

        return getMainMenuItemIntent(activity, fragmentId, "");
    }

    /**
     * Tints the drawable with the menu icon colour through ThemeUtil.
     */
    private Drawable getThemedIcon(int drawable) {
        return ThemeUtil.convertThemeDrawable(drawable, Utility.getColorResource(R.color.menu_icon_color));
    }

    /**
     * Acts only when both the detail frame and the divider exist in the inflated layout. It hides
     * them and gives the list frame and the content sub-toolbar the full layout weight of 100.
     */
    private void hideDetailFrame() {
        View listFrame = findViewById(R.id.content_frame);
        View detailFrame = findViewById(R.id.detail_frame);
        View divider = findViewById(R.id.pane_divider);

        if (detailFrame != null && divider != null) {
            detailFrame.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);

            // set weight of list frame as 100 because detail frame is gone
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 100f);

            if (listFrame != null) {
                listFrame.setLayoutParams(lp);
            }

            // This local toolbar shadows the field. The sub-toolbar gets the same full-weight
            // params so its width follows the list frame.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                View subToolBar = toolbar.findViewById(R.id.content_sub_toolbar);
                if (subToolBar != null) {
                    subToolBar.setLayoutParams(lp);
                }
            }

        }
    }

    /**
     * Called from onCreate only in dual-pane mode, and before restoreDetailPane, to set the detail
     * pane's first appearance for each screen.
     */
    private void initDetailFrame() {
        View view = findViewById(R.id.detail_frame);

        if (view == null) {
            return;
        }

        if (mFragmentId == DefaultScreenResolver.ID_CONTACTS_FRAGMENT) {
            if (mLastSelectedContact != null) {
                setDetailToolbarTitle(mLastSelectedContact.getDisplayName());
            }
            // Inside this branch mFragmentId equals the contacts id, so the expression is false
            // and the detail home icon is hidden.
            showDetailPaneHomeIcon(mFragmentId == DefaultScreenResolver.ID_PROFILE_SMS
                    || mFragmentId == DefaultScreenResolver.ID_MESSAGE_FRAGMENT);

        } else if (mFragmentId == DefaultScreenResolver.ID_MESSAGE_FRAGMENT) {

            if (mDetailFragment != null) {
                if (mDetailFragment instanceof ConversationFragment) {
                    showDetailPaneHomeIcon(false);
                }
            }
        } else if (mFragmentId == DefaultScreenResolver.ID_PROFILE_SETTINGS) {
            // Opens Availability by default on settings. The frame lookup matters after
            // recreation: mDetailFragment is still null at this point, but the fragment manager
            // has already re-added the old detail fragment, and this check keeps it from being
            // replaced.
            if (mDetailFragment == null
                    && getSupportFragmentManager().findFragmentById(R.id.detail_frame) == null) {
                showSettingMenuItemsInDualPane(ProfileSettingsFragment.ITEM.Availability);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // BaseActivity's overload, called with the theme overlay and the DBG flag.
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, DBG);

        setContentView(R.layout.main_menu_item_screen);
        // Phones are locked to portrait; tablets keep their rotation.
        if(!ZalteriaUIUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setRootView(findViewById(R.id.root_view));

        View detailFrame = findViewById(R.id.detail_frame);
        // mIsTablet is a base-class field. It is decided by whether the inflated layout has a
        // visible detail frame, so resource selection, not a size check here, makes a device count
        // as a tablet.
        mIsTablet = (detailFrame != null && detailFrame.getVisibility() == View.VISIBLE);

        // A missing extra gives 0, which then matches none of the screen ids compared below.
        mFragmentId = intent.getIntExtra(INTENT_KEY_FRAGMENT_ID, 0);
        calTime = (ZalteriaTextView) findViewById(R.id.cal_time);
        callContactName = (ZalteriaTextView) findViewById(R.id.cal_contact_name);
        if (mIsTablet) {
            // On tablets the pane is used only for the screens that isDualPaneLayout accepts;
            // phones collapse the detail frame right away.
            mIsDualPane = isDualPaneLayout();
        } else {
            hideDetailFrame();
        }

        mGsmImageView = (ImageView) findViewById(R.id.gsm_image_view);
        // This top-bar button composes a new SMS on the SMS screen, starts a new chat on the
        // message screen, and otherwise opens the network switch screen.
        mGsmImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returns without acting if the contacts read permission check fails. The check is
                // made with request code 501, and the result reaches the list fragment through
                // onRequestPermissionsResult.
                if (!PermissionUtil.hasContactsReadPermission(MainMenuItemsActivity.this, 501)) {
                    return;
                }

                if (mFragmentId == DefaultScreenResolver.ID_PROFILE_SMS) {
                    ZalteriaUIUtil.openCreateSMSView(MainMenuItemsActivity.this, false);
                } else if (mFragmentId == DefaultScreenResolver.ID_MESSAGE_FRAGMENT) {
                    // In dual pane the contact picker opens in the detail frame; otherwise it
                    // opens as its own activity.
                    if (mIsDualPane) {
                        showMsgContactSelectionInDualPane();
                    } else {
                        Intent intent = new Intent(MainMenuItemsActivity.this, MsgContactSelectionActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(MainMenuItemsActivity.this, NetworkSwitchActivity.class);

                    View detailFrame = findViewById(R.id.detail_frame);
                    // Pane details are passed on only when the layout has a detail frame, so the
                    // next screen can size itself to that frame's width.
                    if (detailFrame != null) {
                        intent.putExtra("is_tablet", mIsTablet);
                        intent.putExtra("is_dual_pane", mIsDualPane);
                        intent.putExtra("frame_width", detailFrame.getWidth());
                    }

                    startActivity(intent);
                }

            }
        });

        ImageView extraActionBtn = (ImageView) findViewById(R.id.extra_action_item);

        // Only the contacts screen shows the plus button, tinted like the other menu icons, for
        // creating a contact.
        if (mFragmentId == DefaultScreenResolver.ID_CONTACTS_FRAGMENT) {
            extraActionBtn.setVisibility(View.VISIBLE);
            extraActionBtn.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.icon_plus, Utility.getColorResource(R.color.menu_icon_color) ) );
            extraActionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!PermissionUtil.hasContactsReadPermission(MainMenuItemsActivity.this, 501)) {
                        return;
                    }

                    if (mIsDualPane) {
                        showNewContactInDetailPane();
                    } else {
                        // On single pane the new-contact activity class comes from the session's
                        // screen resolver rather than being named here.
                        Class openClass = Session.getInstance().getScreenResolver().getScreen(DefaultScreenResolver.ID_NEW_CONTACT_ACTIVITY);
                        Intent contactIntent = new Intent(MainMenuItemsActivity.this, openClass);
                        startActivity(contactIntent);
                    }

                }
            });

            // If network switch is off only then align plus icon to right.
            if (!getResources().getBoolean(R.bool.SUPPORT_network_switch)) {
                // The cast relies on the button's parent being a RelativeLayout in
                // main_menu_item_screen.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) extraActionBtn.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                extraActionBtn.setLayoutParams(layoutParams);
            }
        } else {
            extraActionBtn.setVisibility(View.GONE);
        }

        mDefaultScreenResolver = Session.getInstance().getScreenResolver();

        String title = intent.getStringExtra(INTENT_KEY_SCREEN_NAME);
        // Logs the screen by the title extra, which may be null or empty.
        StatisticsAgent.sendScreenLog(title, "TEST" + TAG);
        ZalteriaTextView titleTextView = (ZalteriaTextView) findViewById(R.id.title);
        ImageView logoImageView = (ImageView) findViewById(R.id.logo_image);
        if (TextUtils.isEmpty(title)) {
            logoImageView.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.GONE);
        } else {
            logoImageView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        }

        // For the five list screens the button shows whenever network switching is supported.
        // Without network switching, only the SMS and message screens keep it, because they use it
        // to compose.
        if (mFragmentId == DefaultScreenResolver.ID_DIALPAD_FRAGMENT
                || mFragmentId == DefaultScreenResolver.ID_CONTACTS_FRAGMENT
                || mFragmentId == DefaultScreenResolver.ID_RECENT_FRAGMENT
                || mFragmentId == DefaultScreenResolver.ID_PROFILE_SMS
                || mFragmentId == DefaultScreenResolver.ID_MESSAGE_FRAGMENT) {
            if (getResources().getBoolean(R.bool.SUPPORT_network_switch)) {
                mGsmImageView.setVisibility(View.VISIBLE);
            } else {
                if (mFragmentId == DefaultScreenResolver.ID_PROFILE_SMS
                        || mFragmentId == DefaultScreenResolver.ID_MESSAGE_FRAGMENT) {
                    mGsmImageView.setVisibility(View.VISIBLE);
                } else {
                    mGsmImageView.setVisibility(View.GONE);
                }
            }
        } else {
            // INVISIBLE rather than GONE, so the button still takes up its place in the toolbar
            // layout.
            mGsmImageView.setVisibility(View.INVISIBLE);
        }

        // Only on a fresh start. After recreation the fragment manager restores the list fragment
        // under "FRAGMENT_TAG", the same tag onRequestPermissionsResult uses to find it.
        if (savedInstanceState == null) {

            BaseFragment fragment = mDefaultScreenResolver.getFragment(mFragmentId);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "FRAGMENT_TAG").commit();
        }

        ImageView homeIcon = (ImageView) findViewById(R.id.home_icon);
        homeIcon.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.ic_home_icon, Utility.getColorResource(R.color.menu_icon_color) ) );
        homeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home icon ends this activity and returns to whatever started it.
                finish();
            }
        });

        // The detail home icon exists only in layouts with a detail toolbar. It starts hidden, and
        // its taps run doBackNavigationInDetailPane.
        mDetailHomeIcon = (ImageView) findViewById(R.id.detail_home_icon);
        if (mDetailHomeIcon != null) {
            mDetailHomeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doBackNavigationInDetailPane();
                }
            });
            mDetailHomeIcon.setVisibility(View.GONE);
        }

        // After the views are set up, a tablet screen that is not dual pane collapses the detail
        // frame, while a dual-pane one gets its first detail content.
        if (mIsTablet) {
            if (!mIsDualPane) {
                hideDetailFrame();
            } else {
                initDetailFrame();
            }
        }
        // Runs after initDetailFrame so the restored title and back icon override the defaults set
        // there.
        if (savedInstanceState != null) {
            restoreDetailPane(savedInstanceState);
        }
        // Paired with the unregister in onDestroy. Call time and status arrive through
        // updateCallTime and statusChange.
        ZalteriaCallManager.getInstance().registerCallStateListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZalteriaCallManager.getInstance().unRegisterCallStateListener(this);
    }

    /**
     * Refreshes the group name on the contact details pane, if that pane is shown.
     */
    @Override
    public void onListUpdated() {
        if (mDetailFragment != null) {
            if (mDetailFragment instanceof ContactDetailFragment) {
                ((ContactDetailFragment) mDetailFragment).setGroupName();
            }
        }
    }

    /**
     * Refreshes the profile name on the contact details pane, if that pane is shown.
     */
    @Override
    public void onProfileListUpdated() {
        if (mDetailFragment != null) {
            if (mDetailFragment instanceof ContactDetailFragment) {
                ((ContactDetailFragment) mDetailFragment).setProfileName();
            }
        }
    }

    /**
     * Settings uses two panes only when the active profile is not a SIM profile. Contacts,
     * messages, SMS and voice mail always use two panes; any other id returns false.
     */
    public boolean isDualPaneLayout() {
        if (mFragmentId == DefaultScreenResolver.ID_PROFILE_SETTINGS) {
            // this screen is dual pane only for non-SIM profiles
            return !ZalteriaSDK.getProfileManager().getActiveProfile().isSimProfile();
        } else if (mFragmentId == DefaultScreenResolver.ID_CONTACTS_FRAGMENT
                || mFragmentId == DefaultScreenResolver.ID_MESSAGE_FRAGMENT ||
                mFragmentId == DefaultScreenResolver.ID_PROFILE_SMS || mFragmentId == DefaultScreenResolver.ID_PROFILE_VOICE_MAIL) {
            return true;
        }
        return false;
    }

    /**
     * Local hold is checked before remote hold. For example, a local hold with "01:23" shows the
     * on-hold label, the dot symbol and "01:23" joined by single spaces, while no hold shows just
     * "01:23".
     */
    @Override
    protected void setCallStatus(String str) {
        if (ZalteriaCallManager.getInstance().isCallLocalHold()) {
            calTime.setText(Utility.getStringResource(R.string.CALL_on_hold) + " " + Utility.getStringResource(R.string.CALL_dot_symbol) + " " + str);
        } else if (ZalteriaCallManager.getInstance().isCallRemoteHold()) {
            calTime.setText(Utility.getStringResource(R.string.CALL_have_put_you_on_hold) + " " + Utility.getStringResource(R.string.CALL_dot_symbol) + " " + str);
        } else {
            calTime.setText(str);
        }
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes show up here.
     */
    @Override
    public ArrayList<String> getSelectedEnteredNumber() {
        return mSelectedEnteredNumber;
    }

    @Override
    public void addEnterNumberList(String number) {
        mSelectedEnteredNumber.add(number);
    }

    @Override
    public void removeEnterNumberList(String number) {
        mSelectedEnteredNumber.remove(number);
    }

    @Override
    public void removeAllEnterNumberList() {
        mSelectedEnteredNumber.clear();
    }

    /**
     * The contact is stored as its id, or -1 when none. The custom keys are written before super
     * stores the fragment state.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        long saveLastSelectedContactId = mLastSelectedContact != null ? mLastSelectedContact.getContactId() : -1L;
        state.putLong(STATE_SELECTED_CONTACT_ID, saveLastSelectedContactId);
        state.putLong(STATE_CHAT_ID, mChatId);
        state.putBoolean(STATE_IS_FOR_SMS, mIsForSMS);
        state.putBoolean(STATE_IS_VOICE_MAIL, mIsVoiceMail);
        state.putBoolean(STATE_SEND_AND_CLOSE, mSendAndClose);
        state.putBoolean(STATE_IS_CONVERSATION_NOT_SHOWN, mIsConversationNotShown);
        state.putInt(STATE_DETAIL_FRAGMENT_ID, mDetailFragmentId);
        state.putBoolean(STATE_IS_SHARE_MY_NUMBER, mIsShareNumber);

        super.onSaveInstanceState(state);
    }

    /**
     * Restores nothing unless in dual-pane mode, so on a single pane all pane fields keep their
     * initial values.
     */
    private void restoreDetailPane(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        if (!mIsDualPane) {
            // no need to restore in list only section
            return;
        }

        mChatId = savedInstanceState.getLong(STATE_CHAT_ID, -1);
        mIsForSMS = savedInstanceState.getBoolean(STATE_IS_FOR_SMS, false);
        mIsVoiceMail = savedInstanceState.getBoolean(STATE_IS_VOICE_MAIL, false);
        mSendAndClose = savedInstanceState.getBoolean(STATE_SEND_AND_CLOSE, false);
        // A missing key gives true, which makes later non-forced conversation requests return
        // early.
        mIsConversationNotShown = savedInstanceState.getBoolean(STATE_IS_CONVERSATION_NOT_SHOWN, true);
        mDetailFragmentId = savedInstanceState.getInt(STATE_DETAIL_FRAGMENT_ID, INVALID_FRAGMENT_ID);
        mIsShareNumber = savedInstanceState.getBoolean(STATE_IS_SHARE_MY_NUMBER);

        long lastSelectedContactId = savedInstanceState.getLong(STATE_SELECTED_CONTACT_ID, -1L);
        // The contact is read again by id. If the lookup gives null, the contact cases below skip
        // their title and icon.
        if (lastSelectedContactId > -1) {
            mLastSelectedContact = ZalteriaSDK.getContactsManager().readContactByContactId(lastSelectedContactId);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Picks up the detail fragment that the fragment manager has already re-attached to the
        // frame.
        mDetailFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.detail_frame);

        // Only the toolbar title and back icon are reapplied for each id. INVALID_FRAGMENT_ID or
        // an unknown id matches no case and changes nothing.
        switch (mDetailFragmentId) {
            case CONTACT_DETAIL_FRAGMENT:
                if (mLastSelectedContact != null) {
                    showDetailPaneHomeIcon(mFragmentId == DefaultScreenResolver.ID_PROFILE_SMS
                            || mFragmentId == DefaultScreenResolver.ID_MESSAGE_FRAGMENT);
                    setDetailToolbarTitle(mLastSelectedContact.getDisplayName());
                }
                break;

            case NEW_CONTACT_FRAGMENT:
                setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
                setDetailToolbarTitle(Utility.getStringResource(R.string.CONTACTDETAILS_new_contact));
                break;

            case EDIT_CONTACT_FRAGMENT:
                if (mLastSelectedContact != null) {
                    setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
                    setDetailToolbarTitle(Utility.getStringResource(R.string.CONTACTDETAILS_edit_contact));
                }
                break;

            // A conversation restored with a valid chat id gets no back icon, the same as when it
            // was first shown.
            case CONVERSATION_FRAGMENT:
                if (mChatId > -1) {
                    showDetailPaneHomeIcon(false);
                }
                break;

            case CONVERSATION_INFO_FRAGMENT:
                if (mChatId > -1) {
                    setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
                    setDetailToolbarTitle(Utility.getStringResource(R.string.CONVERSATIONINFO_title));
                }
                break;

            case ADD_TO_CONVERSATION_FRAGMENT:
                if (mChatId > -1) {
                    setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
                }
                break;

            case NEW_MESSAGE_FRAGMENT:
                setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
                // Same title string as showMsgContactSelectionInDualPane uses, so the restored
                // pane matches the one first shown.
                setDetailToolbarTitle(Utility.getStringResource(R.string.CONTACTDETAILS_new_contact));
                break;

            case NEW_SMS_FRAGMENT:
                if (mIsShareNumber) {
                    setDetailToolbarTitle(Utility.getStringResource(R.string.COMMON_ShareMy_Number));
                } else {
                    setDetailToolbarTitle(Utility.getStringResource(R.string.SMS_create_new_sms));
                }
                setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
                break;

            case PROFILE_AVAILABILITY_FRAGMENT:
                setDetailToolbarTitle(Utility.getStringResource(R.string.SETTINGS_Availability));
                showDetailPaneHomeIcon(false);
                break;
            case PROFILE_VOICE_MAIL_FRAGMENT:
                setDetailToolbarTitle(Utility.getStringResource(R.string.MENU_VoiceMail_text));
                showDetailPaneHomeIcon(false);
                break;

            case PROFILE_VOICE_MAIL_ON_OFF_FRAGMENT:
                setDetailToolbarTitle(Utility.getStringResource(R.string.MENU_VoiceMail_text));
                setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
                break;
            case PROFILE_SET_VOICE_MAIL_FRAGMENT:
                setDetailToolbarTitle(Utility.getStringResource(R.string.COMMON_Greetings));
                setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
                break;

            case PROFILE_RENAME_FRAGMENT:
                setDetailToolbarTitle(Utility.getStringResource(R.string.SETTINGS_Rename));
                showDetailPaneHomeIcon(false);
                break;
            case PROFILE_RENEW_FRAGMENT:
                setDetailToolbarTitle(Utility.getStringResource(R.string.RENEW_PROFILE_title));
                showDetailPaneHomeIcon(false);
                break;
            case PROFILE_RENEW_ITEM_FRAGMENT:
                setDetailToolbarTitle(Utility.getStringResource(R.string.RENEW_PROFILE_title));
                setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
                break;

            case BLOCKED_CONTACT_LIST_FRAGMENT:
                setDetailToolbarTitle(Utility.getStringResource(R.string.BLOCK_list_Title));
                showDetailPaneHomeIcon(false);
                break;
        }
    }

    /**
     * The activity's own intent extras, which hold the screen id and title, are passed on as the
     * fragment arguments.
     */
    private void showNewContactInDetailPane() {
        mDetailFragmentId = NEW_CONTACT_FRAGMENT;
        mDetailFragment = new NewContactFragment();
        Bundle args = getIntent().getExtras();
        mDetailFragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.detail_frame, mDetailFragment).commit();
        setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
        setDetailToolbarTitle(Utility.getStringResource(R.string.CONTACTDETAILS_new_contact));
    }

    /**
     * Lets fragments set the flag that decides whether non-forced conversation requests are
     * ignored.
     */
    public void setIsConversationNotShown(boolean isNotShown) {
        mIsConversationNotShown = isNotShown;
    }

    public void setLastSelectedContact(ZKContact contactData) {
        mLastSelectedContact = contactData;
    }

    /**
     * If a contact is already remembered and forceVisible is false, its id is returned and the
     * pane is left alone. For example, with contact A shown, a non-forced call for B returns A's
     * id, while a forced call switches the pane to B and returns B's id.
     */
    public long showContactDetailsInDetailPane(ZKContact contactData, boolean forceVisible) {
        if (mLastSelectedContact != null && !forceVisible) {
            return mLastSelectedContact.getContactId();
        }

        mLastSelectedContact = contactData;
        mDetailFragmentId = CONTACT_DETAIL_FRAGMENT;
        mDetailFragment = new ContactDetailFragment();

        Bundle args = ContactDetailFragment.getBundle(contactData.getContactId());
        mDetailFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.detail_frame, mDetailFragment).commit();
        // The back icon shows only when the list is the SMS or message screen.
        showDetailPaneHomeIcon((mFragmentId == DefaultScreenResolver.ID_PROFILE_SMS
                || mFragmentId == DefaultScreenResolver.ID_MESSAGE_FRAGMENT));

        if (mLastSelectedContact != null) {
            setDetailToolbarTitle(mLastSelectedContact.getDisplayName());
        }

        return mLastSelectedContact.getContactId();
    }

    /**
     * This overload always shows the back icon and re-reads the contact from the SDK. The title is
     * set only when that lookup finds the contact.
     */
    public void showContactDetailsInDetailPane(long contactId) {
        mDetailFragmentId = CONTACT_DETAIL_FRAGMENT;
        mDetailFragment = new ContactDetailFragment();

        mLastSelectedContact = ZalteriaSDK.getContactsManager().readContactByContactId(contactId);

        Bundle args = ContactDetailFragment.getBundle(contactId);
        mDetailFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.detail_frame, mDetailFragment).commit();
        showDetailPaneHomeIcon(true);

        if (mLastSelectedContact != null) {
            setDetailToolbarTitle(mLastSelectedContact.getDisplayName());
        }
    }

    /**
     * Reopens the remembered contact by id, so its details are read fresh from the SDK.
     */
    public void showLastSelectedContact() {
        if (mLastSelectedContact == null) {
            return;
        }
        showContactDetailsInDetailPane(mLastSelectedContact.getContactId());
    }

    /**
     * Remembers the contact first, so back navigation from the edit screen returns to its details.
     */
    public void showContactEditInDetailPane(ZKContact contactData) {
        mLastSelectedContact = contactData;
        mDetailFragmentId = EDIT_CONTACT_FRAGMENT;

        mDetailFragment = new EditContactFragment();

        Bundle args = EditContactFragment.getBundle(contactData.getContactId());
        mDetailFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.detail_frame, mDetailFragment).commit();
        setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
        setDetailToolbarTitle(Utility.getStringResource(R.string.CONTACTDETAILS_edit_contact));
    }

    /**
     * Returns the current mChatId without change when the flag is set and forceShow is false.
     * Otherwise it records the chat and its options for back navigation and saved state, then
     * shows the conversation. Either way it returns the chat id now recorded.
     */
    public long showChatConversationInDetailPane(long chatId, boolean isForSMS, boolean isVoiceMail, boolean sendAndClose, boolean forceShow) {
        if (mIsConversationNotShown && !forceShow) {
            return mChatId;
        }

        mIsConversationNotShown = true;
        mDetailFragmentId = CONVERSATION_FRAGMENT;

        mChatId = chatId;
        mIsForSMS = isForSMS;
        mIsVoiceMail = isVoiceMail;
        mSendAndClose = sendAndClose;

        mDetailFragment = new ConversationFragment();
        // The last argument of the chat bundle is passed as null.
        Bundle args = ConversationFragment.getChatBundle(chatId, isForSMS, isVoiceMail, sendAndClose, null);
        mDetailFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.detail_frame, mDetailFragment).commit();
        // The icon is hidden first. On the contacts screen, setDualPaneHomeIcon then shows it
        // again as a back arrow; this order is what leaves it visible there.
        showDetailPaneHomeIcon(false);

        if (mFragmentId == DefaultScreenResolver.ID_CONTACTS_FRAGMENT) {
            setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
        }

        return mChatId;
    }

    /**
     * Setting the flag makes later non-forced conversation requests return early, so the info
     * screen is not replaced behind the user.
     */
    public void showConversationInfoInDetailPane(long chatId) {
        mDetailFragmentId = CONVERSATION_INFO_FRAGMENT;

        mDetailFragment = new ConversationInfoFragment();
        Bundle args = ConversationInfoFragment.getBundle(chatId);
        mDetailFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.detail_frame, mDetailFragment).commit();
        setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
        setDetailToolbarTitle(Utility.getStringResource(R.string.CONVERSATIONINFO_title));
        mIsConversationNotShown = true;
    }

    /**
     * Opens contact selection bound to an existing chat for adding people to it. Back from here
     * reopens that chat through mChatId.
     */
    public void showMsgContactSelectionInDualPane(long chatId) {
        mDetailFragmentId = ADD_TO_CONVERSATION_FRAGMENT;

        mDetailFragment = new MsgContactSelectionFragment();
        Bundle args = MsgContactSelectionFragment.getBundle(chatId);

        mDetailFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.detail_frame, mDetailFragment).commit();
        setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
        mIsConversationNotShown = true;
    }

    /**
     * The adapter's static list is cleared before the new fragment is attached, so no recipients
     * from an earlier compose remain. mIsShareNumber keeps the title choice for restore.
     */
    public void showSmsContactSelectionInDualPane(boolean shareNumber) {
        mDetailFragmentId = NEW_SMS_FRAGMENT;

        mDetailFragment = new CreateNewSmsBaseFragment();

        mIsShareNumber = shareNumber;
        Bundle args = CreateNewSmsBaseFragment.getCreateNewSMSBundle(shareNumber);
        mDetailFragment.setArguments(args);
        CreateNewMsgListAdapter.clearList();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.detail_frame, mDetailFragment).commit();
        if (shareNumber) {
            setDetailToolbarTitle(Utility.getStringResource(R.string.COMMON_ShareMy_Number));
        } else {
            setDetailToolbarTitle(Utility.getStringResource(R.string.SMS_create_new_sms));
        }
        setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
    }

    /**
     * Opens contact selection for a new chat, with the activity's own intent extras as its
     * arguments.
     */
    public void showMsgContactSelectionInDualPane() {
        mDetailFragmentId = NEW_MESSAGE_FRAGMENT;

        mDetailFragment = new MsgContactSelectionFragment();
        Bundle args = getIntent().getExtras();
        mDetailFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.detail_frame, mDetailFragment).commit();
        setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);

        setDetailToolbarTitle(Utility.getStringResource(R.string.CONTACTDETAILS_new_contact));

        mIsConversationNotShown = true;
    }

    /**
     * Uses the voice-mail bundle with true, while the settings menu path below uses false, and
     * adds a back arrow that returns to the voice-mail item.
     */
    public void showProfileVoiceMailOnOffInDualPane() {

        mDetailFragment = new ProfileVoiceMailFragment();
        mDetailFragmentId = PROFILE_VOICE_MAIL_ON_OFF_FRAGMENT;

        Bundle args = ProfileVoiceMailFragment.getVoiceMailMainBundle(true);
        mDetailFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.detail_frame, mDetailFragment).commit();
        setDetailToolbarTitle(Utility.getStringResource(R.string.MENU_VoiceMail_text));
        setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
    }

    /**
     * The caller's bundle is used as-is for the fragment arguments.
     */
    public void showRenewProfileItemInDualPane(Bundle bundle) {

        mDetailFragment = new ProfileRenewItemFragment();
        mDetailFragmentId = PROFILE_RENEW_ITEM_FRAGMENT;

        mDetailFragment.setArguments(bundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.detail_frame, mDetailFragment).commit();
        setDetailToolbarTitle(Utility.getStringResource(R.string.RENEW_PROFILE_title));
        setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
    }

    public void showSetProfileVoiceMailInDualPane() {

        mDetailFragment = new ProfileSetVoiceMailFragment();
        mDetailFragmentId = PROFILE_SET_VOICE_MAIL_FRAGMENT;

        Bundle args = ProfileSetVoiceMailFragment.getBundle();
        mDetailFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.detail_frame, mDetailFragment).commit();
        setDetailToolbarTitle(Utility.getStringResource(R.string.COMMON_Greetings));
        setDualPaneHomeIcon(R.drawable.abc_ic_ab_back_material);
    }

    /**
     * Shows one settings item in the detail pane and records its id for restore. The title is set
     * inside each case, while the hidden back icon and the commit are common to all items.
     */
    public void showSettingMenuItemsInDualPane(ProfileSettingsFragment.ITEM type) {

        switch (type) {
            case Availability:
                mDetailFragment = new ProfileAvailabilityFragment();
                mDetailFragmentId = PROFILE_AVAILABILITY_FRAGMENT;
                setDetailToolbarTitle(Utility.getStringResource(R.string.SETTINGS_Availability));
                break;

            case VoiceMail:
                mDetailFragment = new ProfileVoiceMailFragment();
                mDetailFragmentId = PROFILE_VOICE_MAIL_FRAGMENT;

                Bundle args = ProfileVoiceMailFragment.getVoiceMailMainBundle(false);
                mDetailFragment.setArguments(args);

                setDetailToolbarTitle(Utility.getStringResource(R.string.MENU_VoiceMail_text));
                break;
            case Rename:
                mDetailFragment = new ProfileRenameFragment();
                mDetailFragmentId = PROFILE_RENAME_FRAGMENT;
                setDetailToolbarTitle(Utility.getStringResource(R.string.SETTINGS_Rename));
                break;

            case Renew:
                mDetailFragment = new ProfileRenewFragment();
                mDetailFragmentId = PROFILE_RENEW_FRAGMENT;
                // The active profile's country is read at call time and passed under the key
                // "Country".
                String accountNum = ZalteriaSDK.getProfileManager().getActiveProfile().getCountry();
                Bundle bundle = new Bundle();
                bundle.putString("Country", accountNum);
                mDetailFragment.setArguments(bundle);
                setDetailToolbarTitle(Utility.getStringResource(R.string.RENEW_PROFILE_title));
                break;

            case BlockedNumbers:
                mDetailFragment = new BlockContactListFragment();
                mDetailFragmentId = BLOCKED_CONTACT_LIST_FRAGMENT;
                setDetailToolbarTitle(Utility.getStringResource(R.string.BLOCK_list_Title));
                break;

            default:
                break;
        }
        // Top-level settings items have no back icon, because the settings list itself stays
        // beside them.
        showDetailPaneHomeIcon(false);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.detail_frame, mDetailFragment).commit();
    }

    /**
     * Writes to the detail_title view found inside the toolbar. A null title leaves the text view
     * empty.
     */
    public void setDetailToolbarTitle(String title) {

        if (toolbar != null) {
            TextView titleTextView = (TextView) toolbar.findViewById(R.id.detail_title);
            titleTextView.setText(title);
        }
    }

    private void showDetailPaneHomeIcon(boolean show) {
        if (mDetailHomeIcon == null) {
            return;
        }

        if (show) {
            mDetailHomeIcon.setVisibility(View.VISIBLE);
        } else {
            mDetailHomeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when no detail fragment is shown. Otherwise it removes it and resets every pane
     * field to its initial value, so back navigation and saved state both see an empty pane.
     */
    public void showEmptyScreenInDetailPane() {
        if (mDetailFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().remove(mDetailFragment).commit();
            mDetailFragment = null;
            mDetailFragmentId = INVALID_FRAGMENT_ID;

            mLastSelectedContact = null;
            mChatId = -1;
            mIsForSMS = false;
            mIsVoiceMail = false;
            mSendAndClose = false;
            mIsConversationNotShown = false;
            mIsShareNumber = false;

            showDetailPaneHomeIcon(false);
            setDetailToolbarTitle(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ZVLog.i(TAG, "I'm Here");

        // Results are passed on only in dual-pane mode, and only to a conversation fragment in the
        // detail frame.
        if (mDetailFragment == null || !isDualPane()) {
            return;
        }

        if (mDetailFragment instanceof ConversationFragment) {
            ((ConversationFragment) mDetailFragment).onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The SMS and message screens always show a compose icon. Other screens show an icon
        // chosen by the stored "network_mode" preference: 1 and 2 each pick their own drawable,
        // and any other value, including the default 0, picks the globe.
        int drawableId = -1;

        if (mFragmentId == DefaultScreenResolver.ID_PROFILE_SMS) {
            drawableId = R.drawable.ic_action_new_sms;
        } else if (mFragmentId == DefaultScreenResolver.ID_MESSAGE_FRAGMENT) {
            drawableId = R.drawable.new_chat;
        } else {
            int networkId = ZalteriaPreferenceUtil.getInstance().getIntValue("network_mode", 0);
            if (networkId == 1) {
                drawableId = R.drawable.g_s_m;
            } else if (networkId == 2) {
                drawableId = R.drawable.ic_callback_white;
            } else {
                drawableId = R.drawable.globe;
            }

            mGsmImageView.setImageDrawable(ThemeUtil.convertThemeDrawable(drawableId, Utility.getColorResource(R.color.menu_icon_color) ) );
        }

        // drawableId is set on every branch above, so this step always runs and applies the tinted
        // icon last.
        if (drawableId != -1) {
            Drawable drawable = getThemedIcon(drawableId);
            mGsmImageView.setImageDrawable(drawable);
        }

        // Refreshes the call bar on resume, because a call may have started or ended while the
        // activity was paused.
        updateCallStateView();

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 509 goes straight to the call screen, and the list fragment is not told.
        if (requestCode == 509) {
            Utility.moveCallScreen(this);
            return;
        }

        // Other results go to the list fragment found by its tag, which holds for both a fresh and
        // a restored fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
        if (fragment != null && fragment instanceof BaseFragment) {
            ((BaseFragment)fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item is consumed with no action; the toolbar icons handle navigation
            // instead.
            case android.R.id.home:
                return true;

            case R.id.conversation_info:
                // Handled here only on the contacts screen in dual pane, where the info for
                // mChatId opens in the detail frame.
                if (mFragmentId == DefaultScreenResolver.ID_CONTACTS_FRAGMENT && isDualPane()) {
                    showConversationInfoInDetailPane(mChatId);
                    return true;
                } else {
                    return super.onOptionsItemSelected(item);
                }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Tints the drawable with the menu icon colour using SRC_ATOP, so only its opaque pixels are
     * recoloured, then shows the detail home icon. The drawable is loaded and tinted even when the
     * icon view is missing.
     */
    public void setDualPaneHomeIcon(@DrawableRes int drawResId) {
        final Drawable upArrow = ContextCompat.getDrawable(this, drawResId);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.menu_icon_color), PorterDuff.Mode.SRC_ATOP);

        if (mDetailHomeIcon != null) {
            mDetailHomeIcon.setImageDrawable(upArrow);
            showDetailPaneHomeIcon(true);
        }
    }

    @Override
    public void handleTelephonyEvent(final Intent intent) {
        // Only end, error and busy events change the view. The start and in-call branches just log
        // or fall through.
        ZKTelephony.TelephonyEventType type = ZKTelephonyHelper.getEventType(intent);
        ZVLog.d(TAG, "Call handling : " + type);
        switch (type) {
            case StartCalling:
                ZVLog.d(TAG, "StartCalling : ");
                break;

            case InCall: {
                ZKTelephony.MediaState mediaState = ZKTelephonyHelper.getMediaState(intent);
                switch (mediaState) {
                    default:
                        break;
                }
                break;
            }

            case CallEnded:
            case TelephonyError:
            case UserIsBusy: {
                // Because statusChange runs this method on the UI thread, the Handler is tied to
                // the main looper. The refresh runs 500 ms later and reads the call manager's
                // state at that point.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        updateCallStateView();

                    }
                }, 500);
                break;
            }

            default:
                break;
        }

    }

    /**
     * Shows the top call bar while ZalteriaCallManager reports a current call and hides it otherwise.
     * The status bar colour changes with it.
     */
    private void updateCallStateView() {
        // A non-null current call shows the top bar with the contact name and the call status bar
        // colour. No call hides the bar and restores the brand colour.
        Call mCurrentCall = ZalteriaCallManager.getInstance().getCurrentCall();
        toolbar.getLayoutParams();
        LinearLayout callTopBarView = (LinearLayout) findViewById(R.id.call_top_bar_view);
        if (mCurrentCall != null) {
            int minHeight = (int) Utility.convertDpToPixel(32);

            callTopBarView.setVisibility(View.VISIBLE);
            callTopBarView.setMinimumHeight(minHeight);

            final ZalteriaCallManager callManager = ZalteriaCallManager.getInstance();
            // The name comes from a contact lookup by the call's number, and the raw number is
            // used if no name is found.
            String contactName = Utility.getContactNameUsingNumber(callManager.getCurrentCall().mobileNumber, MainMenuItemsActivity.this);
            if (TextUtils.isEmpty(contactName))
                contactName = callManager.getCurrentCall().mobileNumber;

            final String finalName = contactName;

            callTopBarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainMenuItemsActivity.this, CallInScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("isFromBackScreen", true);
                    // A tap opens the call screen only if the manager still reports a call in
                    // progress at that moment.
                    if (callManager.isInCall()) {
                        intent.putExtra("mPhoneNumber", callManager.getCurrentCall().mobileNumber);
                        intent.putExtra("mContactName", finalName);
                        intent.putExtra("isCallIncoming", callManager.getCurrentCall().isIncoming);

                        MainMenuItemsActivity.this.startActivity(intent);
                    }
                }
            });

            // The bar's background is built by MainActivityVyke.getBackgroundDrawable from the
            // fixed integer argument and the answer button colour.
            callTopBarView.setBackground(MainActivityVyke.getBackgroundDrawable(268435456, new ColorDrawable(ContextCompat.getColor(this, R.color.answer_btn_color))));

            setStatusBarColor(getResources().getColor(R.color.call_top_item_color));
            callContactName.setText(contactName);

        } else {
            // The listener is cleared so taps on the hidden bar do nothing once the call has
            // ended.
            callTopBarView.setOnClickListener(null);
            callContactName.setText("");
            callTopBarView.setVisibility(View.GONE);
            setStatusBarColor(getResources().getColor(R.color.brand_base_dark_color));
        }
    }

    @Override
    public void receivedSecondaryCall(String number) {

    }

    /**
     * Callbacks from ZalteriaCallManager are moved to the UI thread before any view is touched.
     */
    @Override
    public void updateCallTime(final String time) {
        // The call manager may call this off the main thread, so the text update is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCallStatus(time);
            }
        });
    }

    @Override
    public void statusChange(final Intent intent) {

        // The event intent is passed to handleTelephonyEvent on the UI thread, which lets that
        // method touch views and create its Handler there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleTelephonyEvent(intent);
            }
        });

    }

    /**
     * Fragments calling setTitle through the implemented listener interface update the detail
     * pane's title, not the activity title.
     */
    @Override
    public void setTitle(String title) {
        setDetailToolbarTitle(title);
    }

}
