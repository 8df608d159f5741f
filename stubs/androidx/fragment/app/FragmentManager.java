package androidx.fragment.app;

/**
 * Stand-in for AndroidX's FragmentManager (androidx.fragment, not served here; not rebuilt): it
 * holds the activity's framework FragmentManager, through which DialogFragment.show shows its
 * dialog. A caller gets one for an activity as new FragmentManager(activity.getFragmentManager()).
 */
public class FragmentManager {
    final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }
}
