/*
 * Builds the driver profile screen in a single pass from onCreate. The first card shows career
 * statistics read from GameDataManager, with a button that speaks them and a back button. The
 * second card holds one button per entry in GameDataManager.ACHIEVEMENTS. The statistics text and
 * each badge's label and colour are read once when the screen is built, and nothing refreshes them
 * afterwards. Badge taps check the unlock state again at the moment of the tap.
 */
package com.ralvodor.taximaster;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Locale;

/**
 * Driver profile showing career statistics and the achievements list.
 */
public class ProfileAchievementsActivity extends Activity {
    private GameDataManager dataManager;
    private SoundEngine soundEngine;
    private SpeechManager speechManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = GameDataManager.getInstance(this);
        soundEngine = SoundEngine.getInstance(this);
        speechManager = SpeechManager.getInstance(this);
        UiHelper.applyRtlAndTitle(this, "ملف الكابتن والأوسمة");
        buildUi();
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UiHelper.COLOR_BG);
        scroll.setFillViewport(true);

        LinearLayout root = UiHelper.createRootColumn(this);

        LinearLayout profileCard = UiHelper.createCard(this, UiHelper.COLOR_CARD_ALT, UiHelper.COLOR_GOLD);
        profileCard.addView(UiHelper.createHeading(this, "ملف الكابتن وسجل الإنجازات المهنية", 20, UiHelper.COLOR_GOLD));

        // Converts the stored metres to kilometres for display below.
        double distKm = dataManager.getTotalDistanceMeters() / 1000.0;
        // The totals 180, 30 and 6 are fixed numbers written into the text, while the achievement
        // total comes from the length of the ACHIEVEMENTS array. The distance is formatted with
        // Locale.US to two decimals, so 12340 m shows as "12.34" with a dot and Latin digits
        // whatever the device locale is.
        String stats = "الرتبة الحالية: " + dataManager.getDriverRankTitle() + " (المستوى المهني " + dataManager.getDriverLevelNumber() + ")\n" +
                "نقاط الخبرة: " + dataManager.getXp() + " نقطة | الرصيد النقدي: " + dataManager.getMoney() + " ج.م\n" +
                "متوسط تقييم الزبائن: " + dataManager.getAverageRating() + " من 5.0 نجوم\n" +
                "إجمالي الرحلات المنجزة: " + dataManager.getTotalTrips() + " رحلة (منها " + dataManager.getPerfectTrips() + " رحلة مثالية بلا أخطاء)\n" +
                "المسافة المقطوعة الإجمالية: " + String.format(Locale.US, "%.2f", distKm) + " كيلومتر\n" +
                "إجمالي الأرباح التاريخية: " + dataManager.getLifetimeEarnings() + " ج.م\n" +
                "إجمالي البقشيش والإكراميات: " + dataManager.getTotalTips() + " ج.م\n" +
                "إجمالي المخالفات المسددة: " + dataManager.getTotalFines() + " ج.م\n" +
                "نجوم طور المستويات: " + dataManager.getTotalStars() + " من 180 نجمة\n" +
                "المهمات الخاصة المنجزة: " + dataManager.getCompletedMissionsCount() + " من 30 مهمة\n" +
                "السيارات المملوكة في الكراج: " + dataManager.getOwnedCarsCount() + " من 6 سيارات\n" +
                "الأوسمة المفتوحة: " + dataManager.getUnlockedAchievementsCount() + " من " + GameDataManager.ACHIEVEMENTS.length;

        profileCard.addView(UiHelper.createBodyText(this, stats, 16, UiHelper.COLOR_TEXT_MAIN));

        Button btnReadStats = UiHelper.createAccessibleButton(this, "قراءة إحصائيات الكابتن بالصوت",
                "نطق ملخص إحصائياتك المهنية كاملة", UiHelper.COLOR_PURPLE, Color.WHITE);
        // The lambda reuses the stats string built above, so it speaks exactly what the screen
        // shows, including any values that have gone stale since the screen was built.
        btnReadStats.setOnClickListener(v -> {
            soundEngine.play("ui_click");
            speechManager.speakSystem(v, stats, true);
        });
        profileCard.addView(btnReadStats);

        Button btnBack = UiHelper.createAccessibleButton(this, "العودة للقائمة الرئيسية", "رجوع للقائمة الرئيسية", Color.parseColor("#334155"), Color.WHITE);
        btnBack.setOnClickListener(v -> {
            soundEngine.play("ui_click");
            finish();
        });
        profileCard.addView(btnBack);

        root.addView(profileCard);

        // Achievement Badges List
        LinearLayout badgesCard = UiHelper.createCard(this, UiHelper.COLOR_CARD, UiHelper.COLOR_GOLD);
        // The unlocked count in this heading is the same value as in the stats text, read once
        // when the screen is built.
        badgesCard.addView(UiHelper.createHeading(this, "قائمة الأوسمة والجوائز (" + dataManager.getUnlockedAchievementsCount() + " / " + GameDataManager.ACHIEVEMENTS.length + ")", 18, UiHelper.COLOR_GOLD));

        for (GameDataManager.AchievementDef ach : GameDataManager.ACHIEVEMENTS) {
            // The unlock state read here sets only the label and colour; the click handler below
            // checks it again.
            boolean unlocked = dataManager.isAchievementUnlocked(ach.id);
            String stateLabel = unlocked ? "مفتوح ومُحقق" : "قيد التحدي";
            String badgeText = "وسام: " + ach.title + " [" + stateLabel + "]\n" +
                    ach.description + " — المكافأة: " + ach.rewardCash + " ج.م";
            
            Button bBtn = UiHelper.createAccessibleButton(this, badgeText,
                    badgeText, unlocked ? UiHelper.COLOR_GREEN : Color.parseColor("#1E293B"), Color.WHITE);
            
            bBtn.setOnClickListener(v -> {
                // Checking again at tap time means the sound follows the current unlock state,
                // even if the label and colour still show the state from when the screen was
                // built.
                if (dataManager.isAchievementUnlocked(ach.id)) {
                    soundEngine.play("cheer_win");
                } else {
                    soundEngine.play("ui_click");
                }
                // The spoken text repeats the title, description and cash reward but leaves out
                // the unlock state shown on the button.
                speechManager.speakSystem(v, "وسام " + ach.title + "، " + ach.description + "، المكافأة " + ach.rewardCash + " جنيه.", true);
            });
            badgesCard.addView(bBtn);
        }

        root.addView(badgesCard);
        scroll.addView(root);
        setContentView(scroll);
    }
}
