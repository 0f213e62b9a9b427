/*
 * Static access point for the internal interfaces: account, telephony, IM, contacts and the Vyke
 * module manager. Each getter returns the getInstance() result of its implementation class. It
 * stores nothing itself, so each call goes straight to that getInstance.
 */
package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.internal.innerapi.vyke.IAVykeModuleManagerImpl;
import com.zalteria.sdk.android.internal.main.IAIMManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKContactsManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKTelephonyImpl;

public class InnerAPI {
    public static IAAccountManager getAccountManager() {
        return ZKAccountManagerImpl.getInstance();
    }

    public static IATelephony getTelephony() {return ZKTelephonyImpl.getInstance();}

    public static IAIMManager getIMManager() { return IAIMManagerImpl.getInstance(); }

    public static IAContactsManager getContactsManager() {
        return ZKContactsManagerImpl.getInstance();
    }

    public static IAVykeModuleManager getVykeManager() {return IAVykeModuleManagerImpl.getInstance();}
}
