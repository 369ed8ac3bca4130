/*
 * Stand-in for the app-update checker library (com.allenliu.versionchecklib), which no registry
 * serves. Only what MainActivity.getVer calls: it fetches the version URL and hands the answer on.
 */
package com.allenliu.versionchecklib.v2;

import com.allenliu.versionchecklib.v2.builder.RequestVersionBuilder;

public class AllenVersionChecker {
    private static final AllenVersionChecker g_instance = new AllenVersionChecker();

    public static AllenVersionChecker getInstance() {
        return g_instance;
    }

    public RequestVersionBuilder requestVersion() {
        return new RequestVersionBuilder();
    }
}
