/*
 * Drives the SDK from a Robolectric test. run() sets up the device side, builds the game activity,
 * then reads the script file line by line, dispatches each command and calls report() after every
 * one. report() keeps the fake system moving: it runs due main-thread work, creates surfaces,
 * prints new toasts and dialogs, builds any of the SDK's own activities that were started, answers
 * permission requests and answers other apps started for a result, and recurses after starting an
 * activity or answering permissions so the new state is reported too. press and type act on the
 * top window, back on the top dialog or else the game activity, and shot draws the activity with
 * all showing dialogs. State kept across reports lets each toast, dialog appearance, surface and
 * permission request be handled once.
 */
package com.fenvabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvabex.modules.IModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.server.MakerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import wj.utils.WJUtils;

/**
 * Runs a script against the SDK as a game would (README, "Start"): starts the maker's server when
 * -Dserver names its data (MakerServer), starts the game activity (-Dgame=unity for a Unity
 * game), then runs the lines of -Dscript:
 * send TYPE CONTENT, ask TYPE CONTENT, press TEXT, type TEXT, idle MS, back, shot FILE.png,
 * and run NAME (the example com.fenvabex.example.NAME, its static run(Activity)).
 * The tag of each message is its line number. It prints what the game receives, each answer,
 * and every toast, dialog and started activity. As the system, it starts the SDK's own
 * activities, answers permission requests (granted, but those named in -Ddeny, which may be
 * asked again, and -DdenyAlways) and returns at once from other apps started for a result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CocosEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {
    /**
     * The game activity built in run(); back, shot and run NAME use it, and topWindow falls back
     * to its window.
     */
    private Activity activity;
    /**
     * Every activity built so far: the game activity first, then the SDK's own activities in the
     * order they were started. report() walks it newest first.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Permission requests already answered, keyed by object identity, so the same last request
     * seen again at a later report is not answered twice.
     */
    private final Map<Object, Boolean> answered = new IdentityHashMap<>();
    /**
     * Index of the first toast in the application's shown list that has not been printed yet; it
     * only grows, so each toast prints once.
     */
    private int toastsSeen;
    /**
     * Each shown dialog mapped to whether it was showing at the last report, so a change from
     * hidden to showing prints it again.
     */
    private final Map<Dialog, Boolean> dialogsSeen = new IdentityHashMap<>();
    /**
     * Surface views whose surfaceCreated callbacks have already run.
     */
    private final Map<View, Boolean> surfaces = new IdentityHashMap<>();

    @Test
    public void run() throws Exception {
        // The default script path, used when -Dscript is not given.
        String script = System.getProperty("script", "example/start.txt");
        List<String> lines = Files.readAllLines(Paths.get(script));
        MakerServer.startIfAsked(); // -Dserver=DATA: the maker's server on this machine

        // As the device's media player: every sound or video source plays for 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // As the installer: the app is signed (Robolectric installs it unsigned; a placeholder certificate).
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        boolean unity = "unity".equals(System.getProperty("game"));
        // setup() runs create, start and resume, so MyApplication's lifecycle callback makes this
        // first activity the game activity and the modules get onActivityCreate before the first
        // report.
        activity = Robolectric.buildActivity((Class<? extends Activity>) (unity ? UnityGameActivity.class : GameActivity.class)).setup().get();
        activities.add(activity);
        StringBuilder order = new StringBuilder();
        // Module names in the order the provider returns them, joined with ", ".
        for (IModule module : ModuleProvider.get().getGameModules()) {
            order.append(order.length() > 0 ? ", " : "").append(module.getClass().getSimpleName());
        }
        System.out.println("started " + activity.getClass().getSimpleName() + ", modules: " + order);
        // The game's content views with their sizes, printed before any script line runs.
        printTree(activity.findViewById(android.R.id.content), "  ");
        // Prints what start-up itself showed or started.
        report();

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            // Blank lines and lines starting with # are skipped but still count, so each tag stays
            // equal to the line's number in the file.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits at the first space only: "type hello world" gives the command "type" and the
            // argument "hello world".
            String[] parts = line.split(" ", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            // A 1-based line number used as the message tag, so the tag printed by CocosEngine
            // points back at the script line.
            int tag = i + 1;
            switch (parts[0]) {
                case "send": {
                    String[] msg = arg.split(" ", 2);
                    WJUtils.onCppMessage(Integer.parseInt(msg[0]), tag, msg.length > 1 ? msg[1] : "");
                    break;
                }
                case "ask": {
                    String[] msg = arg.split(" ", 2);
                    // Parsed like send, but the SDK's return value is printed.
                    String answer = WJUtils.onCppMessageAndReturn(Integer.parseInt(msg[0]), tag, msg.length > 1 ? msg[1] : "");
                    System.out.println("answer: " + answer);
                    break;
                }
                case "press":
                    press(arg);
                    break;
                case "type":
                    type(arg);
                    break;
                case "idle":
                    idle(Long.parseLong(arg));
                    break;
                case "back":
                    back();
                    break;
                case "shot":
                    shot(arg);
                    break;
                case "run":
                    // Loads com.fenvabex.example.NAME and calls its static run(Activity) with the
                    // game activity, hence the null receiver. An unknown name, or a run that
                    // throws, ends the test.
                    Class.forName("com.fenvabex.example." + arg).getMethod("run", Activity.class).invoke(null, activity);
                    break;
                default:
                    System.out.println("unknown command: " + parts[0]);
            }
            // Runs after every command, unknown ones included, so each line's effects print
            // directly below it.
            report();
        }
    }

    /** Runs the main looper that long, giving background work real time to post its results. */
    private void idle(long ms) throws InterruptedException {
        // Advances fake time in slices of at most 100 ms, sleeping 5 ms of real time per slice.
        // For example, idle 250 advances 100, 100, then 50 ms over three steps; idle 0 does
        // nothing.
        for (long done = 0; done < ms; done += 100) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - done)));
        }
    }

    /** Runs what is due, then prints new toasts, dialogs and started activities. */
    private void report() {
        // Runs main-looper work that is already due without advancing the clock, so results posted
        // by the last command show up.
        shadowOf(Looper.getMainLooper()).idle();
        // Done before dialogs are read, so a surface view gets its surface as soon as it is
        // visible.
        createSurfaces(activity.getWindow().getDecorView());
        Application app = RuntimeEnvironment.getApplication();
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // The toast text is read from the shadow's private field "text" by reflection.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Object text = ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text");
            System.out.println("toast: " + text);
        }
        // put returns the previous flag: null for a new dialog, FALSE if it was hidden at the last
        // report, and TRUE if it is still up. A dialog is printed only when that flag is not TRUE
        // and the dialog is showing now, so it prints once each time it comes up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Printed each time it comes up, a dialog shown again included.
            if (!Boolean.TRUE.equals(dialogsSeen.put(dialog, dialog.isShowing())) && dialog.isShowing()) {
                List<String> texts = new ArrayList<>();
                collectTexts(dialog.getWindow().getDecorView(), texts);
                System.out.println("dialog: " + String.join(" | ", texts));
            }
        }
        Intent intent;
        // Drains the application's queue of started activities, printing each one.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("started: " + describe(intent));
            Class<? extends Activity> own = ownActivity(intent);
            // The SDK's own activity is built with the started intent and brought up to resumed.
            // The recursive report handles what it showed or started, including the rest of this
            // queue, so this call returns.
            if (own != null) {
                activities.add(Robolectric.buildActivity(own, intent).setup().get());
                report();
                return;
            }
        }
        // Newest first: another app started for a result answers the activity on top, which started it.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i);
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            // answered.put returns null only the first time a request object is seen.
            if (request != null && answered.put(request, true) == null) {
                // The recursive report prints what the answer led to, and the return skips the
                // rest of this pass.
                answerPermissions(a, request);
                report();
                return;
            }
            ShadowActivity.IntentForResult forResult;
            // Finishing activities are skipped. Requests that name the SDK's own activities are
            // taken off this queue here without a result.
            while (!a.isFinishing() && (forResult = shadowOf(a).getNextStartedActivityForResult()) != null) {
                if (ownActivity(forResult.intent) == null) {
                    System.out.println("back from: " + forResult.intent.getAction());
                    // Answers as if the user backed out of the other app at once: result canceled,
                    // no data.
                    shadowOf(a).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
                }
            }
        }
    }

    /** As the device's screen: each SurfaceView that shows gets its surface, once. */
    private void createSurfaces(View view) {
        // An invisible view and its whole subtree are skipped. Only created surfaces are recorded,
        // so a view that becomes visible later gets its surface at a later report.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // put returns null only the first time a view is seen, so surfaceCreated runs once per
        // view.
        if (view instanceof SurfaceView && surfaces.put(view, true) == null) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // The callbacks are copied first, so a callback that adds or removes callbacks while
            // handling surfaceCreated does not disturb this loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            // Runs what the callbacks posted before the walk continues.
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                createSurfaces(group.getChildAt(i));
            }
        }
    }

    /** The SDK's own activity that the intent names, or null for another app's. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> ownActivity(Intent intent) {
        // An intent without a component, such as an implicit view or share intent, counts as
        // another app's.
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            // Any activity class found on this class path counts as the SDK's own.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** As the system's permission screen: grants, but what -Ddeny and -DdenyAlways name. */
    private static void answerPermissions(Activity requester, ShadowActivity.PermissionsRequest request) {
        // Comma-separated short names, for example -Ddeny=CAMERA,RECORD_AUDIO.
        List<String> deny = List.of(System.getProperty("deny", "").split(","));
        List<String> denyAlways = List.of(System.getProperty("denyAlways", "").split(","));
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // Uses the short name after the last dot: "android.permission.CAMERA" gives "CAMERA",
            // which is then matched against the two lists.
            String name = permissions[i].substring(permissions[i].lastIndexOf('.') + 1);
            boolean denied = deny.contains(name) || denyAlways.contains(name);
            if (denied) {
                shadowOf(app).denyPermissions(permissions[i]);
                // The rationale flag is true only for -Ddeny names, so the SDK may ask again;
                // -DdenyAlways names report false, as after the user chose not to be asked again.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i], deny.contains(name));
            } else {
                shadowOf(app).grantPermissions(permissions[i]);
            }
            results[i] = denied ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            System.out.println("permission: " + name + (denied ? " denied" : " granted"));
        }
        // The results go straight to the requesting activity with the request's code, in the same
        // order as the permissions.
        requester.onRequestPermissionsResult(request.requestCode, permissions, results);
    }

    private static String describe(Intent intent) {
        // Starts with the action, or with the short class name for an explicit intent that has no
        // action.
        StringBuilder sb = new StringBuilder(intent.getAction() != null ? intent.getAction()
                : intent.getComponent().getShortClassName());
        if (intent.getData() != null) {
            sb.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            sb.append(" type ").append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Nested intents are described recursively in parentheses, and string arrays are
                // joined with commas. For example, a chooser prints its target as
                // "INTENT=(android.intent.action.SEND type text/plain TEXT=hi)".
                String shown = value instanceof Intent ? "(" + describe((Intent) value) + ")"
                        : value instanceof String[] ? String.join(",", (String[]) value) : String.valueOf(value);
                // Standard extra keys lose their "android.intent.extra." prefix.
                sb.append(' ').append(key.replace("android.intent.extra.", "")).append('=').append(shown);
            }
        }
        return sb.toString();
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden views and all their children add nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            // Clickable texts are put in brackets, so a message "Quit?" followed by a clickable
            // "OK" prints as "Quit? | [OK]".
            texts.add(view.isClickable() ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void printTree(View view, String indent) {
        // Only ids above 0x7f000000 are named, through the resources; other ids and NO_ID print no
        // name.
        String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        // Sizes are the laid-out width and height, so a view not yet laid out shows 0x0.
        System.out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level is indented two more spaces.
                printTree(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /** The last dialog still showing, or null for the activity. */
    private static Dialog topDialog() {
        Dialog top = null;
        // The last entry in Robolectric's shown-dialog list that is still showing is taken as the
        // top one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                top = dialog;
            }
        }
        return top;
    }

    private Window topWindow() {
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow() : activity.getWindow();
    }

    private void press(String text) {
        // Only the top window is searched, so a view behind a showing dialog cannot be pressed.
        View root = topWindow().getDecorView();
        View target = findClickable(root, text);
        if (target != null) {
            target.performClick();
            return;
        }
        // Falls back to a clickable span inside text, such as a link phrase within a message.
        if (!clickSpan(root, text)) {
            System.out.println("press: no \"" + text + "\" in the top window");
        }
    }

    /** A view showing the text (or described by it) that takes clicks, itself or an ancestor. */
    private static View findClickable(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Children are searched before the view itself, so the first match in child order wins, at
        // the deepest level.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findClickable(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Requires an exact match with the displayed text or with the content description.
        boolean shows = (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || text.contentEquals(String.valueOf(view.getContentDescription()));
        if (!shows) {
            return null;
        }
        // Climbs through parents until one takes clicks, so text inside a clickable row presses
        // the row. Returns null if no view on the way up does.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                return v;
            }
        }
        return null;
    }

    private static boolean clickSpan(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned spanned = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                int start = spanned.getSpanStart(span);
                // The span's end is clamped to the text length before the covered text is taken.
                int end = Math.min(spanned.getSpanEnd(span), spanned.length());
                // The text the span covers must equal the pressed text exactly; a span over two
                // words inside a longer message is pressed by giving just those two words.
                if (text.contentEquals(spanned.subSequence(start, end))) {
                    span.onClick(view);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickSpan(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void type(String text) {
        // Acts on the focused view of the top window. An EditText gets the text appended at its
        // end, wherever the cursor is; any other focused view gets key events instead.
        View focused = topWindow().getDecorView().findFocus();
        if (focused == null) {
            System.out.println("type: no focused field");
        } else if (focused instanceof EditText) {
            ((EditText) focused).getText().append(text);
        } else {
            // Key events for each character come from the virtual keyboard's key map.
            KeyCharacterMap keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
            for (KeyEvent event : keys.getEvents(text.toCharArray())) {
                focused.dispatchKeyEvent(event);
            }
        }
    }

    private void back() {
        // A showing dialog takes back before any activity.
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            // Goes to the game activity, not to the newest SDK activity in activities.
            activity.onBackPressed();
        }
    }

    /** The activity's window with the showing dialogs drawn over it, as the screen shows them. */
    private void shot(String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Dims behind the dialog by using dimAmount as the alpha over black: 0.6 gives alpha
            // 153, which is colour 0x99000000.
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor((int) (lp.dimAmount * 255) << 24);
            }
            View decor = dialog.getWindow().getDecorView();
            // Centred by default: a 600-pixel-wide decor in a 1080-pixel-wide shot starts at x
            // 240.
            int x = (bitmap.getWidth() - decor.getWidth()) / 2;
            int y = (bitmap.getHeight() - decor.getHeight()) / 2;
            // Only TOP and BOTTOM vertical gravity move the dialog; horizontally it is always
            // centred.
            int vertical = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            if (vertical == Gravity.TOP) {
                y = 0;
            } else if (vertical == Gravity.BOTTOM) {
                y = bitmap.getHeight() - decor.getHeight();
            }
            // save and restore keep this translation from carrying over to the next dialog.
            canvas.save();
            canvas.translate(x, y);
            decor.draw(canvas);
            canvas.restore();
        }
        // The path is used as given, so a relative name lands in the working directory.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
