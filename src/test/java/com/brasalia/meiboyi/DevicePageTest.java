/*
 * Drives the device list screen and the add, edit, long-press and settings screens from a real app
 * start, while the cameras fixture plays the cameras. Each test registers cameras by dashed P2P
 * id, calls start() and waits until every one is listed with state 1. It then clicks rows, menus
 * and dialogs and checks toasts, saved settings and each camera's own record of logins, commands,
 * LED and password. Helpers turn a dashed id into the data center's model by dropping dashes, and
 * into a row position through DeviceFragment.mDevList. Row lookups therefore rely on that list
 * being in the adapter's order.
 */
package com.brasalia.meiboyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brasalia.meiboyi.DataCenter.LuCameraModel;
import com.brasalia.meiboyi.DataCenter.LuPPCSDataCenter;
import com.brasalia.meiboyi.activity.MainActivity;
import com.brasalia.meiboyi.activity.VideoActivity;
import com.brasalia.meiboyi.activity.add.ManualActivity;
import com.brasalia.meiboyi.activity.add.MenuActivity;
import com.brasalia.meiboyi.activity.settings.AccPwdActivity;
import com.brasalia.meiboyi.activity.settings.SettingsActivity;
import com.brasalia.meiboyi.fragment.DeviceFragment;
import com.brasalia.meiboyi.util.LuDefaultSetting;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The device page and the add, edit and settings screens, from the app's own start. */
public class DevicePageTest extends AppTestBase {
    /**
     * Dashed P2P ids; the app keys its models by the same id with the dashes removed, so A is
     * known there as ABCD000001AAAAA.
     */
    private static final String A = "ABCD-000001-AAAAA", B = "ABCD-000002-BBBBB", C = "ABCD-000003-CCCCC";
    /**
     * The same singleton the screens use, so models and states read here are the app's own.
     */
    private final LuPPCSDataCenter dataCenter = LuPPCSDataCenter.getInstance();
    private MainActivity app;
    /**
     * Set by start(); every helper that reads rows needs start() to have run first.
     */
    private ListView list;

    /** Starts the app with these stand-in cameras (password 123456) and waits until it lists them online. */
    private void start(String... p2pIds) {
        // Cameras are registered before startApp, so they exist from the app's first connect
        // attempts.
        for (String p2pId : p2pIds) {
            cameras.addCamera(p2pId, "123456");
        }
        app = startApp();
        list = app.findViewById(R.id.device_lv);
        // Both parts are needed: a listed camera may still be connecting, and an online camera may
        // not yet be in the adapter. With no ids, as in start(), allMatch on an empty stream is
        // true and any count is at least 0, so the wait ends at once.
        waitFor("cameras online", () -> list.getCount() >= p2pIds.length
                && Arrays.stream(p2pIds).allMatch(p2pId -> state(p2pId) == 1));
    }

    private LuCameraModel cam(String p2pId) {
        // Null when the app has no model for the id, as after a delete.
        return dataCenter.camModelForDevID(p2pId.replace("-", ""));
    }

    private int state(String p2pId) {
        // -1 marks a missing model, apart from 0 offline, 1 online and 2, the refused-password
        // state the tests below wait for.
        return cam(p2pId) == null ? -1 : cam(p2pId).state();
    }

    private void offline(String p2pId) {
        cameras.camera(p2pId).setOnline(false);
        // Waits on the app's view of the camera, not just the camera's flag, so later steps see
        // state 0.
        waitFor("offline", () -> state(p2pId) == 0);
    }

    /** The camera drops and the app's session gives up (tryConnectDevice tries once); then the camera is back. */
    private void stranded(String p2pId) throws InterruptedException {
        // Order matters: the app must already see the camera offline so the one connect try fails.
        // The 1.5 s sleep lets that try run out before the camera returns. Bringing it back sooner
        // could let the try succeed, and the later reconnect steps would then prove nothing.
        offline(p2pId);
        dataCenter.tryConnectDevice(cam(p2pId).devId, "123456");
        Thread.sleep(1500);
        cameras.camera(p2pId).setOnline(true);
    }

    private int logins(String p2pId) {
        return cameras.camera(p2pId).loginCount();
    }

    private int pos(String p2pId) {
        // Index in the fragment's static list; -1 if the model has been removed.
        return DeviceFragment.mDevList.indexOf(cam(p2pId));
    }

