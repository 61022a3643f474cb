/*
 * Maps an app package name to a display name for a fixed set of payment and bank apps, filled once
 * in a static initializer and only read afterwards. nameOf returns null both for a null package
 * and for any package not listed, and the notification listener drops notifications from any app
 * for which it gets null.
 */
package live.openmedia.calendaros.smart;

import java.util.HashMap;
import java.util.Map;

/** Package name -> display name of known UPI and bank apps. */
public final class UpiAppRegistry {

    private static final Map<String, String> APPS = new HashMap<>();

    static {
        APPS.put("com.google.android.apps.nbu.paisa.user", "Google Pay");
        APPS.put("com.phonepe.app", "PhonePe");
        APPS.put("net.one97.paytm", "Paytm");
        APPS.put("in.org.npci.upiapp", "BHIM");
        APPS.put("com.dreamplug.androidapp", "CRED");
        APPS.put("com.mobikwik_new", "MobiKwik");
        APPS.put("com.naviapp", "Navi");
        APPS.put("com.sbi.lotusintouch", "State Bank of India");
        APPS.put("com.snapwork.hdfc", "HDFC Bank");
        APPS.put("com.csam.icici.bank.imobile", "ICICI Bank");
        APPS.put("com.axis.mobile", "Axis Bank");
        APPS.put("com.msf.kbank.mobile", "Kotak Mahindra Bank");
        APPS.put("com.bankofbaroda.mconnect", "Bank of Baroda");
    }

    private UpiAppRegistry() {
    }

    public static String nameOf(String packageName) {
        return packageName == null ? null : APPS.get(packageName);
    }
}
