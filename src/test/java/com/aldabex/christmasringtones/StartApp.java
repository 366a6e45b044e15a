/*
 * Resolves the app's launcher activity from the manifest, starts it, and lets two seconds pass
 * while background threads work. It then starts whatever intent the splash launched and prints the
 * title and the visible ringtone names, and saves a PNG of the screen. Nothing is asserted;
 * results go to stdout and target/home.png. NATIVE graphics mode and the fixed screen qualifiers
 * make the drawn bitmap hold real pixels at a fixed size.
 */
package com.aldabex.christmasringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part of a start (README's start command, with the stub data server up): Android's
 * launcher resolution, the clock, and a look at the screen. No app logic.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first launcher match; get(0) throws if the manifest declares none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // The component has to be set, because start() loads the activity class from it.
        launch.setClassName(app, launcher.activityInfo.name);
        System.out.println("application: " + app.getClass().getName() + ", launcher: " + launcher.activityInfo.name);

        Activity splash = start(launch);
        pass(Duration.ofMillis(2000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // If the splash started nothing within the two seconds, next is null and start() fails on
        // getComponent.
        AppCompatActivity home = (AppCompatActivity) start(next);
        pass(Duration.ofMillis(500));

        System.out.println("title: " + ((TextView) home.getSupportActionBar().getCustomView()).getText());
        RecyclerView grid = home.findViewById(R.id.recycler_view);
        View decor = home.getWindow().getDecorView();
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("ringtone: " + ((TextView) grid.getChildAt(i).findViewById(R.id.txt_name)).getText());
        }
        // The decor view already has its laid-out size from the screen qualifiers, so the bitmap
        // matches the screen.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/home.png");
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Loads the class from the component name, and asSubclass rejects any class that is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets time pass on the main thread while the network and image threads do their work. */
    private static void pass(Duration duration) throws InterruptedException {
        // Alternates real 100 ms sleeps with 100 ms of looper time, so results posted by
        // background threads get run; a duration that is not a multiple of 100 rounds up, for
        // example 250 ms gives three steps.
        for (long waited = 0; waited < duration.toMillis(); waited += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
