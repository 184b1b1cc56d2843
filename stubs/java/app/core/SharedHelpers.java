// Stand-in for two small library helpers used by library code (app.support.ServiceUtils,
// ProxyRetentionCallback): Guava-style lenient "%s" message formatting and Firebase Messaging's
// own preferences file.
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedHelpers {
    private SharedHelpers() {
    }

    public static String formatMessage(String template, Object... args) {
        StringBuilder builder = new StringBuilder();
        int start = 0;
        int i = 0;
        while (i < args.length) {
            int at = template.indexOf("%s", start);
            if (at < 0) {
                break;
            }
            builder.append(template, start, at).append(args[i++]);
            start = at + 2;
        }
        return builder.append(template.substring(start)).toString();
    }

    public static SharedPreferences preferences(Context context) {
        Context appContext = context.getApplicationContext();
        return (appContext != null ? appContext : context).getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }
}
