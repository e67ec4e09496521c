package au.com.renrorex.certifiedlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		Ui.fresh();
	}

	@Test
	public void loginOpensMainScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Ui.type(login, R.id.email, "jane.citizen@example.com");
		Ui.type(login, R.id.password, "secret123");
		Ui.tap(login, "Login");
		ShadowActivity shadow = shadowOf(login);
		Ui.waitFor(() -> shadow.peekNextStartedActivity() != null);
		Intent next = shadow.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(Config.categories.size() > 0);
		assertEquals(1, backend.Backend.store().deviceTokens.size());
	}
}
