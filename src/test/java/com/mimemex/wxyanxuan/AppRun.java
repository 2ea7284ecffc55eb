package com.mimemex.wxyanxuan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnoria.nativebridge.AlnoRiaHostActivity;

import io.dcloud.feature.sdk.DCUniMPActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part of a run under Robolectric: runs the main looper, creates the app's
 * activities and services that were asked for, destroys those that finish or stop, and hands an
 * activity's result back to the activity that asked for it. Screens outside the app (settings,
 * screen capture) are kept in outside for the caller to answer.
 */
public final class AppRun {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> outside = new ArrayList<>();
    private final List<ActivityController<Activity>> activities = new ArrayList<>();
    private final Map<Activity, Object[]> resultTargets = new HashMap<>();
    private final Map<String, ServiceController<Service>> services = new LinkedHashMap<>();
    private int startId;

    /** Starts the app from its launcher and runs it until the mini program has opened. */
    public DCUniMPActivity launch() {
        app.startActivity(new Intent(app, AlnoRiaHostActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return await(DCUniMPActivity.class);
    }

    /** Runs for up to 30 s until an activity of the type is open, and returns it (or null). */
    public <T extends Activity> T await(Class<T> type) {
        for (int step = 0; step < 600 && top(type) == null; step++) run(50);
        return top(type);
    }

    /** Runs the main looper through the given time, doing Android's part every 10 ms. */
    public void run(long millis) {
        for (long elapsed = 0; elapsed < millis; elapsed += 10) {
            step();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        step();
    }

    @SuppressWarnings("unchecked")
    private void step() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException error) {
            throw new IllegalStateException(error);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<Service>) load(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            ServiceController<Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        services.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            Activity top = top(Activity.class);
            ShadowActivity.IntentForResult request = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
            startActivity(intent, request != null && request.requestCode >= 0 ? new Object[]{top, request.requestCode} : null);
        }
        for (ActivityController<Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            if (!activity.isFinishing()) continue;
            activities.remove(controller);
            controller.pause().stop().destroy();
            Object[] target = resultTargets.remove(activity);
            if (target != null) {
                shadowOf((Activity) target[0]).callOnActivityResult((Integer) target[1], shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent, Object[] resultTarget) {
        Class<?> type = intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())
                ? load(intent.getComponent().getClassName()) : null;
        if (type == null) {
            outside.add(intent);
            return;
        }
        ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) type, intent);
        activities.add(controller);
        if (resultTarget != null) resultTargets.put(controller.get(), resultTarget);
        controller.setup();
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * The user's answer to the activity's pending permission request: grants or denies the
     * permissions and hands the result back the way Android does, which also lets the activity
     * ask again (a request made while another is unanswered is cancelled).
     */
    public void answerPermissions(Activity activity, int requestCode, boolean granted, String... permissions) {
        if (granted) shadowOf(app).grantPermissions(permissions);
        else shadowOf(app).denyPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        outside.removeIf(intent -> PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(Intent.class, data));
        run(100);
    }

    /** The newest open activity of the type, or null. */
    public <T extends Activity> T top(Class<T> type) {
        for (int index = activities.size() - 1; index >= 0; index--) {
            Activity activity = activities.get(index).get();
            if (type.isInstance(activity) && !activity.isFinishing()) return type.cast(activity);
        }
        return null;
    }

    /** The running service of the type, or null. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    /** The texts a screen shows, in order, joined by " / ". */
    public static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" / ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), texts);
        }
    }
}
