package store.esson.mycarja;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app as it is hosted here: the API stand-in starts, McjApi.base points at it, Robolectric
 * builds MainActivity, and what the Home screen shows is printed once its guides are in.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void home() throws Exception {
    Screen.stub();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Pane home = main.pane(0);
    // The guides list, last on the screen, fills when the stub answers.
    Screen.until(() -> {
      List<String> shown = Screen.texts(home);
      return !shown.get(shown.size() - 1).equals("Guides for Jamaican drivers");
    });
    StringBuilder out = new StringBuilder("\n── My Car JA: Home ──\n");
    print(home, out);
    System.out.println(out);
  }

  private static void print(View v, StringBuilder out) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof EditText) out.append("[ ").append(((EditText) v).getHint()).append(" ]\n");
    else if (v instanceof Button) out.append("[").append(((Button) v).getText()).append("]\n");
    else if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), out);
    }
  }
}
