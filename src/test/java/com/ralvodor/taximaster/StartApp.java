/*
 * Drives the app's launcher activity through Robolectric controllers kept on a stack whose top is
 * the screen in front. `start` opens it, then follows each tap label or wait with a printed
 * snapshot. `tap` clicks a matching button on the current dialog or content view and settles the
 * main looper. It then mirrors what the activity asked for: a started intent pushes a new
 * controller, and a finishing activity is popped so the one below resumes. `print` shows the top
 * screen and any speech lines not yet printed.
 */
package com.ralvodor.taximaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, which stands in for the phone: it does the host's part,
 * launching the manifest's launcher activity, and prints each screen as a user sees it.
 * mvn -q test -Dtest=StartApp -Dtap="label;label;wait:N" taps the shown buttons whose text starts
 * with each label, in order (wait:N lets N seconds pass). It asserts nothing: it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Top is the activity in front: `open` pushes, and an activity found finishing after a tap is
     * popped.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Index into `Phone.spoken()` of the first entry not yet printed, so each spoken line appears
     * once; with three entries and 1 here, `print` emits entries 1 and 2 and leaves 3.
     */
    private int spokenSeen = 0;

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launch);
        Phone.speechReady();
        Phone.idle(1000);
        print();
        // With no property the default "" splits into one empty entry, skipped below, so only the
        // first screen prints; "a;;b" likewise skips its empty middle entry.
        for (String label : System.getProperty("tap", "").split(";")) {
            if (label.isEmpty()) continue;
            if (label.startsWith("wait:")) {
                // "wait:3" gives substring "3", so 3000 ms; a non-number throws and ends the run.
                Phone.idle(1000L * Integer.parseInt(label.substring(5)));
            } else {
                tap(label);
                Phone.idle(1000);
            }
            System.out.println(">> " + label);
            print();
        }
    }

    private void open(Intent intent) throws ClassNotFoundException {
        // Needs an intent naming an explicit component; `asSubclass` throws if that class is not
        // an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    private void tap(String label) throws ClassNotFoundException {
        ActivityController<? extends Activity> top = stack.peek();
        Activity activity = top.get();
        AlertDialog dialog = Phone.dialog();
        // A shown dialog covers the activity, so its buttons are searched instead of the content
        // view.
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.findViewById(android.R.id.content);
        List<Button> found = Phone.buttons(root, label);
        if (found.isEmpty()) {
            System.out.println("!! no shown button starts with: " + label);
            return;
        }
        // Only the first matching button is clicked.
        found.get(0).performClick();
        // A dialog's button hands its click and dismissal to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Picks up an activity the click asked to start.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            // The covered activity stays on the stack, stopped, so finishing the new one can bring
            // it back.
            top.pause().stop();
            if (activity.isFinishing()) {
                top.destroy();
                stack.pop();
            }
            open(started);
        } else if (activity.isFinishing()) {
            top.pause().stop().destroy();
            stack.pop();
            // The uncovered activity is restarted and resumed, as on back navigation.
            if (!stack.isEmpty()) stack.peek().restart().resume();
        }
    }

    private void print() {
        StringBuilder out = new StringBuilder();
        if (stack.isEmpty()) {
            out.append("== the app has closed\n");
        } else {
            Activity activity = stack.peek().get();
            out.append("== ").append(activity.getTitle()).append('\n');
            AlertDialog dialog = Phone.dialog();
            if (dialog != null) {
                out.append("-- ").append(shadowOf(dialog).getTitle()).append('\n');
                out.append(shadowOf(dialog).getMessage()).append('\n');
                // Printed in positive, neutral, negative order, skipping absent or hidden buttons.
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                    Button b = dialog.getButton(which);
                    if (b != null && b.isShown()) out.append('[').append(b.getText()).append("]\n");
                }
            } else {
                write(activity.findViewById(android.R.id.content), out);
            }
        }
        List<String> spoken = Phone.spoken();
        for (; spokenSeen < spoken.size(); spokenSeen++) {
            out.append("(spoken) ").append(spoken.get(spokenSeen)).append('\n');
        }
        System.out.println(out);
    }

    private void write(View view, StringBuilder out) {
        // A hidden view hides its whole subtree.
        if (!view.isShown()) return;
        // Button is tested before TextView because a Button is also a TextView.
        if (view instanceof Button) {
            out.append('[').append(((Button) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                write(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
