/*
 * Builds a scrolling guide screen entirely in code, with no layout resource: a header card with a
 * back button, five text sections that each carry a button to read them aloud, and a card of
 * buttons that play game sound effects with separate left and right volumes. onCreate gets the
 * SoundEngine and SpeechManager instances before buildGuideUi runs, because every click listener
 * created there calls them. Each card is appended to rootLayout in call order, and rootLayout is
 * placed in the ScrollView and set as content only at the end. Speech is stopped on back, on pause
 * and before each sound preview, so narration and effects do not overlap.
 */
package com.ralvodor.taximaster;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Plain Activity screen whose whole view tree is assembled in buildGuideUi; it keeps no game state
 * beyond the two audio helpers and the column that cards are added to.
 */
public class HowToPlayActivity extends Activity {

    /**
     * Used by every button listener; set in onCreate before any listener can fire.
     */
    private SoundEngine soundEngine;
    /**
     * Read by the back button, the section speak buttons, the sound previews and onPause, so it
     * must be non-null before the UI is built.
     */
    private SpeechManager speechManager;
    /**
     * Shared between buildGuideUi and addGuideSection; addGuideSection appends to it, so it must
     * be assigned before the first section is added or that call would throw a
     * NullPointerException.
     */
    private LinearLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before buildGuideUi so the anonymous listeners created there find non-null
        // fields when clicked.
        soundEngine = SoundEngine.getInstance(this);
        speechManager = SpeechManager.getInstance(this);

        UiHelper.applyRtlAndTitle(this, "شرح اللعبة بالكامل ودليل الأصوات");

