/*
 * A runnable launch rather than a check: it asserts nothing and passes unless something throws. It
 * sets the server address and the referrer before the activity starts, so the first-launch report
 * goes out with a click time one minute before install.
 */
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.pelnetra.dailybrief.activities.MainActivity;
import com.pelnetra.dailybrief.util.TrackingApi;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app with Robolectric as its host: launches MainActivity on the manifest's App, lets
 * the main looper run, saves a screenshot to target/start.png and prints the app's log. The
 * reports go to the tracking stub server on port 8765; Play's referrer service is the stub.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    // Robolectric's captured log is printed to standard output as it is written.
    ShadowLog.stream = System.out;
    TrackingApi.serverUrl = "http://127.0.0.1:8765/";
    InstallReferrerService.install(RuntimeEnvironment.getApplication(), "utm_source=start",
        System.currentTimeMillis() / 1000 - 60, System.currentTimeMillis() / 1000);
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // Twenty rounds of idling and 100 ms sleep, about two seconds, give background reports time to
    // finish and post back.
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
    View window = activity.getWindow().getDecorView();
    Bitmap screenshot =
        Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screenshot));
    // The target directory must already exist; FileOutputStream doesn't create it.
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
