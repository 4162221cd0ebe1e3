/*
 * Starts the launcher and follows the activity it hands over to, if any. It then waits for the
 * first quotes, prints each list row's fields separated by tabs, and renders the window into a
 * PNG. Native graphics mode and the fixed screen qualifiers give the window a real size and real
 * pixels to capture.
 */
package testsupport;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.StockMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: opens the launcher against the stand-in server, waits for the first
 * quotes, prints the list rows and writes target/screenshot.png. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        StockMainActivity launcher = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        android.app.Activity app = launcher;
        // If the launcher started another activity, that activity is built and inspected;
        // otherwise the launcher itself is.
        if (next != null) {
            app = (android.app.Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next)
                    .setup().get();
        }
        boolean y = next != null;
        // The Y list and the launcher use different ids for their list and loading views.
        ListView list = app.findViewById(y ? R.id.stockList : R.id.main_stock_list_view);
        View bar = app.findViewById(y ? R.id.progressBar : R.id.main_loading);
        // The wait ends at once if no request has reached the server; otherwise it ends when the
        // loading view is no longer visible.
        waitFor("the first quotes", () -> !requested("") || bar.getVisibility() != View.VISIBLE);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is read as a Map of the row's fields; an item of any other type
            // fails the cast.
            Map row = (Map) list.getAdapter().getItem(i);
            System.out.println(row.get("tvStockNumber") + "\t" + row.get("tvStockName") + "\t" + row.get("tvStrikePrice")
                    + "\t" + row.get("tvChange") + "\t" + row.get("tvChangePercent"));
        }
        View root = app.getWindow().getDecorView();
        // The window has a size only because setup laid it out at the configured qualifiers; a
        // zero width or height would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }
}
