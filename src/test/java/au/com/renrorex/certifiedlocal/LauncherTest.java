/*
 * Checks that the app's launch intent opens LoginActivity, and that the screen built from that
 * intent shows an email EditText, a visible password field and the three named buttons.
 */
package au.com.renrorex.certifiedlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Before
	public void setUp() {
		Ui.fresh();
	}

	@Test
	public void launcherShowsLoginForm() {
		Context context = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage resolves the manifest's launcher entry, so this test follows
		// the manifest rather than any code path.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertTrue(login.findViewById(R.id.email) instanceof EditText);
		assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
		// The label is also the assertion message, so a failure names the button that is missing.
		for (String button : new String[] { "Login", "Facebook", "Sign up" })
			assertTrue(button, Ui.find(login.getWindow().getDecorView(), button, android.widget.Button.class) != null);
	}
}
