// Stand-in for the Alipay security SDK's data-report RPC, which is not served here.
// Builds the reporter.
package h0;

import android.content.Context;

public class d {
    public static a a(Context context, String isvCode) {
        return new a(context, isvCode);
    }
}
