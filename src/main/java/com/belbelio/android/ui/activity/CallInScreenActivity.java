/*
 * Shows the call screen over the lock screen and hosts one InCallFragment that runs the call UI.
 * When launched from the answer notification, it checks call permissions and answers the call
 * through ZalteriaCallManager, either at once or after the user grants them. A back-style home
 * icon starts hidden. It becomes visible on an InCall telephony event or on resume once the call
 * has a connected time. Clicking it either ends a busy call through the fragment or closes the
 * screen. Permission results are passed on to the fragment, and a free-call failure opens a
 * separate dialog activity.
 */
package com.belbelio.android.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fennevan.permission.MPermission;
import com.fennevan.permission.MPermissionListener;
import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.ZalteriaNotificationMgr;
import com.belbelio.android.ui.fragments.BaseFragment;
import com.belbelio.android.ui.fragments.BusyDialogFragment;
import com.belbelio.android.ui.fragments.FreeCallFailDialogFragment;
import com.belbelio.android.ui.fragments.InCallFragment;
import com.belbelio.android.ui.fragments.InviteFriendsDialogFragment;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaAudioManager;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZKTelephonyHelper;

import java.util.List;

public class CallInScreenActivity extends BaseActivity
        implements InCallFragment.OnCallFailedStatus, FreeCallFailDialogFragment.ZalteriaDialogCancelListener,
        BusyDialogFragment.ZalteriaBusyDialogCancelListener, InviteFriendsDialogFragment.ZalteriaInviteFriendDialogCancelListener {

    public static final String INTENT_ARG_IS_FROM_CALL = "is_from_call";
    private static final String TAG = CallInScreenActivity.class.getSimpleName();
    /**
     * Compile-time switch for the lifecycle log lines; while true, every guarded ZVLog.d call
     * runs.
     */
    private static final boolean DBG = true;
    /**
     * Set on the first free-call failure and not cleared anywhere in this class, so one activity
     * instance launches FreeCallFailDialogActivity at most once.
     */
    private boolean isFreeDialogShown = false;
    /**
     * Starts INVISIBLE in onCreate and is shown by handleTelephonyEvent or onResume, both of which
     * assume onCreate has already assigned it.
     */
    private ImageView homeIcon;

    @Override
    public void handleTelephonyEvent(Intent intent) {
        super.handleTelephonyEvent(intent);
        // Only an InCall event reveals the icon; other event types leave its visibility unchanged
        // after the base class has handled them.
        if (ZKTelephonyHelper.getEventType(intent) == ZKTelephony.TelephonyEventType.InCall) {
            homeIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes the overlay theme to BaseActivity's three-argument onCreate instead of the
        // framework one.
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        if (DBG) {
            ZVLog.d(TAG, "InCall activity - onCreate.");
        }
        // These four flags together let the screen appear over the keyguard, wake the display and
        // stay lit for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_call_in_screen);
        ZalteriaAudioManager.getInstance(); //init audio manager

        ZalteriaCallManager.getInstance().updateScreenLaunched();

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));


        homeIcon = (ImageView) findViewById(R.id.home_icon);
        homeIcon.setVisibility(View.INVISIBLE);
        // The stock back arrow is tinted with SRC_ATOP, which keeps its shape but replaces its
        // pixels with the menu icon color.
        Drawable drawable = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        drawable.setColorFilter(Utility.getColorResource(R.color.menu_icon_color),
                PorterDuff.Mode.SRC_ATOP);
        homeIcon.setImageDrawable(drawable);

        // Found or created before the click listener so the listener and the fragment transaction
        // below share one instance.
        Fragment existingFragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
        // A fragment restored under "FRAGMENT_TAG" is reused only if it is an InCallFragment; a
        // missing or differently typed fragment gets a new instance, which the identity check at
        // the end of onCreate then adds.
        final InCallFragment inCallFragment = existingFragment instanceof InCallFragment
                ? (InCallFragment) existingFragment : new InCallFragment();

        homeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ZKTelephony.TelephonyEventType eventType = ZalteriaCallManager.getInstance().getLastEventType();
                // A busy callee leaves a call to tear down, so the fragment ends it; in any other
                // state the icon just closes the activity.
                if (eventType == ZKTelephony.TelephonyEventType.UserIsBusy) {
                    inCallFragment.endCall();
                } else {
                    finish();
                }
            }
        });

        // Only an answer-notification launch answers the call here; other launches only show the
        // fragment.
        boolean isIncomingCall = getIntent().getBooleanExtra("isFromAnswerNotification", false);
        if (isIncomingCall) {

            List<String> missingPermissions = PermissionUtil.getCallPermissions(this);

            // An empty list means every call permission is already held, so the else branch
            // answers without asking.
            if (!missingPermissions.isEmpty()) {
                String[] requestPermissions = new String[missingPermissions.size()];
                // toArray fills the pre-sized array and returns it, so requestPermissions holds
                // exactly the missing permission names.
                requestPermissions = missingPermissions.toArray(requestPermissions);
                MPermission.askPermissions(this, requestPermissions, new MPermissionListener() {
                    @Override
                    public void granted() {
                        ZalteriaCallManager.getInstance().answerCall();
                    }

                    @Override
                    public void denied(@NonNull List<String> permissions) {

                        AlertDialog.Builder adb = new AlertDialog.Builder(CallInScreenActivity.this, R.style.AlertDialogTheme);
                        adb.setTitle(getString(R.string.Microphone_privacy_guide_msg_title));
                        adb.setMessage(getString(R.string.PERMISSION_bluetooth_description));
                        adb.setPositiveButton(getString(R.string.MENU_Settings_text), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Utility.openAppSettings(CallInScreenActivity.this);
                            }
                        });
                        adb.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CallInScreenActivity.this.finish();
                            }
                        });
                        adb.create().show();
                    }

                    @Override
                    public void neverAskAgain(@NonNull List<String> permissions) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(CallInScreenActivity.this, R.style.AlertDialogTheme);
                        adb.setTitle(getString(R.string.Microphone_privacy_guide_msg_title));
                        adb.setMessage(getString(R.string.PERMISSION_bluetooth_description));
                        adb.setPositiveButton(getString(R.string.MENU_Settings_text), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Utility.openAppSettings(CallInScreenActivity.this);
                            }
                        });
                        adb.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CallInScreenActivity.this.finish();
                            }
                        });
                        adb.create().show();
                    }
                });
            } else {
                ZalteriaCallManager.getInstance().answerCall();
            }

            // Runs right after the request is made, not after it resolves, so the answer
            // notification is cancelled even while the permission prompt is still open or later
            // denied.
            ZalteriaNotificationMgr.getInstance().cancelAnswerCallNotification();
        }

        // Add the fragment on initial activity setup
        if (inCallFragment != existingFragment) {
            // Only a newly created fragment gets the launch extras as arguments and is added; a
            // restored one keeps the arguments it was saved with.
            inCallFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, inCallFragment, "FRAGMENT_TAG")
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (DBG) {
            ZVLog.d(TAG, "InCall activity - onDestroy.");
        }
    }

    @Override
    public void onFinishDialog() {
        // Any dialog that reports it has finished closes the call screen too.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
        // Request codes belong to the hosted fragment, so results are passed to it as long as it
        // extends BaseFragment.
        if (fragment != null && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        long callTime = ZalteriaCallManager.getInstance().getCallConnectedTime();
        // A positive connected time means the call is live, so the icon is shown on every resume
        // after connection, whether or not an InCall event reached handleTelephonyEvent.
        if (callTime > 0) {
            homeIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (DBG) {
            ZVLog.d(TAG, "InCall activity - onStart.");
        }
        // addFlags ORs the bit in, so setting it again on each start keeps the screen showing over
        // the lock screen without disturbing the other flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (DBG) {
            ZVLog.d(TAG, "InCall activity - onStop.");
        }
    }

    @Override
    public void showFreeCalledFailed(String name, String phone) {
        if (!this.isFreeDialogShown) {
            // The flag is set before the activity starts, so a repeated failure callback cannot
            // open a second dialog.
            this.isFreeDialogShown = true;
            Intent i = new Intent(this, FreeCallFailDialogActivity.class);
            i.putExtras(FreeCallFailDialogFragment.getBundle(phone, name));
            startActivity(i);
        }
    }
}
