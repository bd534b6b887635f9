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
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ellatro.tapp.activity.CardListActivity;
import com.ellatro.tapp.models.CardRegistry;
import com.tapp.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static final long WAIT_MS = 20000;

    /** Starts the stand-in server and the launcher activity, as a tap on the app's icon does in a new process. */
    public static CardListActivity launch() throws Exception {
        StandInServer.start();
        // a new process: no activity and nothing the app keeps in memory
        live.clear();
        CardRegistry.setPin(null);
        CardRegistry.setEmuSession(null);
        CardRegistry.setAutoRefresh(true);
        while (CardRegistry.getCards().size() > 0)
            CardRegistry.removeCard(CardRegistry.getCards().get(0).getCardId());
        // The device's id, which the app sends with its card requests.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c1a9e7b2d4c60");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), CardListActivity.class.getName());
        return (CardListActivity) deliver(intent);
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

    private static final List<ActivityController<? extends Activity>> live = new ArrayList<>();

    /** Hands an intent to its activity as Android does: to the live one of a single-top or single-task activity, else to a new one. */
    public static Activity deliver(Intent intent) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        if (intent.getComponent() == null) {
            ResolveInfo info = pm.resolveActivity(intent, 0);
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        if (pm.getActivityInfo(intent.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_MULTIPLE)
            for (ActivityController<? extends Activity> controller : live)
                if (controller.get().getClass().getName().equals(intent.getComponent().getClassName()) && !controller.get().isFinishing()) {
                    controller.newIntent(intent);
                    return controller.get();
                }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        live.add(controller);
        return controller.get();
    }

    /** The user's part in the browser: the authorize page's form sent with the user and password; the result is the intent the browser opens for the callback. */
    public static Intent signIn(Intent browser, String user, String password) throws Exception {
        String token = browser.getData().getQueryParameter("oauth_token");
        HttpURLConnection post = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(("oauth_token=" + URLEncoder.encode(token, "UTF-8") + "&user=" + URLEncoder.encode(user, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        String location = post.getHeaderField("Location");
        return location == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** The showing dialog that asks for a PIN, or null. */
    public static Dialog pinDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.pin) != null ? dialog : null;
    }

    /** The user types the PIN (and again, where asked) into the dialog and confirms. */
    public static void enterPin(Dialog dialog, String pin, String again) {
        ((EditText) dialog.findViewById(R.id.pin)).setText(pin);
        if (dialog.findViewById(R.id.pinagain) != null)
            ((EditText) dialog.findViewById(R.id.pinagain)).setText(again);
        dialog.findViewById(R.id.positiveButton).performClick();
    }

    /**
     * The start: the app from its launcher icon, followed through the activities it starts. With
     * -Duser=, -Dpassword= and -Dpin=, the host also signs in on the authorize page and enters the PIN.
     */
    @Test
    public void start() throws Exception {
        String user = System.getProperty("user"), password = System.getProperty("password"), pin = System.getProperty("pin");
        Activity current = launch();
        System.out.println("started " + current.getClass().getName());
        System.out.print(screen(current));
        Intent[] started = new Intent[1];
        while (runUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                || (pin != null && pinDialog() != null))) {
            Intent intent = started[0];
            if (intent == null) {
                System.out.println("the user enters the PIN " + pin);
                enterPin(pinDialog(), pin, pin);
                runUntil(() -> pinDialog() == null);
                continue;
            }
            System.out.println("app starts: " + intent);
            if (intent.getComponent() == null && intent.getData() != null && intent.getData().getScheme().equals("https")) {
                System.out.println("the browser opens: " + intent.getDataString());
                if (user == null || (intent = signIn(intent, user, password)) == null)
                    break;
                System.out.println("signed in as " + user + "; the browser opens " + intent.getDataString());
            }
            current = deliver(intent);
            System.out.print(screen(current));
        }
        System.out.print(screen(current));
    }
}
