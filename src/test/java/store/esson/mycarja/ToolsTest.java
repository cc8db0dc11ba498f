package store.esson.mycarja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The jobs that need no server, each run from the start as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
  private ActivityController<MainActivity> main;
  private MainActivity a;

  @Before public void start() throws Exception {
    Screen.stub();
    main = Robolectric.buildActivity(MainActivity.class).setup();
    a = main.get();
  }

  @Test public void tabsAreMadeWhenFirstShownMarkedAndRestoredAndBackGoesHomeFirst() {
    assertNull(a.pane(2));
    LinearLayout nav = a.findViewById(R.id.nav);
    nav.getChildAt(2).performClick();
    assertEquals(2, a.current());
    assertEquals(View.GONE, a.pane(0).getVisibility());
    assertTrue(nav.getChildAt(2).isSelected());
    assertFalse(nav.getChildAt(0).isSelected());
    assertEquals(a.getColor(R.color.mcj_gold),
        ((TextView) ((ViewGroup) nav.getChildAt(2)).getChildAt(1)).getCurrentTextColor());

    MainActivity again = main.recreate().get();
    assertEquals(2, again.current());
    again.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(0, again.current());
    assertFalse(again.isFinishing());
  }

  @Test public void partLinksOpenThePartAndOtherSiteLinksTheInAppPage() throws Exception {
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://carparts.example/parts/x"))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    assertEquals(MainActivity.class.getName(), a.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    ActivityController<MainActivity> linked = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("https://carparts.example/parts/oil-filter-toyota"))).setup();
    Intent part = Screen.next(linked.get());
    assertEquals(PartDetailActivity.class.getName(), part.getComponent().getClassName());
    assertEquals("oil-filter-toyota", part.getStringExtra("slug"));

    linked.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/parts/x")));
    assertNull(shadowOf(linked.get()).getNextStartedActivity());

    linked.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://carparts.example/guides/cvt-fluid")));
    WebPageActivity page = Screen.follow(linked.get());
    assertEquals("My Car JA", page.titleView.getText().toString());
    WebView web = Screen.first(page.body, WebView.class);
    assertEquals(BuildConfig.SITE + "/guides/cvt-fluid", shadowOf(web).getLastLoadedUrl());
  }

  @Test public void askAnswersFromItsRulesAndHandsOffToPlaces() {
    a.show(2);
    Pane ask = a.pane(2);
    Screen.tap(ask, "Brakes squeaking");
    List<String> shown = Screen.texts(ask);
    assertTrue(shown.contains("brakes squeaking"));
    assertTrue(shown.get(shown.indexOf("brakes squeaking") + 11).startsWith("Safety first"));
    assertTrue(shown.contains("Brakes & Stopping System Check"));
    assertTrue(shown.contains("What to check"));
    assertTrue(shown.contains("How often: Inspect every 10,000 km; replace pads typically every 25,000 to 40,000 km"));
    Screen.tap(ask, "Find a garage");
    assertEquals(3, a.current());
  }

  @Test public void savedPartsShortlistRequestsSharesAndForgets() throws Exception {
    PartDetailActivity.open(a, "oil-filter-toyota");
    PartDetailActivity part = Screen.follow(a);
    Screen.untilShown(part.body, "Save to Shortlist & Compare");
    Screen.tap(part.body, "Save to Shortlist & Compare");
    SavedParts.toggle(a, new JSONObject("{slug:'spark-plug-iridium',name:'Spark Plug',brand:'Denso'}"));
    Screen.tap(a.pane(0), "Saved Parts List");
    SavedPartsActivity list = Screen.follow(a);
    View page = list.body;
    assertNotNull(Screen.find(page, "2 Saved Parts"));
    assertNotNull(Screen.find(page, "from J$1,200"));

    Screen.tap(page, "Request Quotes for All");
    assertEquals("Spark Plug, Oil Filter, Toyota 1NZ / 2NR", Screen.next(list).getStringExtra("text"));
    Screen.tap(page, "Share List");
    String shared = Screen.next(list).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(shared, shared.contains("1. Spark Plug [Denso]\n2. Oil Filter, Toyota 1NZ / 2NR [Toyota · 90915-YZZE1] (from J$1,200)\n"));
    Screen.tap(page, "View Sellers");
    assertEquals("spark-plug-iridium", Screen.next(list).getStringExtra("slug"));

    Screen.tap(page, "Remove");
    assertNotNull(Screen.find(page, "1 Saved Part"));
    assertNull(Screen.find(page, "Spark Plug"));
    Screen.tap(page, "Clear Shortlist");
    assertNotNull(Screen.find(page, "No saved parts yet"));
  }

  @Test public void chassisDecoderMatchesCodesVinsAndFilters() throws Exception {
    Screen.tap(a.pane(0), "Chassis / VIN Decoder");
    ChassisDecoderActivity d = Screen.follow(a);
    EditText input = Screen.first(d.body, EditText.class);
    input.setText("nze161-7012345");
    assertNotNull(Screen.find(d.body, "NZE161 · Toyota Corolla Axio / Fielder"));
    Screen.tap(d.body, "Set as My Car");
    assertEquals("Toyota Corolla Axio / Fielder (NZE161)", Car.label(d));
    Screen.tap(d.body, "Request Parts for NZE161");
    assertEquals("Toyota Corolla Axio / Fielder (NZE161-7012345)", Screen.next(d).getStringExtra("text"));

    input.setText("JT2BF22K1W0123456");
    assertNotNull(Screen.find(d.body, "WMI Manufacturer Prefix: JT2 · Year Code: W"));
    Screen.tap(d.body, "Request Parts with this VIN");
    assertEquals("VIN JT2BF22K1W0123456", Screen.next(d).getStringExtra("text"));

    input.setText("fit");
    List<String> shown = Screen.texts(d.body);
    assertTrue(shown.contains("GK3 — Honda Fit (3rd Gen 1.3L)"));
    assertTrue(shown.contains("GP5 — Honda Fit Hybrid (i-DCD)"));
    assertNull(Screen.find(d.body, "NZE161 — "));
  }

  @Test public void fitnessCheckCyclesScoresKeepsRequestsAndResets() throws Exception {
    Screen.tap(a.pane(0), "12-Pt Fitness Check");
    DviChecklistActivity check = Screen.follow(a);
    Screen.tap(check.body, "1. Headlights");
    Screen.tap(check.body, "2. Front & Rear Brake Pads");
    Screen.tap(check.body, "2. Front & Rear Brake Pads");
    assertNotNull(Screen.find(check.body, "10 / 12 passing · 1 watch · 1 needs work"));
    assertEquals(10, Screen.first(check.body, ProgressBar.class).getProgress());
    Screen.tap(check.body, "Request parts");
    assertEquals("headlight bulb, brake pads", Screen.next(check).getStringExtra("text"));
    Screen.tap(check.body, "Repair Estimator ↗");
    assertEquals("/services", Screen.next(check).getStringExtra("path"));

    DviChecklistActivity reopened = Robolectric.buildActivity(DviChecklistActivity.class).setup().get();
    List<String> shown = Screen.texts(reopened.body);
    assertEquals("WATCH", shown.get(shown.indexOf("High/low beam, tail, reverse, indicators & horn") + 1));
    assertEquals("FIX", shown.get(shown.indexOf("Thickness >= 3 mm, no squealing or rotor shudder") + 1));
    Screen.tap(reopened.body, "Reset all to Pass");
    assertNotNull(Screen.find(reopened.body, "12 / 12 passing — ready for ITA inspection"));
  }

  @Test public void repairEstimatorScalesRangesByVehicleClass() throws Exception {
    Screen.tap(a.pane(0), "Repair Estimator");
    RepairEstimatorActivity est = Screen.follow(a);
    assertNotNull(Screen.find(est.body, "Total estimate: J$15,000 – J$29,500  (1.5 hrs flat-rate)"));
    Screen.tap(est.body, "SUV / Crossover");
    assertNotNull(Screen.find(est.body, "Total estimate: J$18,500 – J$36,000"));
    assertNotNull(Screen.find(est.body, "Labour: J$8,000–J$13,000  ·  Parts: J$10,500–J$23,000"));
    Screen.tap(est.body, "Get part quotes for this job");
    assertEquals("front brake pads", Screen.next(est).getStringExtra("text"));
  }

  @Test public void accidentAssistKeepsTicksDialsRequestsAndResets() throws Exception {
    Screen.tap(a.pane(0), "Accident FNOL");
    FnolAssistActivity fnol = Screen.follow(a);
    Screen.tap(fnol.body, "1. Check Injuries");
    assertNotNull(Screen.find(fnol.body, "1 / 8 scene steps completed"));
    Screen.tap(fnol.body, "Call Police 119");
    assertEquals(Uri.parse("tel:119"), dial(fnol));
    Screen.tap(fnol.body, "Ambulance / Fire 110");
    assertEquals(Uri.parse("tel:110"), dial(fnol));
    Screen.tap(fnol.body, "Call 1-888-CALL-AGIC");
    assertEquals(Uri.parse("tel:18882255244"), dial(fnol));
    Screen.tap(fnol.body, "Request Collision Parts Quotes");
    assertEquals("bumper, headlight, fender, grille", Screen.next(fnol).getStringExtra("text"));

    FnolAssistActivity reopened = Robolectric.buildActivity(FnolAssistActivity.class).setup().get();
    List<String> shown = Screen.texts(reopened.body);
    assertTrue(shown.contains("1 / 8 scene steps completed"));
    assertEquals("DONE", shown.get(shown.indexOf("1. Check Injuries & Hazards") + 2));
    Screen.tap(reopened.body, "Reset checklist");
    assertNotNull(Screen.find(reopened.body, "0 / 8 scene steps completed"));
  }

  private static Uri dial(android.app.Activity from) {
    Intent i = Screen.next(from);
    assertEquals(Intent.ACTION_DIAL, i.getAction());
    return i.getData();
  }

  @Test public void warningLightsFilterLiveAndRequestTheCodesPart() throws Exception {
    Screen.tap(a.pane(0), "Dash Lights & OBD");
    WarningLightsActivity lights = Screen.follow(a);
    Screen.first(lights.body, EditText.class).setText(" p0868 ");
    assertNotNull(Screen.find(lights.body, "P0868 · STOP"));
    assertNull(Screen.find(lights.body, "P0420"));
    assertNull(Screen.find(lights.body, "[OIL]"));
    Screen.tap(lights.body, "Request CVT fluid");
    assertEquals("CVT fluid (Code P0868)", Screen.next(lights).getStringExtra("text"));
  }
}
