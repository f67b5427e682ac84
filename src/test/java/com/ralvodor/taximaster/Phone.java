package com.ralvodor.taximaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tests' hands on the phone: screens started as the app starts them, taps, time and ears. */
final class Phone {
    private Phone() {}

    /** The singletons and the welcome flag outlive a Robolectric test: each test starts fresh ones. */
    static GameDataManager freshApp() throws Exception {
        for (Class<?> type : new Class<?>[]{GameDataManager.class, SoundEngine.class, SpeechManager.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(MainActivity.class, "welcomedThisSession", false);
        return GameDataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        speechReady();
        return activity;
    }

    /** Robolectric's engine never reports ready by itself; the phone's does. */
    static void speechReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    static DrivingActivity trip(int mode, int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrivingActivity.class);
        intent.putExtra(DrivingActivity.EXTRA_TRIP_MODE, mode);
        intent.putExtra(DrivingActivity.EXTRA_TRIP_ID, id);
        return start(DrivingActivity.class, intent);
    }

    /** The activity that the last tap started, checked against the expected screen. */
    static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String dialogText() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Taps the shown button whose text starts with label, in an open dialog first. */
    static void tap(Activity activity, String label) {
        AlertDialog dialog = dialog();
        List<Button> found = buttons(dialog != null ? dialog.getWindow().getDecorView() : activity.findViewById(android.R.id.content), label);
        assertTrue("no shown button starts with " + label, !found.isEmpty());
        found.get(0).performClick();
        // A dialog's button hands its click and dismissal to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Button> buttons(View view, String label) {
        List<Button> found = new ArrayList<>();
        collect(view, label, found);
        return found;
    }

    private static void collect(View view, String label, List<Button> found) {
        if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().startsWith(label)) {
            found.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), label, found);
        }
    }

    /** All shown text of the screen, one view a line. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        write(activity.findViewById(android.R.id.content), out);
        return out.toString();
    }

    private static void write(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) write(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The whole number that follows marker on the screen. */
    static int number(Activity activity, String marker) {
        return number(screen(activity), marker);
    }

    static int number(String text, String marker) {
        Matcher m = Pattern.compile(Pattern.quote(marker) + "(\\d+)").matcher(text);
        assertTrue("not shown: " + marker, m.find());
        return Integer.parseInt(m.group(1));
    }

    static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    static String lastSpoken() {
        List<String> all = spoken();
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }

    static List<ShadowSoundPool.Playback> played(int rawId) throws Exception {
        Field pool = SoundEngine.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(SoundEngine.getInstance(RuntimeEnvironment.getApplication()))).getResourcePlaybacks(rawId);
    }

    /** Starts the engine, belt, meter, handbrake and gear, with the lights and wipers the weather asks. */
    static void prepare(DrivingActivity a, WorldCatalog.TripScenario plan) {
        idle(1000);
        for (String control : new String[]{"المحرك", "الحزام", "العداد", "اليد", "الفتيس"}) tap(a, control);
        if (plan.weather >= 2) tap(a, "النور");
        if (plan.weather % 2 == 1) tap(a, "المساحات");
    }

    static int position(DrivingActivity a, WorldCatalog.TripScenario plan) {
        return plan.totalDistanceMeters - number(a, "المسافة المتبقية: ");
    }

    /** Keeps to kmh and lets time pass until the trip reaches metres, arrives or ends. */
    static void cruise(DrivingActivity a, WorldCatalog.TripScenario plan, int metres, int kmh) {
        for (int tick = 0; tick < 4000 && dialog() == null && !arrived(a) && position(a, plan) < metres; tick++) {
            if (number(a, "السرعة: ") < kmh) tap(a, "بنزين");
            idle(500);
        }
    }

    static boolean arrived(DrivingActivity a) {
        return !buttons(a.findViewById(android.R.id.content), "محاسبة الراكب").isEmpty();
    }

    /**
     * Drives as a careful player who follows the passenger: 40 km/h, a signal before each turn,
     * a full stop at lights and checkpoints, the horn for walkers, another lane for a truck.
     */
    static void drive(DrivingActivity a, WorldCatalog.TripScenario plan) {
        prepare(a, plan);
        int lane = 1;
        for (WorldCatalog.RoadEvent e : plan.events) {
            int type = e.type;
            int reach = type == 4 || type == 8 ? 60 : 165;
            cruise(a, plan, e.triggerDistanceFromStart - reach, 40);
            if (dialog() != null) return;
            if (type == 1 || type == 2) {
                tap(a, type == 1 ? "إشارة يمين" : "إشارة يسار");
                tap(a, type == 1 ? "انعطاف يمين" : "انعطاف يسار");
            } else if (type == 4 || type == 8) {
                tap(a, "وقوف تام");
                idle(4000);
            } else if (type == 5) {
                tap(a, "كلاكس");
            } else if (type == 6 && lane == e.blockedLane) {
                tap(a, lane == 2 ? "حارة يسار" : "حارة يمين");
                lane += lane == 2 ? -1 : 1;
            }
        }
        cruise(a, plan, Integer.MAX_VALUE, 40);
    }
}
