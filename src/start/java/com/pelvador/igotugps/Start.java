package com.pelvador.igotugps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;
import com.pelvador.service.IGotUService;

import app.device.DeviceInfo;
import device.store.DeviceRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Locale;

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

/**
 * The start: runs the app under Robolectric, its host here, doing the host's part and no more.
 * It creates the real IGotUService and registers its binder for bindService (Robolectric's
 * startService creates no service), puts the stand-in devices in place, starts MainActivity as
 * the launcher would, lets it run, prints the screen that shows and writes a screenshot.
 * Options (system properties): start.device=MODEL[@MAC] stores one device (GT120B, GT600B, G2S,
 * G6S or GW1) before the start, so the home screen opens instead of the no-devices screen;
 * start.adverts=MODEL,... names the stand-ins that advertise; start.seconds (5) how long the app
 * runs; start.png (target/start.png) the screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        storeDevice(context, System.getProperty("start.device", ""));
        advertise(System.getProperty("start.adverts", ""));
        Started started = launch();
        run(Long.getLong("start.seconds", 5L) * 1000);
        MainActivity activity = started.activity.get();
        System.out.println("screen: " + screen(activity));
        System.out.println("service: " + (activity.serviceBound ? "bound" : "not bound"));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        screenshot(activity.getWindow().getDecorView(), png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** The running app: its service and its launcher activity. */
    public static final class Started {
        public final ServiceController<IGotUService> service;
        public final ActivityController<MainActivity> activity;

        Started(ServiceController<IGotUService> service, ActivityController<MainActivity> activity) {
            this.service = service;
            this.activity = activity;
        }
    }

    /** Creates the service and registers its binder as Android would, then starts MainActivity. */
    public static Started launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, IGotUService.class);
        ServiceController<IGotUService> service = Robolectric.buildService(IGotUService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IGotUService.class), service.get().onBind(intent));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // The start request that MainActivity sent reaches the running service.
        if (shadowOf(app).getNextStartedService() != null) {
            service.startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return new Started(service, activity);
    }

    /** Stores one device of the model as the app keeps its device list (DeviceRepository). */
    public static void storeDevice(Context context, String spec) throws Exception {
        if (spec.isEmpty()) {
            return;
        }
        String[] parts = spec.split("@");
        GtModel model = GtModel.fromName(parts[0]);
        String mac = parts.length > 1 ? parts[1] : "00:11:22:33:44:55";
        String uniqueId = String.format(Locale.US, "%04d-%012X", model.code, Long.parseLong(mac.replace(":", ""), 16));
        JSONObject json = new JSONObject().put("deviceType", model.code).put("uniqueID", uniqueId)
                .put("address", mac).put("battery", "").put("storage", "");
        DeviceRepository repository = new DeviceRepository(context);
        repository.addDevice(DeviceInfo.fromJson(json.toString()));
        repository.saveData();
    }

    /** The stand-in devices of stubs/test/java that advertise: joined once the BLE stack is merged. */
    public static void advertise(String models) {
        if (!models.isEmpty()) {
            System.out.println("stand-ins: " + models + " (not in place yet)");
        }
    }

    /** Lets the app run: the main looper for the given time, the other loopers till idle. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && !shadowOf(looper).hasQuit()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The current destination of the NavHost, the fragment showing it and the title. */
    public static String screen(MainActivity activity) {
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
