/*
 * Shows the special-missions screen: a button that starts a free drive, six category tabs, and a
 * list of the missions in the chosen category. Missions 1 to 30 are sorted into tabs by (id - 1) %
 * 6, so each tab lists five of them. Each mission's text comes from
 * WorldCatalog.buildSpecialMission, and its colour comes from its completion state in
 * GameDataManager. Tapping a mission opens DrivingActivity with mode 2 and that mission's id.
 * buildUi must run before populateMissions, because it creates missionsListContainer and
 * tvFilterTitle. The tab listeners and onResume share selectedCategory, so returning to the screen
 * rebuilds the tab the user last chose.
 */
package com.ralvodor.taximaster;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Special missions centre with limitations (time limit, fuel cap, multi-passenger routes).
 */
public class MissionsActivity extends Activity {
    private GameDataManager dataManager;
    private SoundEngine soundEngine;
    private SpeechManager speechManager;
    private LinearLayout rootLayout;
    private LinearLayout missionsListContainer;
    private TextView tvFilterTitle;

    /**
     * The order matters: index i is the tab for missions whose (id - 1) % 6 equals i, so all six
     * entries are needed for every id from 1 to 30 to appear under some tab.
     */
    private static final String[] CATEGORY_NAMES = {
            "مهمات طوارئ المستشفيات (إنقاذ عاجل)",
            "مهمات المطار الدولي السريعة",
            "مهمات كبار الشخصيات VIP (راحة 90%+)",
            "مهمات التوفير الاقتصادي للوقود",
            "مهمات التوصيل المتتالي (عدة ركاب)",
            "مهمات العاصفة الليلية والكمائن"
    };
    /**
     * Holds an index into CATEGORY_NAMES and starts at the first tab; both the tab listeners and
     * onResume read it.
     */
    private int selectedCategory = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = GameDataManager.getInstance(this);
        soundEngine = SoundEngine.getInstance(this);
        speechManager = SpeechManager.getInstance(this);
        UiHelper.applyRtlAndTitle(this, "مركز المهمات والعمل الحر");
        buildUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so the first fill of the list happens here. Coming back from
        // DrivingActivity also rebuilds the list, which refreshes each mission's finished state
        // and the completed count in the title.
        populateMissions(selectedCategory);
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UiHelper.COLOR_BG);
        scroll.setFillViewport(true);

        rootLayout = UiHelper.createRootColumn(this);

        LinearLayout headerSection = UiHelper.createCard(this, UiHelper.COLOR_CARD_ALT, UiHelper.COLOR_GOLD);
        headerSection.addView(UiHelper.createHeading(this, "مركز المهام الخاصة والوردية الحرة", 20, UiHelper.COLOR_GOLD));
        headerSection.addView(UiHelper.createBodyText(this,
                "يمكنك تشغيل طور الوردية الحرة لالتقاط الزبائن عشوائياً بلا حدود، أو اختيار عقد مهمة خاصة بمكافآت كبيرة!",
                15, UiHelper.COLOR_TEXT_MAIN));

        Button btnFreeMode = UiHelper.createAccessibleButton(this,
                "بدء طور الوردية الحرة اللانهائية (التقاط ركاب عشوائيين)",
                "بدء وردية عمل حر لالتقاط الركاب وجمع المال بلا حدود",
                UiHelper.COLOR_GOLD, UiHelper.COLOR_DARK_TEXT);
        // Free mode sends only extra_trip_mode 3 and no extra_trip_id, unlike the mission buttons.
        btnFreeMode.setOnClickListener(v -> {
            soundEngine.play("dispatch");
            Intent intent = new Intent(this, DrivingActivity.class);
            intent.putExtra("extra_trip_mode", 3);
            startActivity(intent);
        });
        headerSection.addView(btnFreeMode);

        Button btnBack = UiHelper.createAccessibleButton(this, "العودة للقائمة الرئيسية", "رجوع للقائمة الرئيسية", Color.parseColor("#334155"), Color.WHITE);
        btnBack.setOnClickListener(v -> {
            soundEngine.play("ui_click");
            finish();
        });
        headerSection.addView(btnBack);
        rootLayout.addView(headerSection);

        LinearLayout tabSection = UiHelper.createCard(this, UiHelper.COLOR_CARD, Color.parseColor("#3B82F6"));
        tabSection.addView(UiHelper.createHeading(this, "أقسام المهمات الخاصة (30 مهمة)", 17, UiHelper.COLOR_GOLD));

        for (int i = 0; i < CATEGORY_NAMES.length; i++) {
            // The loop index is copied into a final local so that each tab's lambda keeps its own
            // category and not the loop's last value.
            final int catIdx = i;
            Button tabBtn = UiHelper.createAccessibleButton(this, CATEGORY_NAMES[i],
                    "عرض قسم " + CATEGORY_NAMES[i], Color.parseColor("#1E3A8A"), Color.WHITE);
            tabBtn.setOnClickListener(v -> {
                soundEngine.play("ui_click");
                selectedCategory = catIdx;
                populateMissions(selectedCategory);
                speechManager.speakSystem(rootLayout, "تم عرض " + CATEGORY_NAMES[catIdx], true);
            });
            tabSection.addView(tabBtn);
        }
        rootLayout.addView(tabSection);

        LinearLayout listSection = UiHelper.createCard(this, UiHelper.COLOR_CARD, UiHelper.COLOR_GOLD);
        tvFilterTitle = UiHelper.createHeading(this, "", 18, UiHelper.COLOR_GOLD);
        missionsListContainer = new LinearLayout(this);
        missionsListContainer.setOrientation(LinearLayout.VERTICAL);
        
        listSection.addView(tvFilterTitle);
        listSection.addView(missionsListContainer);
        rootLayout.addView(listSection);

        scroll.addView(rootLayout);
        setContentView(scroll);
    }

    private void populateMissions(int categoryIdx) {
        // Old buttons are cleared first; without this, each tab switch or resume would add another
        // set of five buttons below the old ones.
        missionsListContainer.removeAllViews();
        
        // The completed count covers all 30 missions, not only the ones in this category.
        tvFilterTitle.setText(CATEGORY_NAMES[categoryIdx] + " (منجز إجمالاً: " + dataManager.getCompletedMissionsCount() + " من 30)");

        for (int id = 1; id <= 30; id++) {
            // Theme index categorization based on ID
            int theme = (id - 1) % 6; 
            if (theme != categoryIdx) continue;

            WorldCatalog.TripScenario scenario = WorldCatalog.buildSpecialMission(id);
            boolean finished = dataManager.isMissionCompleted(id);
            String status = finished ? " — (تم إنجازها بنجاح)" : " — (متاحة للتنفيذ)";
            
            // Each rule is added only when it is set: a zero limit, comfort or fuel value leaves
            // it out, and the passenger count shows only above 1. A mission with none of these
            // gets just the title, area, reward and status.
            String rules = "";
            if (scenario.timeLimitSeconds > 0) rules += " | مهلة زمنية: " + scenario.timeLimitSeconds + " ثانية";
            if (scenario.minComfortRequired > 0) rules += " | راحة مطلوبة: " + scenario.minComfortRequired + "%";
            if (scenario.maxFuelAllowedPercent > 0) rules += " | أقصى استهلاك وقود: " + scenario.maxFuelAllowedPercent + "%";
            if (scenario.multiStopsCount > 1) rules += " | عدد الركاب: " + scenario.multiStopsCount;

            String label = scenario.title + "\nمن " + scenario.startArea + " | المكافأة الأساسية: " + scenario.baseFareReward + " ج.م" + rules + status;
            
            // The same label serves as both the visible text and the spoken description. Green
            // marks a finished mission and purple an open one, though a finished mission can still
            // be tapped.
            Button mBtn = UiHelper.createAccessibleButton(this, label, label,
                    finished ? UiHelper.COLOR_GREEN : UiHelper.COLOR_PURPLE, Color.WHITE);
            
            // missionId is a final copy of the loop counter, so each button's lambda launches its
            // own mission.
            final int missionId = id;
            mBtn.setOnClickListener(v -> {
                soundEngine.play("dispatch");
                Intent intent = new Intent(this, DrivingActivity.class);
                intent.putExtra("extra_trip_mode", 2);
                intent.putExtra("extra_trip_id", missionId);
                startActivity(intent);
            });
            missionsListContainer.addView(mBtn);
        }
    }
}
