// Stand-in for androidx.core's ContextCompat (Google's Maven is not reached here): only the
// member this project calls, handed on to the Context.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
}
