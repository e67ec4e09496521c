/*
 * Runs the account screens under Robolectric against the backend store. It covers login by form,
 * by saved preferences and through Facebook, sign-up with and without a scanned member card, and
 * password-reset requests. Each test checks both what the screen shows and what the store
 * recorded. The static helpers fill forms, wait for the main screen or a failure alert, and hand a
 * scan result back as if the scanner activity had returned.
 */
package au.com.renrorex.certifiedlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		Ui.fresh();
		// Cleared so each test begins with no active Facebook session.
		Session.setActiveSession(null);
	}

	@Test
	public void loginOpensMainScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Ui.type(login, R.id.email, "jane.citizen@example.com");
		Ui.type(login, R.id.password, "secret123");
		Ui.tap(login, "Login");
		ShadowActivity shadow = shadowOf(login);
		// The login completes off the main thread, so the test waits for the started activity
		// instead of checking right after the tap.
		Ui.waitFor(() -> shadow.peekNextStartedActivity() != null);
		Intent next = shadow.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// A successful login also fills Config.categories and registers exactly one device token.
		assertTrue(Config.categories.size() > 0);
		assertEquals(1, backend.Backend.store().deviceTokens.size());
	}

	@Test
	public void savedCredentialsLogInByThemselves() {
		// logined set to "1" with stored email and password makes the login screen sign in by
		// itself, with no tap.
		prefs().edit().putString("logined", "1").putString("email", "tom.member@example.com")
				.putString("password", "password1").commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		awaitMainScreen(login);
		assertEquals(2, backend.Backend.store().deviceTokens.get(0).userId);
	}

	@Test
	public void signUpCreatesAccountAndLogsIn() {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		Ui.tap(login, "Sign up");
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// The login screen is paused and stopped while sign-up is in front; restarting it after
		// sign-up must carry the new member straight to the main screen.
		controller.pause().stop();
		signUp(signup, "new.member@example.com");
		// Closing the success alert finishes the sign-up screen.
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(signup.isFinishing());
		Store.User user = backend.Backend.store().userByEmail("new.member@example.com");
		assertEquals("Nina", user.firstName);
		assertEquals("0400999888", user.mobile);

		controller.restart().resume();
		awaitMainScreen(login);
		assertEquals(user.id, backend.Backend.store().deviceTokens.get(0).userId);
		// The logged-in user's id is saved in the preferences as text.
		assertEquals(String.valueOf(user.id), prefs().getString("user_id", ""));
	}

	@Test
	public void signUpWithScannedCardLinksIt() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Ui.tap(login, "Sign up");
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// A known card is reported valid and the card picture is hidden; signing up then links
		// that card to the new user.
		scan(signup, "CL-200001");
		Ui.waitFor(() -> "This QR Card is valid.".equals(Ui.alert()));
		assertEquals(View.GONE, signup.findViewById(R.id.card).getVisibility());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		signUp(signup, "card.member@example.com");
		Store.User user = backend.Backend.store().userByEmail("card.member@example.com");
		assertEquals(Long.valueOf(user.id), backend.Backend.store().cards.get("CL-200001").userId);
	}

	@Test
	public void forgotPasswordSendsResetEmail() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Ui.tap(login, "Forgot password?");
		ForgotActivity forgot = Robolectric.buildActivity(ForgotActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// Typed with surrounding spaces; the store must receive the address trimmed.
		Ui.type(forgot, R.id.email, " jane.citizen@example.com ");
		Ui.tap(forgot, "Request");
		Ui.waitFor(() -> "You will receive an email for resetting your password.".equals(Ui.alert()));
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(forgot.isFinishing());
		assertEquals("jane.citizen@example.com", backend.Backend.store().resetRequests.get(0));
	}

	@Test
	public void facebookLoginLinksCardAndOpensMainScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Ui.tap(login, "Facebook");
		Ui.waitFor(() -> "Would you like to link member card to your facebook account?".equals(Ui.alert()));
		// Agreeing to link a card starts the scanner; the scanned code must end up linked to the
		// user the Facebook login created.
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		scanned(login, "CL-200002");
		awaitMainScreen(login);
		Store.User user = backend.Backend.store().userByEmail("facebook.member@example.com");
		assertEquals("Facebook", user.firstName);
		assertEquals(Long.valueOf(user.id), backend.Backend.store().cards.get("CL-200002").userId);
		assertEquals(user.id, backend.Backend.store().deviceTokens.get(0).userId);
		// A Facebook login marks the preferences as authenticated and keeps the Facebook email in
		// Config.
		assertEquals("yes", prefs().getString("authenticated", ""));
		assertEquals("facebook.member@example.com", Config.facebook_email);
	}

	@Test
	public void loginShowsFormAndServerErrors() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Ui.type(login, R.id.email, "jane.citizen@example.com");
		Ui.tap(login, "Login");
		// The empty-field check runs before any request, so its alert is showing right after the
		// tap.
		assertEquals("Please fill up the form.", Ui.alert());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);

		Ui.type(login, R.id.password, "wrong");
		Ui.tap(login, "Login");
		Ui.waitFor(() -> "Sorry, we were not able to find a user with that username and password.".equals(Ui.alert()));
		Ui.press(AlertDialog.BUTTON_NEGATIVE);

		// a business owner's account is turned away
		Ui.type(login, R.id.email, "owner@example.com");
		Ui.type(login, R.id.password, "owner123");
		Ui.tap(login, "Login");
		Ui.waitFor(() -> Ui.alert() != null && Ui.alert().startsWith("This email has already been registered as a Certified Locals Business"));
		// A business account gets no main screen, and the logged-in flag stays "0".
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("0", prefs().getString("logined", "0"));
		Ui.press(AlertDialog.BUTTON_NEGATIVE);

		// a dropped connection closes the loading dialog and says so, for a typed login and a saved one
		Ui.offline("/j_spring_security_check");
		Ui.tap(login, "Login");
		awaitFailure("Login failed");
		prefs().edit().putString("logined", "1").putString("email", "tom.member@example.com").putString("password", "password1").commit();
		// A new login screen with saved credentials must fail the same way without any tap.
		Robolectric.buildActivity(LoginActivity.class).setup();
		awaitFailure("Login failed");

		// a failed push registration does not hold back the signed-in member
		Ui.fresh();
		Ui.offline("/device/register");
		// Even with push registration failing, the login still ends on the main screen.
		assertEquals(MainActivity.class.getName(), Ui.login("jane.citizen@example.com", "secret123").getComponent().getClassName());
	}

	@Test
	public void facebookFailuresAreShownAndLoginCanBeRetried() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// the token expires before the profile is read
		login.facebookBtnPressed(null);
		expireFacebookToken();
		awaitFailure("Login failed");
		// it expires after the profile is read, and the server turns it away
		login.facebookBtnPressed(null);
		// Steps the main looper one task at a time, up to 50, until the latest dialog is the
		// loading dialog; only then is the token expired, so the expiry hits the later stage.
		for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		expireFacebookToken();
		awaitFailure("Login failed");
		// After both failures, the Facebook button still starts a fresh attempt that reaches the
		// card question.
		Ui.tap(login, "Facebook");
		Ui.waitFor(() -> "Would you like to link member card to your facebook account?".equals(Ui.alert()));
	}

	static void expireFacebookToken() throws Exception {
		// Reflection writes the private accessToken field of the active session, swapping in a
		// token the server turns away.
		java.lang.reflect.Field token = Session.class.getDeclaredField("accessToken");
		token.setAccessible(true);
		token.set(Session.getActiveSession(), "fbtoken-expired");
	}

	/** Waits for the failure alert, with no loading dialog left showing, and closes it. */
	static void awaitFailure(String message) {
		Ui.waitFor(() -> message.equals(Ui.alert()));
		// Every dialog shown so far is checked, so a loading dialog left open by any earlier step
		// also fails the assertion.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
	}

	@Test
	public void signUpAlertsStopBadForms() {
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		fillSignup(signup, "jane.citizen@example.com", "pass4321", "pass1234");
		Ui.tapButton(signup, "Sign up");
		// Mismatched passwords are refused before any request, so the alert is checked at once.
		assertEquals("Please make sure that the passwords are matching.", Ui.alert());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);

		Ui.type(signup, R.id.confirm_password, "pass4321");
		agreeAndSignUpTakenEmail(signup);
		assertFalse(signup.isFinishing());
		// The store still holds its four users, so the refused sign-up added nobody.
		assertEquals(4, backend.Backend.store().users.size());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);

		// The next sign-up screen starts unagreed, as its box shows, and one tap agrees.
		SignupActivity next = Robolectric.buildActivity(SignupActivity.class).setup().get();
		fillSignup(next, "jane.citizen@example.com", "pass4321", "pass4321");
		agreeAndSignUpTakenEmail(next);
		Ui.press(AlertDialog.BUTTON_NEGATIVE);

		Ui.type(next, R.id.email, "new.member@example.com");
		Ui.offline("/register/saveUser");
		Ui.tapButton(next, "Sign up");
		awaitFailure("Registration failed");
	}

	/** Signing up unagreed is refused; one tap on the box agrees, and the server turns the taken email away with its own words. */
	static void agreeAndSignUpTakenEmail(SignupActivity signup) {
		Ui.tapButton(signup, "Sign up");
		assertEquals("Please agree to the Terms & Conditions.", Ui.alert());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		// The box starts unticked, so this single click is what makes the form agreed.
		Ui.click(signup.findViewById(R.id.agreed));
		Ui.tapButton(signup, "Sign up");
		Ui.waitFor(() -> "The email address jane.citizen@example.com is already registered.".equals(Ui.alert()));
	}

	@Test
	public void unknownCardIsInvalidAndSignUpGoesWithoutIt() {
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		scan(signup, "CL-999999");
		Ui.waitFor(() -> "It is invalid.".equals(Ui.alert()));
		// An unknown card leaves the card picture visible.
		assertEquals(View.VISIBLE, signup.findViewById(R.id.card).getVisibility());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		signUp(signup, "plain.member@example.com");
		Store.User user = backend.Backend.store().userByEmail("plain.member@example.com");
		// The unknown code is never added as a card, yet the new user still gets a card whose code
		// starts with CL-.
		assertFalse(backend.Backend.store().cards.containsKey("CL-999999"));
		assertTrue(backend.Backend.store().cardOf(user.id).startsWith("CL-"));
	}

	@Test
	public void forgotPasswordShowsFormAndServerErrors() {
		ForgotActivity forgot = Robolectric.buildActivity(ForgotActivity.class).setup().get();
		Ui.tap(forgot, "Request");
		assertEquals("Please fill up the form.", Ui.alert());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);

		Ui.type(forgot, R.id.email, "nobody@example.com");
		Ui.tap(forgot, "Request");
		Ui.waitFor(() -> "No account was found with that email address.".equals(Ui.alert()));
		// An unknown email keeps the screen open and records no reset request.
		assertFalse(forgot.isFinishing());
		assertTrue(backend.Backend.store().resetRequests.isEmpty());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);

		Ui.offline("/reset/request");
		Ui.tap(forgot, "Request");
		// A dropped connection on this screen shows the same "Registration failed" text as
		// sign-up.
		awaitFailure("Registration failed");
	}

	static SharedPreferences prefs() {
		// The "Certified" preferences file, in private mode, holds the logined flag, the saved
		// credentials, user_id and authenticated.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Certified", Context.MODE_PRIVATE);
	}

	static void awaitMainScreen(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		// the app starts the main screen, then finishes the login screen, on a worker thread
		Ui.waitFor(() -> shadow.peekNextStartedActivity() != null && activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	static void fillSignup(SignupActivity signup, String email, String password, String confirm) {
		Ui.type(signup, R.id.first_name, "Nina");
		Ui.type(signup, R.id.last_name, "Newman");
		Ui.type(signup, R.id.mobile, "0400999888");
		Ui.type(signup, R.id.email, email);
		Ui.type(signup, R.id.password, password);
		Ui.type(signup, R.id.confirm_password, confirm);
	}

	/** Fills the form, ticks the agreement, signs up and waits for the thank-you alert. */
	static void signUp(SignupActivity signup, String email) {
		fillSignup(signup, email, "pass4321", "pass4321");
		Ui.click(signup.findViewById(R.id.agreed));
		Ui.tapButton(signup, "Sign up");
		// Also waiting for Config.state.password to hold the new password means the credentials
		// are stored before a caller restarts the login screen.
		Ui.waitFor(() -> "Your registration is successful.".equals(Ui.alert()) && "pass4321".equals(Config.state.password));
	}

	/** Taps the card picture and plays the scanner reading the code. */
	static void scan(SignupActivity signup, String code) {
		Ui.tap(signup, "Scan card");
		scanned(signup, code);
	}

	/** The scanner the activity started reads the code. */
	static void scanned(Activity activity, String code) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ZBarScannerActivity.class.getName(), started.getComponent().getClassName());
		// Returns RESULT_OK to the activity for the scanner intent it started, with the code in
		// the SCAN_RESULT extra.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}
}
