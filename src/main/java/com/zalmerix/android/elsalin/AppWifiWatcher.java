/*
 * Subclass of the core wifi watcher that adds no members, giving it a name in this package.
 */
package com.zalmerix.android.elsalin;

public class AppWifiWatcher extends com.elsalin.core.common.AppWifiWatcher {
}
