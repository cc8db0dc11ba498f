package store.esson.mycarja;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import store.esson.mycarja.stub.ApiStub;

/** Test helpers: the stub, waiting for McjApi's replies, and reading and tapping what shows. */
final class Screen {
  private Screen() {}

  /** Points McjApi at a fresh stub. */
  static void stub() throws Exception {
    McjApi.base = ApiStub.start();
    ApiStub.reset();
  }

  /** Runs the main looper until the condition holds; McjApi answers from its own threads. */
  static void until(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
    }
    fail("timed out");
  }

  static void untilShown(View root, String text) throws InterruptedException {
    try {
      until(() -> find(root, text) != null);
    } catch (AssertionError e) {
      throw new AssertionError("no \"" + text + "\" in " + texts(root));
    }
  }

  /** The texts of the visible TextViews (buttons included) under root, in order. */
  static List<String> texts(View root) {
    List<String> out = new ArrayList<>();
    collect(root, out, new ArrayList<>());
    return out;
  }

  private static void collect(View v, List<String> texts, List<View> views) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView) { texts.add(((TextView) v).getText().toString()); views.add(v); }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts, views);
    }
  }

  /** The first visible TextView under root showing exactly the text, else the first containing it. */
  static TextView find(View root, String text) {
    List<String> texts = new ArrayList<>();
    List<View> views = new ArrayList<>();
    collect(root, texts, views);
    int at = texts.indexOf(text);
    for (int i = 0; i < texts.size() && at < 0; i++) if (texts.get(i).contains(text)) at = i;
    return at < 0 ? null : (TextView) views.get(at);
  }

  /** Taps the button showing the text, else the nearest card around the text that takes taps. */
  static void tap(View root, String text) {
    List<String> texts = new ArrayList<>();
    List<View> views = new ArrayList<>();
    collect(root, texts, views);
    View v = null;
    for (int i = 0; i < texts.size() && v == null; i++) {
      if (texts.get(i).equals(text) && views.get(i).hasOnClickListeners()) v = views.get(i);
    }
    if (v == null) v = find(root, text);
    assertNotNull("no \"" + text + "\" in " + texts, v);
    while (!v.hasOnClickListeners()) v = (View) v.getParent();
    v.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The first visible view of the type under root. */
  static <V extends View> V first(View root, Class<V> type) {
    if (root.getVisibility() != View.VISIBLE) return null;
    if (type.isInstance(root)) return type.cast(root);
    for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
      V v = first(((ViewGroup) root).getChildAt(i), type);
      if (v != null) return v;
    }
    return null;
  }

  /** Picks an item of the newest list dialog. */
  static void pick(int item) {
    AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    shadowOf(d).clickOnItem(item);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for the picker's list of that title, picks an item on it, and returns the list. */
  static AlertDialog step(String title, int item) throws InterruptedException {
    until(() -> ShadowAlertDialog.getLatestDialog() != null && title.equals(
        String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle())));
    AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    pick(item);
    return list;
  }

  /** The intent of the next activity the given one started. */
  static Intent next(Activity from) {
    Intent i = shadowOf(from).getNextStartedActivity();
    assertNotNull("nothing started", i);
    return i;
  }

  /** That next activity, built from its intent. */
  @SuppressWarnings("unchecked")
  static <A extends Activity> A follow(Activity from) throws ClassNotFoundException {
    Intent i = next(from);
    Class<A> type = (Class<A>) Class.forName(i.getComponent().getClassName());
    return Robolectric.buildActivity(type, i).setup().get();
  }
}
