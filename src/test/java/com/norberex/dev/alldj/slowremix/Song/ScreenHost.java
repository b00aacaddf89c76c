package com.norberex.dev.alldj.slowremix.Song;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * README's start command: starts each launcher entry of the manifest (or the screen that -Dscreen=
 * names) under Robolectric with the stand-in server on 8089, runs the services it binds and starts
 * as Android would (ShadowMediaPlayer plays every address as a 2 s track), prints its title, rows,
 * controls and menu, and saves target/&lt;screen&gt;.png. The screens' tests reuse start, runServices and finish.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenHost {
    private static final int[] CONTROLS = {R.id.track_title, R.id.time_current, R.id.time_total, R.id.seekbar,
            R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
    private final Application app = RuntimeEnvironment.getApplication();
    /** The services the screen binds and starts, by class name. */
    final Map<String, Service> services = new HashMap<>();
    private final List<Intent.FilterComparison> binds = new ArrayList<>();

    @Test
    public void showScreens() throws Exception {
        StubServer server = new StubServer(8089, new File("src/main/assets/audio"));
        server.start();
        try {
            String wanted = System.getProperty("screen");
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            int shown = 0;
            for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
                if (wanted == null || entry.activityInfo.name.endsWith("." + wanted)) {
                    ActivityController<? extends Activity> controller = start(new Intent(launcher).setClassName(app, entry.activityInfo.name));
                    show(controller.get());
                    finish(controller);
                    shown++;
                }
            }
            assertTrue("no launcher entry " + wanted, shown > 0);
        } finally {
            server.stop();
        }
    }

    /** Starts the screen from its launcher intent and runs what it starts until its list shows. */
    ActivityController<? extends Activity> start(Intent launch) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        bindable(AudioService.class, new Intent("com.norberex.dev.alldj.slowremix.Song.audio.action.START"));
        bindable(AudioCacheService.class, new Intent());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launch).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        runServices(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return controller;
    }

    /** Ends the screen and its services, so that no receiver of theirs outlives the test. */
    void finish(ActivityController<? extends Activity> controller) {
        controller.pause().stop().destroy();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    private void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + ": " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            System.out.println("row " + i + (holder.itemView.isActivated() ? " (current): " : ": ")
                    + ((TextView) holder.itemView.findViewById(R.id.row_title)).getText() + " | "
                    + ((TextView) holder.itemView.findViewById(R.id.row_description)).getText());
        }
        for (int id : CONTROLS) {
            View view = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + (view.isShown() ? "shown" : "hidden")
                    + (view.isEnabled() ? "" : ", disabled") + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
                    + (view instanceof SeekBar ? " " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax() : ""));
        }
        Menu menu = find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i).getTitle().toString());
        }
        System.out.println("menu: " + String.join(", ", items));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(name + " shows no title, rows, controls or menu", activity.getTitle().length() > 0
                && list.getChildCount() > 0 && activity.findViewById(R.id.music_controls).isShown() && menu.size() > 0);
    }

    /** Creates the service, so that the screen's bindService with this intent connects to it. */
    private void bindable(Class<? extends Service> cls, Intent intent) {
        Service service = Robolectric.buildService(cls).create().get();
        services.put(cls.getName(), service);
        ComponentName component = new ComponentName(app, cls);
        binds.add(new Intent.FilterComparison(intent.setComponent(component)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
    }

    /** Hands each started service its intent, as Android would, until ready and nothing more starts for a while. */
    void runServices(BooleanSupplier ready) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 25 && System.currentTimeMillis() < end; quiet = ready.getAsBoolean() ? quiet + 1 : 0) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!binds.contains(new Intent.FilterComparison(intent))) { // Robolectric lists bound intents too
                    if (!services.containsKey(name)) {
                        services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                    }
                    services.get(name).onStartCommand(intent, 0, 1);
                    quiet = -1;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static <T extends View> T find(View view, Class<T> type) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount() && !type.isInstance(view); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }
}
