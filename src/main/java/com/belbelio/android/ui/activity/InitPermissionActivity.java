/*
 * Requests the app's initial permissions at start and then routes the user onward. When nothing
 * needs asking, it forwards at once. Otherwise it records that permissions were asked, checks in
 * the background whether the account offers a payment method with id IA, and waits for the
 * continue or later button. moveToGetFreeNumberActivity is the single exit: it picks the next
 * screen from the IA result and the main extra, and it always finishes this activity.
 */
package com.belbelio.android.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.belbelio.android.R;
import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.model.PaymentMethod;

import java.util.List;

/**
 * Initial Permission screen
 */
public class InitPermissionActivity extends BaseActivity {

    private static final String TAG = "InitPermissionActivity";
    private static final int REQUEST_CODE_EXTERNAL_CONTACT = 250;
    private static final int REQUEST_CODE_EXTERNAL_DIR = 251;

    private boolean mIsFromHomeScreen = false;
    private boolean mIsIAPSupported = false;

    /**
     * Asks for the payment types with a progress dialog shown. mIsIAPSupported turns true only if
     * some type's id equals IA ignoring case; a null or empty list leaves the flag unchanged.
     */
    private void checkIAP() {
        ProgressBarUtil.showProgressDialog(this);
        InnerAPI.getAccountManager().getPaymentTypes(new IAAccountManager.GetPaymentMethodCallback() {
            @Override
            public void onSuccess(final List<PaymentMethod> packages) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBarUtil.dismissProgressDialog();
                        if (packages == null || packages.size() == 0) {
                            return;
                        }

                        boolean buyNum = false;
                        for (int i = 0; i < packages.size(); i++) {
                            if (packages.get(i).getId().equalsIgnoreCase("IA")) {
                                buyNum = true;
                                break;
                            }
                        }

                        mIsIAPSupported = buyNum;

                    }
                });

            }

            @Override
            public void onError(final int error, final String errorStr) {
                // Set on the callback's own thread, while the dialog is dismissed on the UI
                // thread.
                mIsIAPSupported = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBarUtil.dismissProgressDialog();
                    }
                });
            }
        });
    }

    /**
     * When launched with the main extra true, it only finishes. Otherwise, IA support leads to the
     * free-number screen; without it, the home screen starts and onboarding opens on top. The flag
     * is still false until checkIAP's success callback sets it, which is always the case on the
     * early path in onCreate.
     */
    private void moveToGetFreeNumberActivity() {
        if (!mIsFromHomeScreen) {
            Intent intent;
            if (mIsIAPSupported) {
                intent = new Intent(this, GetFreeNumberMainActivity.class);
            } else {
                openMainScreen();
                intent = new Intent(this, OnBoardingScreenActivity.class);
            }
            startActivity(intent);
        }
        finish();
    }

    private void openMainScreen() {
        startActivity(new Intent(this, Session.getInstance().getScreenResolver().getScreen(DefaultScreenResolver.ID_HOME_SCREEN)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> permissions = PermissionUtil.askInitScreenPermissions(this);
        mIsFromHomeScreen = getIntent().getBooleanExtra("main", false);
        // With no permission left to ask, the screen forwards before any layout is set.
        if (permissions.isEmpty()) {
            moveToGetFreeNumberActivity();
            return;
        }
        setContentView(R.layout.activity_init_permission);
        getSupportActionBar().hide();
        if (!ZalteriaUIUtil.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ZalteriaButton btnLater = ZalteriaButton.class.cast(findViewById(R.id.later));
        ZalteriaButton btnReset = ZalteriaButton.class.cast(findViewById(R.id.btn_continue));

        // A resource flag decides whether the continue button gets its own colour.
        if (Utility.getResource().getBoolean(R.bool.COMMON_is_different_color_button)) {
            ZalteriaColorButton bottomBG = new ZalteriaColorButton(this, Utility.getColorResource(R.color.COMMON_different_color_button));
            btnReset.setBackground(bottomBG.getDrawable());
        }

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves on only when both checks pass; the request codes given here are the ones
                // onRequestPermissionsResult handles.
                if (PermissionUtil.hasContactsReadPermission(InitPermissionActivity.this, REQUEST_CODE_EXTERNAL_CONTACT) &&
                        PermissionUtil.hasAppInitPermission(InitPermissionActivity.this, REQUEST_CODE_EXTERNAL_DIR)) {
                    moveToGetFreeNumberActivity();
                }
            }
        });

        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToGetFreeNumberActivity();
            }
        });

        ZalteriaPreferenceUtil.getInstance().setBooleanValue("has_asked_permission", true);

        checkIAP();
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For the contacts request, each granted READ_CONTACTS entry forces a contact sync, and
        // the screen then moves on only if the init permission check passes.
        if (requestCode == REQUEST_CODE_EXTERNAL_CONTACT) {
            if (permissions != null) {
                for (int i = 0; i < permissions.length; i++) {
                    if (Manifest.permission.READ_CONTACTS.equalsIgnoreCase(permissions[i])
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        ZalteriaSDK.getContactsManager().forceSyncContact();
                    }
                }
            }
            if (PermissionUtil.hasAppInitPermission(this, REQUEST_CODE_EXTERNAL_DIR)) {
                moveToGetFreeNumberActivity();
            }
        } else if (requestCode == REQUEST_CODE_EXTERNAL_DIR) {
            ZalteriaSDK.getProfileManager().syncAllProfiles();
            moveToGetFreeNumberActivity();
        }
    }
}
