/*
 * Neither class declares a shadow method, so every TabHost and TabSpec call falls through to the
 * framework's own code; only the @Implements bindings matter.
 */
package au.com.renrorex.certifiedlocal;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost code run under Robolectric (its built-in shadow fakes tab changes
 * before any tab exists, which the app's tab set-up can't take). Named in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
