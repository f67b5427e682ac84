/*
 * Checks the game's rules in two ways: by calling GameDataManager directly, and by playing trips
 * on Robolectric through the Phone helpers. A trip test opens DrivingActivity with trip(mode, id)
 * and builds the same scenario from WorldCatalog so it knows where each event lies. It then calls
 * prepare and cruises to a distance measured from an event's trigger. Results are read from the
 * last spoken line, the screen text, the open dialog and the stored data. setUp must run freshApp
 * before anything else, so every test starts from fresh singletons and the same starting money of
 * 650.
 */
package com.ralvodor.taximaster;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.Locale;

import static com.ralvodor.taximaster.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules that the jobs rest on: saved progress, the road's rules, the settings and the voices. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A fresh manager for each test, returned by freshApp in setUp.
     */
    private GameDataManager data;

    @Before
    public void setUp() throws Exception {
        // Resets the singletons and the welcome flag before any activity or SoundEngine is
        // created, so none of them reuses the previous test's state.
        data = freshApp();
    }

    @Test
    public void moneyHasAFloorAndXpGivesRankBands() {
        // The starting money is 650. Taking 1000 floors the money at 0 but leaves lifetime
        // earnings at 650, so only gains add to that total.
        data.addMoney(-1000);
        assertEquals(0, data.getMoney());
        assertEquals(650, data.getLifetimeEarnings());
        data.addMoney(100);
        assertEquals(750, data.getLifetimeEarnings());
        data.addXp(249);
        assertEquals("سائق تحت التدريب", data.getDriverRankTitle());
        // The expected levels fit xp / 250 + 1: 249 gives level 1 and 1000 gives 5.
        data.addXp(751);
        assertEquals(5, data.getDriverLevelNumber());
        assertEquals("أسطى شوارع معتمد", data.getDriverRankTitle());
        // Level 24 needs 5750 xp, that is 1000 + 4750, so the -500 must leave the xp unchanged;
        // with it counted, 5250 would give level 22.
        data.addXp(-500);
        data.addXp(4750);
        assertEquals(24, data.getDriverLevelNumber());
        assertEquals("أسطورة التاكسي الذهبي", data.getDriverRankTitle());
    }

    @Test
    public void progressKeepsTheBestAndCapsTheLevel() {
        // Unlocking 70 caps at 60, and unlocking 5 afterwards does not lower the maximum.
        data.unlockLevel(70);
        data.unlockLevel(5);
        assertEquals(60, data.getMaxUnlockedLevel());
        // A lower star count for level 4 keeps the 3, and level 61 lies past the cap, so the total
        // stays at 3.
        data.setLevelStars(4, 3);
        data.setLevelStars(4, 1);
        data.setLevelStars(61, 3);
        assertEquals(3, data.getTotalStars());
        // Mission 31 is not counted and mission 30 is, so the count is 1.
        data.setMissionCompleted(31);
        data.setMissionCompleted(30);
        assertEquals(1, data.getCompletedMissionsCount());
    }

    @Test
    public void tripStatisticsAddUpAndBadgesPayOnce() {
        // With no trips recorded, the average rating reads as 5.0.
        assertEquals(5.0f, data.getAverageRating(), 0f);
        data.recordTripStats(1000, 20, -5, false, 4.5f, true, true, true);
        // The negative distance, tip and fine in these calls add nothing: 1000 + 24000 gives 25000
        // metres, the tips stay at 20 and the fines at 60. Only this call passes true as the
        // fourth argument, matching the single perfect trip.
        data.recordTripStats(-10, -3, 60, true, 5.0f, false, false, false);
        data.recordTripStats(24000, 0, 0, false, 5.0f, false, false, false);
        assertEquals(4.8f, data.getAverageRating(), 0.001f);
        assertEquals(25000, data.getTotalDistanceMeters());
        assertEquals(20, data.getTotalTips());
        assertEquals(60, data.getTotalFines());
        assertEquals(1, data.getPerfectTrips());
        List<GameDataManager.AchievementDef> first = data.evaluateAndUnlockAchievements(95, false);
        // The first trip, 25 km, a silky ride and an urgent win.
        assertEquals(4, first.size());
        // The four badges pay 1550 on top of 650, making 2200, and 80 xp each.
        assertEquals(650 + 150 + 600 + 300 + 500, data.getMoney());
        assertEquals(4 * 80, data.getXp());
        // A second evaluation finds nothing new, and the money stays at 2200.
        assertTrue(data.evaluateAndUnlockAchievements(95, false).isEmpty());
        assertEquals(2200, data.getMoney());
    }

    @Test
    public void finesAndAMissedTurnCostAtCheckout() {
        WorldCatalog.TripScenario plan = WorldCatalog.buildCareerLevel(1);
        DrivingActivity trip = trip(1, 1);
        prepare(trip, plan);
        // Career level 1 opens with a red light. Cruising 5 m past it without stopping brings the
        // 65 fine.
        cruise(trip, plan, plan.events[0].triggerDistanceFromStart + 5, 40);
        assertTrue(lastSpoken(), lastSpoken().startsWith("مخالفة مرورية بقيمة 65 جنيه: تجاوز الإشارة الضوئية الحمراء"));
        int turn = plan.events[1].triggerDistanceFromStart;
        // No signal or turn is tapped here, so the turn is missed. After two seconds the car is
        // more than 100 m short of the turn.
        cruise(trip, plan, turn - 5, 40);
        idle(2000);
        assertTrue(position(trip, plan) < turn - 100);
        assertTrue(lastSpoken().startsWith("عديت دخلة " + plan.events[1].streetOrDetail));
        cruise(trip, plan, Integer.MAX_VALUE, 40);
        tap(trip, "محاسبة الراكب");
        String bill = dialogText();
        int fare = number(bill, "أجرة الرحلة والمكافأة: "), tip = number(bill, "البقشيش والإكرامية: ");
        assertEquals(65, number(bill, "المخالفات المخصومة: "));
        // The net is the fare plus the tip minus the fines, with a floor of 25.
        assertEquals(Math.max(25, fare + tip - 65), number(bill, "صافي الربح المضاف لرصيدك: "));
        // Even with a fine and a missed turn, the tip is above 0, the rating is 2 of 3 stars and
        // the passenger says the happy farewell.
        assertTrue(tip > 0 && bill.contains("التقييم: 2 من 3 نجوم"));
        assertTrue(bill.contains(plan.passenger.farewellHappy));
        assertEquals(0, data.getPerfectTrips());
        assertEquals(65, data.getTotalFines());
    }

    @Test
    public void aRedLightHoldsTheCarUntilGreen() {
        WorldCatalog.TripScenario plan = WorldCatalog.buildCareerLevel(1);
        DrivingActivity trip = trip(1, 1);
        prepare(trip, plan);
        // Stops 60 m before the light, the same reach that Phone.drive uses for lights and
        // checkpoints.
        cruise(trip, plan, plan.events[0].triggerDistanceFromStart - 60, 40);
        tap(trip, "وقوف تام");
        assertTrue(spoken().contains("توقف ممتاز عند الإشارة الحمراء، انتظر ثواني حتى تفتح خضراء..."));
        // The accelerator is refused while the light is red. After 3.5 s the light turns green,
        // and one tap then gives 10 km/h with no fine.
        tap(trip, "بنزين");
        assertEquals("استنى ثواني يا كابتن، الإشارة لسه حمراء!", lastSpoken());
        idle(3500);
        assertTrue(lastSpoken().startsWith("فتحت الإشارة خضراء"));
        tap(trip, "بنزين");
        assertEquals(10, number(trip, "السرعة: "));
        assertTrue(screen(trip).contains("المخالفات: 0 ج.م"));
    }

    @Test
    public void theRadarFinesSpeedBeforeTheSeatbelt() {
        // Special mission 2 opens with a radar. Each pass uses a new trip, and tapping the belt
        // after prepare unfastens it again.
        WorldCatalog.TripScenario plan = WorldCatalog.buildSpecialMission(2);
        for (int kmh : new int[]{90, 40}) {
            DrivingActivity trip = trip(2, 2);
            prepare(trip, plan);
            tap(trip, "الحزام");
            cruise(trip, plan, plan.events[0].triggerDistanceFromStart + 5, kmh);
            // At 90 km/h only the 75 speeding fine is spoken, although the belt is also off. At 40
            // km/h the 50 belt fine is spoken.
            assertTrue(lastSpoken(), lastSpoken().startsWith(kmh == 90
                    ? "مخالفة مرورية بقيمة 75 جنيه: رادار السرعة التقطك بسرعة 90"
                    : "مخالفة مرورية بقيمة 50 جنيه: كاميرا الرادار رصدت عدم ربط حزام الأمان"));
        }
    }

    @Test
    public void aCheckpointInspectsTheBeltThenTheLights() {
        WorldCatalog.TripScenario plan = WorldCatalog.buildSpecialMission(12);
        // What the player switches off after preparing, whether the car stops, and the outcome.
        String[][] cases = {
                {"", "run", "مخالفة مرورية بقيمة 90 جنيه: عدم التوقف عند كمين"},
                {"الحزام", "stop", "مخالفة مرورية بقيمة 50 جنيه: ضابط الكمين حرر مخالفة عدم ربط حزام الأمان"},
                {"النور", "stop", "مخالفة مرورية بقيمة 50 جنيه: ضابط الكمين حرر مخالفة السير ليلاً بدون مصابيح"},
                {"", "stop", "ضابط المرور: أوراقك سليمة"}};
        // Each case gets a fresh trip. prepare turns the lights on when the weather asks for it,
        // so tapping the lights switches them off.
        for (String[] c : cases) {
            DrivingActivity trip = trip(2, 12);
            prepare(trip, plan);
            if (!c[0].isEmpty()) tap(trip, c[0]);
            boolean stops = c[1].equals("stop");
            // A car that stops halts 60 m before the checkpoint and waits 3 s for the officer. A
            // car that runs it cruises 5 m past.
            cruise(trip, plan, plan.events[0].triggerDistanceFromStart + (stops ? -60 : 5), 40);
            if (stops) {
                tap(trip, "وقوف تام");
                idle(3000);
            }
            assertTrue(lastSpoken(), lastSpoken().startsWith(c[2]));
        }
    }

    @Test
    public void theSuspensionUpgradeRaisesTheSafeBumpSpeed() {
        WorldCatalog.TripScenario plan = WorldCatalog.buildCareerLevel(2);
        for (int level : new int[]{0, 2}) {
            // Health starts at 100. At 50 km/h over the first event, suspension level 0 costs 8
            // and brings the complaint, while level 2 costs nothing and brings the passenger's
            // praise.
            data.setUpgradeLevel(GameDataManager.UPG_SUSPENSION, level);
            DrivingActivity trip = trip(1, 2);
            prepare(trip, plan);
            cruise(trip, plan, plan.events[0].triggerDistanceFromStart + 5, 50);
            assertEquals(level == 0 ? 92 : 100, number(trip, "حالة التاكسي: "));
            assertEquals(level == 0 ? "آه! أخذت المطب بسرعة عالية يا كابتن، المساعدين اتخبطت!" : plan.passenger.praiseLine, lastSpoken());
        }
    }

    @Test
    public void fuelRunsOutAndTheRoadsideRefuelPrices() {
        // The fast pace with an empty tank; the first roadside refuel takes the money from 650 to
        // 620.
        data.setPaceMode(GameDataManager.PACE_PRO_FAST);
        data.setFuelPercent(0);
        WorldCatalog.TripScenario plan = WorldCatalog.buildCareerLevel(40);
        DrivingActivity trip = trip(1, 40);
        prepare(trip, plan);
        cruise(trip, plan, plan.events[1].triggerDistanceFromStart - 30, 40);
        tap(trip, "وقوف تام");
        tap(trip, "تزويد الوقود");
        assertEquals(620, data.getMoney());
        assertTrue(screen(trip).contains("الوقود: 100%"));
        // A second refuel with a full tank only speaks a refusal.
        tap(trip, "تزويد الوقود");
        assertEquals("خزان الوقود ممتلئ بالفعل يا كابتن!", lastSpoken());

        trip = trip(1, 40);
        prepare(trip, plan);
        // With no money, the loop drives until the screen stops showing a running engine, for at
        // most 800 ticks of half a second.
        data.addMoney(-1000);
        for (int tick = 0; tick < 800 && screen(trip).contains("المحرك: يعمل"); tick++) {
            if (number(trip, "السرعة: ") < 40) tap(trip, "بنزين");
            idle(500);
        }
        assertEquals("نفد البنزين وتوقف المحرك! اضغط زر تزويد الوقود على الطريق للمتابعة.", lastSpoken());
        assertEquals(0, number(trip, "السرعة: "));
        // Stranded with 0 money, a refuel still fills the tank and the money stays at 0.
        tap(trip, "تزويد الوقود");
        assertTrue(screen(trip).contains("الوقود: 100%"));
        assertEquals(0, data.getMoney());

        data.setFuelPercent(50);
        // This trip is never prepared: the refuel button works on a car standing with its engine
        // off.
        trip = trip(1, 40);
        tap(trip, "تزويد الوقود");
        // At 50 % fuel and 0 money, the refuel is refused. With 70 money it goes ahead and leaves
        // 20, so it costs 50.
        assertEquals("رصيدك النقدي لا يكفي حالياً، أكمل الرحلة لتحصيل الأجرة!", lastSpoken());
        data.addMoney(70);
        tap(trip, "تزويد الوقود");
        assertEquals(20, data.getMoney());
    }

    @Test
    public void aWreckedCarEndsTheTrip() {
        // Health 0 at 90 km/h breaks the car down. The health is then stored as 30, no money is
        // taken, and the exit button finishes the activity.
        data.setHealthPercent(0);
        WorldCatalog.TripScenario plan = WorldCatalog.buildCareerLevel(33);
        DrivingActivity trip = trip(1, 33);
        prepare(trip, plan);
        cruise(trip, plan, Integer.MAX_VALUE, 90);
        assertTrue(dialogText(), dialogText().startsWith("تعطلت سيارة التاكسي بالكامل"));
        assertEquals(30, data.getHealthPercent());
        assertEquals(650, data.getMoney());
        tap(trip, "خروج للقائمة");
        assertTrue(trip.isFinishing());
    }

    @Test
    public void vipComfortAndFuelCapsFailAtCheckout() {
        // 50 % cleanliness fails the 90 % condition of the VIP mission at checkout, and the
        // mission stays incomplete.
        data.setCleanPercent(50);
        WorldCatalog.TripScenario vip = WorldCatalog.buildSpecialMission(3);
        DrivingActivity trip = trip(2, 3);
        prepare(trip, vip);
        cruise(trip, vip, Integer.MAX_VALUE, 40);
        tap(trip, "محاسبة الراكب");
        assertTrue(dialogText(), dialogText().contains("أقل من شرط مهمة كبار الشخصيات (90%)"));
        assertFalse(data.isMissionCompleted(3));
        tap(trip, "إعادة المحاولة");

        WorldCatalog.TripScenario saving = WorldCatalog.buildSpecialMission(4);
        trip = trip(2, 4);
        prepare(trip, saving);
        cruise(trip, saving, Integer.MAX_VALUE, 40);
        tap(trip, "محاسبة الراكب");
        // The saving mission has a 14 % fuel cap; this trip uses 15 % and fails, and the money
        // stays at 650.
        assertTrue(dialogText(), dialogText().startsWith("استهلكت وقوداً بنسبة 15% وتجاوزت حد مهمة التوفير الاقتصادي (14%)"));
        assertEquals(650, data.getMoney());
    }

    @Test
    public void settingsCycleFromAnyStoredValueAndThePaceScalesTheRoad() {
        SettingsActivity settings = start(SettingsActivity.class);
        // Each pair is a stored rate and the rate after one tap. The step works from values off
        // the cycle too: 0.8 goes to 1.05, and 1.6 wraps to 0.9.
        float[][] rates = {{0.8f, 1.05f}, {1.3f, 1.5f}, {1.6f, 0.9f}};
        for (float[] rate : rates) {
            data.setSpeechRate(rate[0]);
            tap(settings, "سرعة صوت الراكب");
            assertEquals(rate[1], data.getSpeechRate(), 0.001f);
        }
        // Volume 20 steps to 50, and 5 steps to 25.
        int[][] volumes = {{20, 50}, {5, 25}};
        for (int[] volume : volumes) {
            data.setSfxVolume(volume[0]);
            tap(settings, "مستوى صوت المؤثرات");
            assertEquals(volume[1], data.getSfxVolume());
        }
        data.setSpeechMode(GameDataManager.SPEECH_TTS_ONLY);
        tap(settings, "وضع النطق");
        assertEquals(GameDataManager.SPEECH_SMART_DUAL, data.getSpeechMode());
        // Two taps take the pace from realistic to the relaxed screen-reader pace, and the new
        // pace is spoken.
        data.setPaceMode(GameDataManager.PACE_REALISTIC);
        tap(settings, "سرعة التفاعل");
        tap(settings, "سرعة التفاعل");
        assertEquals(GameDataManager.PACE_RELAXED_SR, data.getPaceMode());
        assertTrue(lastSpoken().endsWith("مريحة لقارئ الشاشة (مهلة طويلة ومريحة)"));

        data.setPaceMode(GameDataManager.PACE_PRO_FAST);
        WorldCatalog.TripScenario plan = WorldCatalog.buildCareerLevel(1);
        DrivingActivity trip = trip(1, 1);
        prepare(trip, plan);
        // Four accelerator taps give 40 km/h. Five seconds are read as ten half-second steps: 40 /
        // 3.6 = 11.11 m/s times 5 s is 55.6 m, and the fast pace's 1.12 scale gives 62 m.
        for (int i = 0; i < 4; i++) tap(trip, "بنزين");
        idle(5000);
        assertEquals(Math.round(10 * 40 / 3.6 * 0.5 * 1.12), position(trip, plan));
    }

    @Test
    public void effectsFollowTheirVolumeMuteAndRateLimits() throws Exception {
        SoundEngine sound = SoundEngine.getInstance(RuntimeEnvironment.getApplication());
        data.setSfxVolume(60);
        // The volume and the left and right factors multiply: 0.6 × 1.0 = 0.6 and 0.6 × 0.5 = 0.3.
        // A rate of 2.5 plays as 1.8, and a rate of 0.3 plays as 0.6.
        sound.play("horn", 1.0f, 0.5f, 2.5f);
        sound.play("horn", 1.0f, 1.0f, 0.3f);
        data.setSfxVolume(1);
        // At volume 1 this call adds no playback, so only two are recorded.
        sound.play("horn");
        List<ShadowSoundPool.Playback> horns = played(R.raw.sfx_horn);
        assertEquals(2, horns.size());
        assertEquals(0.6f, horns.get(0).leftVolume, 0.001f);
        assertEquals(0.3f, horns.get(0).rightVolume, 0.001f);
        assertEquals(1.8f, horns.get(0).rate, 0.001f);
        assertEquals(0.6f, horns.get(1).rate, 0.001f);
    }

    /**
     * Turns on both accessibility and touch exploration on the shadow, which the speech tests read
     * as a running screen reader. The manager is returned so a test can switch touch exploration
     * off again.
     */
    private static AccessibilityManager screenReaderOn() {
        AccessibilityManager access = (AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(access).setEnabled(true);
        shadowOf(access).setTouchExplorationEnabled(true);
        return access;
    }

    @Test
    public void speechGoesThroughTheChosenVoiceAndKeepsTenLines() {
        SpeechManager speech = SpeechManager.getInstance(RuntimeEnvironment.getApplication());
        // Robolectric's engine reports ready only through speechReady, and it must come after
        // SpeechManager has created its engine.
        speechReady();
        AccessibilityManager access = screenReaderOn();
        android.view.View anchor = new android.view.View(RuntimeEnvironment.getApplication());
        int[] modes = {GameDataManager.SPEECH_SCREEN_READER, GameDataManager.SPEECH_SMART_DUAL, GameDataManager.SPEECH_TTS_ONLY};
        for (int mode : modes) {
            data.setSpeechMode(mode);
            // The text carries each mode's number, so the spoken list shows which mode reached the
            // engine.
            speech.speakSystem(anchor, "وضع " + mode, true);
        }
        // With a screen reader on and no Arabic voice, only the TTS-only mode uses the engine.
        assertEquals(List.of("وضع 2"), spoken());
        // With touch exploration off, the screen-reader mode speaks the passenger through the
        // engine.
        shadowOf(access).setTouchExplorationEnabled(false);
        data.setSpeechMode(GameDataManager.SPEECH_SCREEN_READER);
        speech.speakPassenger(anchor, "الراكب يتكلم", false);
        assertEquals("الراكب يتكلم", lastSpoken());
        for (int i = 0; i < 12; i++) speech.speakSystem(anchor, "سطر " + i, false);
        speech.speakSystem(anchor, "  ", false);
        // The repeat speaks the last passenger line and the suffix, joined by " . ".
        speech.repeatLastPassenger(anchor, "المسافة");
        assertEquals("الراكب يتكلم . المسافة", lastSpoken());
        List<String> recent = speech.getRecentMessages();
        assertEquals(10, recent.size());
        assertEquals("النظام: سطر 11", recent.get(0));
        assertEquals("النظام: سطر 2", recent.get(9));
    }

    @Test
    public void arabicVoiceWinsInTheSmartMode() throws Exception {
        // Registering an Egyptian Arabic voice before the engine starts lets the stored mode, left
        // as is, speak through the engine even with a screen reader running.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar", "EG"));
        SpeechManager speech = SpeechManager.getInstance(RuntimeEnvironment.getApplication());
        speechReady();
        AccessibilityManager access = screenReaderOn();
        speech.speakSystem(new android.view.View(RuntimeEnvironment.getApplication()), "مرحباً", true);
        assertEquals("مرحباً", lastSpoken());
    }
}
