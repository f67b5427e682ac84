package com.ralvodor.taximaster;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import static com.ralvodor.taximaster.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test for each job in shared/JOBS.md, through the screens as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private GameDataManager data;

    @Before
    public void setUp() throws Exception {
        data = freshApp();
    }

    @Test
    public void mainMenuShowsTheCaptainAndOpensEveryScreen() {
        data.addMoney(100);
        MainActivity menu = start(MainActivity.class);
        String shown = screen(menu);
        assertTrue(shown, shown.contains("الرصيد النقدي: 750 ج.م | النجوم: 0 من 180"));
        assertTrue(shown.contains("السيارة الحالية: " + WorldCatalog.CARS[0].name));
        assertTrue(shown.contains("الوقود: 100% | حالة التاكسي: 100% | النظافة: 100%"));
        assertTrue(shown.contains("تقدم المسيرة: المستوى 1 من 60 | المهمات المنجزة: 0 من 30"));
        assertTrue(shown.contains("الرتبة: سائق تحت التدريب (المستوى المهني 1)"));
        assertEquals(1, buttons(menu.findViewById(android.R.id.content), "بدء اللعب السريع: المستوى رقم 1").size());
        idle(600);
        assertTrue(lastSpoken().startsWith("أهلاً بك"));
        String[] labels = {"المستويات", "مركز المهمات", "معرض السيارات", "ملف الكابتن", "شرح اللعبة", "إعدادات", "حول اللعبة"};
        Class<?>[] screens = {LevelsActivity.class, MissionsActivity.class, GarageActivity.class,
                ProfileAchievementsActivity.class, HowToPlayActivity.class, SettingsActivity.class, AboutActivity.class};
        for (int i = 0; i < labels.length; i++) {
            tap(menu, labels[i]);
            started(menu, screens[i].asSubclass(android.app.Activity.class));
        }
        int heard = spoken().size();
        start(MainActivity.class);
        idle(600);
        assertEquals("the welcome is spoken once a process", heard, spoken().size());
    }

    @Test
    public void quickStartDrivesTheHighestUnlockedLevel() {
        data.unlockLevel(3);
        MainActivity menu = start(MainActivity.class);
        tap(menu, "بدء اللعب السريع: المستوى رقم 3");
        Intent intent = started(menu, DrivingActivity.class);
        DrivingActivity trip = start(DrivingActivity.class, intent);
        assertTrue(screen(trip).startsWith(WorldCatalog.buildCareerLevel(3).title + " ("));
    }

    @Test
    public void careerLevelsListChaptersAndStartOnlyOpenLevels() {
        data.unlockLevel(12);
        data.setLevelStars(11, 3);
        LevelsActivity levels = start(LevelsActivity.class);
        assertEquals(6, buttons(levels.findViewById(android.R.id.content), "الفصل").size());
        // Opens on the chapter of the highest unlocked level.
        WorldCatalog.TripScenario eleven = WorldCatalog.buildCareerLevel(11);
        String shown = screen(levels);
        assertTrue(shown, shown.contains(eleven.title + "\nالراكب: " + eleven.passenger.name + " | الطقس: "
                + WorldCatalog.getWeatherArabic(eleven.weather) + " | المسافة: " + eleven.totalDistanceMeters + "م — التقييم: 3 نجوم"));
        assertTrue(shown.contains(WorldCatalog.buildCareerLevel(12).title + "\n"));
        assertTrue(shown.contains("م — متاح للعب"));
        tap(levels, WorldCatalog.CHAPTERS[5].title);
        assertEquals(10, buttons(levels.findViewById(android.R.id.content), "المستوى 5").size()
                + buttons(levels.findViewById(android.R.id.content), "المستوى 60").size());
        assertTrue(screen(levels).contains("م — مغلق"));
        tap(levels, "المستوى 55:");
        assertNull(shadowOf(levels).getNextStartedActivity());
        assertTrue(lastSpoken().contains("هذا المستوى مغلق حالياً، أكمل المستوى رقم 12"));
        tap(levels, WorldCatalog.CHAPTERS[1].title);
        tap(levels, "المستوى 12:");
        Intent intent = started(levels, DrivingActivity.class);
        assertEquals(12, intent.getIntExtra(DrivingActivity.EXTRA_TRIP_ID, 0));
    }

    @Test
    public void missionsCentreListsEachCategoryWithItsRules() {
        MissionsActivity centre = start(MissionsActivity.class);
        tap(centre, "بدء طور الوردية الحرة");
        Intent shift = started(centre, DrivingActivity.class);
        assertEquals(3, shift.getIntExtra(DrivingActivity.EXTRA_TRIP_MODE, 0));
        assertTrue(screen(start(DrivingActivity.class, shift)).startsWith("وردية حرة: "));
        String[] tabs = {"مهمات طوارئ", "مهمات المطار", "مهمات كبار", "مهمات التوفير", "مهمات التوصيل", "مهمات العاصفة"};
        String[] rules = {"مهلة زمنية: ", "مهلة زمنية: ", "راحة مطلوبة: ", "أقصى استهلاك وقود: ", "عدد الركاب: "};
        for (int c = 0; c < 6; c++) {
            tap(centre, tabs[c]);
            assertEquals(5, buttons(centre.findViewById(android.R.id.content), "مهمة ").size());
            if (c < 5) assertEquals(tabs[c], 5, screen(centre).split(rules[c], -1).length - 1);
        }
        data.setMissionCompleted(6);
        tap(centre, tabs[5]);
        assertTrue(screen(centre).contains("(منجز إجمالاً: 1 من 30)"));
        assertTrue(screen(centre).contains(WorldCatalog.buildSpecialMission(6).title + "\nمن "));
        assertTrue(screen(centre).contains("(تم إنجازها بنجاح)"));
        tap(centre, "مهمة 12 ");
        Intent mission = started(centre, DrivingActivity.class);
        assertEquals(2, mission.getIntExtra(DrivingActivity.EXTRA_TRIP_MODE, 0));
        assertEquals(12, mission.getIntExtra(DrivingActivity.EXTRA_TRIP_ID, 0));
    }

    @Test
    public void aTripIsDrivenToCheckoutAndPaid() {
        WorldCatalog.TripScenario plan = WorldCatalog.buildCareerLevel(1);
        DrivingActivity trip = trip(1, 1);
        idle(500);
        assertTrue(lastSpoken().contains(plan.destinationName));
        drive(trip, plan);
        assertTrue(arrived(trip));
        tap(trip, "محاسبة الراكب");
        assertEquals("تم توصيل الراكب بنجاح!", String.valueOf(shadowOf(dialog()).getTitle()));
        String bill = dialogText();
        int fare = number(bill, "أجرة الرحلة والمكافأة: "), tip = number(bill, "البقشيش والإكرامية: ");
        int net = number(bill, "صافي الربح المضاف لرصيدك: ");
        assertEquals(0, number(bill, "المخالفات المخصومة: "));
        assertEquals(fare + tip, net);
        assertTrue(bill, bill.contains("التقييم: 3 من 3 نجوم") && bill.contains("وسام أول فاتحة خير (+150 ج.م)")
                && bill.contains("وسام قيادة حريرية (+300 ج.م)"));
        assertEquals(650 + net + 150 + 300, data.getMoney());
        assertEquals(3, data.getLevelStars(1));
        assertEquals(2, data.getMaxUnlockedLevel());
        assertEquals(1, data.getTotalTrips());
        assertEquals(94, data.getCleanPercent());
        assertTrue(data.getFuelPercent() < 100 && data.getXp() > 80);
        tap(trip, "المستوى التالي (2)");
        assertEquals(2, started(trip, DrivingActivity.class).getIntExtra(DrivingActivity.EXTRA_TRIP_ID, 0));
        assertTrue(trip.isFinishing());
    }

    @Test
    public void aTripOutOfTimeFailsAndSavesTheFloors() {
        data.setFuelPercent(5);
        data.setHealthPercent(10);
        DrivingActivity trip = trip(2, 1);
        idle(WorldCatalog.buildSpecialMission(1).timeLimitSeconds * 1000L + 1000);
        assertEquals("لم تكتمل الرحلة", String.valueOf(shadowOf(dialog()).getTitle()));
        assertTrue(dialogText().startsWith("انتهى الوقت المحدد"));
        assertEquals(25, data.getFuelPercent());
        assertEquals(30, data.getHealthPercent());
        assertEquals(650, data.getMoney());
        tap(trip, "الكراج والصيانة");
        started(trip, GarageActivity.class);
        assertTrue(trip.isFinishing());
    }

    @Test
    public void intermediateStopsPayAndBoardTheNextPassenger() {
        // Three passengers: the second stop drops the second one.
        WorldCatalog.TripScenario plan = WorldCatalog.buildSpecialMission(17);
        DrivingActivity trip = trip(2, 17);
        prepare(trip, plan);
        int stop = plan.totalDistanceMeters * 2 / plan.multiStopsCount;
        cruise(trip, plan, stop - 10, 40);
        int fare = number(trip, "عداد الأجرة: ");
        cruise(trip, plan, stop + 1, 40);
        assertEquals(stop + 95, position(trip, plan));
        assertEquals(fare + 65, number(trip, "عداد الأجرة: "), 1);
        String next = WorldCatalog.PASSENGERS[(plan.id + 3 * 3) % WorldCatalog.PASSENGERS.length].name;
        assertTrue(lastSpoken(), lastSpoken().contains("نزل الراكب رقم 2 ودفع أجرته، وصعد الآن الراكب رقم 3 (" + next + ")"));
        assertTrue(screen(trip).contains("الراكب 3 من 3"));
    }

    @Test
    public void tripHelpersRepeatReadPlayPauseAndDriveByVolumeKeys() {
        data.setVolumeKeysDriveEnabled(true);
        WorldCatalog.TripScenario plan = WorldCatalog.buildCareerLevel(1);
        ActivityController<DrivingActivity> phone = Robolectric.buildActivity(DrivingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DrivingActivity.class)).setup();
        speechReady();
        DrivingActivity trip = phone.get();
        prepare(trip, plan);
        tap(trip, "إعادة كلام الراكب");
        assertTrue(lastSpoken(), lastSpoken().startsWith(String.format(plan.passenger.greetingTemplate, plan.destinationName)));
        assertTrue(lastSpoken().endsWith("المسافة للحدث القادم " + plan.events[0].triggerDistanceFromStart + " متر."));
        tap(trip, "نطق العدادات");
        assertTrue(lastSpoken().startsWith("السرعة 0 من حد " + plan.speedLimitKmh + "، الحارة الوسطى، المتبقي للوجهة " + plan.totalDistanceMeters + " متر"));
        tap(trip, "الراديو");
        assertTrue(screen(trip).contains("الراديو: إذاعة أنغام الشرق"));
        trip.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(WorldCatalog.CARS[0].accelStep, number(trip, "السرعة: "));
        Configuration turned = new Configuration(trip.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        phone.configurationChange(turned);
        assertSame("turning the phone keeps the trip", trip, phone.get());
        trip.onBackPressed();
        assertEquals("إيقاف مؤقت للرحلة", String.valueOf(shadowOf(dialog()).getTitle()));
        int at = position(trip, plan);
        idle(3000);
        assertEquals("paused", at, position(trip, plan));
        tap(trip, "استئناف القيادة");
        assertTrue("the pause switched the radio off", screen(trip).contains("الراديو: متوقف"));
        idle(3000);
        assertTrue(position(trip, plan) > at);
        tap(trip, "إيقاف مؤقت");
        tap(trip, "إنهاء والعودة للقائمة");
        assertTrue(trip.isFinishing());
    }

    @Test
    public void garageMaintenanceChargesItsPricesAndPaysTheFullCareBadge() {
        data.setFuelPercent(40);
        data.setHealthPercent(70);
        data.setCleanPercent(50);
        GarageActivity garage = start(GarageActivity.class);
        tap(garage, "تفويل خزان البنزين بالكامل (27 ج.م)");
        tap(garage, "إصلاح وصيانة شاملة للسيارة (60 ج.م)");
        assertEquals(563, data.getMoney());
        tap(garage, "خزان الوقود ممتلئ 100%");
        assertEquals("خزان الوقود ممتلئ بالفعل مئة بالمئة.", lastSpoken());
        tap(garage, "غسيل وتعطير التاكسي");
        assertTrue(data.isAchievementUnlocked(23));
        assertEquals(563 - 25 + 250, data.getMoney());
        data.setCleanPercent(10);
        data.addMoney(-1000);
        tap(start(GarageActivity.class), "غسيل وتعطير التاكسي");
        assertEquals("رصيدك لا يكفي لغسيل التاكسي!", lastSpoken());
        assertEquals(10, data.getCleanPercent());
    }

    @Test
    public void garageUpgradesRaiseTheLevelAndChangeTheDrive() {
        GarageActivity garage = start(GarageActivity.class);
        tap(garage, "تطوير المحرك والتسارع (المستوى 0 من 5)");
        assertEquals(1, data.getUpgradeLevel(GameDataManager.UPG_ENGINE));
        assertEquals(400, data.getMoney());
        assertTrue(screen(garage).contains("سعر الترقية للمستوى التالي: 470 ج.م"));
        tap(garage, "تطوير المحرك والتسارع (المستوى 1 من 5)");
        assertEquals(400, data.getMoney());
        assertTrue(lastSpoken().contains("ولا يكفي لسعر الترقية 470"));
        data.setUpgradeLevel(GameDataManager.UPG_BRAKES, 5);
        garage = start(GarageActivity.class);
        tap(garage, "تطوير الفرامل المانعة للانغلاق ABS (المستوى 5 من 5)");
        assertEquals("هذا النظام مطور بالفعل إلى المستوى الخامس الأقصى.", lastSpoken());
        WorldCatalog.TripScenario plan = WorldCatalog.buildCareerLevel(1);
        DrivingActivity trip = trip(1, 1);
        prepare(trip, plan);
        tap(trip, "بنزين");
        tap(trip, "بنزين");
        assertEquals(2 * (WorldCatalog.CARS[0].accelStep + 2), number(trip, "السرعة: "));
        tap(trip, "تهدئة");
        assertEquals(0, number(trip, "السرعة: "));
    }

    @Test
    public void garageCarsAreBoughtSelectedAndDriven() {
        data.addMoney(1000);
        GarageActivity garage = start(GarageActivity.class);
        tap(garage, WorldCatalog.CARS[2].name + " [سعر الشراء");
        assertFalse(data.isCarOwned(2));
        assertTrue(lastSpoken().contains("وتحتاج إلى " + WorldCatalog.CARS[2].price));
        tap(garage, WorldCatalog.CARS[1].name + " [سعر الشراء");
        assertTrue(data.isCarOwned(1));
        assertEquals(1, data.getSelectedCar());
        assertTrue(data.isAchievementUnlocked(13));
        assertEquals(1650 - WorldCatalog.CARS[1].price + 500, data.getMoney());
        tap(garage, WorldCatalog.CARS[1].name + " [السيارة المستخدمة حالياً");
        assertTrue(lastSpoken().contains("بالفعل"));
        tap(garage, WorldCatalog.CARS[0].name + " [مملوكة");
        assertEquals(0, data.getSelectedCar());
        tap(garage, WorldCatalog.CARS[1].name + " [مملوكة");
        assertTrue(screen(start(MainActivity.class)).contains("السيارة الحالية: " + WorldCatalog.CARS[1].name));
        DrivingActivity trip = trip(1, 1);
        prepare(trip, WorldCatalog.buildCareerLevel(1));
        tap(trip, "بنزين");
        assertEquals(WorldCatalog.CARS[1].accelStep, number(trip, "السرعة: "));
    }

    @Test
    public void profileShowsStatisticsAndSpeaksBadges() {
        data.recordTripStats(12345, 40, 60, true, 4.5f, true, false, false);
        data.evaluateAndUnlockAchievements(50, false);
        ProfileAchievementsActivity profile = start(ProfileAchievementsActivity.class);
        String shown = screen(profile);
        assertTrue(shown, shown.contains("المسافة المقطوعة الإجمالية: 12.35 كيلومتر"));
        assertTrue(shown.contains("إجمالي الرحلات المنجزة: 1 رحلة (منها 1 رحلة مثالية بلا أخطاء)"));
        assertTrue(shown.contains("الأوسمة المفتوحة: 1 من 24"));
        assertEquals(24, buttons(profile.findViewById(android.R.id.content), "وسام: ").size());
        assertEquals(1, buttons(profile.findViewById(android.R.id.content), "وسام: أول فاتحة خير [مفتوح ومُحقق]").size());
        tap(profile, "قراءة إحصائيات الكابتن");
        assertTrue(lastSpoken().startsWith("الرتبة الحالية: "));
        tap(profile, "وسام: ساهر الليل");
        assertEquals("وسام ساهر الليل، إتمام 3 رحلات في الوردية الليلية بأمان، المكافأة 450 جنيه.", lastSpoken());
    }

    @Test
    public void howToPlayReadsSectionsAndPlaysPannedPreviews() throws Exception {
        HowToPlayActivity guide = start(HowToPlayActivity.class);
        assertEquals(5, buttons(guide.findViewById(android.R.id.content), "سماع هذا القسم بالناطق").size());
        assertEquals(17, buttons(guide.findViewById(android.R.id.content), "سماع صوت").size()
                + buttons(guide.findViewById(android.R.id.content), "سماع تنبيه").size()
                + buttons(guide.findViewById(android.R.id.content), "سماع نغمة").size());
        tap(guide, "سماع هذا القسم بالناطق: 4.");
        assertTrue(lastSpoken().startsWith("4. الوصول للوجهة ومحاسبة الراكب . عندما تصل"));
        tap(guide, "سماع صوت غماز إشارة اليسار");
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
        org.robolectric.shadows.ShadowSoundPool.Playback left = played(R.raw.sfx_blinker_left).get(0);
        assertEquals(0.95f, left.leftVolume, 0.001f);
        assertEquals(0.19f, left.rightVolume, 0.001f);
    }

    @Test
    public void settingsCycleSaveRelabelAndSpeak() {
        SettingsActivity settings = start(SettingsActivity.class);
        tap(settings, "وضع النطق");
        assertEquals(GameDataManager.SPEECH_SCREEN_READER, data.getSpeechMode());
        assertEquals("وضع النطق: عبر قارئ الشاشة مباشرة (توك باك / الصيني)", lastSpoken());
        tap(settings, "سرعة صوت الراكب");
        assertEquals(1.25f, data.getSpeechRate(), 0.001f);
        assertEquals("سرعة صوت الراكب والناطق: سريعة (1.25x)", lastSpoken());
        tap(settings, "سرعة التفاعل");
        assertEquals(GameDataManager.PACE_REALISTIC, data.getPaceMode());
        tap(settings, "مستوى صوت المؤثرات");
        assertEquals(25, data.getSfxVolume());
        assertEquals("مستوى صوت المؤثرات 25 بالمئة", lastSpoken());
        tap(settings, "مستوى صوت محرك");
        assertEquals(95, data.getEngineVolume());
        tap(settings, "مستوى صوت الشارع");
        assertEquals(70, data.getAmbienceVolume());
        tap(settings, "الاهتزاز التفاعلي");
        assertFalse(data.isVibrationEnabled());
        tap(settings, "اختصار أزرار الصوت");
        assertTrue(data.isVolumeKeysDriveEnabled());
        String shown = screen(settings);
        assertTrue(shown, shown.contains("سرعة التفاعل على الطريق: متوسطة واقعية"));
        assertTrue(shown.contains("مستوى صوت المؤثرات الحقيقية (كلاكس/فرامل/أبواب): 25%"));
        assertTrue(shown.contains("الاهتزاز التفاعلي للمطبات والحوادث: متوقف"));
        assertTrue(shown.contains("مفعل (زر رفع الصوت بنزين وخفض الصوت فرامل)"));
    }

    @Test
    public void resetClearsProgressAndKeepsTheSettings() {
        data.addMoney(900);
        data.unlockLevel(9);
        data.buyCar(3);
        data.setSelectedCar(3);
        data.setPaceMode(GameDataManager.PACE_PRO_FAST);
        data.setSfxVolume(50);
        SettingsActivity settings = start(SettingsActivity.class);
        tap(settings, "إعادة ضبط اللعبة");
        tap(settings, "إلغاء");
        assertEquals(1550, data.getMoney());
        tap(settings, "إعادة ضبط اللعبة");
        tap(settings, "نعم، ابدأ من جديد");
        assertTrue(settings.isFinishing());
        assertEquals(650, data.getMoney());
        assertEquals(1, data.getMaxUnlockedLevel());
        assertEquals(0, data.getSelectedCar());
        assertFalse(data.isCarOwned(3));
        assertEquals(GameDataManager.PACE_PRO_FAST, data.getPaceMode());
        assertEquals(50, data.getSfxVolume());
    }

    @Test
    public void aboutReadsItsCardAndBackStopsTheSpeech() {
        AboutActivity about = start(AboutActivity.class);
        assertTrue(screen(about).contains("اسم اللعبة: محاكي كابتن التاكسي الناطق (الإصدار الكامل 1.0.0)"));
        tap(about, "سماع معلومات حول اللعبة");
        assertTrue(lastSpoken().startsWith("اسم اللعبة: محاكي كابتن التاكسي الناطق"));
        assertTrue(lastSpoken().endsWith("24 وساماً وإنجازاً وسجل إحصائيات شامل لرتبة الكابتن."));
        tap(about, "العودة للقائمة الرئيسية");
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
        assertTrue(about.isFinishing());
    }
}
