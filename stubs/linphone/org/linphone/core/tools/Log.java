// Stand-in for org.linphone.core.tools.Log (linphone SDK; not served): the SDK's log, written to
// android.util.Log under the tag "Linphone".
package org.linphone.core.tools;

public class Log {
    private static String join(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) sb.append(o);
        return sb.toString();
    }

    public static void i(Object... objects) { android.util.Log.i("Linphone", join(objects)); }
    public static void w(Object... objects) { android.util.Log.w("Linphone", join(objects)); }
    public static void e(Object... objects) { android.util.Log.e("Linphone", join(objects)); }
}
