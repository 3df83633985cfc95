package com.dravevel.healthpassportpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravevel.healthpassportpad.common.CRC8;
import com.dravevel.healthpassportpad.common.ShareCookie;
import com.dravevel.healthpassportpad.fragment.IntelligenceMonitorFragment;
import com.dravevel.healthpassportpad.fragment.LanYaFragment;
import com.dravevel.healthpassportpad.fragment.ScanFragment;
import com.dravevel.healthpassportpad.fragment.SettingFrament;
import com.dravevel.healthpassportpad.service.Constants;
import com.dravevel.healthpassportpad.ui.MainActivity;

import org.braletor.connector.utils.PackAgeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private Host host;
    /**
     * Set by each test through host.launch(). open() reads it, so a test must launch before
     * opening any tab.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails. This frees the servers' ports and keeps this test's scan
        // poll from acting during the next test.
        host.stop();
    }

    // Clicks a view and waits until fl_content holds the given fragment class.
    private Fragment open(String id, Class<?> fragment) throws Exception {
        host.view(id).performClick();
        // Polls about every 20 ms for up to 2 s. isInstance would also accept a subclass, so the
        // assert below pins the exact class.
        host.waitFor(() -> fragment.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.fl_content)), 2000);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        assertEquals(fragment, shown.getClass());
        return shown;
    }

    // The splash resets the pillow state and opens MainActivity after about 1 s.
    @Test
    public void splashOpensMainAfterOneSecond() throws Exception {
        // The pillow state is set to true first, so finding it false afterwards shows that the
        // splash reset it.
        ShareCookie.saveState(true);
        long start = System.currentTimeMillis();
        main = host.launch();
        long took = System.currentTimeMillis() - start;
        // Measures real elapsed time. launch returns as soon as MainActivity exists, so 1 s is the
        // splash delay, and 3 s leaves slack while staying under launch's 5 s limit.
        assertTrue("took " + took, main != null && took >= 1000 && took < 3000);
        assertFalse(ShareCookie.getState());
    }

    private static long screenThreads() {
        // Counts only live threads whose class is declared inside one of the two fragments, such
        // as an anonymous Thread subclass. A plain Thread running a lambda has no enclosing class
        // and is not counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive()
                && (t.getClass().getEnclosingClass() == ScanFragment.class || t.getClass().getEnclosingClass() == IntelligenceMonitorFragment.class)).count();
    }

    // Tabs swap fragments and colour the chosen tab; "go bind" opens scan or settings by login state;
    // the scan poll ends with its view and the monitor's upload thread with the monitor.
    @Test
    public void tabsAndSettingBroadcast() throws Exception {
        // The baseline is taken before launch, because threads left by earlier tests in the same
        // JVM would otherwise break the final equality.
        long before = screenThreads();
        main = host.launch();
        int mainColor = main.getResources().getColor(R.color.color_main);
        String[][] tabs = {{"ll_san", "text_san"}, {"ll_setting", "text_setting"}, {"ll_monitor", "text_monitor"}};
        Class<?>[] fragments = {ScanFragment.class, SettingFrament.class, IntelligenceMonitorFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            open(tabs[i][0], fragments[i]);
            for (String[] tab : tabs) {
                // For each opened tab, exactly one label has the main colour: the one just chosen.
                // For example, after ll_setting only text_setting matches.
                assertEquals(tab == tabs[i], ((TextView) host.view(tab[1])).getCurrentTextColor() == mainColor);
            }
        }
        // The loop ends on the monitor tab, whose screen holds tv_go_bunding. With nobody logged
        // in, it leads to the scan screen.
        open("tv_go_bunding", ScanFragment.class);
        assertEquals(mainColor, ((TextView) host.view("text_san")).getCurrentTextColor());
        open("ll_monitor", IntelligenceMonitorFragment.class);
        // Once logged in, the same button leads to settings instead. The monitor is reopened first
        // because the button lives on its screen.
        ShareCookie.saveIsLogin(true);
        open("tv_go_bunding", SettingFrament.class);
        assertEquals(mainColor, ((TextView) host.view("text_setting")).getCurrentTextColor());
        // Destroying the activity through its controller tears down the shown fragment, whose poll
        // or upload thread must then end within 3 s.
        host.main.pause().stop().destroy();
        host.waitFor(() -> screenThreads() == before, 3000);
        assertEquals(before, screenThreads());
    }

    // QR tap logs 162 in, the poll shows and saves them and sends the socket login; unbind logs out.
    @Test
    public void qrLoginThenUnbind() throws Exception {
        main = host.launch();
        open("ll_san", ScanFragment.class);
        assertEquals(View.VISIBLE, host.view("ll_san_notlogin").getVisibility());
        host.view("iv_qrcode").performClick();
        host.waitFor(() -> "张三".equals(host.text("tv_user_name")), 8000);
        assertEquals("张三", host.text("tv_user_name"));
        assertEquals(View.VISIBLE, host.view("ll_san_login").getVisibility());
        assertEquals(View.GONE, host.view("ll_san_notlogin").getVisibility());
        assertTrue(ShareCookie.getIsLogin());
        assertEquals("162", ShareCookie.getUserBean().getUid());
        // Matches a socket packet whose head has type 1 and uid 162. waitFor evaluates the lambda,
        // and the assert evaluates it once more.
        Callable<Boolean> sent = () -> host.socket.received.stream().map(PackAgeUtils::getHeadinfo).anyMatch(h -> "1".equals(h[0]) && "162".equals(h[1]));
        host.waitFor(sent, 3000);
        assertTrue(sent.call());

        host.view("tv_cancle_bunding").performClick();
        host.waitFor(() -> host.view("ll_san_notlogin").getVisibility() == View.VISIBLE, 3000);
        assertEquals(View.VISIBLE, host.view("ll_san_notlogin").getVisibility());
        assertEquals(View.GONE, host.view("ll_san_login").getVisibility());
        assertFalse(ShareCookie.getIsLogin());
        // Runs past one 5 s poll interval to show the poll does not log the user back in after
        // unbinding.
        host.run(6000);
        assertFalse(ShareCookie.getIsLogin());
        assertEquals(View.VISIBLE, host.view("ll_san_notlogin").getVisibility());
    }

    // 5 digits send nothing, 6 wrong show the backend's message, 6 right open the Bluetooth screen.
    @Test
    public void adminLogin() throws Exception {
        main = host.launch();
        Fragment setting = open("ll_setting", SettingFrament.class);
        EditText code = (EditText) host.view("et_verification");
        // With five digits, the fifth box shows a mask and no login is attempted, so no message
        // appears and the login panel stays.
        code.setText("12345");
        host.run(500);
        assertEquals("*", host.text("tv_numver5"));
        assertEquals(View.GONE, host.view("tv_login_message").getVisibility());
        assertEquals(View.VISIBLE, host.view("ll_seting_login").getVisibility());
        code.setText("654321");
        host.waitFor(() -> host.view("tv_login_message").getVisibility() == View.VISIBLE, 3000);
        assertEquals("密码错误", host.text("tv_login_message"));
        assertEquals(View.VISIBLE, host.view("ll_seting_login").getVisibility());
        String backend = Constants.URL;
        // Port 1 on loopback refuses connections, so the request fails and the app's network-error
        // text is expected.
        Constants.URL = "http://127.0.0.1:1/";
        code.setText("123456");
        // The app clears the field after the failed request. Waiting for that avoids reading the
        // message before it is set.
        host.waitFor(() -> code.length() == 0, 5000);
        assertEquals("网络异常，请稍后重试", host.text("tv_login_message"));
        Constants.URL = backend;
        code.setText("123456");
        host.waitFor(() -> setting.getChildFragmentManager().findFragmentById(R.id.fl_setting) != null, 3000);
        assertEquals(View.GONE, host.view("ll_seting_login").getVisibility());
        // Success replaces the login panel with the Bluetooth screen inside the settings
        // fragment's own child container.
        assertEquals(LanYaFragment.class, setting.getChildFragmentManager().findFragmentById(R.id.fl_setting).getClass());
    }

    // The settings show the cache size and clearing it empties the cache dir and shows "0K".
    @Test
    public void clearCache() throws Exception {
        main = host.launch();
        // 4096 bytes make sure the shown cache size is not 0K before clearing.
        Files.write(new File(main.getCacheDir(), "junk.bin").toPath(), new byte[4096]);
        open("ll_setting", SettingFrament.class);
        assertNotEquals("0K", host.text("tv_setting_clear"));
        host.view("ll_setting_clear").performClick();
        // Only 100 ms of looper time is run, so both the directory and the label must be updated
        // within that.
        host.run(100);
        assertEquals(0, main.getCacheDir().list().length);
        assertEquals("0K", host.text("tv_setting_clear"));
    }

    // CRC-8/MAXIM of the pillow commands.
    @Test
    public void crc8() {
        // These two checksums appear in PillowTest's heartbeat frame FA025E01 and monitor-start
        // frame FA03CF0201.
        assertEquals("5E", CRC8.getCRC8("01"));
        assertEquals("CF", CRC8.getCRC8("0201"));
    }
}
