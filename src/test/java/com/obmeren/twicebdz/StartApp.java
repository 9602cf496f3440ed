package com.obmeren.twicebdz;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way a launcher does, with Robolectric as the host: finds the screen's launcher
 * entry in the manifest (Audio378327, or the one -Dscreen names), starts it, runs the services it
 * starts and prints what it shows. Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        ScreenHost.hostServices(host);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageName() + "." + System.getProperty("screen", "Audio378327");
        ResolveInfo entry = null;
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(name)) {
                entry = info;
            }
        }
        launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        host.run();
        System.out.println("== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            TextView description = list.getChildAt(i).findViewById(R.id.description);
            System.out.println((i + 1) + ". " + title.getText() + (description.getText().length() > 0 ? " - " + description.getText() : ""));
        }
        System.out.println(((TextView) activity.findViewById(R.id.track_title)).getText());
    }
}
