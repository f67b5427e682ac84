/*
 * Builds the main menu in code: a scroll view holding a header card, a captain status card, a card
 * of eight buttons and a footer line. Each button plays a click sound and then starts another
 * activity. The status text and the quick-start label are filled in onResume, not onCreate, so
 * they show the current saved data each time the screen comes back to the front. A welcome sound
 * and spoken greeting is posted half a second after the first creation in the process. The
 * quick-start button reads the highest unlocked level at tap time.
 */
package com.ralvodor.taximaster;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MainActivity extends Activity {
    /**
     * These three helpers are fetched through getInstance at the top of onCreate. Every click
     * handler and refreshSummary use them, so they must be assigned before buildMainMenuUi and
     * onResume run.
     */
    private GameDataManager dataManager;
    private SoundEngine soundEngine;
    private SpeechManager speechManager;
    
    /**
     * Assigned inside buildMainMenuUi. It is also the view the welcome is posted on and the view
     * handed to speakSystem, so buildMainMenuUi must run before the welcome block.
     */
    private LinearLayout rootLayout;
    /**
     * Kept as fields because refreshSummary rewrites this button's text and content description,
     * and the summary view's text, on every resume.
     */
    private Button btnQuickContinue;
    private TextView tvCaptainSummary;
    
    /**
     * Static, so it belongs to the process and not to one activity instance. Recreating the
     * activity, for example on rotation, does not repeat the greeting; only a new process starts
     * with false again.
     */
    private static boolean welcomedThisSession = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = GameDataManager.getInstance(this);
        soundEngine = SoundEngine.getInstance(this);
        speechManager = SpeechManager.getInstance(this);
        
        UiHelper.applyRtlAndTitle(this, "محاكي كابتن التاكسي الناطق");
        buildMainMenuUi();
        
        // The flag is set before the delayed task is posted. A second onCreate within the 500 ms
        // window therefore finds true and does not schedule a second greeting.
        if (!welcomedThisSession) {
            welcomedThisSession = true;
            // postDelayed runs the Runnable on the UI thread 500 ms later, after onCreate has
            // returned and setContentView has installed the menu. This puts the sound and speech
            // after the screen is in place.
            rootLayout.postDelayed(new Runnable() {
                @Override public void run() {
                    soundEngine.play("door_lock");
                    speechManager.speakSystem(rootLayout, 
                        "أهلاً بك في لعبة محاكي كابتن التاكسي الناطق، محاكاة كاملة داعمة لقارئات الشاشة، تم التطوير بواسطة سامي فؤاد منصور.",
                        true);
                }
            }, 500L);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so this also covers the first display. It runs again after
        // returning from the garage, levels or missions screens, where money, fuel or progress may
        // have changed.
        refreshSummary();
    }
    
    private void buildMainMenuUi() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(UiHelper.COLOR_BG);
        // Stretches the single child to at least the viewport height when the menu is shorter than
        // the screen.
        scrollView.setFillViewport(true);
        
        rootLayout = UiHelper.createRootColumn(this);
        
        // Top Header Section
        LinearLayout headerCard = UiHelper.createCard(this, UiHelper.COLOR_CARD_ALT, UiHelper.COLOR_GOLD);
        headerCard.addView(UiHelper.createHeading(this, "محاكي كابتن التاكسي الناطق", 23, UiHelper.COLOR_GOLD));
        headerCard.addView(UiHelper.createBodyText(this, 
                "محاكاة قيادة تاكسي واقعية وتفاعلية بالكامل مع إرشاد الركاب الصوتي للطريق — داعمة لقارئات الشاشة بنسبة 100%.\n" +
                "تم التطوير بواسطة: سامي فؤاد منصور", 15, UiHelper.COLOR_TEXT_MAIN));
        rootLayout.addView(headerCard);
        
        // Captain Status Overview Card
        LinearLayout statusCard = UiHelper.createCard(this, UiHelper.COLOR_CARD, Color.parseColor("#3B82F6"));
        statusCard.addView(UiHelper.createHeading(this, "بطاقة حالة الكابتن والتاكسي", 17, UiHelper.COLOR_GOLD));
        // Starts empty; refreshSummary supplies the text once onResume runs.
        tvCaptainSummary = UiHelper.createBodyText(this, "", 15, UiHelper.COLOR_TEXT_SUB);
        statusCard.addView(tvCaptainSummary);
        rootLayout.addView(statusCard);
        
        // Main Navigation Card
        LinearLayout menuCard = UiHelper.createCard(this, UiHelper.COLOR_CARD, Color.parseColor("#334155"));
        menuCard.addView(UiHelper.createHeading(this, "القائمة الرئيسية", 18, UiHelper.COLOR_GOLD));
        
        // Button 1: Quick Start at the highest unlocked level
        btnQuickContinue = UiHelper.createAccessibleButton(this, 
                "انطلاق سريع: المستوى الحالي", 
                "", 
                UiHelper.COLOR_GOLD, UiHelper.COLOR_DARK_TEXT);
        // The level is read from dataManager when tapped, not taken from the button label. The
        // extras are trip mode 1 and the highest unlocked level, for example trip id 7 when level
        // 7 is the highest.
        btnQuickContinue.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                soundEngine.play("ui_click");
                Intent i = new Intent(MainActivity.this, DrivingActivity.class);
                i.putExtra("extra_trip_mode", 1);
                i.putExtra("extra_trip_id", dataManager.getMaxUnlockedLevel());
                startActivity(i);
            }
        });
        menuCard.addView(btnQuickContinue);
        
        // Button 2: Levels & Campaign
        Button btnLevels = UiHelper.createAccessibleButton(this,
                "المستويات والفصول (60 مستوى تدريجياً)",
                "فتح قائمة الفصول الستة والمستويات الستين",
                UiHelper.COLOR_GREEN, Color.WHITE);
        // This and the remaining six buttons share one pattern: a click sound, then an explicit
        // intent with no extras. The menu stays on the back stack beneath the opened screen.
        btnLevels.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                soundEngine.play("ui_click");
                startActivity(new Intent(MainActivity.this, LevelsActivity.class));
            }
        });
        menuCard.addView(btnLevels);
        
        // Button 3: Special & Random Missions
        Button btnMissions = UiHelper.createAccessibleButton(this,
                "مركز المهمات الخاصة والوردية الحرة",
                "فتح 30 مهمة خاصة متنوعة وطور العمل الحر اللانهائي",
                UiHelper.COLOR_BLUE, Color.WHITE);
        btnMissions.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                soundEngine.play("ui_click");
                startActivity(new Intent(MainActivity.this, MissionsActivity.class));
            }
        });
        menuCard.addView(btnMissions);
        
        // Button 4: Garage & Market
        Button btnGarage = UiHelper.createAccessibleButton(this,
                "معرض السيارات والكراج والصيانة",
                "شراء سيارات تاكسي جديدة وتطوير القطع وتزويد الوقود والإصلاح",
                UiHelper.COLOR_CYAN, Color.WHITE);
        btnGarage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                soundEngine.play("ui_click");
                startActivity(new Intent(MainActivity.this, GarageActivity.class));
            }
        });
        menuCard.addView(btnGarage);
        
        // Button 5: Profile & Achievements
        Button btnProfile = UiHelper.createAccessibleButton(this,
                "ملف الكابتن والأوسمة والإحصائيات",
                "استعراض رتبتك وإحصائيات القيادة و24 وساماً بمكافآت مالية",
                UiHelper.COLOR_PURPLE, Color.WHITE);
        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                soundEngine.play("ui_click");
                startActivity(new Intent(MainActivity.this, ProfileAchievementsActivity.class));
            }
        });
        menuCard.addView(btnProfile);
        
        // Button 6: How to Play
        Button btnHowToPlay = UiHelper.createAccessibleButton(this,
                "شرح اللعبة بالكامل ودليل الأصوات",
                "قراءة وسماع شرح اللعبة بالتفصيل وتجربة جميع المؤثرات الصوتية",
                Color.parseColor("#D97706"), Color.WHITE);
        btnHowToPlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                soundEngine.play("ui_click");
                startActivity(new Intent(MainActivity.this, HowToPlayActivity.class));
            }
        });
        menuCard.addView(btnHowToPlay);
        
        // Button 7: Settings & Audio
        Button btnSettings = UiHelper.createAccessibleButton(this,
                "إعدادات الصوت والناطق وسرعة التفاعل",
                "ضبط وضع قارئ الشاشة والناطق ومستويات الصوت والاهتزاز",
                Color.parseColor("#334155"), Color.WHITE);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                soundEngine.play("ui_click");
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
        menuCard.addView(btnSettings);

        // Button 8: About
        Button btnAbout = UiHelper.createAccessibleButton(this,
                "حول اللعبة / عن اللعبة",
                "معلومات حول اللعبة والمميزات والمطور سامي فؤاد منصور",
                Color.parseColor("#1E293B"), UiHelper.COLOR_GOLD);
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                soundEngine.play("ui_click");
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
            }
        });
        menuCard.addView(btnAbout);
        
        // The menu card is added only after all eight buttons. This keeps it between the status
        // card and the footer in the column.
        rootLayout.addView(menuCard);
        
        // Footer details
        TextView tvFooter = UiHelper.createBodyText(this, 
                "تم التطوير بواسطة سامي فؤاد منصور — جميع الحقوق محفوظة ©", 14, UiHelper.COLOR_GOLD);
        rootLayout.addView(tvFooter);
        
        // A ScrollView takes one direct child, so every card and the footer go into rootLayout,
        // and rootLayout alone goes into the scroll view.
        scrollView.addView(rootLayout);
        setContentView(scrollView);
    }
    
    /**
     * Rebuilds the multi-line status text from dataManager getters and relabels the quick-start
     * button. Both are overwritten in full on each call, so calling it repeatedly is harmless.
     */
    private void refreshSummary() {
        int highestLevel = dataManager.getMaxUnlockedLevel();
        // The selected index goes straight into the CARS array. The stored selection must lie
        // within the array's bounds, or this throws ArrayIndexOutOfBoundsException on resume.
        WorldCatalog.CarModel selectedCar = WorldCatalog.CARS[dataManager.getSelectedCar()];
        
        // The totals 180 stars, 60 levels and 30 missions are fixed literals in the text, not read
        // from data. Changing the catalog sizes would leave these figures stale.
        String summary = "الرتبة: " + dataManager.getDriverRankTitle() + 
                " (المستوى المهني " + dataManager.getDriverLevelNumber() + ")\n" +
                "الرصيد النقدي: " + dataManager.getMoney() + " ج.م | النجوم: " + dataManager.getTotalStars() + " من 180\n" +
                "السيارة الحالية: " + selectedCar.name + 
                "\nالوقود: " + dataManager.getFuelPercent() + "% | حالة التاكسي: " + dataManager.getHealthPercent() + 
                "% | النظافة: " + dataManager.getCleanPercent() + "%\n" +
                "تقدم المسيرة: المستوى " + highestLevel + " من 60 | المهمات المنجزة: " + dataManager.getCompletedMissionsCount() + " من 30";
        tvCaptainSummary.setText(summary);
        
        // With highestLevel 7, the visible label ends in the number 7. That matches the trip id
        // the button sends when tapped.
        String quickLabel = "بدء اللعب السريع: المستوى رقم " + highestLevel;
        btnQuickContinue.setText(quickLabel);
        // The content description adds a spoken hint after the visible label. Screen readers
        // therefore announce more than the button shows.
        btnQuickContinue.setContentDescription(quickLabel + "، اضغط للركوب والانطلاق فوراً");
    }
}
