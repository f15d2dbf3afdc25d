// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview): only the members this app calls, written from its callers.
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;
import android.content.SharedPreferences;

/** Remembers in SharedPreferences which showcase ids have already run. */
public class PrefsManager {
    private static final String PREFS_NAME = "material_showcaseview_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isFiredOnce(Context context, String showcaseId) {
        return prefs(context).getBoolean(showcaseId, false);
    }

    /** Marks the id as fired, so a sequence with it will not start again. */
    public static void setShowcase(Context context, String showcaseId) {
        prefs(context).edit().putBoolean(showcaseId, true).apply();
    }

    public static void resetShowcase(Context context, String showcaseId) {
        prefs(context).edit().remove(showcaseId).apply();
    }

    public static void resetAll(Context context) {
        prefs(context).edit().clear().apply();
    }
}
