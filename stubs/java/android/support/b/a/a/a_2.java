// Stand-in for an obfuscated logger of the shrunk build that no library serves under a findable name:
// new a_2(tag) names it, a() writes a mark under its tag to the log.
package android.support.b.a.a;

import android.util.Log;

public class a_2 {
    private final String tag;

    public a_2(String tag) {
        this.tag = tag;
    }

    public void a() {
        Log.d(tag, "mark");
    }
}