    private View row(String p2pId) {
        // Builds a fresh row from the adapter instead of reading a ListView child, so it works
        // whether or not the row is laid out.
        return list.getAdapter().getView(pos(p2pId), null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static View dialog() {
        // The most recent dialog anywhere, so callers read it straight after the action that opens
        // it.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        // idle() runs the main-looper work the click posts, so toasts, dialogs and started screens
        // exist when this returns.
        idle();
    }

    private static void click(Activity screen, int id) {
        click(screen.getWindow().getDecorView(), id);
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private View longPress(String p2pId) {
        // Calls the long-click listener directly with a null view; only the position picks the
        // camera.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos(p2pId), 0);
        idle();
        return dialog();
    }

    private void tap(String p2pId) {
        list.performItemClick(null, pos(p2pId), 0);
        idle();
    }

    @Test
    public void listShowsUsbThenOnlineThenOfflineWithNameStateAndPicture() throws Exception {
        start(A, B);
        // Gives B an 8x8 PNG preview; A gets none, and the null drawable on the offline row relies
        // on that.
        try (FileOutputStream out = new FileOutputStream(cam(B).previewPath)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        plugUsbCamera(true);
        offline(A);
        // USB camera first, then online, then offline: B comes before A only because A went
        // offline, though A was registered first.
        waitFor("USB, online, offline", () -> DeviceFragment.mDevList.equals(
                Arrays.asList(dataCenter.mUSBCamModel, cam(B), cam(A))));
        View online = row(B), offline = row(A);
        // With no alias given, the row shows the dashless id.
        assertEquals(B.replace("-", ""), text(online, R.id.device_name_tv));
        assertEquals(app.getString(R.string.camera_state_online), text(online, R.id.device_state_tv));
        assertEquals(app.getString(R.string.camera_state_offline), text(offline, R.id.device_state_tv));
        assertNotNull(((ImageView) online.findViewById(R.id.device_preview_iv)).getDrawable());
        assertNull(((ImageView) offline.findViewById(R.id.device_preview_iv)).getDrawable());
    }

    @Test
    public void pullToRefreshReconnectsSaysSoThenSearchesTheLan() throws Exception {
        start(A);
        stranded(A);
        // C is added only after the start-up search has ended, so it can only be found by the
        // search the refresh starts.
        searchOver();
        cameras.addCamera(C, "123456");
        SwipeRefreshLayout refresh = app.findViewById(R.id.swipe_refresh_layout);
        // Calls the private listener field by reflection, the same call a pull gesture ends in,
        // without simulating the gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertEquals(app.getString(R.string.device_refresh), toast());
        waitFor("reconnected", () -> state(A) == 1);
        // The reconnect comes first; C is still unknown, so the LAN search has not yet run.
        assertNull(cam(C));
        // Moving the main looper on 2 seconds is what lets the search follow the reconnect.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("found by the search", () -> state(C) == 1 && list.getCount() == 2);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void addByIdFromTheTitleBarRefusesAnEmptyId() {
        start();
        // pw5 differs from the default 123456, so the connect succeeds only if the typed password
        // is the one used.
        cameras.addCamera(C, "pw5");
        click(app, R.id.title_right_iv);
        MenuActivity menu = nextScreen(app, MenuActivity.class);
        click(menu, R.id.add_id_btn);
        ManualActivity manual = nextScreen(menu, ManualActivity.class);
        click(manual, R.id.save_btn);
        assertEquals(app.getString(R.string.manual_id_empty), toast());
        assertFalse(manual.isFinishing());
        type(manual, R.id.id_et, C);
        type(manual, R.id.pwd_et, "pw5");
        type(manual, R.id.name_et, "Garage");
        click(manual, R.id.save_btn);
        assertEquals(Activity.RESULT_OK, shadowOf(manual).getResultCode());
        waitFor("connected", () -> state(C) == 1 && list.getCount() == 1);
        assertEquals("Garage", text(row(C), R.id.device_name_tv));
        // The saved settings hold the typed password, not the default.
        assertEquals("pw5", LuDefaultSetting.getDeviceInfo(app).get(0).camPwd);
    }

    @Test
    public void lanModeFillsTheIdOfANewCamera() {
        start(A);
        searchOver();
        // C appears only after the start-up search, so the id that fills in must come from a
        // search the manual screen starts itself.
        cameras.addCamera(C, "123456");
        click(app, R.id.title_right2_iv);
        ManualActivity manual = nextScreen(app, ManualActivity.class);
        assertFalse(ManualActivity.autoStartLanActivity);
        // The field receives the dashless id.
        waitFor("id filled", () -> text(manual.getWindow().getDecorView(), R.id.id_et).equals(C.replace("-", "")));
    }

    @Test
    public void tapOpensVideoReconnectsOrAsksForThePassword() throws Exception {
        // start() registers only A and B; C is found by the app, tried with a password other than
        // secret and refused, giving state 2.
        cameras.addCamera(C, "secret");
        start(A, B);
        waitFor("wrong password", () -> state(C) == 2);
        tap(A);
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // An online row opens the video screen and passes the dashed id as devid.
        assertEquals(A, video.getStringExtra("devid"));

        stranded(B);
        // A stranded offline row reconnects on tap instead of opening video.
        tap(B);
        waitFor("reconnected", () -> state(B) == 1);

        // A refused row asks for the password: OK stores it on the model and reconnects, and no
        // screen is started.
        tap(C);
        ((TextView) dialog().findViewById(R.id.password_et)).setText("secret");
        click(dialog(), R.id.ok_btn);
        assertEquals("secret", cam(C).camPwd);
        waitFor("online with the new password", () -> state(C) == 1);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void longPressMenuDeletesModifiesReconnectsOpensSettingsAndShowsQr() throws Exception {
        start(A, B);
        offline(B);
        // An offline camera's menu hides the settings entry.
        assertEquals(View.GONE, longPress(B).findViewById(R.id.settings_btn).getVisibility());
        View menu = longPress(A);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.settings_btn).getVisibility());
        click(menu, R.id.settings_btn);
        assertEquals(cam(A).devId, nextScreen(app, SettingsActivity.class).getIntent().getStringExtra("devid"));
        // Each longPress opens a fresh menu; clicking an entry makes dialog() return the next
        // dialog, here the QR one.
        click(longPress(A), R.id.qr_btn);
        assertEquals(cam(A).devId, text(dialog(), R.id.id_tv));
        assertNotNull(((ImageView) dialog().findViewById(R.id.qr_iv)).getDrawable());
        click(longPress(A), R.id.modify_btn);
        // The edit screen is started for result with request code 1; Robolectric does not launch
        // it, so the test builds it from that intent.
        ShadowActivity.IntentForResult edit = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(1, edit.requestCode);
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, edit.intent).setup().get();
        type(manual, R.id.name_et, "Porch");
        click(manual, R.id.save_btn);
        assertEquals("Porch", text(row(A), R.id.device_name_tv));
        stranded(A);
        // The menu's reconnect recovers the stranded session.
        click(longPress(A), R.id.reconnect_btn);
        waitFor("reconnected", () -> state(A) == 1);

        // Deleting offline B removes its row, its model and its saved entry, leaving only A.
        click(longPress(B), R.id.delete_btn);
        assertEquals(1, list.getCount());
        assertNull(cam(B));
        assertEquals(1, LuDefaultSetting.getDeviceInfo(app).size());
    }

    @Test
    public void settingsRenameRebootResetAndPasswordChange() throws Exception {
        start(A);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("devid", cam(A).devId)).setup().get();
        // A blank name makes the row fall back to the devId.
        type(settings, R.id.name_et, " ");
        click(settings, R.id.rename_btn);
        assertEquals(cam(A).devId, text(row(A), R.id.device_name_tv));

        // Login count before the reboot; a higher count proves a fresh login, not a state that
        // never dropped.
        int logins = logins(A);
        click(settings, R.id.reboot_btn);
        waitFor("back after reboot", () -> logins(A) > logins && state(A) == 1);

        // The LED is switched on through the data center so the reset has something to undo.
        dataCenter.sendUserData(new JSONObject("{\"cmd\":\"SetLed\",\"ledstatus\":1}"), cam(A).devId);
        waitFor("led on", () -> cameras.camera(A).led() == 1);
        click(settings, R.id.reset_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("defaults", () -> cameras.camera(A).led() == 0);

        click(settings, R.id.pwd_btn);
        AccPwdActivity pwd = nextScreen(settings, AccPwdActivity.class);
        // Each row is old password, new, repeat, and the name of the string the toast must show.
        // The first three must leave the camera at 123456, which the top of the loop checks.
        String[][] tries = {{"123456", "", "", "acc_pwd_empty"}, {"123456", "n1", "n2", "acc_pwd_mismatch"},
                {"bad", "n1", "n1", "acc_pwd_wrong_old"}, {"123456", "n1", "n1", "global_operation_succeed"}};
        for (String[] t : tries) {
            assertEquals("123456", cameras.camera(A).password());
            type(pwd, R.id.old_pwd_et, t[0]);
            type(pwd, R.id.new_pwd_et, t[1]);
            type(pwd, R.id.new_pwd2_et, t[2]);
            // Cleared so a matching toast left over from the previous try cannot satisfy the wait.
            ShadowToast.reset();
            click(pwd, R.id.ok_btn);
            // Looks the expected text up by resource name, for example acc_pwd_mismatch.
            String want = app.getString(app.getResources().getIdentifier(t[3], "string", app.getPackageName()));
            waitFor(t[3], () -> want.equals(toast()));
        }
        assertEquals("n1", cameras.camera(A).password());
        assertEquals("n1", LuDefaultSetting.getDeviceInfo(app).get(0).camPwd);
        // The rising login count proves a new session logged in with n1.
        int before = logins(A);
        offline(A);
        cameras.camera(A).setOnline(true);
        waitFor("online with the new password", () -> logins(A) > before && state(A) == 1);
    }

    @Test
    public void rowTimeSyncsAndSettingsOpensOnlyWhenOnline() {
        start(A, B);
        offline(B);
        // The success toast comes at once; TimeFlag reaches the camera afterwards, hence the wait.
        click(row(A), R.id.setting_time_rl);
        assertEquals(app.getString(R.string.global_operation_succeed), toast());
        waitFor("TimeFlag", () -> cameras.camera(A).receivedCommands().contains("TimeFlag"));
        click(row(A), R.id.setting_rl);
        assertEquals(cam(A).devId, nextScreen(app, SettingsActivity.class).getIntent().getStringExtra("devid"));
        // For an offline row: a tip toast and no screen started.
        click(row(B), R.id.setting_rl);
        assertEquals(app.getString(R.string.device_offline_tip), toast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
