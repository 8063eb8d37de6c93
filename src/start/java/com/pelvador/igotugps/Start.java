package com.pelvador.igotugps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import playservices.PlayServicesStandIn;
import standin.StandInDevice;
import standin.StandInGw1;
import standin.StandInTracker;

/**
 * The start: runs the app under Robolectric, its host here, doing the host's part and no more.
 * Robolectric's startService creates no service and its bindService connects to nothing, so this
 * creates the services that the manifest declares (the real IGotUService) and registers their
 * binders, as Android would; it puts the stand-in devices in place, starts the launcher activity
 * (MainActivity), lets it run, prints the screen that shows and writes a screenshot.
 * Options (system properties): start.device=MODEL[@MAC],... stores devices (GT120B, GT600B, G2S,
 * G6S or GW1) before the start, so the home screen opens instead of the no-devices screen;
 * start.adverts=MODEL,... names the stand-ins that advertise; start.seconds (5) how long the app
 * runs; start.png (target/start.png) the screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    /** The services that the host created, by class name. */
    public static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    @Test
    public void start() throws Exception {
        storeDevice(RuntimeEnvironment.getApplication(), System.getProperty("start.device", ""));
        advertise(System.getProperty("start.adverts", ""));
        AppCompatActivity activity = launch().get();
        // the app's own timers (the home list's refresh) run in real time: that time passes too
        for (long t = Long.getLong("start.seconds", 5L) * 1000; t > 0; t -= 100) {
            Thread.sleep(100);
            run(100);
        }
        System.out.println("screen: " + screen(activity));
        System.out.println("service: " + shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size() + " bound");
        File png = new File(System.getProperty("start.png", "target/start.png"));
        screenshot(activity.getWindow().getDecorView(), png);
        System.out.println("screenshot: " + png.getAbsolutePath());
        end();
    }

    /**
     * Creates each service of the manifest and registers its binder, starts the launcher activity
     * and hands the services the start requests it sent.
     */
    public static ActivityController<AppCompatActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh process holds none of the singletons that an earlier launch in this JVM left.
        Class.forName("device.store.DeviceRepository2").getField("instance").set(null, null);
        Class.forName("sdk.App").getField("initialized").setBoolean(null, false);
        // Nor the state an earlier scan left in the shared BLE manager: it is the adapter's again.
        Object ble = Class.forName("app.state.BleManagerHolder").getField("manager").get(null);
        ble.getClass().getField("state").set(ble, ble.getClass().getMethod("queryState").invoke(ble));
        services.clear();
        // Android's unbindService does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Intent intent = new Intent().setClassName(app, info.name);
            ServiceController<? extends Service> service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, info.name), service.get().onBind(intent));
            services.put(info.name, service);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<AppCompatActivity> activity = (ActivityController) Robolectric.buildActivity(type, launcher).setup();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            services.get(started.getComponent().getClassName()).withIntent(started).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The process ends: its services are destroyed. */
    public static void end() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    /**
     * Stores the devices of the list (MODEL[@MAC],...) in the app's device list, as the scan wizard
     * leaves them.
     */
    public static void storeDevice(Context context, String spec) throws Exception {
        JSONArray list = new JSONArray();
        for (String one : spec.split(",")) {
            if (one.isEmpty()) {
                continue;
            }
            String[] parts = one.split("@");
            GtModel model = GtModel.fromName(parts[0]);
            String mac = parts.length > 1 ? parts[1] : "00:11:22:33:44:55";
            list.put(new JSONObject().put("deviceType", model.code)
                    .put("uniqueID", String.format(Locale.US, "%04d-%012X", model.code, Long.parseLong(mac.replace(":", ""), 16)))
                    .put("address", mac).put("battery", "").put("storage", ""));
        }
        if (list.length() == 0) {
            return;
        }
        // device/store/DeviceRepository's list: preferences file, key and format.
        context.getSharedPreferences("com.mobileactoin.igotugps", 0).edit()
                .putString("KEY_GT_DEVICE", new JSONObject().put("list", list).toString()).commit();
    }

    /**
     * Puts the stand-ins of stubs/test/java in place: Bluetooth on, Google Play services, and a
     * stand-in device advertising for each MODEL[@MAC] of the list (GW1 or a tracker model); returns
     * the stand-ins.
     */
    public static List<StandInDevice> advertise(String models) {
        Application app = RuntimeEnvironment.getApplication();
        StandInDevice.enableBluetooth(app);
        PlayServicesStandIn.install(app);
        List<StandInDevice> devices = new ArrayList<>();
        int n = 0;
        for (String spec : models.split(",")) {
            if (spec.isEmpty()) {
                continue;
            }
            String[] parts = spec.split("@");
            String mac = parts.length > 1 ? parts[1] : String.format(Locale.US, "00:18:8C:00:00:%02X", ++n);
            if ("GW1".equals(parts[0])) {
                devices.add(StandInGw1.install(app, mac));
            } else {
                devices.add(StandInTracker.install(app, parts[0], mac));
            }
            System.out.println("stand-in: " + parts[0] + " at " + mac);
        }
        return devices;
    }

    /** Lets the app run: the main looper for the given time, the other loopers till idle. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The current destination of the NavHost, the fragment showing it and the title. */
    public static String screen(AppCompatActivity activity) {
        NavDestination destination = Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        return activity.getResources().getResourceEntryName(destination.getId())
                + " (" + fragment.getClass().getSimpleName() + "), title \"" + activity.getSupportActionBar().getTitle() + "\"";
    }

    public static void screenshot(View view, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
