package com.obmeren.twicebdz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens an audio screen the way the launcher does and works it as a user would, with Robolectric
 * as the host: a {@link ServiceHost} runs what the screen starts and {@link ScreenHost} the
 * services it binds. Every action runs the app until it is idle again (services, AsyncTasks, local
 * broadcasts), so a test reads the outcome right after it. For the screens built on audio_main,
 * music_controls, the row ids title/description and audio_list_options_menu, shown on a display
 * tall enough for every row. While a driver is open, requests to any host but 127.0.0.1 fail at
 * once (a local proxy refuses them), so a test never reaches an outside address. Call
 * {@link #close()} after the test.
 */
final class ScreenDriver<A extends Activity> {
    final ServiceHost host = new ServiceHost();
    final Application app = RuntimeEnvironment.getApplication();
    private final Class<A> screenClass;
    private final LocalServer refuser;
    private final ProxySelector proxySelector = ProxySelector.getDefault();
    private ActivityController<A> controller;
    /** The open screen. */
    A screen;

    ScreenDriver(Class<A> screenClass) throws IOException {
        this.screenClass = screenClass;
        freshBroadcasts();
        ScreenHost.hostServices(host);
        refuser = new LocalServer();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, refuser.http.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Starts a new instance of the screen from its launcher entry and runs the app until idle. */
    A open() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(screenClass.getName())) {
                launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (launcher.getComponent() == null) {
            throw new AssertionError(screenClass.getName() + " is no launcher entry");
        }
        RuntimeEnvironment.setQualifiers("h2000dp");
        controller = Robolectric.buildActivity(screenClass, launcher).setup();
        screen = controller.get();
        run();
        return screen;
    }

    /** Closes the open screen as leaving it does (pause, stop, destroy). */
    void finish() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
            run();
        }
    }

    void close() throws Exception {
        finish();
        ProxySelector.setDefault(proxySelector);
        refuser.stop();
        // The audio cache's maps are static too: the next test starts without this one's.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        freshBroadcasts();
    }

    /**
     * LocalBroadcastManager is a static of the support library, which Robolectric doesn't reset: a
     * fresh one keeps the receivers of one test's screens and services (which stay alive) from
     * hearing another test's broadcasts.
     */
    private static void freshBroadcasts() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Runs the app until it is idle. */
    void run() throws Exception {
        host.run();
    }

    /** The bound AudioService. */
    AudioService service() {
        return host.bind(AudioService.class);
    }

    /** The titles the list's rows show, top to bottom. */
    List<String> rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void tapRow(int position) throws Exception {
        row(position).performClick();
        run();
    }

    /** Clicks the view with this id (play, pause, stop, prev, next, indicator_shuffle, …). */
    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    /** The text of the TextView with this id. */
    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The options menu as the toolbar holds it, prepared as before it opens. */
    Menu optionsMenu() {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Picks the options menu item (or submenu item) with this id. */
    void menu(int id) throws Exception {
        MenuItem item = optionsMenu().findItem(id);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item != null ? item : new RoboMenuItem(id));
        run();
    }

    /** The context menu of the row at position, as a long press builds it. */
    Menu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The context menu item of this group for the row at position, as the screens add them. */
    static MenuItem contextMenuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** Picks the context menu item of this group for the row at position. */
    void contextItem(int group, int position) throws Exception {
        screen.onContextItemSelected(contextMenuItem(group, position));
        run();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE, …) of the latest dialog. */
    void clickDialogButton(int which) throws Exception {
        Dialog dialog = dialog();
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which)).performClick();
        run();
    }

    /**
     * Robolectric's showDialog(id) prepares a managed dialog only when it creates it, Android on
     * every show: after this the next showDialog(id) prepares it again, as on a device.
     */
    void forgetDialog(int id) {
        screen.removeDialog(id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The oldest activity the screen started and no test took yet (share, …), or null. */
    Intent startedActivity() {
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Records the local broadcasts of these actions (category DEFAULT, as the app sends them). */
    List<Intent> listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
