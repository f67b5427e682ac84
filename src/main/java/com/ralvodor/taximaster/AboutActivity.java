/*
 * Builds an about screen from UiHelper widgets: an outer card with a heading, a description, a
 * button that reads the text aloud, a nested developer card and a back button, all inside a scroll
 * view. The shared SoundEngine and SpeechManager are fetched in onCreate before the views are
 * built, because the click handlers and onPause use them. Speech is stopped both by the back
 * button and in onPause, so any reading ends when the screen goes away.
 */
package com.ralvodor.taximaster;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class AboutActivity extends Activity {
    /**
     * Shared instance from SoundEngine.getInstance, used by both button handlers to play named
     * effects.
     */
    private SoundEngine soundEngine;
    /**
     * Shared instance from SpeechManager.getInstance, used to speak the text and to stop speaking
     * on back or pause.
     */
    private SpeechManager speechManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields are set before buildAboutUi runs, so the handlers and onPause never see them
        // unset.
        soundEngine = SoundEngine.getInstance(this);
        speechManager = SpeechManager.getInstance(this);
        
        // The title and right-to-left setup run before setContentView.
        UiHelper.applyRtlAndTitle(this, "حول اللعبة وعن المطور");
        buildAboutUi();
    }

    private void buildAboutUi() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(UiHelper.COLOR_BG);
        // Fill-viewport makes the column stretch to the full screen height when the content is
        // shorter than the screen.
        scrollView.setFillViewport(true);

        // A ScrollView holds only one direct child, so every card goes into this single column.
        LinearLayout rootLayout = UiHelper.createRootColumn(this);

        // Views added to this card appear top to bottom in call order: heading, description, speak
        // button, developer card, back button.
        LinearLayout card = UiHelper.createCard(this, UiHelper.COLOR_CARD_ALT, UiHelper.COLOR_GOLD);
        card.addView(UiHelper.createHeading(this, "حول اللعبة — محاكي كابتن التاكسي الناطق", 22, UiHelper.COLOR_GOLD));

        String descText = "اسم اللعبة: محاكي كابتن التاكسي الناطق (الإصدار الكامل 1.0.0)\n" +
                "تم التطوير بواسطة: كريم نبيل عادل\n\n" +
                "نبذة عن اللعبة:\n" +
                "تُعد هذه اللعبة محاكاة عربية متكاملة وواقعية لسائق التاكسي، صُممت خصيصاً بلغة البرمجة جافا وبواجهة تطبيقات أندرويد الأصلية السريعة لتعمل بتوافق تام بنسبة 100% مع جميع قارئات الشاشة (TalkBack و Commentary Screen Reader القارئ الصيني) والناطق الصوتي العربي.\n\n" +
                "أبرز المميزات في هذا الإصدار:\n" +
                "• إرشاد حي وتفاعلي من الركاب للطريق خطوة بخطوة مع شخصيات وحوارات عربية متنوعة.\n" +
                "• أكثر من 40 مؤثراً صوتياً حقيقياً ومجسماً ستيريو (دوران المحرك، تغير نغمة المحرك مع السرعة، الأبواب، حزام الأمان، الإشارات يميناً ويساراً، الفرامل، الأمطار، الرعد، الرادار، الكمائن، ودفع الأجرة).\n" +
                "• 60 مستوى تدريجياً مقسمة على 6 فصول متنوعة الطقس والتضاريس.\n" +
                "• 30 مهمة خاصة (طوارئ مستشفيات، مطار، كبار شخصيات، توفير وقود، توصيل متتالي) بالإضافة إلى طور الوردية الحرة اللانهائية.\n" +
                "• معرض يضم 6 سيارات تاكسي، وورشة لتطوير 5 أنظمة ميكانيكية، ومحطة وقود وصيانة وغسيل.\n" +
                "• 24 وساماً وإنجازاً وسجل إحصائيات شامل لرتبة الكابتن.";

        card.addView(UiHelper.createBodyText(this, descText, 16, UiHelper.COLOR_TEXT_MAIN));

        Button speakBtn = UiHelper.createAccessibleButton(this, "سماع معلومات حول اللعبة والمطور بالناطق",
                "قراءة صفحة حول اللعبة بالكامل بصوت الناطق", UiHelper.COLOR_GOLD, UiHelper.COLOR_DARK_TEXT);
        speakBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sound effect starts first, then the spoken text follows in the same click.
                soundEngine.play("cheer_win");
                String fullSpeech = "اسم اللعبة: محاكي كابتن التاكسي الناطق (الإصدار الكامل 1.0.0)\n" +
                        "تم التطوير بواسطة: كريم نبيل عادل\n\n" +
                        "نبذة عن اللعبة:\n" +
                        "تُعد هذه اللعبة محاكاة عربية متكاملة وواقعية لسائق التاكسي، صُممت خصيصاً بلغة البرمجة جافا وبواجهة تطبيقات أندرويد الأصلية السريعة لتعمل بتوافق تام بنسبة 100% مع جميع قارئات الشاشة (TalkBack و Commentary Screen Reader القارئ الصيني) والناطق الصوتي العربي.\n\n" +
                        "أبرز المميزات في هذا الإصدار:\n" +
                        "• إرشاد حي وتفاعلي من الركاب للطريق خطوة بخطوة مع شخصيات وحوارات عربية متنوعة.\n" +
                        "• أكثر من 40 مؤثراً صوتياً حقيقياً ومجسماً ستيريو (دوران المحرك، تغير نغمة المحرك مع السرعة، الأبواب، حزام الأمان، الإشارات يميناً ويساراً، الفرامل، الأمطار، الرعد، الرادار، الكمائن، ودفع الأجرة).\n" +
                        "• 60 مستوى تدريجياً مقسمة على 6 فصول متنوعة الطقس والتضاريس.\n" +
                        "• 30 مهمة خاصة (طوارئ مستشفيات، مطار، كبار شخصيات، توفير وقود، توصيل متتالي) بالإضافة إلى طور الوردية الحرة اللانهائية.\n" +
                        "• معرض يضم 6 سيارات تاكسي، وورشة لتطوير 5 أنظمة ميكانيكية، ومحطة وقود وصيانة وغسيل.\n" +
                        "• 24 وساماً وإنجازاً وسجل إحصائيات شامل لرتبة الكابتن.";
                // Passes the clicked view along with the text, so SpeechManager can use the button
                // itself for the system speech path.
                speechManager.speakSystem(v, fullSpeech, true);
            }
        });
        card.addView(speakBtn);

        // Developer Note
        LinearLayout devCard = UiHelper.createCard(this, UiHelper.COLOR_CARD, Color.parseColor("#22C55E"));
        devCard.addView(UiHelper.createHeading(this, "بطاقة المطور", 19, UiHelper.COLOR_GOLD));
        devCard.addView(UiHelper.createBodyText(this,
                "تم التطوير بواسطة: كريم نبيل عادل\n" +
                "لغة البرمجة: جافا (Java Native Android SDK)\n" +
                "دعم إمكانية الوصول للمكفوفين وضعاف البصر: 100%",
                17, UiHelper.COLOR_TEXT_MAIN));
        // The developer card is nested inside the main card, not in rootLayout, so it shares the
        // outer card's border and padding.
        card.addView(devCard);

        Button backBtn = UiHelper.createAccessibleButton(this, "العودة للقائمة الرئيسية",
                "رجوع للقائمة الرئيسية", Color.parseColor("#334155"), Color.WHITE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundEngine.play("ui_click");
                // Speech is stopped before finish so a long reading does not continue over the
                // previous screen.
                speechManager.stopSpeaking();
                finish();
            }
        });
        card.addView(backBtn);

        rootLayout.addView(card);
        // The root column becomes the scroll view's only child, so long text scrolls instead of
        // being cut off.
        scrollView.addView(rootLayout);
        setContentView(scrollView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here also covers leaving by the system back key or by sending the app to the
        // background, which the back button's handler does not reach.
        speechManager.stopSpeaking();
    }
}
