/*
 * Stores a taxi game's progress, money, car condition, trip stats, achievements and settings in
 * one private SharedPreferences file, reached through a lazily created singleton. Getters read a
 * key and fall back to a default when it is missing. Setters write with apply(), so later reads in
 * the same process see the new value while the disk write happens in the background. On first
 * construction a flagged block of defaults is seeded once. Callers record a finished trip with
 * recordTripStats before calling evaluateAndUnlockAchievements, which reads those counters and
 * pays rewards back through addMoney and addXp.
 */
package com.ralvodor.taximaster;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class GameDataManager {
    /**
     * Renaming this file points the game at an empty store, which then gets seeded with fresh
     * defaults as though it were a first run.
     */
    private static final String PREF_NAME = "KaptanTaxiSimulatorPrefs_v1";
    private final SharedPreferences prefs;
    /**
     * Built from the application context, so the singleton never keeps an Activity alive.
     */
    private static GameDataManager instance;

    // Modes
    public static final int SPEECH_SMART_DUAL = 0;
    public static final int SPEECH_SCREEN_READER = 1;
    public static final int SPEECH_TTS_ONLY = 2;

    /**
     * Pace modes, stored as plain ints under "pace_mode".
     */
    public static final int PACE_RELAXED_SR = 0;
    public static final int PACE_REALISTIC = 1;
    public static final int PACE_PRO_FAST = 2;

    /**
     * Upgrade types act as the suffix of the "upg_" keys, and the achievement checks loop over
     * indices 0 to 4.
     */
    public static final int UPG_ENGINE = 0;
    public static final int UPG_BRAKES = 1;
    public static final int UPG_SUSPENSION = 2;
    public static final int UPG_FUEL_TANK = 3;
    public static final int UPG_COMFORT_AC = 4;

    // Achievement Class
    public static class AchievementDef {
        public final int id;
        public final String title;
        public final String description;
        public final int rewardCash;

        public AchievementDef(int id, String title, String description, int rewardCash) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.rewardCash = rewardCash;
        }
    }

    /**
     * Each id equals its array index and picks the branch of the switch in
     * evaluateAndUnlockAchievements. rewardCash is paid once, when the achievement unlocks.
     */
    public static final AchievementDef[] ACHIEVEMENTS = {
            new AchievementDef(0, "أول فاتحة خير", "إتمام أول توصيلة ناجحة للركاب", 150),
            new AchievementDef(1, "أسطى الحارة", "إتمام 5 رحلات ناجحة", 250),
            new AchievementDef(2, "معلم الشوارع", "إتمام 15 رحلة ناجحة", 500),
            new AchievementDef(3, "كابتن الجمهورية", "إتمام 35 رحلة ناجحة", 1000),
            new AchievementDef(4, "أسطورة المليون متر", "قيادة مسافة إجمالية تتجاوز 25 كيلومتراً", 600),
            new AchievementDef(5, "رحالة الطرقات", "قيادة مسافة إجمالية تتجاوز 75 كيلومتراً", 1200),
            new AchievementDef(6, "قيادة حريرية", "إتمام رحلة كاملة بنسبة راحة راكب 95% أو أعلى", 300),
            new AchievementDef(7, "سجل مروري ناصع", "إتمام 5 رحلات مثالية بدون أي مخالفة أو صدمة", 550),
            new AchievementDef(8, "ملك النجوم", "الحصول على 30 نجمة في طور المستويات", 700),
            new AchievementDef(9, "بطل الفصول الثلاثة", "فتح المستوى رقم 31 في طور المسيرة", 1100),
            new AchievementDef(10, "ختم المسيرة الكاملة", "إتمام المستوى الـ 60 الأخير بنجاح", 5000),
            new AchievementDef(11, "رجل المهام الصعبة", "إنجاز 5 مهمات خاصة من مركز المهمات", 650),
            new AchievementDef(12, "قائد العمليات الخاصة", "إنجاز 15 مهمة خاصة من مركز المهمات", 1600),
            new AchievementDef(13, "سيارة جديدة من الزيرو", "شراء سيارة تاكسي ثانية في الكراج", 500),
            new AchievementDef(14, "صاحب الأسطول الملكي", "امتلاك جميع سيارات التاكسي الـ 6 في المعرض", 3500),
            new AchievementDef(15, "تعديل ميكانيكي محترف", "رفع أي قطعة في السيارة إلى المستوى الخامس الأقصى", 700),
            new AchievementDef(16, "التاكسي الخارق المتكامل", "ترقية جميع أنظمة السيارة الخمسة للمستوى الأقصى", 2500),
            new AchievementDef(17, "محبوب الزبائن", "جمع إجمالي بقشيش يتجاوز 500 جنيه من الركاب", 450),
            new AchievementDef(18, "خزينة الكابتن العامرة", "الوصول إلى رصيد نقدي قدره 5000 جنيه", 800),
            new AchievementDef(19, "مليونير التاكسي الذهبي", "تحقيق إجمالي أرباح تاريخية تتجاوز 20000 جنيه", 2000),
            new AchievementDef(20, "فارس الأمطار والعواصف", "إتمام 3 رحلات في الطقس الممطر أو الرعدي", 450),
            new AchievementDef(21, "ساهر الليل", "إتمام 3 رحلات في الوردية الليلية بأمان", 450),
            new AchievementDef(22, "منقذ الطوارئ", "إتمام مهمة طوارئ مستشفى أو مطار قبل انتهاء الوقت", 500),
            new AchievementDef(23, "التاكسي اللامع", "غسل السيارة وصيانتها وتفويلها بالكامل إلى 100%", 250)
    };

    private GameDataManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        initDefaultsIfNeeded();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The context passed on
     * any later call is ignored.
     */
    public static synchronized GameDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new GameDataManager(context);
        }
        return instance;
    }

    private void initDefaultsIfNeeded() {
        // The "initialized" flag makes seeding run once per store. Only a clear() in
        // resetAllProgress lets it run again.
        boolean initialized = prefs.getBoolean("initialized", false);
        if (!initialized) {
            // Starting money of 650 matches the getMoney fallback. "lifetime_earnings" is not
            // seeded, and its getter also falls back to 650, so the starting cash counts toward
            // lifetime earnings.
            prefs.edit()
                    .putBoolean("initialized", true)
                    .putInt("money", 650)
                    .putInt("xp", 0)
                    .putInt("max_unlocked_level", 1)
                    .putBoolean("car_owned_0", true)
                    .putInt("selected_car", 0)
                    .putInt("fuel_percent", 100)
                    .putInt("health_percent", 100)
                    .putInt("clean_percent", 100)
                    .putInt("speech_mode", SPEECH_SMART_DUAL)
                    .putFloat("speech_rate", 1.05f)
                    .putInt("pace_mode", PACE_RELAXED_SR)
                    .putInt("sfx_vol", 95)
                    .putInt("engine_vol", 65)
                    .putInt("ambience_vol", 55)
                    .putBoolean("vibration_on", true)
                    .putBoolean("vol_keys_drive", false)
                    .apply();
        }
    }

    /**
     * Wipes progress, stats, achievements, cars, upgrades and car condition back to first-run
     * defaults.
     */
    public void resetAllProgress() {
        // Keep user speech, pace, audio and vibration settings across the reset
        int speechMode = getSpeechMode();
        float speechRate = getSpeechRate();
        int paceMode = getPaceMode();
        int sfx = getSfxVolume();
        int engine = getEngineVolume();
        int amb = getAmbienceVolume();
        boolean vib = isVibrationEnabled();

        // clear() takes effect in memory at once, so the following initDefaultsIfNeeded sees no
        // "initialized" flag and seeds again.
        prefs.edit().clear().apply();
        initDefaultsIfNeeded();

        // Writes the saved settings over the freshly seeded defaults. "vol_keys_drive" is not in
        // this list, so it returns to its seeded value of false.
        prefs.edit()
                .putInt("speech_mode", speechMode)
                .putFloat("speech_rate", speechRate)
                .putInt("pace_mode", paceMode)
                .putInt("sfx_vol", sfx)
                .putInt("engine_vol", engine)
                .putInt("ambience_vol", amb)
                .putBoolean("vibration_on", vib)
                .apply();
    }

    // --- Economy ---
    public int getMoney() {
        return prefs.getInt("money", 650);
    }

    /**
     * The balance never drops below zero. For example, 100 plus a delta of -250 stores 0.
     */
    public void addMoney(int delta) {
        int cur = getMoney();
        int next = Math.max(0, cur + delta);
        prefs.edit().putInt("money", next).apply();
        if (delta > 0) {
            // Only gains count toward lifetime earnings, and the full delta is added. Spending
            // never lowers the total.
            prefs.edit().putInt("lifetime_earnings", getLifetimeEarnings() + delta).apply();
        }
    }

    // --- XP & Driver Rank ---
    public int getXp() {
        return prefs.getInt("xp", 0);
    }

    public void addXp(int xpDelta) {
        // Zero or negative deltas are ignored, so XP never decreases.
        if (xpDelta <= 0) return;
        int cur = getXp();
        prefs.edit().putInt("xp", cur + xpDelta).apply();
    }

    public int getDriverLevelNumber() {
        // One level per 250 XP, starting at 1. For example, 0 XP gives level 1, 249 XP gives 1,
        // and 500 XP gives 3.
        return getXp() / 250 + 1;
    }

    public String getDriverRankTitle() {
        // The bands are levels 1–2, 3–5, 6–9, 10–15, 16–23 and 24 or higher. For example, 5750 XP
        // is level 24, the top title.
        int level = getDriverLevelNumber();
        if (level < 3) return "سائق تحت التدريب";
        if (level < 6) return "أسطى شوارع معتمد";
        if (level < 10) return "كابتن تاكسي محترف";
        if (level < 16) return "خبير الطرق والمحافظات";
        if (level < 24) return "قائد الأسطول الممتاز";
        return "أسطورة التاكسي الذهبي";
    }

    // --- Progression ---
    public int getMaxUnlockedLevel() {
        return prefs.getInt("max_unlocked_level", 1);
    }

    public void unlockLevel(int levelId) {
        // Requests above 60 are capped at 60. The stored maximum only ever rises, so unlocking a
        // lower level has no effect.
        if (levelId > 60) levelId = 60;
        int maxNow = getMaxUnlockedLevel();
        if (levelId > maxNow) {
            prefs.edit().putInt("max_unlocked_level", levelId).apply();
        }
    }

    public int getLevelStars(int levelId) {
        return prefs.getInt("lvl_stars_" + levelId, 0);
    }

    public void setLevelStars(int levelId, int stars) {
        int current = getLevelStars(levelId);
        // Keeps the best result. A replay with fewer stars leaves the stored count unchanged.
        if (stars > current) {
            prefs.edit().putInt("lvl_stars_" + levelId, stars).apply();
        }
    }

    public int getTotalStars() {
        int sum = 0;
        // Only levels 1 to 60 are summed. Stars saved under any other id are not counted.
        for (int i = 1; i <= 60; i++) {
            sum += getLevelStars(i);
        }
        return sum;
    }

    // --- Missions ---
    public boolean isMissionCompleted(int missionId) {
        return prefs.getBoolean("mission_done_" + missionId, false);
    }

    public void setMissionCompleted(int missionId) {
        prefs.edit().putBoolean("mission_done_" + missionId, true).apply();
    }

    public int getCompletedMissionsCount() {
        int count = 0;
        // Counts only mission ids 1 to 30.
        for (int i = 1; i <= 30; i++) {
            if (isMissionCompleted(i)) count++;
        }
        return count;
    }

    // --- Garage / Cars ---
    public boolean isCarOwned(int carId) {
        // Car 0 counts as owned whatever its stored flag says.
        if (carId == 0) return true;
        return prefs.getBoolean("car_owned_" + carId, false);
    }

    public void buyCar(int carId) {
        prefs.edit().putBoolean("car_owned_" + carId, true).apply();
    }

    public int getOwnedCarsCount() {
        int count = 0;
        // Counts car ids 0 to 5, so the result ranges from 1 to 6.
        for (int i = 0; i < 6; i++) {
            if (isCarOwned(i)) count++;
        }
        return count;
    }

    public int getSelectedCar() {
        return prefs.getInt("selected_car", 0);
    }

    public void setSelectedCar(int carId) {
        prefs.edit().putInt("selected_car", carId).apply();
    }

    // --- Upgrades ---
    public int getUpgradeLevel(int type) {
        return prefs.getInt("upg_" + type, 0);
    }

    public void setUpgradeLevel(int type, int level) {
        // Clamped to 0..5. For example, 7 stores 5 and -1 stores 0. Level 5 is what the
        // achievement checks treat as maxed.
        prefs.edit().putInt("upg_" + type, Math.min(5, Math.max(0, level))).apply();
    }

    // --- Car Condition ---
    public int getFuelPercent() {
        return prefs.getInt("fuel_percent", 100);
    }

    public void setFuelPercent(int fuel) {
        // Fuel, health and cleanliness are each clamped to 0..100, and full care requires all
        // three at exactly 100.
        prefs.edit().putInt("fuel_percent", Math.min(100, Math.max(0, fuel))).apply();
    }

    public int getHealthPercent() {
        return prefs.getInt("health_percent", 100);
    }

    public void setHealthPercent(int health) {
        prefs.edit().putInt("health_percent", Math.min(100, Math.max(0, health))).apply();
    }

    public int getCleanPercent() {
        return prefs.getInt("clean_percent", 100);
    }

    public void setCleanPercent(int clean) {
        prefs.edit().putInt("clean_percent", Math.min(100, Math.max(0, clean))).apply();
    }

    // --- Stats ---
    public int getTotalTrips() {
        return prefs.getInt("total_trips", 0);
    }

    public int getPerfectTrips() {
        return prefs.getInt("perfect_trips", 0);
    }

    public int getTotalDistanceMeters() {
        return prefs.getInt("total_dist_m", 0);
    }

    public int getLifetimeEarnings() {
        // The same 650 fallback as the starting money, so a fresh store reports its starting cash
        // as earnings.
        return prefs.getInt("lifetime_earnings", 650);
    }

    public int getTotalTips() {
        return prefs.getInt("total_tips", 0);
    }

    public int getTotalFines() {
        return prefs.getInt("total_fines", 0);
    }

    public int getRainTrips() {
        return prefs.getInt("rain_trips", 0);
    }

    public int getNightTrips() {
        return prefs.getInt("night_trips", 0);
    }

    public int getUrgentWins() {
        return prefs.getInt("urgent_wins", 0);
    }

    public float getAverageRating() {
        // With no ratings recorded the average reads as a perfect 5.0.
        int count = prefs.getInt("rating_count", 0);
        if (count == 0) return 5.0f;
        float sum = prefs.getFloat("rating_sum", 0.0f);
        // Rounded to one decimal. For example, a sum of 23.7 over 5 trips gives 4.74, which
        // becomes 47.4, rounds to 47 and returns 4.7.
        return Math.round((sum / count) * 10f) / 10f;
    }

    /**
     * Counts one trip and adds its figures to the running totals. Everything goes through a single
     * editor, so all counters are applied together.
     */
    public void recordTripStats(int distanceMeters, int tipCash, int fineRegistered, boolean perfectTrip, float averageSatisfaction, boolean rainRide, boolean nightRide, boolean urgentWin) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("total_trips", getTotalTrips() + 1);
        // Negative distance, tip or fine inputs add nothing rather than lowering a total.
        ed.putInt("total_dist_m", getTotalDistanceMeters() + Math.max(0, distanceMeters));
        ed.putInt("total_tips", getTotalTips() + Math.max(0, tipCash));
        ed.putInt("total_fines", getTotalFines() + Math.max(0, fineRegistered));

        if (perfectTrip) ed.putInt("perfect_trips", getPerfectTrips() + 1);
        if (rainRide) ed.putInt("rain_trips", getRainTrips() + 1);
        if (nightRide) ed.putInt("night_trips", getNightTrips() + 1);
        if (urgentWin) ed.putInt("urgent_wins", getUrgentWins() + 1);

        // averageSatisfaction is added unclamped to the running sum that getAverageRating divides
        // by the trip count.
        int rCount = prefs.getInt("rating_count", 0) + 1;
        float rSum = prefs.getFloat("rating_sum", 0.0f) + averageSatisfaction;
        ed.putInt("rating_count", rCount);
        ed.putFloat("rating_sum", rSum);
        ed.apply();
    }

    // --- Achievements ---
    public boolean isAchievementUnlocked(int achId) {
        return prefs.getBoolean("ach_unlocked_" + achId, false);
    }

    public int getUnlockedAchievementsCount() {
        int c = 0;
        for (AchievementDef a : ACHIEVEMENTS) {
            if (isAchievementUnlocked(a.id)) c++;
        }
        return c;
    }

    /**
     * Checks every locked achievement against the current counters. rideComfort only affects id 6
     * and campaignCompleted only affects id 10. Each achievement that is met is stored, pays its
     * cash, grants 80 XP and is returned in array order, so an empty list means nothing new.
     */
    public List<AchievementDef> evaluateAndUnlockAchievements(int rideComfort, boolean campaignCompleted) {
        List<AchievementDef> unlocked = new ArrayList<>();
        for (AchievementDef a : ACHIEVEMENTS) {
            // Already unlocked achievements are skipped, so no reward is ever paid twice.
            if (isAchievementUnlocked(a.id)) continue;
            boolean condMet = false;
            switch (a.id) {
                case 0: condMet = getTotalTrips() >= 1; break;
                case 1: condMet = getTotalTrips() >= 5; break;
                case 2: condMet = getTotalTrips() >= 15; break;
                case 3: condMet = getTotalTrips() >= 35; break;
                case 4: condMet = getTotalDistanceMeters() >= 25000; break;
                case 5: condMet = getTotalDistanceMeters() >= 75000; break;
                case 6: condMet = rideComfort >= 95; break;
                case 7: condMet = getPerfectTrips() >= 5; break;
                case 8: condMet = getTotalStars() >= 30; break;
                case 9: condMet = getMaxUnlockedLevel() >= 31; break;
                // Also met by earning any star on level 60, even when the caller passes false.
                case 10: condMet = campaignCompleted || getLevelStars(60) >= 1; break;
                case 11: condMet = getCompletedMissionsCount() >= 5; break;
                case 12: condMet = getCompletedMissionsCount() >= 15; break;
                case 13: condMet = getOwnedCarsCount() >= 2; break;
                case 14: condMet = getOwnedCarsCount() >= 6; break;
                // Met when at least one upgrade type has reached 5.
                case 15:
                    boolean foundMaxUpg = false;
                    for (int i = 0; i < 5; i++) {
                        if (getUpgradeLevel(i) >= 5) { foundMaxUpg = true; break; }
                    }
                    condMet = foundMaxUpg;
                    break;
                // Met only when all five upgrade types are at 5.
                case 16:
                    boolean allMaxUpg = true;
                    for (int i = 0; i < 5; i++) {
                        if (getUpgradeLevel(i) < 5) { allMaxUpg = false; break; }
                    }
                    condMet = allMaxUpg;
                    break;
                case 17: condMet = getTotalTips() >= 500; break;
                // Rewards from achievements earlier in the array are paid inside this same loop,
                // so they can push money or lifetime earnings past these thresholds in the same
                // pass.
                case 18: condMet = getMoney() >= 5000; break;
                case 19: condMet = getLifetimeEarnings() >= 20000; break;
                case 20: condMet = getRainTrips() >= 3; break;
                case 21: condMet = getNightTrips() >= 3; break;
                case 22: condMet = getUrgentWins() >= 1; break;
                case 23:
                    // Full condition right now is not enough on its own. The sticky flag from
                    // markGarageFullCareCheck must also have been set.
                    condMet = (getFuelPercent() == 100 && getHealthPercent() == 100 && getCleanPercent() == 100)
                            && prefs.getBoolean("used_garage_full_care", false);
                    break;
            }
            if (condMet) {
                // The unlock flag is written before the reward, so a later pass skips this
                // achievement even though the reward has already raised money.
                prefs.edit().putBoolean("ach_unlocked_" + a.id, true).apply();
                addMoney(a.rewardCash);
                addXp(80); // Bonus XP for getting achievements
                unlocked.add(a);
            }
        }
        return unlocked;
    }

    /**
     * Sets the care flag only if fuel, health and cleanliness are all at 100 when called. Once
     * set, the flag stays until resetAllProgress clears the store.
     */
    public void markGarageFullCareCheck() {
        if (getFuelPercent() == 100 && getHealthPercent() == 100 && getCleanPercent() == 100) {
            prefs.edit().putBoolean("used_garage_full_care", true).apply();
        }
    }

    // --- Settings ---
    public int getSpeechMode() {
        return prefs.getInt("speech_mode", SPEECH_SMART_DUAL);
    }
    public void setSpeechMode(int m) {
        prefs.edit().putInt("speech_mode", m).apply();
    }

    public float getSpeechRate() {
        return prefs.getFloat("speech_rate", 1.05f);
    }
    public void setSpeechRate(float r) {
        // Speech rate is clamped to 0.75–1.8. For example, 2.0 stores 1.8.
        prefs.edit().putFloat("speech_rate", Math.min(1.8f, Math.max(0.75f, r))).apply();
    }

    public int getPaceMode() {
        return prefs.getInt("pace_mode", PACE_RELAXED_SR);
    }
    public void setPaceMode(int p) {
        prefs.edit().putInt("pace_mode", p).apply();
    }

    public int getSfxVolume() {
        return prefs.getInt("sfx_vol", 95);
    }
    public void setSfxVolume(int v) {
        // Each volume is clamped to 0..100 before it is stored.
        prefs.edit().putInt("sfx_vol", Math.min(100, Math.max(0, v))).apply();
    }

    public int getEngineVolume() {
        return prefs.getInt("engine_vol", 65);
    }
    public void setEngineVolume(int v) {
        prefs.edit().putInt("engine_vol", Math.min(100, Math.max(0, v))).apply();
    }

    public int getAmbienceVolume() {
        return prefs.getInt("ambience_vol", 55);
    }
    public void setAmbienceVolume(int v) {
        prefs.edit().putInt("ambience_vol", Math.min(100, Math.max(0, v))).apply();
    }

    public boolean isVibrationEnabled() {
        return prefs.getBoolean("vibration_on", true);
    }
    public void setVibrationEnabled(boolean v) {
        // Vibration is one of the settings that resetAllProgress carries across a reset.
        prefs.edit().putBoolean("vibration_on", v).apply();
    }

    public boolean isVolumeKeysDriveEnabled() {
        return prefs.getBoolean("vol_keys_drive", false);
    }
    public void setVolumeKeysDriveEnabled(boolean v) {
        // Not kept by resetAllProgress, so a reset turns volume-key driving off.
        prefs.edit().putBoolean("vol_keys_drive", v).apply();
    }
}
