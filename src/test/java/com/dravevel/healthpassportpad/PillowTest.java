package com.dravevel.healthpassportpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravevel.healthpassportpad.bean.BluetoothBean;
import com.dravevel.healthpassportpad.common.BinStr;
import com.dravevel.healthpassportpad.common.CRC8;
import com.dravevel.healthpassportpad.common.ShareCookie;
import com.dravevel.healthpassportpad.ui.MainActivity;

import org.braletor.connector.utils.PackAgeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PillowTest {
    /**
     * The 12 payload bytes that frame(0x02, DATA) wraps, giving a length byte of 0E (2 + 12).
     */
    private static final String DATA = "461200050001000000000000"; // heart 70, breath 18, snore 5, onbed 1
    private final PrintStream stdout = System.out;
    /**
     * Holds every byte printed during the test. Tests search it, and reset it to count only later
     * lines.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Installed before the Host exists, so lines printed during launch are captured too. Each
        // byte is also passed on to the real console.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                log.write(b);
                stdout.write(b);
            }
        }, true));
        host = new Host();
        host.launch();
    }

    @After
    public void tearDown() throws Exception {
        // Restored before stopping, so later output goes straight to the console.
        System.setOut(stdout);
        host.stop();
    }

    private void await(Callable<Boolean> done, long ms) throws Exception {
        host.waitFor(done, ms);
        // Checks again after the wait, so a timeout fails the test instead of passing silently.
        assertTrue(done.call());
    }

    private static byte[] frame(int type, String payload) {
        String body = String.format("%02X", type) + payload;
        // The frame is FA, then a length byte (2 plus the payload bytes), then the CRC of type
        // plus payload, then type and payload. For example, frame(0x02, "01") gives FA03CF0201,
        // and frame(0x01, "") gives FA025E01.
        return BinStr.str2byte(String.format("FA%02X", 2 + payload.length() / 2) + CRC8.getCRC8(body) + body);
    }

    private void pillow(byte[] value) {
        // The address and characteristic UUID must match the connected pillow for the app to take
        // the value as a pillow frame.
        host.activity.sendBroadcast(new Intent("com.xtremeprog.sdk.ble.characteristic_changed").putExtra("ADDRESS", Host.PILLOW)
                .putExtra("UUID", "0000ffe1-0000-1000-8000-00805f9b34fb").putExtra("VALUE", value));
    }

    /** "[type, uid, kind, pos] body" of the first packet of that type the socket stand-in got. */
    private String packet(String type) throws Exception {
        // An array so the lambda can set it. The null check keeps the first match even though the
        // list is scanned again on each poll.
        String[] found = {null};
        await(() -> {
            for (byte[] m : host.socket.received) {
                if (found[0] == null && PackAgeUtils.getHeadinfo(m)[0].equals(type)) {
                    found[0] = Arrays.toString(PackAgeUtils.getHeadinfo(m)) + " " + new String(PackAgeUtils.getBody(m), StandardCharsets.UTF_8);
                }
            }
            return found[0] != null;
        }, 5000);
        return found[0];
    }

    private void settingsLogin(String password) throws Exception {
        host.view("ll_setting").performClick();
        // Gives the tab time to show its views before typing. The login's result is not waited for
        // here.
        host.run(300);
        ((EditText) host.view("et_verification")).setText(password);
    }

    private ListView pillowList() throws Exception {
        settingsLogin("123456");
        // The list appears only after a successful admin login, and it is filled from the bonded
        // devices.
        await(() -> host.view("lv_lanya") != null && ((ListView) host.view("lv_lanya")).getCount() > 0, 5000);
        return (ListView) host.view("lv_lanya");
    }

    private void connectAndMonitor() throws Exception {
        pillowList().performItemClick(null, 0, 0);
        // The pillow state turning true marks the connection as made.
        await(ShareCookie::getState, 3000);
        // Waits for the first type 1 packet, the socket login, so the connection exists before any
        // frame is relayed.
        packet("1"); // the socket is open
        host.view("ll_monitor").performClick();
        // FA03CF0201 is frame(0x02, "01"), the command written to the pillow once the monitor
        // opens.
        await(() -> log.toString().contains("[ble] write " + Host.PILLOW + " FA03CF0201"), 3000);
    }

    @Test
    public void settingsPicksAndConnectsTheBondedPillow() throws Exception {
        ListView list = pillowList();
        // The row text is the name set in Host, a newline, then the address.
        assertEquals("SmartPillow\n" + Host.PILLOW, list.getItemAtPosition(0));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        await(() -> host.text("tv_lanya_state").equals("已连接：" + Host.PILLOW), 3000);
        BluetoothBean bean = ShareCookie.getBluetoothBean();
        assertEquals(Host.PILLOW, bean.getDeviceAddress());
        assertEquals("0000ffe0-0000-1000-8000-00805f9b34fb", bean.getServiceUid());
        assertEquals("0000ffe1-0000-1000-8000-00805f9b34fb", bean.getCharacteristicUid());
        assertTrue(ShareCookie.getState());
        // back to the Bluetooth screen from another item: the pillow is listed again
        host.view("ll_setting_pwd").performClick();
        await(() -> host.view("btn_pwd_change") != null, 3000);
        host.view("ll_setting_lanya").performClick();
        // Exactly one row: coming back to this screen must not list the bonded pillow twice.
        await(() -> host.view("lv_lanya") != null && ((ListView) host.view("lv_lanya")).getCount() == 1, 3000);
    }

    @Test
    public void monitorShowsRelaysUploadsAndReturnsToThePromptOnDisconnect() throws Exception {
        host.view("ll_san").performClick();
        await(() -> host.view("iv_qrcode") != null, 3000);
        host.view("iv_qrcode").performClick();
        // Logs in by QR first, so relayed packets carry uid 162.
        await(ShareCookie::getIsLogin, 8000);
        connectAndMonitor();
        Fragment monitor = ((MainActivity) host.activity).getSupportFragmentManager().findFragmentByTag("IntelligenceMonitorFragment");
        // A private flag read by reflection. The test sends frames only after it turns true.
        await(() -> ReflectionHelpers.<Boolean>getField(monitor, "mNotifyStarted"), 3000);
        assertEquals(View.GONE, host.view("ll_m_nobunding").getVisibility());
        // Runs the activity through a background and foreground round trip before the frame, so
        // the monitor must still handle frames afterwards.
        host.main.pause().stop().restart().resume(); // the user leaves the app and comes back
        pillow(frame(0x02, DATA));
        // setVal receives breath 18, heart 70, onbed 1 and snore 5 from DATA, in that order.
        await(() -> "javascript:setVal(18,70,1,5)".equals(shadowOf((WebView) host.view("wv_view")).getLastLoadedUrl()), 3000);
        String sent = packet("0");
        // The head is type 0, uid 162, kind pad, position 1, and the JSON body carries the same
        // breath and heart.
        assertTrue(sent, sent.startsWith("[0, 162, pad, 1] ") && sent.contains("\"breath\":\"18\",\"heart\":\"70\""));
        // Waits up to 15 s for a backend record with the same values, sent through the monitor's
        // upload path.
        await(() -> host.backend.monitorData.stream().anyMatch(o -> o.get("breath").getAsString().equals("18")
                && o.get("heart").getAsString().equals("70") && o.get("onbed").getAsString().equals("1")), 15000);
        // the heartbeat stops with the monitor's view and comes back with it, once
        String heartbeat = "[ble] write " + Host.PILLOW + " FA025E01";
        host.view("ll_san").performClick();
        await(() -> host.view("iv_qrcode") != null, 3000);
        log.reset();
        // Six seconds of looper time with the monitor gone, counted from the emptied log.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // is the number of occurrences.
        assertEquals(0, log.toString().split(java.util.regex.Pattern.quote(heartbeat), -1).length - 1);
        host.view("ll_monitor").performClick();
        await(() -> host.view("wv_view") != null, 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Exactly one heartbeat in 6 s after returning shows a single timer restarted, not one
        // added per visit.
        assertEquals(1, log.toString().split(java.util.regex.Pattern.quote(heartbeat), -1).length - 1);
        // A disconnect broadcast for the same address sends the monitor back to its connect
        // prompt.
        host.activity.sendBroadcast(new Intent("com.xtremeprog.sdk.ble.gatt_disconnected").putExtra("ADDRESS", Host.PILLOW));
        await(() -> host.view("ll_m_nobunding").getVisibility() == View.VISIBLE, 3000);
        // The state is cleared, and the prompt's button now offers to connect.
        assertTrue(!ShareCookie.getState() && host.text("tv_go_bunding").equals("去连接"));
    }

    @Test
    public void framesWithNobodyLoggedInStillReachTheSocketServer() throws Exception {
        connectAndMonitor();
        pillow(frame(0x02, "501400030001000000000000"));
        String sent = packet("0");
        // With no QR login, the head's uid and position print as null. Payload bytes 50 and 14
        // arrive as heart 80 and breath 20.
        assertTrue(sent, sent.startsWith("[0, null, pad, null] ") && sent.contains("\"breath\":\"20\",\"heart\":\"80\""));
    }

    @Test
    public void snoreFrameIsShownInTheSnoreSetting() throws Exception {
        connectAndMonitor();
        // Type 0x08 with 16 payload bytes ending in 07, so the frame's length byte is 12 (2 + 16
        // in hex).
        pillow(frame(0x08, "00".repeat(15) + "07"));
        // The snore value is stored first, then read back when the snore setting screen opens.
        await(() -> "7".equals(ShareCookie.getSonreValue()), 3000);
        settingsLogin("123456");
        await(() -> host.view("ll_seting_login").getVisibility() == View.GONE, 3000);
        host.view("ll_setting_voice").performClick();
        await(() -> host.view("tv_snore_value") != null && host.text("tv_snore_value").equals("7"), 3000);
    }

    @Test
    public void passwordChangeAppliesToTheNextSettingsLogin() throws Exception {
        settingsLogin("123456");
        await(() -> host.view("ll_seting_login").getVisibility() == View.GONE, 3000);
        host.view("ll_setting_pwd").performClick();
        await(() -> host.view("btn_pwd_change") != null, 3000);
        // Each row is old password, new password and the expected message: a wrong old password, a
        // five-digit new one, then a valid change.
        String[][] tries = {{"111111", "654321", "原密码错误"}, {"123456", "65432", "新密码须为6位数字"}, {"123456", "654321", "修改成功"}};
        for (String[] t : tries) {
            ((EditText) host.view("et_old_pwd")).setText(t[0]);
            ((EditText) host.view("et_new_pwd")).setText(t[1]);
            ((TextView) host.view("tv_pwd_message")).setText("");
            // The message was blanked just before, so the wait below matches this click's message
            // rather than the last one.
            host.view("btn_pwd_change").performClick();
            await(() -> host.text("tv_pwd_message").equals(t[2]), 3000);
        }
        // Only two of the three tries reach the backend, which shows one is rejected before any
        // request.
        assertEquals(2, log.toString().split("\\[backend\\] changePassword", -1).length - 1);
        // Leaving settings for the monitor makes the next settings visit ask for the admin code
        // again.
        host.view("ll_monitor").performClick();
        await(() -> host.view("ll_m_nobunding") != null, 3000);
        settingsLogin("123456");
        // The old code is now rejected, and the changed code is accepted below.
        await(() -> host.text("tv_login_message").equals("密码错误"), 3000);
        ((EditText) host.view("et_verification")).setText("654321");
        await(() -> host.view("ll_seting_login").getVisibility() == View.GONE, 3000);
    }
}
