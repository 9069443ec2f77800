// Stand-in for androidx.fragment's FragmentActivity: fragment is served only as an AAR needing activity, core and lifecycle AARs.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
