package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.ZKCallbacks;

/**
 * Customer IDs are passed as strings throughout this interface.
 */
public interface IAMigrationHelper {
    /**
     * Triggers the migration in background.
     *
     * @param callback callback
     */
    void triggerMigrationInBackground(ZKCallbacks.ZKCommonCallback callback);

    /**
     * Receives the customer ID that was in effect before the change.
     */
    interface MigrationStateListener {
        void onCustomerIdChanged(String oldCustomerId);
    }

    /**
     * Adds a listener to the migration process.
     *
     * @param listener a MigrationStateListener
     * @see com.zalteria.sdk.android.internal.innerapi.IAMigrationHelper.MigrationStateListener
     */
    void registerMigrationStateListener(MigrationStateListener listener);

    /**
     * @param customerId customer ID as String
     */
    boolean hasLegacyPlingmSettings(String customerId);

    /**
     * @param customerId customer ID as String
     */
    boolean copyBriefSettingsFromPlingm(String customerId);

    boolean hasAccountMigratedWithFES();

    void setMigrationFailureListener(MigrationFailureListener listener);

    void clearMigrationFailureListener();

    /**
     * onMigrationReady is the continuation run once migration no longer blocks.
     */
    void migrateOrContinueIfNeeded(Runnable onMigrationReady);

    /**
     * Failure listeners are set and cleared, while state listeners are registered.
     */
    public interface MigrationFailureListener {
        /**
         * Called if the migration process failed.
         */
        void onMigrationFailure();
    }

    boolean isMigrationNeeded();

    /**
     * Returns the previous failure time as a long.
     */
    long getPreviousFailureTs();

    void retryAccountMigrationIfNeeded();


    /**
     * @param jid JID in bareNumber@domain form.
     */
    void activateModule(String jid);


    void tmpSetInfo(String customerId, String publicToken, String deviceToken);
}
