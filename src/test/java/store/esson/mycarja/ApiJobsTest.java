/*
 * Drives MainActivity's panes, and the activities they start, against ApiStub under Robolectric.
 * Each test first runs Screen.stub so McjApi.base points at a freshly reset stub, then builds
 * MainActivity. The flows find and tap views by their visible text, and wait with Screen.until or
 * untilShown because McjApi answers from its own threads and its results only land once the main
 * looper is idled. Each started activity is built from its intent with Screen.follow. Pane indexes
 * are 0 home, 1 parts, 2 ask and 3 places, and a.current() reports which one shows.
 */
package store.esson.mycarja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import store.esson.mycarja.stub.ApiStub;

/** The jobs that load from the shop's API, run against its stand-in from their tab or tile. */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {
  /**
   * Built anew for every test in start, so no test reads another test's panes.
   */
  private MainActivity a;

  /**
   * Screen.stub runs before the activity is built so that the requests the panes make during setup
   * already go to the reset stub; in the other order they would go to whatever base McjApi held
   * before.
   */
  @Before public void start() throws Exception {
    Screen.stub();
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * The search box's IME search action and the topic chip each switch tabs by themselves: the
   * search lands on the parts pane with its results, and the chip lands on the ask pane with a
   * longer seed phrase in its box.
   */
  @Test public void homeListsGuidesOpensOneSearchesAndAsks() throws Exception {
    Pane home = a.pane(0);
    Screen.untilShown(home, "When to change brake pads");
    Screen.tap(home, "Passing your fitness check first time");
    // follow builds the GuideActivity from the intent home started, so the guide's texts are read
    // from guide.body, not from the main activity.
    GuideActivity guide = Screen.follow(a);
    Screen.untilShown(guide.body, "Check every bulb and the horn.");
    assertEquals("Passing your fitness check first time", guide.titleView.getText().toString());
    assertNotNull(Screen.find(guide.body, "• Battery: clamped down"));

    // The first visible EditText on the home pane is taken as its search box.
    EditText box = Screen.first(home, EditText.class);
    box.setText("spark");
    box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertEquals(1, a.current());
    Screen.untilShown(a.pane(1), "1 part");

    // The search left pane 1 showing, so home is brought back before its chip is tapped.
    a.show(0);
    Screen.tap(home, "Overheating");
    assertEquals(2, a.current());
    assertEquals("car overheating in traffic", Screen.first(a.pane(2), EditText.class).getText().toString());
  }

  /**
   * The picker walks three list dialogs whose titles Screen.step waits for; make 0, model 0 and
   * year item 2 give the 2014 label, and Car keeps the model's id beside it.
   */
  @Test public void carPickerListsMakesModelsYearsOrTakesATypedCar() throws Exception {
    Pane home = a.pane(0);
    Screen.tap(home, "Set your car");
    Screen.step("Which make?", 0);
    Screen.step("Toyota: which model?", 0);
    Screen.step("Which year?", 2);
    assertEquals("Shopping for: 2014 Toyota Corolla Axio", Screen.find(home, "Shopping for").getText().toString());
    assertEquals("axio", Car.get(a).getString("modelId"));

    Screen.tap(home, "Shopping for");
    // Item 3 of the make list is the typed-entry choice; picking it opens a text dialog, which is
    // then the newest dialog.
    AlertDialog makes = Screen.step("Which make?", 3);
    assertEquals("Not listed? Type it in", makes.getListView().getAdapter().getItem(3));
    AlertDialog typed = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // The spaces around the car are typed on purpose: both the label and the request form show it
    // trimmed.
    Screen.first(typed.getWindow().getDecorView(), EditText.class).setText(" 1998 Lada Niva ");
    typed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling lets the work the positive button posted reach the home pane before its label is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Shopping for: 1998 Lada Niva", Screen.find(home, "Shopping for").getText().toString());
    Screen.tap(home, "Request a part");
    RequestActivity form = Screen.follow(a);
    // The request form takes the typed car as its car text.
    assertEquals("1998 Lada Niva", form.car.getText().toString());
  }

  /**
   * The first page reports 26 parts with a "Show more" button; after the next page the list ends
   * in the request prompt. A search is then run with padded spaces, and each result card is
   * expected to list brand and number, the lowest price, a seller count that says "seller" for
   * one, and a Featured badge only where one applies.
   */
  @Test public void partsSearchCountsPagesAndEndsWithARequest() throws Exception {
    a.show(1);
    Pane parts = a.pane(1);
    Screen.untilShown(parts, "26 parts");
    assertNotNull(Screen.find(parts, "Show more"));
    Screen.tap(parts, "Show more");
    Screen.untilShown(parts, "Not listed? Ask the parts shops.");
    assertNotNull(Screen.find(parts, "Wiper Blade 22 in"));

    ((PartsPane) parts).search(" brake pads ");
    Screen.untilShown(parts, "2 parts");
    List<String> shown = Screen.texts(parts);
    int card = shown.indexOf("Front Brake Pads, Corolla Axio / Fielder");
    // The four texts after a card's name are compared as one block, so a reordered, missing or
    // extra row fails.
    assertEquals(List.of("Akebono · AN-747WK", "from J$4,500", "4 sellers", "Featured"), shown.subList(card + 1, card + 5));
    card = shown.indexOf("Front Brake Pads, Honda Fit GK3");
    assertEquals(List.of("Brembo · P28076", "from J$7,200", "1 seller"), shown.subList(card + 1, card + 4));
    // The photo downloads off the main thread, so the test waits for a drawable before binding the
    // view again.
    ImageView photo = Screen.first(parts, ImageView.class);
    Screen.until(() -> photo.getDrawable() != null);
    // Bound again to an item with no photo, it drops the photo, and its tag no longer lets a late
    // download in.
    McjApi.image(null, photo);
    assertNull(photo.getDrawable());
    assertNull(photo.getTag());
    // The request prompt carries the search words trimmed of the spaces they were typed with.
    Screen.tap(parts, "Request a part");
    assertEquals("brake pads", Screen.next(a).getStringExtra("text"));
  }

  /**
   * A car is saved first so the seller message can name it. Sellers are picked out of the page
   * texts by words in their names, and the expected list holds a name twice where a seller has two
   * offers. The WhatsApp, request and ask-every-shop buttons are then checked for which seller and
   * offer ids they carry.
   */
  @Test public void partPageOrdersOffersContactsSavesAndRequestsFromOneSeller() throws Exception {
    Car.set(a, new JSONObject("{label:'2014 Toyota Axio'}"));
    a.searchParts("AN-747WK");
    Screen.untilShown(a.pane(1), "1 part");
    Screen.tap(a.pane(1), "Front Brake Pads, Corolla Axio / Fielder");
    PartDetailActivity part = Screen.follow(a);
    Screen.untilShown(part.body, "Choose a seller");
    assertEquals("Front Brake Pads, Corolla Axio / Fielder", part.titleView.getText().toString());
    assertNotNull(Screen.find(part.body, "Photo: Akebono product photo"));

    List<String> sellers = new ArrayList<>();
    for (String s : Screen.texts(part.body)) if (s.contains("Parts") || s.contains("Supplies")) sellers.add(s);
    assertEquals(List.of("Spanish Town Parts Depot", "Kingston Auto Parts", "Ocho Rios Parts Centre",
        "May Pen Motor Supplies", "May Pen Motor Supplies", "Ocho Rios Parts Centre"), sellers);
    // Each stock label has its own colour: green for low stock, amber for check availability, red
    // for out of stock.
    assertEquals(a.getColor(R.color.mcj_green), Screen.find(part.body, "Low stock · New").getCurrentTextColor());
    assertEquals(a.getColor(R.color.mcj_amber), Screen.find(part.body, "Check availability · New").getCurrentTextColor());
    assertEquals(a.getColor(R.color.mcj_red), Screen.find(part.body, "Out of stock · New").getCurrentTextColor());
    assertNotNull(Screen.find(part.body, "Ask if they have it"));

    Screen.tap(part.body, "WhatsApp");
    Intent wa = Screen.next(part);
    // The first seller's WhatsApp link carries its number with the country code and a prefilled
    // message that names the car saved above.
    assertTrue(wa.getDataString(), wa.getDataString().startsWith("https://wa.me/18765550105?text=Hi%20Spanish%20Town"));
    assertTrue(Uri.parse(wa.getDataString()).getQueryParameter("text").contains("For my car: 2014 Toyota Axio"));
    // The contact event reaches the stub from another thread, so the test polls until exactly one
    // is recorded.
    Screen.until(() -> ApiStub.contactEvents().size() == 1);
    JSONObject event = ApiStub.contactEvents().get(0);
    // Android's org.json writes each slash as \/, so the string is unescaped before the exact
    // comparison of field order and values.
    assertEquals("{\"type\":\"whatsapp\",\"partId\":\"p1\",\"offerId\":\"o2\","
        + "\"sourceRoute\":\"android:/parts/front-brake-pads-axio\",\"businessId\":\"b5\"}",
        event.toString().replace("\\/", "/"));

    // Saving is keyed by the part's slug, and the button's label changes to the saved wording.
    Screen.tap(part.body, "Save to Shortlist & Compare");
    assertTrue(SavedParts.isSaved(a, "front-brake-pads-axio"));
    assertNotNull(Screen.find(part.body, "Saved in Shortlist (Tap to Remove)"));
    Screen.tap(part.body, "Share");
    // Share starts a chooser, so the shared text is read from the intent it wraps under
    // EXTRA_INTENT: the part name, a line break, then the part's page address.
    assertEquals("Front Brake Pads, Corolla Axio / Fielder\nhttps://shop.example/parts/front-brake-pads-axio",
        Screen.next(part).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    // A spec's value is the text right after its label.
    assertEquals("ceramic", Screen.texts(part.body).get(Screen.texts(part.body).indexOf("Pad material") + 1));

    assertNotNull(Screen.find(part.body, "Prices and stock come from each seller"));
    // Asking every shop sends the part id with no seller id, unlike the single-seller request
    // below.
    Screen.tap(part.body, "Ask every shop that may have it");
    Intent every = Screen.next(part);
    assertEquals("p1", every.getStringExtra("partId"));
    assertNull(every.getStringExtra("sellerId"));

    // Requesting from one seller carries the top offer's id, and the form says that only this
    // seller gets it.
    Screen.tap(part.body, "Request from this seller");
    RequestActivity form = Screen.follow(part);
    assertNotNull(Screen.find(form.body, "Goes to Spanish Town Parts Depot only"));
    assertEquals("Front Brake Pads, Corolla Axio / Fielder", form.what.getText().toString());
    assertEquals("o2", form.getIntent().getStringExtra("offerId"));
  }

  /**
   * Tapping the chip brings up matching parts; "See all parts" moves to the parts pane with the
   * chip's search words in its box.
   */
  @Test public void askShowsPartsThatMayHelpAndSeesAllOfThem() throws Exception {
    a.show(2);
    Pane ask = a.pane(2);
    Screen.tap(ask, "Brakes squeaking");
    Screen.untilShown(ask, "Parts that may help");
    assertNotNull(Screen.find(ask, "Front Brake Pads, Honda Fit GK3"));
    Screen.tap(ask, "See all parts");
    assertEquals(1, a.current());
    assertEquals("brake pads", Screen.first(a.pane(1), EditText.class).getText().toString());
  }

  /**
   * The Garages tile on home opens the places pane. A parish filter drops garages from other
   * parishes, and the Dealers filter drops other dealers. Maps opens a directions link to the
   * place's coordinates and also logs a contact event whose sourceRoute names the places screen.
   */
  @Test public void placesListByKindAndParishAndInsurersCallOrOpenTheirSite() throws Exception {
    Screen.tap(a.pane(0), "Garages");
    Pane places = a.pane(3);
    Screen.untilShown(places, "Mandeville Motor Works");
    assertNotNull(Screen.find(places, "12 Hagley Park Road · Half Way Tree · St. Andrew"));
    Screen.tap(places, "All parishes");
    Screen.pick(8);  // St. James, after "All parishes"
    Screen.untilShown(places, "MoBay Auto Care");
    assertNull(Screen.find(places, "Mandeville Motor Works"));
    assertNull(Screen.find(places, "Maps"));  // MoBay Auto Care lists no map position

    Screen.tap(places, "Dealers");
    Screen.untilShown(places, "Western Honda Sales");
    assertNull(Screen.find(places, "Island Toyota Motors"));
    Screen.tap(places, "Maps");
    assertTrue(Screen.next(a).getDataString().contains("destination=18.4762,-77.8939"));
    Screen.until(() -> ApiStub.contactEvents().size() == 1);
    assertEquals("android:/places", ApiStub.contactEvents().get(0).getString("sourceRoute"));

    Screen.tap(places, "Insurance");
    Screen.untilShown(places, "Island Motor Insurance");
    assertEquals(1, buttonsOn(places, "Caribbean General Assurance"));  // Call; its site is not https
    // The first Website button opens the insurer's https site as the intent's data.
    Screen.tap(places, "Website");
    assertEquals("https://insurer-one.example", Screen.next(a).getDataString());
  }

  /** How many buttons the insurer's card shows. */
  private static int buttonsOn(Pane places, String insurer) {
    // The insurer's name sits directly in its card, so the name's parent is the card.
    android.view.ViewGroup card = (android.view.ViewGroup) Screen.find(places, insurer).getParent();
    // The card's last child is taken as its button row, and that row's child count is the number
    // of buttons.
    return ((android.view.ViewGroup) card.getChildAt(card.getChildCount() - 1)).getChildCount();
  }

  /**
   * The form is opened for a chosen seller and offer. The first send, with no phone, is refused
   * with the phone message. After contact and consent are filled in, the stub's first request
   * carries the seller and offer ids, and the phone keeps a guest token and the request's
   * reference under keys built from the request id.
   */
  @Test public void requestFormRefusesThenSendsAndConfirms() throws Exception {
    a.startActivity(new Intent(a, RequestActivity.class).putExtra("partId", "p1").putExtra("partName", "Oil Filter")
        .putExtra("sellerId", "b4").putExtra("sellerName", "Kingston Auto Parts").putExtra("offerId", "o5"));
    RequestActivity form = Screen.follow(a);
    form.car.setText("2014 Toyota Axio");
    Screen.tap(form.body, "Send request");
    assertEquals("Enter your phone number.", form.error.getText().toString());
    form.contact.setText("876 555 0101");
    form.consent.setChecked(true);
    Screen.tap(form.body, "Send request");
    // The reply replaces the form with a confirmation that shows the reference the stub returned.
    Screen.untilShown(form.body, "Request MCJ-0001 is in");
    assertEquals("Request sent", form.titleView.getText().toString());
    assertNotNull(Screen.find(form.body, "Kingston Auto Parts will contact you by whatsapp."));
    JSONObject sent = ApiStub.requests().get(0);
    assertEquals("b4", sent.getString("sellerBusinessId"));
    assertEquals("o5", sent.getString("offerId"));
    assertFalse(Car.prefs(a).getString("guest:req1", "").isEmpty());
    assertEquals("MCJ-0001", Car.prefs(a).getString("guestRef:req1", ""));
    // Done closes the form's activity.
    Screen.tap(form.body, "Done");
    assertTrue(form.isFinishing());
  }

  /**
   * The part id "gone" makes the stub answer with an error. The test waits for the send button to
   * be enabled again, then expects the server's own message and the button's original label.
   */
  @Test public void serverErrorsShowTheirMessageAndOfferAnotherTry() throws Exception {
    RequestActivity form = Robolectric.buildActivity(RequestActivity.class,
        new Intent(a, RequestActivity.class).putExtra("partId", "gone").putExtra("text", "pads")).setup().get();
    form.car.setText("Axio");
    form.contact.setText("876 555 0101");
    form.consent.setChecked(true);
    Screen.tap(form.body, "Send request");
    Screen.until(() -> form.send.isEnabled());
    assertEquals("We couldn't find that part.", form.error.getText().toString());
    assertEquals("Send request", form.send.getText().toString());

    // An unknown slug shows the same message on the part page, next to a Try again button.
    PartDetailActivity part = Robolectric.buildActivity(PartDetailActivity.class,
        new Intent(a, PartDetailActivity.class).putExtra("slug", "no-such-part")).setup().get();
    Screen.untilShown(part.body, "We couldn't find that part.");
    assertTrue(Screen.find(part.body, "Try again") instanceof Button);
  }

  @Test public void categoriesComeFromTheCatalogue() throws Exception {
    // The callback writes into a one-element array because a lambda can only capture effectively
    // final locals; until idles the main looper until that slot is filled.
    JSONObject[] got = new JSONObject[1];
    McjApi.categories((o, err) -> got[0] = o);
    Screen.until(() -> got[0] != null);
    // items gives the reply's list, whose first category is expected to be Brakes.
    assertEquals("Brakes", McjApi.items(got[0]).getJSONObject(0).getString("name"));
  }
}
