package com.dravevel.healthpassportpad;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.dravevel.healthpassportpad.common.BinStr;
import com.dravevel.healthpassportpad.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn -B test -Dtest=AppStart [-Dstart.seconds=15] [-Dstart.steps="tap:ll_setting;type:et_verification=123456"]
 * Launches the app under Robolectric against the stand-in backend, socket server and pillow, plays the user's
 * steps, keeps the app running and prints what the main screen shows after each step.
 * Steps: tap:ID, type:ID=TEXT, item:ID=INDEX (a list row), pillow:HEX (a frame from the pillow), wait:SECONDS.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Runs the whole app with the user's steps. Each step is followed by 500 ms of looper time and
     * a printout of the screen.
     */
    @Test
    public void start() throws Exception {
        // Building the Host resets the broadcast manager, starts both servers and bonds the
        // pillow. This has to happen before launch, because the app reads Constants.URL and the
        // socket address from then on.
        Host host = new Host();
        MainActivity main = host.launch();
        System.out.println("[start] " + main.getClass().getSimpleName() + " shows: " + Host.screen(main.getWindow().getDecorView()));
        // An empty or unset start.steps yields only empty steps, which are skipped, so only the
        // final run happens.
        for (String step : System.getProperty("start.steps", "").split(";")) {
            if (step.isEmpty()) {
                continue;
            }
            // A step without ':' throws here, and so does type: or item: without '='. Unknown
            // kinds fall through and still get the 500 ms run and the printout.
            String[] kv = step.split(":", 2)[1].split("=", 2);
            if (step.startsWith("tap:")) {
                host.view(kv[0]).performClick();
            } else if (step.startsWith("type:")) {
                ((EditText) host.view(kv[0])).setText(kv[1]);
            } else if (step.startsWith("item:")) {
                ListView list = (ListView) host.view(kv[0]);
                int i = Integer.parseInt(kv[1]);
                // The row must already be laid out: getChildAt(i) counts only the rows on screen.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            } else if (step.startsWith("pillow:")) {
                main.sendBroadcast(new Intent("com.xtremeprog.sdk.ble.characteristic_changed")
                        .putExtra("ADDRESS", Host.PILLOW)
                        .putExtra("UUID", "0000ffe1-0000-1000-8000-00805f9b34fb")
                        .putExtra("VALUE", BinStr.str2byte(kv[0])));
            } else if (step.startsWith("wait:")) {
                // For example, wait:3 runs 3000 ms, then 500 ms more below.
                host.run(Long.parseLong(kv[0]) * 1000);
            }
            host.run(500);
            System.out.println("[start] after " + step + ": " + Host.screen(main.getWindow().getDecorView()));
        }
        // The default of 15 keeps the app running 15 000 ms after the last step.
        host.run(Long.parseLong(System.getProperty("start.seconds", "15")) * 1000);
        System.out.println("[start] main screen shows: " + Host.screen(main.getWindow().getDecorView()));
        host.stop();
    }
}
