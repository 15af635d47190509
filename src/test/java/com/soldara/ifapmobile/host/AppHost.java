/*
 * Drives the app through a scripted session and prints what the screen shows after each step. The
 * stack list is this class's own model of the task's activities, with the last entry always the
 * screen on top. Each step line goes through the same order: step acts on the screen, settle lets
 * the main looper and drawing catch up, follow launches whatever activities were started and drops
 * finished ones, settle runs again only if the top changed, and show prints the result. The
 * backend is started before the first launch and stopped in run's finally block, so a step that
 * throws still stops it.
 */
package com.soldara.ifapmobile.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.soldara.ifapmobile.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.IfapBackend;
import device.AndroidKeyStore;
import device.BackCamera;
import device.FingerprintReader;

/**
 * The app's start: the host starts the backend stand-in, creates the Application and the
 * manifest's launcher activity, then
 * carries out the steps of the file named by -Dsteps, one per line, as a person would on the
 * phone. After each step it prints the current activity, its top fragment and the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends AppTest {
    /**
     * Bottom-to-top order of live activities. launch appends and follow removes finished ones, so
     * current(), roots(), id() and view() all need it non-empty.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Set in run and used by the expire and review steps.
     */
    private IfapBackend backend;

    @Test
    public void run() throws Exception {
        backend = IfapBackend.start("stubs/backend-data.json", IfapBackend.PORT);
        try {
            start();
        } finally {
            backend.stop();
        }
    }

    private void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg));
        show("start");
        // Without -Dsteps, only the start screen is printed.
        String steps = System.getProperty("steps");
        if (steps == null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(steps))) {
            line = line.trim();
            // Blank lines and lines starting with # are comments in the steps file.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            step(line);
            // settle runs before follow so that starts posted to the looper by the step are
            // recorded before follow drains them.
            settle();
            if (follow()) {
                settle();
            }
            show(line);
        }
    }

    private void step(String line) throws Exception {
        String[] parts = line.split(" ", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        // Null only when the app is closed, that is, when the stack is empty.
        Activity activity = stack.isEmpty() ? null : current();
        switch (parts[0]) {
            case "type": {
                String[] idText = arg.split(" ", 2);
                ((TextView) view(idText[0])).setText(idText.length > 1 ? idText[1] : "");
                break;
            }
            case "click":
                // A quoted argument is a visible text: click "Sign in" strips the quotes and
                // searches dialogs and then the activity window for "Sign in"; an unquoted one is
                // a view id name.
                if (arg.startsWith("\"")) {
                    tap(findText(roots(), arg.substring(1, arg.length() - 1)));
                } else {
                    tap(view(arg));
                }
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(arg));
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "dialog":
                // Unlike click, the text here is not quoted and only dialog windows are searched.
                tap(findText(dialogRoots(), arg));
                break;
            case "row": {
                String[] idPos = arg.split(" ");
                View list = view(idPos[0]);
                // Descends through first children until a list is reached.
                while (!(list instanceof AbsListView || list instanceof RecyclerView)) {
                    list = ((ViewGroup) list).getChildAt(0); // a list wrapped in a layout (sticky headers)
                }
                int position = Integer.parseInt(idPos[1]);
                if (list instanceof AbsListView) {
                    AbsListView listView = (AbsListView) list;
                    // Children of an AbsListView hold only the laid-out rows, so the child index
                    // is the adapter position minus the first visible one: position 5 with first
                    // visible 3 is child 2. A row that is not laid out gives a null row.
                    View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
                    listView.performItemClick(row, position, listView.getItemIdAtPosition(position));
                } else {
                    ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView.performClick();
                }
                break;
            }
            case "expire":
                backend.expireSessions();
                break;
            case "review":
                backend.review(arg);
                break;
            case "pull": {
                // the person pulls the list down: the spinner shows and the app is told to refresh
                SwipeRefreshLayout refresh = (SwipeRefreshLayout) view(arg);
                refresh.setRefreshing(true);
                // SwipeRefreshLayout has no public getter for its listener, so the private
                // mListener field is read by reflection. This ties the step to that field name in
                // the library.
                ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
                break;
            }
            case "storage":
                // the phone's storage fills up: that percentage of it stays free
                ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, Integer.parseInt(arg) * 10_000, Integer.parseInt(arg) * 10_000);
                break;
            case "fingerprint":
                if (arg.equals("enrol")) {
                    AndroidKeyStore.enrolNewFingerprint();
                } else {
                    // Any argument other than "enrol" or "ok" is a failed touch.
                    FingerprintReader.touch(arg.equals("ok"));
                }
                break;
            case "allow":
            case "deny": {
                // the system's permission dialog comes over the screen, and the person taps Allow or Deny
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
                // The top is paused while the request is answered and resumed afterwards, as when
                // the system dialog covers the screen.
                top.pause();
                // A new int array is all zeros, which is PERMISSION_GRANTED, so the allow branch
                // only has to call allow; deny overwrites every entry with PERMISSION_DENIED.
                int[] results = new int[request.requestedPermissions.length];
                if (parts[0].equals("allow")) {
                    allow(request.requestedPermissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                top.resume();
                break;
            }
            case "compass":
                // Maps unreliable, low, medium and high to 0 through 3; any other word gives -1.
                compass(Arrays.asList("unreliable", "low", "medium", "high").indexOf(arg));
                break;
            case "location": {
                // the phone's GPS reports a fix
                String[] at = arg.split(" ");
                // The optional third value is the accuracy, which defaults to 5: "location 38.7
                // -9.1" reports accuracy 5.
                fix(Double.parseDouble(at[0]), Double.parseDouble(at[1]), at.length > 2 ? Float.parseFloat(at[2]) : 5f);
                break;
            }
            case "open":
                // a screen the manifest declares but nothing in the app starts, started directly
                launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.soldara.ifapmobile.activities." + arg));
                break;
            case "reopen":
                String pkg = RuntimeEnvironment.getApplication().getPackageName();
                // The launcher intent is pushed on top of the current stack, as launch does for
                // any start.
                launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg));
                break;
            case "wait":
                // Twenty rounds of 100 ms: the real sleep gives other threads wall time, while
                // idleFor moves the main looper's clock forward by the same amount, for about 2 s
                // in all.
                for (int i = 0; i < 20; i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    // This is the activity captured before the step, not one the wait itself may
                    // have started.
                    if (activity != null) {
                        draw(activity); // scrolling (a pager's page change) moves on as the screen is drawn
                    }
                }
                break;
            case "screenshot": {
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    // PNG is lossless, so the quality value 100 has no effect.
                    draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** Lets the screen finish what the step began: a page or month scrolled in, a list laid out. */
    private void settle() {
        // Up to 20 rounds of 25 ms, which is 500 ms of looper time, drawing the top each round. It
        // stops early once the stack empties.
        for (int i = 0; i < 20 && !stack.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            draw(current());
        }
        idle();
    }

    private static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws IllegalArgumentException for zero width or height, so the
        // decor view must already have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A tap lands on the view, or on the nearest ancestor that takes taps (a tab, a row, a grid cell). */
    private static void tap(View view) {
        // The walk stops at the first clickable view or at the root. If it reaches the root, the
        // root itself is clicked.
        while (!view.isClickable() && view.getParent() instanceof View) {
            // Rows of an AdapterView are usually not clickable themselves; their parent reports
            // the tap as an item click at the row's position.
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> items = (AdapterView<?>) view.getParent();
                int position = items.getPositionForView(view);
                items.performItemClick(view, position, items.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        // With CLEAR_TASK, every existing activity is marked finishing here; follow removes them
        // from the stack later.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : stack) {
                controller.get().finish();
            }
        }
        // Only a resumed top is paused, so an already paused top is not moved through pause a
        // second time.
        if (!stack.isEmpty() && resumed(current())) {
            stack.get(stack.size() - 1).pause(); // covered by the new screen, as on the phone
        }
        // The intent needs an explicit component; follow never passes one without a component
        // here.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the new activity through create, start, post-create, resume and visible.
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    private static boolean resumed(Activity activity) {
        // Every activity on the stack must be a LifecycleOwner, such as a ComponentActivity
        // subclass; a plain Activity would throw ClassCastException.
        return ((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /** Starts what the current activity started, and drops finished activities; true when the screen changed. */
    private boolean follow() throws ClassNotFoundException {
        Activity before = stack.isEmpty() ? null : current();
        // Starts made through the application context are picked up as well as those of the top
        // activity.
        Intent next = nextStarted();
        while (next != null) {
            if (next.getComponent() == null) {
                // An intent without a component is meant for another app, so it is printed rather
                // than launched.
                System.out.println("  (outside the app: " + next + ")");
            } else {
                launch(next);
                // Idling after each launch lets the new activity's own starts be recorded, so the
                // loop drains chains of starts.
                idle();
            }
            next = nextStarted();
        }
        // Walks top-down so that removing an entry does not shift the indexes still to be visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                ActivityController<? extends Activity> finished = stack.remove(i);
                if (resumed(finished.get())) {
                    finished.pause();
                }
                finished.stop().destroy();
            }
        }
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            if (!resumed(top.get())) { // back on top after the screen that covered it
                top.resume().visible().windowFocusChanged(true);
            }
        }
        idle();
        // Compares by identity: a login screen that finishes and starts the main screen gives
        // true, so start settles again.
        return !stack.isEmpty() && current() != before;
    }

    private Intent nextStarted() {
        // getNextStartedActivity hands each recorded intent out once, so each start is launched
        // only once.
        Intent next = stack.isEmpty() ? null : shadowOf(current()).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    private int id(String name) {
        Activity activity = current();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // getIdentifier returns 0 when the name is unknown in the app, so framework ids such as
        // "list" fall back to the android package.
        return id != 0 ? id : activity.getResources().getIdentifier(name, "id", "android");
    }

    private View view(String name) {
        int id = id(name);
        for (View root : roots()) {
            View found = root.findViewById(id);
            // The first shown match wins; dialogs come first in roots(), so a dialog's view beats
            // one with the same id behind it.
            if (found != null && found.isShown()) {
                return found;
            }
        }
        throw new IllegalArgumentException("no visible view " + name);
    }

    private List<View> dialogRoots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Keeps only dialogs that are still showing, and adds each decor view once.
            if (dialog.isShowing() && !roots.contains(dialog.getWindow().getDecorView())) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        return roots;
    }

    private List<View> roots() {
        List<View> roots = dialogRoots();
        // The activity window goes last, behind any dialogs.
        roots.add(current().getWindow().getDecorView());
        return roots;
    }

    private static View findText(List<View> roots, String text) {
        for (View root : roots) {
            View found = findText(root, text);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no visible \"" + text + "\"");
    }

    private static View findText(View view, String text) {
        // An off-screen view hides its whole subtree, including pages of a pager that are scrolled
        // away.
        if (!onScreen(view)) {
            return null;
        }
        // The whole text must match, ignoring case, so "sign in" finds a button shown as "SIGN
        // IN". The search is depth-first in child order.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void show(String step) {
        if (stack.isEmpty()) {
            System.out.println("> " + step + "\n  (the app is closed)");
            return;
        }
        Activity activity = current();
        StringBuilder out = new StringBuilder("> " + step + "\n  activity: " + activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            // Starts from the most recently added fragment and names only the first that is
            // visible and has its user-visible hint set.
            for (int i = fragments.size() - 1; i >= 0; i--) {
                if (fragments.get(i).isVisible() && fragments.get(i).getUserVisibleHint()) {
                    out.append(", fragment: ").append(fragments.get(i).getClass().getSimpleName());
                    break;
                }
            }
        }
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            collectTexts(root, texts);
        }
        out.append("\n  texts: ").append(texts);
        if (FingerprintReader.isWaiting()) {
            out.append("\n  fingerprint prompt: waiting for a finger");
        }
        if (BackCamera.isPreviewing()) {
            out.append("\n  camera: streaming its preview");
        }
        System.out.println(out);
    }

    /** Shown, and inside the window (not a page of a pager that is scrolled away). */
    private static boolean onScreen(View view) {
        // getGlobalVisibleRect is false when nothing of the view falls inside the window.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!onScreen(view)) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String hint = ((TextView) view).getHint() == null ? "" : ((TextView) view).getHint().toString();
            if (text.length() > 0) {
                // Buttons are bracketed and disabled views marked, so a disabled Send button
                // prints as "[Send] (disabled)".
                texts.add((view instanceof Button ? "[" + text + "]" : text.toString()) + (view.isEnabled() ? "" : " (disabled)"));
            } else if (!hint.isEmpty()) {
                // An empty field shows its hint between underscores, for example "_Email_".
                texts.add("_" + hint + "_");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
