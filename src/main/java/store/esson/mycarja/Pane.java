/*
 * Gives each native tab a vertical frame: a brand-coloured header with an optional title and
 * subtitle, over a scroll view holding the body. Subclasses add views to head and body directly
 * and override onShow and onHide. The helpers add a header search field, a row of filter chips
 * that report the tapped index, and a way to highlight one chip.
 */
package store.esson.mycarja;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** Common frame for the small native tabs: a coloured header over a scrolling body. */
abstract class Pane extends LinearLayout {

  final MainActivity activity;
  final LinearLayout head;
  final LinearLayout body;
  final ScrollView scroll;

  Pane(MainActivity a, String title, String subtitle) {
    super(a);
    this.activity = a;
    setOrientation(VERTICAL);

    head = new LinearLayout(a);
    head.setOrientation(VERTICAL);
    head.setBackgroundColor(c(R.color.mcj_brand));
    head.setPadding(dp(16), dp(14), dp(16), dp(14));
    if (title != null) head.addView(Ui.bold(a, title, 21, Color.WHITE));
    if (subtitle != null) {
      TextView sub = Ui.text(a, subtitle, 13.5f, c(R.color.mcj_navoff));
      sub.setPadding(0, dp(2), 0, 0);
      head.addView(sub);
    }
    addView(head);

    body = new LinearLayout(a);
    body.setOrientation(VERTICAL);
    body.setPadding(dp(14), dp(12), dp(14), dp(28));

    scroll = new ScrollView(a);
    scroll.setFillViewport(true);
    // The pane and body can take focus in touch mode, and the pane takes focus before its
    // children. This lets focus rest on the container instead of the first text field.
    body.setFocusableInTouchMode(true);
    setFocusableInTouchMode(true);
    setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    scroll.addView(body);
    // Height 0 with weight 1 makes the scroll view take all the height left under the header.
    addView(scroll, new LayoutParams(-1, 0, 1f));
  }

  /** Called when the pane is shown. */
  void onShow() {}
  /**
   * Called when the pane is hidden. It does nothing unless a subclass overrides it.
   */
  void onHide() {}

  int c(int id) { return Ui.col(activity, id); }
  int dp(float v) { return Ui.dp(activity, v); }

  /** A search field in the header; the keyboard is hidden once a search is sent. */
  EditText searchBox(String hint, Consumer<String> onGo) {
    EditText box = new EditText(activity);
    box.setHint(hint);
    box.setSingleLine(true);
    box.setTextSize(16);
    box.setTextColor(c(R.color.mcj_text));
    box.setHintTextColor(c(R.color.mcj_muted));
    box.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    box.setBackground(Ui.round(activity, Color.WHITE, 0, 12));
    box.setPadding(dp(14), 0, dp(14), 0);
    // Runs on any editor action, not only the search key, and passes the untrimmed text. It then
    // hides the keyboard and drops focus, and returning true consumes the action.
    box.setOnEditorActionListener((v, actionId, event) -> {
      onGo.accept(box.getText().toString());
      InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (im != null) im.hideSoftInputFromWindow(box.getWindowToken(), 0);
      box.clearFocus();
      return true;
    });
    LayoutParams lp = new LayoutParams(-1, dp(50));
    lp.topMargin = dp(10);
    head.addView(box, lp);
    return box;
  }

  /** Builds horizontally scrolling filter chips. */
  Button[] chips(LinearLayout to, String[] labels, IntConsumer onPick) {
    HorizontalScrollView scroller = new HorizontalScrollView(activity);
    scroller.setHorizontalScrollBarEnabled(false);
    LinearLayout row = Ui.row(activity);
    // The returned array is indexed like labels, and each button reports its own index to onPick,
    // the same index mark expects.
    Button[] buttons = new Button[labels.length];
    for (int i = 0; i < labels.length; i++) {
      final int index = i;
      buttons[i] = Ui.button(activity, labels[i], Color.WHITE, c(R.color.mcj_text));
      buttons[i].setOnClickListener(v -> onPick.accept(index));
      Ui.addGap(activity, row, buttons[i]);
    }
    scroller.addView(row);
    LayoutParams lp = new LayoutParams(-1, -2);
    lp.topMargin = dp(8);
    to.addView(scroller, lp);
    return buttons;
  }

  /** Highlights the active chip programmatically. */
  void mark(Button[] buttons, int picked) {
    for (int i = 0; i < buttons.length; i++) {
      // Only the button at picked turns gold and is selected. An index outside the array leaves
      // every chip white.
      buttons[i].setBackground(Ui.round(activity, i == picked ? c(R.color.mcj_gold) : Color.WHITE, 0, 12));
      buttons[i].setSelected(i == picked);
    }
  }

  /**
   * Wraps a Runnable as a click listener that ignores the clicked view.
   */
  static View.OnClickListener tap(Runnable r) { return v -> r.run(); }
}
