package privalia.outputmessenger.launch;

import android.widget.Filter;
import org.robolectric.annotation.Implements;

/**
 * The phone's Filter: Android's own, which filters on its own thread and publishes the results later on the caller's
 * looper. Robolectric's ShadowFilter does both at once, inside filter(); this shadow (registered in
 * robolectric.properties) takes its place and implements nothing, so Android's code runs.
 */
@Implements(Filter.class)
public class AsyncFilter {
}
