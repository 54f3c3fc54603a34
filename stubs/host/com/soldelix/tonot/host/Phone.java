/*
 * Runs the app as a phone and its user would, inside Robolectric. The first launch in a sandbox
 * creates the manifest's providers and binds the sync service; the launcher activity then starts,
 * and each step acts on the top activity's screen or on its latest showing dialog. Time passes
 * only in waitFor ticks, which also start the activities the app asked for and drop finished ones,
 * so activity changes show only after a step's half-second wait.
 */
package com.soldelix.tonot.host;

/*
 * Stand-in for the phone around the app: what Android and the user do that Robolectric leaves
 * out. It binds the app's own service (Robolectric hands a null binder unless told which one),
 * launches the manifest's launcher activity, follows the activities the app starts, taps,
 * types, presses Back, answers permission dialogs, lets time pass with a frame drawn each tick,
 * and prints the visible screen's texts and view ids with a PNG screenshot in target/screens/.
 * The start command (AppHost) and the job tests drive the app through it.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.soldelix.tonot.common.events.account.LoginArgs;
import com.soldelix.tonot.common.events.account.LoginCallback;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Phone {
    /** The app's process has its providers and service: a relaunch finds them (statics are per sandbox). */
    private static boolean processStarted;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** What the app started in other apps (share sheets, app stores), oldest first. */
    public final List<Intent> outside = new ArrayList<>();
    private int shot;
    /** The answer to the last step wechat:login, as printed; null until it comes. */
    public String weChatLogin;

    /** Starts the stand-ins, binds the app's service, then starts the launcher activity as the home screen would. */
    public static Phone launch() throws Exception {
        // Its shared storage is mounted, as on a phone (Robolectric's default: removed).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Frames come as its clock moves, not ahead of it: a running animation must not push the clock on.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        StandIns.start();
        // Android creates providers before Application.onCreate; here they and the service come
        // after the Application exists, and only once per sandbox.
        if (!processStarted) {
            processStarted = true;
            startProviders();
            bindAppServices();
        }
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = new Phone();
        phone.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return phone;
    }

    /** Creates the manifest's content providers, as Android does when the app's process starts (Robolectric doesn't). */
    @SuppressWarnings("unchecked")
    public static void startProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (android.content.pm.ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<android.content.ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /** Binds each service of the manifest whose action the app binds with (its SYNC_SERVICE). */
    @SuppressWarnings("unchecked")
    public static void bindAppServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app.getPackageName() + ".SYNC_SERVICE").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        Service service = Robolectric.buildService(type, intent).create().get();
        android.os.IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        // The Application bound before the phone knew the service: its connection gets the binder now.
        for (android.content.ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(new ComponentName(app, type), binder);
        }
    }

    public boolean isClosed() {
        return activities.isEmpty();
    }

    /** Plays one step of the start command's list, then lets half a second pass. */
    public void play(String step) throws Exception {
        String[] kv = step.split(":", 2);
        String arg = kv.length > 1 ? kv[1] : "";
        switch (kv[0]) {
            case "tap":
                tap(arg);
                break;
            case "link":
                link(arg);
                break;
            case "type":
                String[] it = arg.split("=", 2);
                type(it[0], it.length > 1 ? it[1] : "");
                break;
            case "back":
                back();
                break;
            case "grant":
            case "deny":
                answerPermissions(kv[0].equals("grant"));
                break;
            case "wait":
                waitFor(Double.parseDouble(arg));
                break;
            case "swipe":
                swipe(find(arg));
                break;
            case "swipe-left":
                swipeLeft(find(arg));
                break;
            case "double-tap":
                doubleTap(find(arg));
                break;
            case "restart":
                restart();
                break;
            case "glass":
                com.soldelix.tonot.host.glass.Glass.get().act(arg);
                break;
            case "sim":
                // a SIM of another country (mobile country code): activities started from now on see it
                RuntimeEnvironment.setQualifiers("+mcc" + arg);
                break;
            case "wifi":
                PhoneWifi.join(arg);
                break;
            case "hotspot":
                PhoneWifi.setHotspot(arg.equals("on"));
                break;
            case "play-services":
                PhoneGoogle.setPlayServices(arg.equals("on"));
                break;
            case "google":
                // google:account=<name>
                PhoneGoogle.addAccount(arg.split("=", 2)[1]);
                break;
            case "wechat":
                weChat(arg);
                break;
            case "update-server":
                UpdateServer.act(arg);
                break;
            default:
                System.out.println("!! unknown step: " + step);
        }
        waitFor(0.5);
    }

    /**
     * WeChat on the phone (steps wechat:on, wechat:confirm, wechat:cancel), or wechat:login: a caller
     * of ShareCore asks from the shown screen for a WeChat sign-in (nothing on the app's screens does).
     */
    private void weChat(String action) {
        if (action.equals("login")) {
            weChatLogin = null;
            LoginArgs args = new LoginArgs();
            args.activity = top();
            args.finishOnSuccess = true;
            args.callback = new LoginCallback() {
                @Override
                public void onResult(String openId, String token) {
                    weChatAnswered("openId=" + openId + " token=" + token);
                }

                @Override
                public void onCancel() {
                    weChatAnswered("cancelled");
                }
            };
            EventBus.getDefault().post(args);
        } else if (action.equals("on")) {
            PhoneWeChat.install();
        } else {
            Intent answer = PhoneWeChat.answer(action.equals("confirm"));
            if (answer != null) {
                start(answer);
            }
        }
    }

    private void weChatAnswered(String answer) {
        weChatLogin = answer;
        System.out.println("wechat login: " + answer);
    }

    /** Taps the view with this id name, or else the one showing this text. */
    public void tap(String name) {
        View view = find(name);
        if (view == null) {
            System.out.println("!! no view: " + name);
            return;
        }
        touch(view);
    }

    public void type(String idName, String text) {
        ((EditText) find(idName)).setText(text);
    }

    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    /** Answers the permission dialog of the top activity: all granted, or all denied. */
    public void answerPermissions(boolean grant) {
        Activity top = top();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Android asks about each permission, and the user may grant only some; here all get
            // the same answer, and a denial records nothing in the Application.
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(top.getApplication()).grantPermissions(request.requestedPermissions);
        }
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** A finger's tap at the view's centre, given to the screen, so what covers the view gets it. */
    private void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        tapAt(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    private static void tapAt(View screen, float x, float y) {
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps these words inside a visible text (a link in it), where they are drawn. */
    public void link(String words) {
        TextView view = (TextView) findText(root(), text -> text.contains(words));
        if (view == null || view.getLayout() == null) {
            System.out.println("!! no text with: " + words);
            return;
        }
        int offset = view.getText().toString().indexOf(words) + words.length() / 2;
        int line = view.getLayout().getLineForOffset(offset);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getTotalPaddingLeft() + view.getLayout().getPrimaryHorizontal(offset);
        float y = at[1] + view.getTotalPaddingTop() + (view.getLayout().getLineTop(line) + view.getLayout().getLineBottom(line)) / 2f;
        tapAt(view.getRootView(), x, y);
    }

    /** The user closes the app (its screens end, as from the recent apps) and starts it again; its process stays. */
    private void restart() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            // Screens end top first; static state and the bound service stay, because
            // processStarted stays true.
            activities.get(i).pause().stop().destroy();
        }
        activities.clear();
        Application app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** A finger drawn slowly up from a view in a list by a third of the screen: what is below comes up. */
    private void swipe(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View screen = view.getRootView();
        drag(screen, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0, -screen.getHeight() / 3f, 100);
    }

    /** A finger drawn slowly left across most of a view: the next page comes in. */
    private void swipeLeft(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        drag(view.getRootView(), at[0] + view.getWidth() * 0.9f, at[1] + view.getHeight() / 2f, -view.getWidth() * 0.7f, 0, 50);
    }

    /** A finger put down at x, y and drawn by dx, dy in ten moves, stepMillis apart. */
    private static void drag(View screen, float x, float y, float dx, float dy, int stepMillis) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            screen.dispatchTouchEvent(MotionEvent.obtain(now, now + stepMillis * i, action, x + dx * i / 10, y + dy * i / 10, 0));
        }
    }

    /** Two quick taps at the view's centre. */
    private void doubleTap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View screen = view.getRootView();
        for (int i = 0; i < 2; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(now + 150 * i, now + 150 * i, MotionEvent.ACTION_DOWN, x, y, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(now + 150 * i, now + 150 * i + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** Lets real threads run and the main looper's clock move on, drawing a frame each tick. */
    public void waitFor(double seconds) throws InterruptedException {
        // Unlike on a phone, time moves only here. Each tick sleeps 100 ms of real time for
        // background threads and moves the looper 100 ms, so 1.5 seconds is 15 ticks, and 0 or
        // 0.05 still gives one tick.
        for (int i = 0; i < Math.max(1, (int) (seconds * 10)); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            if (activities.isEmpty()) {
                return;
            }
            draw(root());
        }
    }

    /** Draws the screen as a frame would, which also moves scrolls and animations on. */
    private Bitmap draw(View root) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The activity below is paused while another one covers it, and resumed when that one finishes. */
    private void start(Intent intent) {
        if (!activities.isEmpty()) {
            // Android would also stop a covered activity once it is hidden; here the one below is
            // only paused.
            activities.get(activities.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        activities.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app's activities that the app asked for, and drops the finished ones. */
    private void follow() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            // Activities the app starts appear only on the next waitFor tick, not when the app
            // calls startActivity.
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            if (next != null) {
                ComponentName component = next.resolveActivity(controller.get().getPackageManager());
                if (component != null && component.getPackageName().equals(controller.get().getPackageName())) {
                    start(next);
                } else {
                    // Activities of other apps are never launched: the intent is only kept in
                    // outside and printed.
                    outside.add(next);
                    Intent inner = next.getParcelableExtra(Intent.EXTRA_INTENT);
                    System.out.println("-> started outside the app: " + next + (inner == null || inner.getExtras() == null ? ""
                            : " with " + inner + " " + inner.getExtras().get(Intent.EXTRA_STREAM)));
                }
            }
            if (controller.get().isFinishing()) {
                boolean wasTop = controller == activities.get(activities.size() - 1);
                controller.pause().stop().destroy();
                activities.remove(controller);
                // The new top is resumed only when the finished activity was the top one.
                if (wasTop && !activities.isEmpty()) {
                    activities.get(activities.size() - 1).resume();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            ComponentName component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    /** The view with this id name, or else the one showing this text; "<text>><id name>" is that id in the text's row. */
    public View find(String name) {
        View root = root();
        if (name.contains(">")) {
            String[] rowAndId = name.split(">", 2);
            int id = root.getResources().getIdentifier(rowAndId[1], "id", root.getContext().getPackageName());
            for (View row = findText(root, rowAndId[0]::equals); row != null; row = (View) row.getParent()) {
                if (row.findViewById(id) != null) {
                    return row.findViewById(id);
                }
            }
            return null;
        }
        int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
        View byId = id != 0 ? findShown(root, id) : null;
        return byId != null ? byId : findText(root, name::equals);
    }

    /** The first view on screen with this id (of several, as in a pager's pages, the one shown). */
    private View findShown(View view, int id) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The last text view on screen whose text matches (the one drawn over the others). */
    private View findText(View view, java.util.function.Predicate<String> match) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (view instanceof TextView && match.test(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched last to first, so of two matching texts, the one drawn later
            // (on top) is found.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findText(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible screen's views with their id names and texts, one a line, and the last toast. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        describe(root(), out, "  ");
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            out.append("  toast: ").append(toast).append('\n');
        }
        return out.toString();
    }

    /** Prints the screen after a step and writes its screenshot. */
    public void show(String step) throws Exception {
        // Names are numbered from 00, so the fourth shot, after step "tap:btn_ok", is
        // 03-tap_btn_ok.png.
        File file = new File("target/screens", String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9]+", "_")));
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            draw(root()).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== after '" + step + "' in " + top().getClass().getSimpleName() + "\n" + screen()
                + "  screenshot: " + file);
    }

    private void describe(View view, StringBuilder out, String indent) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Only ids of the app's own package (top byte 0x7f) are named; framework ids such as
        // android.R.id.content are skipped.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (id != null || (text != null && !text.isEmpty())) {
            out.append(indent).append(view.getClass().getSimpleName());
            if (id != null) {
                out.append(" #").append(id);
            }
            if (text != null && !text.isEmpty()) {
                out.append(" \"").append(text.replace('\n', ' ')).append('"');
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, indent + "  ");
            }
        }
    }
}
