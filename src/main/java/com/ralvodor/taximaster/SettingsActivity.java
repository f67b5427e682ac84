/*
 * Builds a scrollable settings screen. Each button cycles one stored speech, pacing, volume,
 * vibration or volume-key preference, and one more clears saved progress after a confirmation
 * dialog. Each handler reads the current value from the data manager, writes the next value back
 * and plays audible or haptic feedback. It then calls refreshButtons to rewrite every label and
 * content description from the stored values, and announces the result through the speech manager.
 * After creation, button text is set only by refreshButtons, so the stored preferences always
 * decide what the screen shows.
 */
package com.ralvodor.taximaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class SettingsActivity extends Activity {
    /**
     * Obtained once in onCreate. Every click handler reads the current value from this manager and
     * writes the next value back to it.
     */
    private GameDataManager dataManager;
    private SoundEngine soundEngine;
    private SpeechManager speechManager;
    /**
     * Outer column built in buildUi. It is also passed as the view argument to every speakSystem
     * call, so it must be assigned before any click can arrive.
     */
    private LinearLayout rootLayout;

    /**
     * These buttons are kept as fields because refreshButtons rewrites their text and content
     * description after each change. They are created with empty labels and stay blank until the
     * first refresh.
     */
    private Button btnSpeechMode;
    private Button btnSpeechRate;
    private Button btnPaceMode;
    private Button btnSfxVol;
    private Button btnEngineVol;
    private Button btnAmbienceVol;
    private Button btnVibration;
    private Button btnVolKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The managers are fetched before buildUi because the click listeners created there read
        // these fields.
        dataManager = GameDataManager.getInstance(this);
        soundEngine = SoundEngine.getInstance(this);
        speechManager = SpeechManager.getInstance(this);
        UiHelper.applyRtlAndTitle(this, "إعدادات الصوت والناطق والقيادة");
        // buildUi must run first, because refreshButtons dereferences the button fields that
        // buildUi assigns.
        buildUi();
        refreshButtons();
    }

    private void buildUi() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(UiHelper.COLOR_BG);
        // Stretches the column to fill the screen when its content is shorter than the viewport.
        scrollView.setFillViewport(true);

        rootLayout = UiHelper.createRootColumn(this);

        LinearLayout headerCard = UiHelper.createCard(this, UiHelper.COLOR_CARD_ALT, UiHelper.COLOR_GOLD);
        headerCard.addView(UiHelper.createHeading(this, "إعدادات الناطق وقارئ الشاشة والصوت", 20, UiHelper.COLOR_GOLD));
        headerCard.addView(UiHelper.createBodyText(this,
                "جميع الإعدادات تُحفظ تلقائياً فور الضغط عليها، ومصممة لتعطيك أسرع وأوضح تجربة مع قارئ الشاشة.",
                15, UiHelper.COLOR_TEXT_MAIN));

        Button btnBack = UiHelper.createAccessibleButton(this,
                "العودة للقائمة الرئيسية", "رجوع للقائمة الرئيسية", Color.parseColor("#334155"), Color.WHITE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                soundEngine.play("ui_click");
                // Only closes the screen; nothing needs saving here because every handler stores
                // its value at click time.
                finish();
            }
        });
        headerCard.addView(btnBack);
        rootLayout.addView(headerCard);

        LinearLayout speechCard = UiHelper.createCard(this, UiHelper.COLOR_CARD, UiHelper.COLOR_PURPLE);
        speechCard.addView(UiHelper.createHeading(this, "إعدادات النطق وسرعة التفاعل", 18, UiHelper.COLOR_GOLD));

        btnSpeechMode = UiHelper.createAccessibleButton(this, "", "", UiHelper.COLOR_PURPLE, Color.WHITE);
        btnSpeechMode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Modulo 3 wraps the mode through three values, so a stored 2 becomes 0.
                // refreshButtons maps two of them to named constants and shows any other value
                // with the default label.
                int nextMode = (dataManager.getSpeechMode() + 1) % 3;
                dataManager.setSpeechMode(nextMode);
                soundEngine.play("ui_click");
                // The refresh runs before speaking so that getText below returns the new label; in
                // the reverse order the previous setting would be announced. The rate, pace and
                // volume-key handlers keep the same order.
                refreshButtons();
                speechManager.speakSystem(rootLayout, btnSpeechMode.getText().toString(), true);
            }
        });
        speechCard.addView(btnSpeechMode);

        btnSpeechRate = UiHelper.createAccessibleButton(this, "", "", UiHelper.COLOR_BLUE, Color.WHITE);
        btnSpeechRate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                float currentRate = dataManager.getSpeechRate();
                float nextRate;
                // Each threshold lies between two presets, giving the cycle 0.9 -> 1.05 -> 1.25 ->
                // 1.5 -> 0.9. It also snaps an off-preset stored rate forward, so a stored 1.1 is
                // below 1.18 and becomes 1.25.
                if (currentRate < 0.98f) {
                    nextRate = 1.05f;
                } else if (currentRate < 1.18f) {
                    nextRate = 1.25f;
                } else if (currentRate < 1.4f) {
                    nextRate = 1.5f;
                } else {
                    nextRate = 0.9f;
                }
                dataManager.setSpeechRate(nextRate);
                // Called only after setSpeechRate and before the confirmation is spoken; none of
                // the other handlers makes this call.
                speechManager.applyRate();
                soundEngine.play("ui_click");
                refreshButtons();
                speechManager.speakSystem(rootLayout, btnSpeechRate.getText().toString(), true);
            }
        });
        speechCard.addView(btnSpeechRate);

        btnPaceMode = UiHelper.createAccessibleButton(this, "", "", UiHelper.COLOR_GREEN, Color.WHITE);
        btnPaceMode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the same three-value wrap as the speech mode. refreshButtons names two
                // values through constants and gives any other stored value the last, fast-pace
                // label.
                int nextPace = (dataManager.getPaceMode() + 1) % 3;
                dataManager.setPaceMode(nextPace);
                soundEngine.play("ui_click");
                refreshButtons();
                speechManager.speakSystem(rootLayout, btnPaceMode.getText().toString(), true);
            }
        });
        speechCard.addView(btnPaceMode);
        rootLayout.addView(speechCard);

        LinearLayout audioCard = UiHelper.createCard(this, UiHelper.COLOR_CARD, UiHelper.COLOR_CYAN);
        audioCard.addView(UiHelper.createHeading(this, "مستويات المؤثرات الصوتية والاهتزاز", 18, UiHelper.COLOR_GOLD));

        btnSfxVol = UiHelper.createAccessibleButton(this, "", "", UiHelper.COLOR_CYAN, Color.WHITE);
        btnSfxVol.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int current = dataManager.getSfxVolume();
                int next = stepVolume(current);
                dataManager.setSfxVolume(next);
                // The sample plays after the new level has been stored. Each volume button plays a
                // sound of its own kind, except ambience, which uses the plain click.
                soundEngine.play("horn");
                refreshButtons();
                // Speaks a composed sentence with the numeric level instead of the button text, so
                // the spoken and displayed wording differ.
                speechManager.speakSystem(rootLayout, "مستوى صوت المؤثرات " + next + " بالمئة", true);
            }
        });
        audioCard.addView(btnSfxVol);

        btnEngineVol = UiHelper.createAccessibleButton(this, "", "", UiHelper.COLOR_CYAN, Color.WHITE);
        btnEngineVol.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int current = dataManager.getEngineVolume();
                int next = stepVolume(current);
                dataManager.setEngineVolume(next);
                soundEngine.play("engine_rev");
                refreshButtons();
                speechManager.speakSystem(rootLayout, "مستوى صوت محرك التاكسي " + next + " بالمئة", true);
            }
        });
        audioCard.addView(btnEngineVol);

        btnAmbienceVol = UiHelper.createAccessibleButton(this, "", "", UiHelper.COLOR_CYAN, Color.WHITE);
        btnAmbienceVol.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int current = dataManager.getAmbienceVolume();
                int next = stepVolume(current);
                dataManager.setAmbienceVolume(next);
                soundEngine.play("ui_click");
                refreshButtons();
                speechManager.speakSystem(rootLayout, "مستوى صوت الشارع والطقس والراديو " + next + " بالمئة", true);
            }
        });
        audioCard.addView(btnAmbienceVol);

        btnVibration = UiHelper.createAccessibleButton(this, "", "", Color.parseColor("#1E3A8A"), Color.WHITE);
        btnVibration.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Simple toggle. The bump vibration runs only when enabling, and disabling gives
                // neither a sound nor a vibration before the announcement.
                boolean nextState = !dataManager.isVibrationEnabled();
                dataManager.setVibrationEnabled(nextState);
                if (nextState) {
                    soundEngine.vibrateBump();
                }
                refreshButtons();
                speechManager.speakSystem(rootLayout, nextState ? "تم تفعيل اهتزاز الطريق والمطبات" : "تم إيقاف الاهتزاز", true);
            }
        });
        audioCard.addView(btnVibration);

        btnVolKeys = UiHelper.createAccessibleButton(this, "", "", Color.parseColor("#1E3A8A"), Color.WHITE);
        btnVolKeys.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean nextState = !dataManager.isVolumeKeysDriveEnabled();
                dataManager.setVolumeKeysDriveEnabled(nextState);
                soundEngine.play("ui_click");
                refreshButtons();
                speechManager.speakSystem(rootLayout, btnVolKeys.getText().toString(), true);
            }
        });
        audioCard.addView(btnVolKeys);
        rootLayout.addView(audioCard);

        LinearLayout dataCard = UiHelper.createCard(this, UiHelper.COLOR_CARD, UiHelper.COLOR_RED);
        dataCard.addView(UiHelper.createHeading(this, "إدارة بيانات الحفظ", 17, UiHelper.COLOR_GOLD));

        Button btnReset = UiHelper.createAccessibleButton(this,
                "إعادة ضبط اللعبة من البداية (مسح التقدم المحفوظ)",
                "مسح التقدم المحفوظ والبدء من المستوى الأول",
                UiHelper.COLOR_RED, Color.WHITE);
        btnReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmReset();
            }
        });
        dataCard.addView(btnReset);
        rootLayout.addView(dataCard);

        scrollView.addView(rootLayout);
        setContentView(scrollView);
    }

    // Cycles through the volume presets 25 -> 50 -> 70 -> 95 -> 25
    private int stepVolume(int current) {
        // Checked from the top down, so a value maps to the preset above its band. For example, 60
        // fails >=90 and >=65, passes >=40 and returns 70. Anything below 15, including 0 or a
        // negative value, returns 25.
        if (current >= 90) return 25;
        if (current >= 65) return 95;
        if (current >= 40) return 70;
        if (current >= 15) return 50;
        return 25;
    }

    private void refreshButtons() {
        // Every label comes from the stored values alone, so this can be called any number of
        // times and always matches the manager's current state.
        int speechMode = dataManager.getSpeechMode();
        String modeStr = "وضع النطق: ذكي مزدوج (ناطق مستقل للركاب + قارئ الشاشة للأزرار)";
        // The check order means a mode equal to neither constant keeps the default dual label.
        if (speechMode == GameDataManager.SPEECH_SCREEN_READER) {
            modeStr = "وضع النطق: عبر قارئ الشاشة مباشرة (توك باك / الصيني)";
        } else if (speechMode == GameDataManager.SPEECH_TTS_ONLY) {
            modeStr = "وضع النطق: الناطق العربي المدمج دائماً";
        }
        btnSpeechMode.setText(modeStr);
        btnSpeechMode.setContentDescription(modeStr + "، اضغط للتبديل");

        float rate = dataManager.getSpeechRate();
        String rateStr = "سرعة صوت الراكب والناطق: ";
        // These thresholds match the click handler's, so the label names the band the stored rate
        // falls in, even for a value between presets.
        if (rate < 0.98f) rateStr += "هادئة (0.9x)";
        else if (rate < 1.18f) rateStr += "طبيعية متوازنة (1.05x)";
        else if (rate < 1.4f) rateStr += "سريعة (1.25x)";
        else rateStr += "سريعة جداً للمحترفين (1.5x)";
        btnSpeechRate.setText(rateStr);
        btnSpeechRate.setContentDescription(rateStr);

        int pace = dataManager.getPaceMode();
        String paceStr = "سرعة التفاعل على الطريق: ";
        if (pace == GameDataManager.PACE_RELAXED_SR) paceStr += "مريحة لقارئ الشاشة (مهلة طويلة ومريحة)";
        else if (pace == GameDataManager.PACE_REALISTIC) paceStr += "متوسطة واقعية";
        else paceStr += "احترافية سريعة";
        btnPaceMode.setText(paceStr);
        btnPaceMode.setContentDescription(paceStr + "، اضغط للتغيير");

        String sfxStr = "مستوى صوت المؤثرات الحقيقية (كلاكس/فرامل/أبواب): " + dataManager.getSfxVolume() + "%";
        btnSfxVol.setText(sfxStr);
        btnSfxVol.setContentDescription(sfxStr);

        String engineStr = "مستوى صوت محرك التاكسي أثناء السير: " + dataManager.getEngineVolume() + "%";
        btnEngineVol.setText(engineStr);
        btnEngineVol.setContentDescription(engineStr);

        String ambienceStr = "مستوى صوت الشارع والمطر والراديو: " + dataManager.getAmbienceVolume() + "%";
        btnAmbienceVol.setText(ambienceStr);
        btnAmbienceVol.setContentDescription(ambienceStr);

        btnVibration.setText("الاهتزاز التفاعلي للمطبات والحوادث: " + (dataManager.isVibrationEnabled() ? "مفعل" : "متوقف"));
        // The description is copied from the text just set, so screen readers read the same words
        // the button shows.
        btnVibration.setContentDescription(btnVibration.getText().toString());

        btnVolKeys.setText(
                "اختصار أزرار الصوت للبنزين والفرامل أثناء القيادة: " +
                (dataManager.isVolumeKeysDriveEnabled()
                        ? "مفعل (زر رفع الصوت بنزين وخفض الصوت فرامل)"
                        : "متوقف (افتراضي)"));
        btnVolKeys.setContentDescription(btnVolKeys.getText().toString());
    }

    private void confirmReset() {
        // The reset is gated behind this dialog; nothing changes unless the positive button is
        // pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تأكيد إعادة ضبط التقدم");
        builder.setMessage("هل أنت متأكد من مسح الأموال والمستويات والسيارات والبدء من الصفر؟");
        builder.setPositiveButton("نعم، ابدأ من جديد", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Progress is cleared first, then the lock sound and spoken confirmation are
                // issued, and finish closes the screen right after.
                dataManager.resetAllProgress();
                soundEngine.play("door_lock");
                speechManager.speakSystem(rootLayout, "تمت إعادة ضبط تقدم اللعبة بنجاح.", true);
                finish();
            }
        });
        // With a null listener, Cancel only dismisses the dialog and leaves all data untouched.
        builder.setNegativeButton("إلغاء", null);
        builder.show();
    }
}