        buildGuideUi();
    }

    private void buildGuideUi() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(UiHelper.COLOR_BG);
        // Stretches the column to at least the viewport height, so the background fills the screen
        // even if the content were shorter.
        scrollView.setFillViewport(true);

        // Every card below, the header included, is stacked in this column in the order it is
        // added.
        rootLayout = UiHelper.createRootColumn(this);

        LinearLayout headerLayout = UiHelper.createCard(this, UiHelper.COLOR_CARD_ALT, UiHelper.COLOR_GOLD);
        TextView titleTv = UiHelper.createHeading(this, "شرح اللعبة بالكامل ودليل القيادة الشامل", 21, UiHelper.COLOR_GOLD);
        headerLayout.addView(titleTv);

        TextView introTv = UiHelper.createBodyText(this, "مرحباً بك يا كابتن! تم تصميم هذه اللعبة بواجهة أندرويد أصلية سريعة جداً لتعمل بتوافق 100% مع قارئ الشاشة (توك باك أو القارئ الصيني جيشو) والناطق العربي.\nتصفح الأقسام التالية أو اضغط على زر نطق الشرح في أي قسم لسماعه بالكامل.", 16, UiHelper.COLOR_TEXT_MAIN);
        headerLayout.addView(introTv);

        // The visible label and the second, spoken description differ, so a screen reader
        // announces the shorter phrase.
        Button btnBack = UiHelper.createAccessibleButton(this, "العودة للقائمة الرئيسية", "رجوع للقائمة الرئيسية", Color.parseColor("#334155"), Color.WHITE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundEngine.play("ui_click");
                // Cuts off any section narration still playing; otherwise speech would continue
                // over the previous screen after finish.
                speechManager.stopSpeaking();
                finish();
            }
        });
        headerLayout.addView(btnBack);
        rootLayout.addView(headerLayout);

        // Content pieces
        addGuideSection(
            "1. فكرة اللعبة ودور الراكب كمرشد للطريق",
            "أنت سائق تاكسي محترف في شوارع ومحافظات حية ومزدحمة. عندما تبدأ أي مستوى أو مهمة، يفتح الراكب باب التاكسي ويجلس بجانبك ويخبرك بوجهته.\n" +
            "أثناء القيادة، يقوم الراكب بإرشادك للطريق خطوة بخطوة قبل كل تقاطع أو حدث بمسافة كافية، فيقول لك مثلاً: (بعد 150 متر انعطف يميناً إلى شارع التحرير) أو (احذر مطب صناعي أمامك) أو (إشارة المرور حمراء قف تماماً).\n" +
            "في أي لحظة لو فاتك كلام الراكب، اضغط زر (إعادة كلام الراكب) أعلى قمرة القيادة ليسمعك الإرشاد الحالي والمسافة المتبقية بالمتر فوراً!"
        );

        // Sections appear on screen in the order of these calls, since each one appends a new card
        // to rootLayout.
        addGuideSection(
            "2. خطوات تجهيز التاكسي قبل الانطلاق",
            "تماماً مثل السيارة الحقيقية، قبل الضغط على دواسة البنزين قم بالتالي من قسم أنظمة المقصورة:\n" +
            "• أولاً: اضغط (المحرك) لتشغيل الكونتاكت وسماع صوت دوران المحرك الحقيقي.\n" +
            "• ثانياً: اضغط (حزام الأمان) لربط الحزام وتجنب غرامات الرادار والكمائن.\n" +
            "• ثالثاً: اضغط (العداد) لتشغيل عداد الأجرة ليحسب المسافة والأرباح.\n" +
            "• رابعاً: اضغط (فرامل اليد) لتحريرها، واضغط (الفتيس) لوضعه على (D قيادة).\n" +
            "• خامساً: إذا كان الطقس ممطراً شغّل (المساحات)، وإذا كان ليلاً شغّل (المصابيح الأمامية)، ثم اضغط (بنزين + سرعة) للانطلاق!"
        );

        addGuideSection(
            "3. كيف تتعامل مع المنعطفات وإرشادات الطريق؟",
            "• الانعطاف يميناً أو يساراً: عندما يخبرك الراكب بوجود دخلة يمين أو يسار، شغّل (إشارة يمين) أو (إشارة يسار) لتحصل على مكافأة احتراف، وخفف سرعتك تحت 65 كم/س، ثم اضغط زر (انعطاف يمين) أو (انعطاف يسار). الميزة الرائعة أنك إذا ضغطت زر الانعطاف مبكراً قليلاً بعد تنبيه الراكب، سيقوم التاكسي بتجهيز الانعطاف وتنفيذه تلقائياً بسلاسة عند الوصول للتقاطع!\n" +
            "• المطبات الصناعية: اضغط (تهدئة وفرامل) لخفض السرعة إلى 40 كم/س أو أقل قبل عبور المطب حتى لا يتضرر التاكسي أو يتأذى الراكب.\n" +
            "• إشارة المرور الحمراء: اضغط (وقوف تام 0) وانتظر بضع ثوانٍ حتى تسمع نغمة الإشارة الخضراء ويخبرك الراكب بالانطلاق.\n" +
            "• عبور المشاة: اضغط (كلاكس التاكسي) لتنبيههم مع تهدئة السرعة تحت 35 كم/س.\n" +
            "• شاحنة تغلق الحارة: إذا حذرك الراكب من شاحنة في حارتك الحالية، اضغط (حارة يمين) أو (حارة يسار) للانتقال لحارة سالكة.\n" +
            "• رادار السرعة وكمين الشرطة: عند الرادار التزم بالحد الأقصى للسرعة وحزام الأمان. وعند كمين الشرطة اضغط (وقوف تام 0) لثوانٍ حتى يفحص الضابط الرخص والحزام والإضاءة."
        );

        addGuideSection(
            "4. الوصول للوجهة ومحاسبة الراكب",
            "عندما تصل المسافة المتبقية إلى صفر، يخبرك الراكب بالوصول ويظهر في أعلى الشاشة زر ذهبي واضح اسمه (محاسبة الراكب وإنهاء الرحلة).\n" +
            "تأكد أن السرعة صفر، وشد فرامل اليد، واضغط زر المحاسبة لتسمع صوت النقود أو بطاقة الدفع وتحصل على الأجرة والبقشيش والنجوم وتفتح المستوى التالي!"
        );

        addGuideSection(
            "5. أطوار اللعب والكراج والأوسمة",
            "• طور المستويات (60 مستوى): مقسمة إلى 6 فصول متدرجة من شوارع وسط البلد حتى بطولة كبار الشخصيات VIP.\n" +
            "• مركز المهمات (30 مهمة خاصة + الوردية الحرة): يشمل مهمات طوارئ المستشفيات بوقت محدد، رحلات المطار، توصيل الدبلوماسيين براحة 90%، توفير الوقود، والتوصيل المتتالي لعدة ركاب.\n" +
            "• معرض السيارات والكراج: يمكنك شراء 6 سيارات تاكسي مختلفة، وترقية 5 أنظمة ميكانيكية (المحرك، الفرامل، المساعدين، خزان الوقود، والتكييف)، بالإضافة إلى تفويل البنزين وإصلاح وغسيل السيارة."
        );

        // Sound preview card
        LinearLayout soundCard = UiHelper.createCard(this, UiHelper.COLOR_CARD, UiHelper.COLOR_CYAN);
        TextView soundTitleTv = UiHelper.createHeading(this, "مختبر ودليل الأصوات التفاعلي (اضغط للاستماع والتعرف)", 18, UiHelper.COLOR_GOLD);
        soundCard.addView(soundTitleTv);

        TextView soundHint = UiHelper.createBodyText(this, "اضغط على أي زر أدناه لسماع المؤثر الصوتي الحقيقي ومعرفة معناه أثناء القيادة (يُنصح بارتداء سماعات الرأس للاستمتاع بالصوت المجسم يميناً ويساراً):", 15, UiHelper.COLOR_TEXT_SUB);
        soundCard.addView(soundHint);

        // The two floats are left and right volume; equal values play centred, while 0.2f on one
        // side pushes the effect toward the other ear.
        addSoundPreviewButton(soundCard, "سماع صوت تشغيل محرك التاكسي", "engine_start", 1.0f, 1.0f);
        addSoundPreviewButton(soundCard, "سماع صوت كلاكس وبوق التاكسي", "horn", 1.0f, 1.0f);
        // Left 0.2f and right 1.0f place the door sound mostly in the right channel, matching the
        // side named in its label.
        addSoundPreviewButton(soundCard, "سماع صوت فتح وغلق باب الراكب (يمين)", "door_open_shut", 0.2f, 1.0f);
        // Reversed balance, 1.0f left and 0.2f right, so the seatbelt is heard mainly on the left.
        addSoundPreviewButton(soundCard, "سماع صوت ربط حزام الأمان (يسار)", "seatbelt", 1.0f, 0.2f);
        addSoundPreviewButton(soundCard, "سماع صوت غماز إشارة اليمين", "blinker_right", 0.2f, 1.0f);
        addSoundPreviewButton(soundCard, "سماع صوت غماز إشارة اليسار", "blinker_left", 1.0f, 0.2f);
        addSoundPreviewButton(soundCard, "سماع تنبيه الإشارة الضوئية الحمراء", "traffic_red", 1.0f, 1.0f);
        addSoundPreviewButton(soundCard, "سماع نغمة فتح الإشارة الخضراء", "traffic_green", 1.0f, 1.0f);
        addSoundPreviewButton(soundCard, "سماع صوت ارتطام المطب الصناعي", "speed_bump", 1.0f, 1.0f);
        addSoundPreviewButton(soundCard, "سماع صوت صرير الإطارات والفرامل القوية", "tire_screech", 1.0f, 1.0f);
        addSoundPreviewButton(soundCard, "سماع صوت كاميرا رادار السرعة", "radar_alert", 1.0f, 1.0f);
        addSoundPreviewButton(soundCard, "سماع صوت سارينة الشرطة والكمين", "police_siren", 1.0f, 1.0f);
        addSoundPreviewButton(soundCard, "سماع صوت شاحنة ثقيلة على الطريق", "truck_pass", 1.0f, 1.0f);
        addSoundPreviewButton(soundCard, "سماع صوت دفع الأجرة نقداً بالعملات", "cash_coins", 1.0f, 1.0f);
        addSoundPreviewButton(soundCard, "سماع صوت الدفع الإلكتروني بالبطاقة", "card_pay", 1.0f, 1.0f);
        addSoundPreviewButton(soundCard, "سماع صوت مضخة تفويل البنزين", "refuel", 1.0f, 1.0f);
        addSoundPreviewButton(soundCard, "سماع صوت الرعد في مهمات العاصفة", "thunder", 1.0f, 1.0f);

        // Added after the five sections, so the sound lab is always the last card in the scroll.
        rootLayout.addView(soundCard);

        // The column becomes the ScrollView's only child; it is attached only after all cards
        // exist, and setContentView follows so the finished tree is shown at once.
        scrollView.addView(rootLayout);
        setContentView(scrollView);
    }

    /**
     * Each call makes one card with an 18-size heading, 16-size body text and a purple speak
     * button, then appends the card to rootLayout; title and text are captured by the listener, so
     * each button speaks its own section.
     */
    private void addGuideSection(String title, String text) {
        LinearLayout sectionLayout = UiHelper.createCard(this, UiHelper.COLOR_CARD, Color.parseColor("#3B82F6"));
        
        TextView titleTv = UiHelper.createHeading(this, title, 18, UiHelper.COLOR_GOLD);
        sectionLayout.addView(titleTv);

        TextView textTv = UiHelper.createBodyText(this, text, 16, UiHelper.COLOR_TEXT_MAIN);
        sectionLayout.addView(textTv);

        // Putting the title into both the label and the description keeps the five speak buttons
        // distinguishable when a screen reader lists them.
        Button btnSpeak = UiHelper.createAccessibleButton(this, "سماع هذا القسم بالناطق: " + title, "نطق شرح قسم " + title, UiHelper.COLOR_PURPLE, Color.WHITE);
        btnSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundEngine.play("ui_click");
                // Reads the title and body as one string joined by " . ", passing the clicked view
                // along; a new press replaces nothing here itself, so any stopping of prior speech
                // is left to speakSystem.
                speechManager.speakSystem(v, title + " . " + text, true);
            }
        });
        sectionLayout.addView(btnSpeak);

        rootLayout.addView(sectionLayout);
    }

    /**
     * Label serves as both the visible text and the accessibility description; sfxKey and the two
     * volumes are final so the anonymous listener can capture them.
     */
    private void addSoundPreviewButton(LinearLayout container, String label, final String sfxKey, final float leftVolume, final float rightVolume) {
        Button soundBtn = UiHelper.createAccessibleButton(this, label, label, Color.parseColor("#1E3A8A"), Color.WHITE);
        soundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops narration first so the effect is heard alone; no ui_click is played here,
                // unlike the other buttons, so the preview is the only sound triggered.
                speechManager.stopSpeaking();
                soundEngine.play(sfxKey, leftVolume, rightVolume, 1.0f);
            }
        });
        container.addView(soundBtn);
    }

    /**
     * Runs whenever the screen leaves the foreground, including system back, home or an incoming
     * screen, which the back button alone would not cover.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Ensures section narration never keeps playing while this screen is hidden.
        speechManager.stopSpeaking();
    }
}
