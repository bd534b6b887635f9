/*
 * Stand-in for the Android device and the user's browser: starts the stand-in server in this
 * process, launches the app's launcher activity under Robolectric as Android does, runs its main
 * looper and background work, starts the activities the app asks for (a browser's VIEW of a web
 * page is only printed) and prints what the screen shows: the texts of the visible views, any
 * dialog, and each started activity. Run it with: bash stubs/start
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellatro.tapp.activity.CardListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static final long WAIT_MS = 20000;

    /** Starts the stand-in server and the launcher activity, as a tap on the app's icon does. */
    public static CardListActivity launch() throws Exception {
        StandInServer.start();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), CardListActivity.class.getName());
        return Robolectric.buildActivity(CardListActivity.class, intent).setup().get();
    }

    /** Runs the main looper, letting background work go on, until done holds or the wait ends. */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The next activity the app starts, waited for; null if none comes. */
    public static Intent nextStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static final List<Dialog> printed = new ArrayList<>();

    /** The texts of the visible views of the activity and of each dialog shown since the last call, one a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        if (activity != null) {
            out.append("[").append(activity.getClass().getSimpleName()).append(activity.isFinishing() ? ", finishing" : "").append("]\n");
            texts(activity.getWindow().getDecorView(), out);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (!printed.contains(dialog)) {
                printed.add(dialog);
                out.append(dialog.isShowing() ? "[dialog]\n" : "[dialog, closed]\n");
                texts(dialog.getWindow().getDecorView(), out);
            }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The start: the app from its launcher icon, followed through the activities it starts. */
    @Test
    public void start() throws Exception {
        Activity current = launch();
        System.out.println("started " + current.getClass().getName());
        System.out.print(screen(current));
        Intent started;
        while ((started = nextStarted()) != null) {
            System.out.println("app starts: " + started);
            if (started.getComponent() == null) {
                System.out.println("the browser would open: " + started.getDataString());
                break;
            }
            current = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            System.out.print(screen(current));
        }
    }
}
