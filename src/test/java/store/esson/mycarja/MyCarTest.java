/*
 * Drives the My Car pane (index 4) against ApiStub, both signed out and signed in. open switches
 * to the pane and waits for the signed-out card. sendRequest submits a part request from a
 * RequestActivity of its own, and field and signIn fill the sign-in card by child position. A
 * request sent while signed out leaves a guest token on the phone and is listed from it; one sent
 * while signed in leaves none and is listed from the account.
 */
package store.esson.mycarja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The My Car tab against the API stand-in, signed out and signed in. */
@RunWith(RobolectricTestRunner.class)
public class MyCarTest {
  private MainActivity a;
  private Pane my;

  @Before public void start() throws Exception {
    Screen.stub();
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * The secure-browser button only shows once the signed-out card is drawn, so waiting for it
   * means the pane has loaded.
   */
  private void open() throws InterruptedException {
    a.show(4);
    my = a.pane(4);
    Screen.untilShown(my, "Continue with Google (Secure Browser)");
  }

  /** Sends a part request from the form, as the tiles and part pages open it. */
  private void sendRequest(String part) throws Exception {
    // Built directly rather than followed from a tap, so the car, phone and consent are filled in
    // here; untilShown finds "is in" inside the longer confirmation line.
    RequestActivity form = Robolectric.buildActivity(RequestActivity.class,
        new Intent(a, RequestActivity.class).putExtra("text", part)).setup().get();
    form.car.setText("2014 Toyota Axio");
    form.contact.setText("876 555 0101");
    form.consent.setChecked(true);
    Screen.tap(form.body, "Send request");
    Screen.untilShown(form.body, "is in");
  }

  /** The sign-in card's email (1), password (2) and authenticator code (3) fields. */
  private EditText field(int index) {
    // find falls back to a contained match, so the shorter text reaches the sign-in button; the
    // index counts the children of the card holding it, so reordering the card changes which field
    // gets set.
    return (EditText) ((ViewGroup) Screen.find(my, "Continue with Google").getParent()).getChildAt(index);
  }

  private void signIn(String email, String password) {
    field(1).setText(email);
    field(2).setText(password);
    Screen.tap(my, "Sign in");
  }

  /**
   * The guest request shows under My requests, and its page opens with the stored token after #t=
   * in the path. The account links open site paths with a title, the secure-browser sign-in opens
   * a Custom Tab (the session extra marks it as one), and the decoder tile opens its own activity.
   */
  @Test public void signedOutShowsThePhonesCarGuestRequestsLinksAndTools() throws Exception {
    Car.set(a, new JSONObject("{label:'2014 Toyota Axio'}"));
    sendRequest("brake pads");
    String token = Car.prefs(a).getString("guest:req1", "");
    open();
    List<String> shown = Screen.texts(my.body);
    assertEquals(List.of("2014 Toyota Axio", "Kept on this phone. No account needed.", "Change car", "My requests",
        "Request MCJ-0001"), shown.subList(0, 5));

    Screen.tap(my, "Request MCJ-0001");
    Intent thread = Screen.next(a);
    assertEquals("/requests/req1#t=" + token, thread.getStringExtra("path"));
    assertEquals("Request MCJ-0001", thread.getStringExtra("title"));
    Screen.tap(my, "Create a free account");
    assertEquals("/signup", Screen.next(a).getStringExtra("path"));
    Screen.tap(my, "Forgot password");
    assertEquals("/auth/forgot-password", Screen.next(a).getStringExtra("path"));

    Screen.tap(my, "Continue with Google (Secure Browser)");
    Intent tab = Screen.next(a);
    assertEquals("https://shop.example/login", tab.getDataString());
    assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

    Screen.tap(my, "Jamaica JDM Chassis & VIN Decoder");
    assertEquals(ChassisDecoderActivity.class.getName(), Screen.next(a).getComponent().getClassName());
  }

  /**
   * Empty fields are refused before any call is made. The email is trimmed and lowercased, as the
   * greeting shows; this account also needs an authenticator code, whose field is visible once the
   * password is accepted.
   */
  @Test public void signInNeedsBothFieldsTheRightPasswordAndTheAuthenticatorCode() throws Exception {
    open();
    Screen.tap(my, "Sign in");
    assertNotNull(Screen.find(my, "Enter your email and password."));
    signIn("driver@example.com", "wrong");
    Screen.untilShown(my, "Wrong email or password.");

    signIn(" Fleet@Example.com ", "fleet-pass");
    Screen.untilShown(my, "Enter the code from your authenticator app.");
    assertEquals(View.VISIBLE, field(3).getVisibility());
    field(3).setText("246810");
    Screen.tap(my, "Sign in");
    Screen.untilShown(my, "Hi fleet@example.com");
  }

  /**
   * A signed-in account lists its cars, reminders and requests. Shopping for a listed car makes it
   * the saved car. The picker adds a car, and a reminder is added with a kind and a date.
   */
  @Test public void signedInListsCarsRemindersAndRequestsAndSignsOut() throws Exception {
    open();
    signIn("driver@example.com", "drive-safe");
    Screen.untilShown(my, "Hi Tasha");
    Screen.untilShown(my, "No requests yet.");
    assertNotNull(Screen.find(my, "123,456 km"));
    Screen.tap(my, "Shop for this car");
    assertEquals("2014 Toyota Corolla Axio", Car.label(a));
    Screen.tap(my, "History");
    assertEquals("/my-car/v1", Screen.next(a).getStringExtra("path"));

    Screen.tap(my, "Add a car");
    Screen.step("Which make?", 1);
    Screen.step("Honda: which model?", 0);
    Screen.step("Which year?", 0);
    Screen.untilShown(my, "2013 Honda Fit");

    Screen.tap(my, "Add a reminder");
    Screen.pick(2);  // Fitness
    // Reminder kind 2 was picked; DatePicker months count from zero, so month 2 shows as 03 in the
    // due date.
    DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
    date.updateDate(2027, 2, 5);
    date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Screen.untilShown(my, "Due 2027-03-05");
    assertNotNull(Screen.find(my, "Fitness due"));
    // The first Done belongs to the insurance reminder, which leaves the list while the fitness
    // one stays.
    Screen.tap(my, "Done");
    Screen.until(() -> Screen.find(my, "Insurance due") == null);
    Screen.untilShown(my, "Fitness due");

    // A request sent while signed in stores no guest token.
    sendRequest("oil filter");
    assertTrue(Car.prefs(a).getString("guest:req1", "").isEmpty());
    // Leaving the pane and coming back reloads the list with the new request and its quote count.
    a.show(0);
    a.show(4);
    Screen.untilShown(my, "MCJ-0001 · open · 0 quotes");
    Screen.tap(my, "oil filter");
    assertEquals("/requests/req1", Screen.next(a).getStringExtra("path"));
    Screen.tap(my, "Account settings");
    assertEquals("/account", Screen.next(a).getStringExtra("path"));

    // Signing out brings back the guest view; the extra idle flushes work still queued, so the
    // check below shows that none of it brings back the signed-in car list.
    Screen.tap(my, "Sign out");
    Screen.untilShown(my, "Kept on this phone. No account needed.");
    assertNull(Screen.find(my, "Hi Tasha"));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(Screen.texts(my).contains("My cars"));
  }
}
