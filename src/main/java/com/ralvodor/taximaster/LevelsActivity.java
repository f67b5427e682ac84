/*
 * Shows the career-mode level picker: a header with a back button, one button per chapter from
 * WorldCatalog.CHAPTERS, and a card whose level buttons are rebuilt for the selected chapter.
 * selectedChapterIndex is the shared state. onCreate seeds it from the highest unlocked level,
 * chapter buttons change it, and onResume re-renders it so stars and lock state refresh after
 * returning from a drive. buildUi must run before populateLevelsForChapter, because the latter
 * writes into the text views and container the former creates. Tapping an unlocked level starts
 * DrivingActivity with the trip mode and level number as extras.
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

public class LevelsActivity extends Activity {
    private GameDataManager dataManager;
    private SoundEngine soundEngine;
    private SpeechManager speechManager;

    private LinearLayout rootLayout;
    /**
     * Index into WorldCatalog.CHAPTERS. It is kept as a field so every onResume redisplays the
     * chapter last chosen rather than resetting.
     */
    private int selectedChapterIndex = 0;

    private TextView tvChapterHeader;
    private TextView tvChapterDesc;
    private LinearLayout levelsListContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        dataManager = GameDataManager.getInstance(this);
        soundEngine = SoundEngine.getInstance(this);
        speechManager = SpeechManager.getInstance(this);

        // Determine initial active chapter based on unlocked levels
        int maxUnlocked = dataManager.getMaxUnlockedLevel();
        // Treats each chapter as ten levels: a maximum of 1 to 10 gives chapter 0, and 23 gives 22
        // / 10 = 2. A maximum of 0 also yields 0, because Java integer division truncates toward
        // zero.
        selectedChapterIndex = (maxUnlocked - 1) / 10;

        UiHelper.applyRtlAndTitle(this, "المستويات والفصول (60 مستوى)");
        buildUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rendered here rather than in onCreate, so both the first display and every
        // return from DrivingActivity rebuild it with current star counts and unlock state.
        populateLevelsForChapter(selectedChapterIndex);
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UiHelper.COLOR_BG);
        // Stretches the column to the screen height when the content is shorter than the viewport.
        scroll.setFillViewport(true);

        rootLayout = UiHelper.createRootColumn(this);

        // 1. Header
        LinearLayout headerCard = UiHelper.createCard(this, UiHelper.COLOR_CARD_ALT, UiHelper.COLOR_GOLD);
        headerCard.addView(UiHelper.createHeading(this, "طور المسيرة المهنية — 60 مستوى في 6 فصول", 20, UiHelper.COLOR_GOLD));
        headerCard.addView(UiHelper.createBodyText(this, "اختر الفصل من الأزرار التالية لعرض مستوياته العشرة، ثم اختر المستوى للانطلاق بالتاكسي.", 15, UiHelper.COLOR_TEXT_SUB));
        
        Button backHome = UiHelper.createAccessibleButton(this, "العودة للقائمة الرئيسية", "رجوع للقائمة الرئيسية", Color.parseColor("#334155"), Color.WHITE);
        backHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundEngine.play("ui_click");
                // Closes this screen and returns to whatever activity sits beneath it in the back
                // stack.
                finish();
            }
        });
        headerCard.addView(backHome);
        rootLayout.addView(headerCard);

        // 2. Chapter Selector
        LinearLayout selectorCard = UiHelper.createCard(this, UiHelper.COLOR_CARD, Color.parseColor("#3B82F6"));
        selectorCard.addView(UiHelper.createHeading(this, "اختيار الفصل (6 فصول)", 17, UiHelper.COLOR_GOLD));
        
        for (final WorldCatalog.ChapterInfo chapter : WorldCatalog.CHAPTERS) {
            Button chapBtn = UiHelper.createAccessibleButton(this, chapter.title + " (" + chapter.startLevel + " - " + chapter.endLevel + ")", 
                    chapter.title + "، المستويات من " + chapter.startLevel + " إلى " + chapter.endLevel, Color.parseColor("#1E3A8A"), Color.WHITE);
            chapBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    soundEngine.play("ui_click");
                    // Uses the chapter's own chapterIndex rather than the loop position, so that
                    // value must match its position in CHAPTERS for the lookup in
                    // populateLevelsForChapter.
                    selectedChapterIndex = chapter.chapterIndex;
                    populateLevelsForChapter(selectedChapterIndex);
                    speechManager.speakSystem(rootLayout, "تم عرض " + chapter.title, true);
                }
            });
            selectorCard.addView(chapBtn);
        }
        rootLayout.addView(selectorCard);

        // 3. Active Chapter Level List
        LinearLayout listCard = UiHelper.createCard(this, UiHelper.COLOR_CARD, UiHelper.COLOR_GOLD);
        // Created empty; populateLevelsForChapter fills in the title and description on each
        // render.
        tvChapterHeader = UiHelper.createHeading(this, "", 18, UiHelper.COLOR_GOLD);
        tvChapterDesc = UiHelper.createBodyText(this, "", 15, UiHelper.COLOR_TEXT_SUB);
        
        levelsListContainer = new LinearLayout(this);
        levelsListContainer.setOrientation(LinearLayout.VERTICAL);

        listCard.addView(tvChapterHeader);
        listCard.addView(tvChapterDesc);
        listCard.addView(levelsListContainer);
        rootLayout.addView(listCard);

        scroll.addView(rootLayout);
        setContentView(scroll);
    }

    private void populateLevelsForChapter(int chapterIndex) {
        // Clears the previous chapter's buttons so that switching chapters or resuming does not
        // append duplicates.
        levelsListContainer.removeAllViews();
        final WorldCatalog.ChapterInfo chapter = WorldCatalog.CHAPTERS[chapterIndex];
        
        tvChapterHeader.setText(chapter.title);
        tvChapterDesc.setText(chapter.subtitle + "\nإجمالي نجومك حالياً: " + dataManager.getTotalStars() + " نجمة.");

        // Read once to style this render. The click handler reads it again, because the value can
        // change after the list is built.
        int maxUnlocked = dataManager.getMaxUnlockedLevel();

        for (int l = chapter.startLevel; l <= chapter.endLevel; l++) {
            // Each scenario is built only to compose the label text; the tap handler passes just
            // the level number on.
            final WorldCatalog.TripScenario sc = WorldCatalog.buildCareerLevel(l);
            boolean isUnlocked = (l <= maxUnlocked);
            int stars = dataManager.getLevelStars(l);
            
            // Stars take priority over lock state: a level with any stars shows its rating.
            // Otherwise an unlocked level reads as playable and a locked one as closed.
            String starsText = stars > 0 ? " — التقييم: " + stars + " نجوم" : (isUnlocked ? " — متاح للعب" : " — مغلق");
            
            StringBuilder sb = new StringBuilder();
            sb.append(sc.title).append("\n")
              .append("الراكب: ").append(sc.passenger.name).append(" | ")
              .append("الطقس: ").append(WorldCatalog.getWeatherArabic(sc.weather)).append(" | ")
              .append("المسافة: ").append(sc.totalDistanceMeters).append("م").append(starsText);

            // Unlocked levels with 3 stars are green and other unlocked levels are blue. Locked
            // levels get a dark background with muted text from the next line.
            int bg = isUnlocked ? (stars == 3 ? UiHelper.COLOR_GREEN : UiHelper.COLOR_BLUE) : Color.parseColor("#1E293B");
            int txt = isUnlocked ? Color.WHITE : Color.parseColor("#94A3B8");

            // The same string is used as visible text and as the accessibility description, so
            // screen readers announce the full level details.
            Button levelBtn = UiHelper.createAccessibleButton(this, sb.toString(), sb.toString(), bg, txt);
            // Copied into a final local because the anonymous listener cannot capture the changing
            // loop variable l.
            final int levelNumber = l;
            levelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Locked buttons stay clickable so the player hears a lock sound and which
                    // level to finish. For example, tapping level 15 when the maximum is 12 names
                    // level 12.
                    if (levelNumber > dataManager.getMaxUnlockedLevel()) {
                        soundEngine.play("door_lock");
                        speechManager.speakSystem(rootLayout, "هذا المستوى مغلق حالياً، أكمل المستوى رقم " + dataManager.getMaxUnlockedLevel() + " أولاً لفتحه.", true);
                        return;
                    }
                    soundEngine.play("ui_click");
                    Intent i = new Intent(LevelsActivity.this, DrivingActivity.class);
                    i.putExtra("extra_trip_mode", 1);
                    i.putExtra("extra_trip_id", levelNumber);
                    startActivity(i);
                }
            });
            levelsListContainer.addView(levelBtn);
        }
    }
}
