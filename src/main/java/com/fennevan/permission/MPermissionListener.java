/*
 * Callback for the outcome of a permission request: granted, denied, or denied with never ask
 * again. Each denial callback lists the affected permissions.
 */
package com.fennevan.permission;

import java.util.List;

public interface MPermissionListener {
    void granted();
    void denied(List<String> permissionsDenied);
    void neverAskAgain(List<String> permissionsDeniedForever);
}
