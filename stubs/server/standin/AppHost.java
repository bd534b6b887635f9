/*
 * Stand-in for the Android device and the user's browser: starts the stand-in server in this
 * process, launches the app's launcher activity under Robolectric as Android does, runs its main
 * looper and background work, starts the activities the app asks for (a browser's VIEW of a web
 * page is only printed), moves them through their lifecycle, and prints what the screen shows:
 * the texts of the visible views, any dialog, and each started activity. Then it takes the user's
 * and the reader's actions, one a line, from its input (see README). Run it with: bash stubs/start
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
import android.nfc.NfcAdapter;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.ellatro.tapp.activity.CardListActivity;
import com.ellatro.virtualcard.ApduService;
import com.ellatro.tapp.models.CardRegistry;
import com.tapp.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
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
        // and NFC, switched on
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), CardListActivity.class.getName());
        return (CardListActivity) deliver(intent);
    }

    /** Runs the main looper, letting background work go on, until done holds or the wait ends. */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        return runUntil(done, WAIT_MS);
    }

    static boolean runUntil(BooleanSupplier done, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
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
        return nextStarted(WAIT_MS);
    }

    static Intent nextStarted(long waitMs) throws InterruptedException {
        Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, waitMs);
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
            out.append("  ").append(((TextView) view).getText())
                    .append(view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " (checked)" : "").append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    private static final List<ActivityController<? extends Activity>> live = new ArrayList<>();

    /**
     * Hands an intent to its activity as Android does: to the live one of a single-task activity,
     * which clears those above it, or of a single-top one on top, else to a new one. The activity
     * on top is paused first and stopped once another is on top; then the finished ones are
     * destroyed.
     */
    public static Activity deliver(Intent intent) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        if (intent.getComponent() == null) {
            ResolveInfo info = pm.resolveActivity(intent, 0);
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        ActivityController<? extends Activity> top = live.isEmpty() ? null : live.get(live.size() - 1), target = null;
        if (top != null)
            top.pause();
        int mode = pm.getActivityInfo(intent.getComponent(), 0).launchMode;
        boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        for (ActivityController<? extends Activity> controller : live)
            if (controller.get().getClass().getName().equals(intent.getComponent().getClassName()) && !controller.get().isFinishing()
                    && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE || singleTop && controller == top))
                target = controller;
        if (target != null) {
            target.newIntent(intent);
            if (target != top)
                target.restart();
            target.resume();
            for (ActivityController<? extends Activity> above : new ArrayList<>(live.subList(live.indexOf(target) + 1, live.size()))) {
                live.remove(above);
                (above == top ? above.stop() : above).destroy();
            }
        } else
            live.add(target = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        if (top != target && live.contains(top))
            top.stop();
        settle();
        return target.get();
    }

    /**
     * Destroys the finished activities, as Android does: a finished one on top is paused, the one
     * beneath it restarted and resumed, then it is stopped; the others are stopped already.
     */
    static void settle() {
        ActivityController<? extends Activity> top = live.get(live.size() - 1);
        if (top.get().isFinishing()) {
            top.pause();
            for (int i = live.size() - 2; i >= 0; i--)
                if (!live.get(i).get().isFinishing()) {
                    live.get(i).restart().resume();
                    break;
                }
            top.stop();
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(live))
            if (controller.get().isFinishing()) {
                live.remove(controller);
                controller.destroy();
            }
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
        act(new BufferedReader(new InputStreamReader(System.in)));
    }

    /** The user's and the reader's actions, one a line, each followed by what the screen shows. */
    static void act(BufferedReader in) throws Exception {
        Reader reader = null;
        for (String line; (line = in.readLine()) != null;) {
            String[] words = line.trim().split(" ", 2);
            String arg = words.length > 1 ? words[1] : "";
            Activity top = top();
            Dialog dialog = null;
            for (Dialog shown : ShadowDialog.getShownDialogs())
                dialog = shown.isShowing() ? shown : dialog;
            View root = dialog != null ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
            switch (words[0]) {
                case "tap": {
                    View view = find(root, arg);
                    if (view == null) {
                        System.out.println("nothing shows " + arg);
                        continue;
                    }
                    View row = view;
                    while (row.getParent() instanceof View && !(row.getParent() instanceof AbsListView))
                        row = (View) row.getParent();
                    if (!view.isClickable() && row.getParent() instanceof AbsListView) {
                        AbsListView list = (AbsListView) row.getParent();
                        int position = list.getPositionForView(row);
                        list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    } else
                        view.performClick();
                    break;
                }
                case "menu": {
                    RoboMenu menu = new RoboMenu(top);
                    top.onCreateOptionsMenu(menu);
                    for (int i = 0; i < menu.size(); i++)
                        if (arg.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
                            top.onOptionsItemSelected(menu.getItem(i));
                            break;
                        }
                    break;
                }
                case "type":
                    for (EditText field : fields(root, new ArrayList<>()))
                        if (field.getText().length() == 0) {
                            field.setText(arg);
                            break;
                        }
                    break;
                case "back":
                    top.onBackPressed();
                    break;
                case "reader":
                    if (reader == null)
                        reader = new Reader();
                    System.out.println("the card answers " + reader.send(arg));
                    break;
                case "leave":
                    if (reader != null)
                        reader.leave();
                    reader = null;
                    break;
                case "push": {
                    // the issuer's side: the text is queued for the card on the push service
                    String[] push = arg.split(" ", 2);
                    System.out.println(PushService.push(StandInServer.start().state, push[0], push.length > 1 ? push[1] : "")
                            ? "the issuer pushes to card " + push[0] : "the push service has no device for card " + push[0]);
                    break;
                }
                case "wait":
                    Thread.sleep(1000L * Integer.parseInt(arg));
                    break;
                default:
                    System.out.println("actions: tap <text>, menu <title>, type <text>, back, reader <hex APDU>, leave, push <card id> <text>, wait <seconds>");
                    continue;
            }
            Intent intent;
            while ((intent = nextStarted(2000)) != null) {
                System.out.println("app starts: " + intent);
                if (intent.getComponent() == null && intent.getData() != null && intent.getData().getScheme().equals("https")) {
                    System.out.println("the browser opens: " + intent.getDataString());
                    HttpURLConnection page = (HttpURLConnection) new URL(intent.getDataString()).openConnection();
                    page.setInstanceFollowRedirects(false);
                    String location = page.getHeaderField("Location");
                    System.out.println("the page answers " + page.getResponseCode() + (location == null ? "" : ", on to " + location));
                    if (location == null || location.startsWith("http"))
                        continue;
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE);
                } else if (intent.getComponent() == null && intent.getData() == null) {
                    continue;
                }
                deliver(intent);
            }
            settle();
            if (live.isEmpty()) {
                System.out.println("the app has closed");
                return;
            }
            runUntil(() -> false, 500);
            System.out.print(screen(top()));
        }
    }

    /** The activity on top: the last one started that is not finishing. */
    static Activity top() {
        for (int i = live.size() - 1; i > 0; i--)
            if (!live.get(i).get().isFinishing())
                return live.get(i).get();
        return live.get(0).get();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static List<EditText> fields(View view, List<EditText> out) {
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE)
            out.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                fields(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** A reader at the phone: the NFC service's side of ApduService's messenger, sending command APDUs and taking their answers. */
    public static final class Reader {
        private final Messenger service = new Messenger(Robolectric.buildService(ApduService.class).create().get().onBind(new Intent()));
        private final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
        private final Messenger nfc = new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message message) {
                answers.add(message.getData().getByteArray("data"));
            }
        });

        /** Sends a command APDU (MSG_COMMAND_APDU) and waits for its answer (MSG_RESPONSE_APDU); null if none comes. */
        public String send(String command) throws Exception {
            Message message = Message.obtain(null, 0);
            message.getData().putByteArray("data", HexFormat.of().parseHex(command));
            message.replyTo = nfc;
            service.send(message);
            byte[][] answer = new byte[1][];
            return runUntil(() -> (answer[0] = answers.poll()) != null) ? HexFormat.of().withUpperCase().formatHex(answer[0]) : null;
        }

        /** The reader leaves the field (MSG_DEACTIVATED). */
        public void leave() throws Exception {
            service.send(Message.obtain(null, 2, 0, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
