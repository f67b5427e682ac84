/*
 * Speaks passenger and system guidance either through TextToSpeech or as accessibility
 * announcements on a given view, choosing the route from the speech mode in GameDataManager on
 * each call. A lazily created singleton starts the TTS engine in its constructor. The engine
 * becomes usable only after its asynchronous init callback sets ttsReady and tries to select an
 * Arabic locale. Until then, every TTS attempt returns false, so the announcement fallbacks run
 * instead. Passenger and system messages are logged with a prefix in a ten-entry history, and the
 * last passenger message is kept for repeatLastPassenger.
 */
package com.ralvodor.taximaster;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * مدير الصوت (TTS) ورسائل الإتاحة (Accessibility Announcements).
 * يتكامل مع {@link GameDataManager} لقراءة سرعة/وضع الصوت من إعدادات المستخدم،
 * ويدعم اللغة العربية عبر TextToSpeech.
 */
public class SpeechManager {

    private static SpeechManager instance;

    private TextToSpeech tts;
    private final AccessibilityManager accessibilityManager;
    private final Context appContext;
    /**
     * Set only inside the init callback on success; it stays false if the engine failed to start.
     */
    private boolean ttsReady = false;
    /**
     * True once an Arabic locale has been selected; the default speech mode prefers TTS only when
     * this is true.
     */
    private boolean arabicAvailable = false;
    /**
     * Spoken by repeatLastPassenger until a real passenger message replaces it.
     */
    private String lastPassengerMessage = "لا يوجد إرشاد حالي من الراكب بعد.";
    // قائمة آخر الرسائل الصوتية (حتى 10 رسائل، الأحدث أولاً)
    private final LinkedList<String> recentMessages = new LinkedList<>();

    public static synchronized SpeechManager getInstance(Context context) {
        if (instance == null) instance = new SpeechManager(context);
        return instance;
    }

    private SpeechManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.accessibilityManager = (AccessibilityManager) appContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        initTts();
    }

    private void initTts() {
        try {
            // The callback runs later, after the constructor has assigned tts, and the null check
            // guards the case where it arrives first.
            tts = new TextToSpeech(appContext, status -> {
                if (status == TextToSpeech.SUCCESS && tts != null) {
                    ttsReady = true;
                    // ضبط خصائص الصوت على قناة الإتاحة
                    try {
                        AudioAttributes attrs = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build();
                        tts.setAudioAttributes(attrs);
                    } catch (Exception ignored) {}
                    // Candidates are tried in order, and the first whose availability is at least
                    // LANG_AVAILABLE is selected; the negative results mean missing data or an
                    // unsupported language.
                    Locale[] candidates = new Locale[]{
                            Locale.forLanguageTag("ar-EG"),
                            Locale.forLanguageTag("ar-SA"),
                            new Locale("ar")
                    };
                    for (Locale loc : candidates) {
                        int r = tts.isLanguageAvailable(loc);
                        if (r >= TextToSpeech.LANG_AVAILABLE) {
                            tts.setLanguage(loc);
                            arabicAvailable = true;
                            break;
                        }
                    }
                    // As a last attempt, plain Arabic is set directly, and any result other than
                    // missing data or not supported counts as available.
                    if (!arabicAvailable) {
                        int r = tts.setLanguage(new Locale("ar"));
                        arabicAvailable = (r != TextToSpeech.LANG_MISSING_DATA
                                && r != TextToSpeech.LANG_NOT_SUPPORTED);
                    }
                    // Applies the user's rate as soon as the engine is ready.
                    applyRate();
                }
            });
        } catch (Exception e) {
            ttsReady = false;
        }
    }

    /**
     * Re-reads the rate on every call; speakInternal calls it before each utterance, so setting
     * changes apply without restarting. It does nothing before init succeeds.
     */
    public void applyRate() {
        if (!ttsReady || tts == null) return;
        float rate = GameDataManager.getInstance(appContext).getSpeechRate();
        tts.setSpeechRate(rate);
    }

    /**
     * A screen reader counts as active only when accessibility is enabled and touch exploration is
     * on.
     */
    public boolean isScreenReaderActive() {
        return accessibilityManager != null
                && accessibilityManager.isEnabled()
                && accessibilityManager.isTouchExplorationEnabled();
    }

    // ─── الإرشاد الصوتي ──────────────────────────────────────────────────────

    public void speakPassenger(View anchorView, String message, boolean interrupt) {
        // Null or blank messages are neither stored, logged nor spoken.
        if (message == null || message.trim().isEmpty()) return;
        lastPassengerMessage = message;
        pushHistory("الراكب: " + message);
        // The timestamp makes each utterance id distinct.
        speakInternal(anchorView, message, interrupt, "passenger_" + System.currentTimeMillis());
    }

    public void speakSystem(View anchorView, String text, boolean interrupt) {
        if (text == null || text.trim().isEmpty()) return;
        pushHistory("النظام: " + text);
        speakInternal(anchorView, text, interrupt, "sys_" + System.currentTimeMillis());
    }

    /**
     * Always interrupts current speech and is not added to the history; for example, a stored "A"
     * with extra "B" is spoken as "A . B".
     */
    public void repeatLastPassenger(View anchorView, String extraSystemMessage) {
        String text = lastPassengerMessage;
        if (extraSystemMessage != null && !extraSystemMessage.isEmpty()) {
            text = text + " . " + extraSystemMessage;
        }
        speakInternal(anchorView, text, true, "repeat_last");
    }

    public String getLastPassengerMessage() { return lastPassengerMessage; }

    /**
     * Replaces the stored message without speaking or logging it; null or empty input is ignored.
     */
    public void setLastPassengerMessageSilent(String message) {
        if (message == null || message.isEmpty()) return;
        lastPassengerMessage = message;
    }

    /**
     * Newest first, trimmed to 10 entries, so the eleventh push drops the oldest line.
     */
    private void pushHistory(String line) {
        synchronized (recentMessages) {
            recentMessages.addFirst(line);
            while (recentMessages.size() > 10) recentMessages.removeLast();
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it freely.
     */
    public List<String> getRecentMessages() {
        synchronized (recentMessages) {
            return new LinkedList<>(recentMessages);
        }
    }

    private void speakInternal(View anchorView, String text, boolean interrupt, String utteranceId) {
        // The screen-reader mode prefers the screen reader and the TTS mode prefers TTS. Any other
        // value uses TTS when Arabic is set, otherwise the screen reader, otherwise TTS with an
        // announcement fallback.
        int mode = GameDataManager.getInstance(appContext).getSpeechMode();
        applyRate();
        switch (mode) {
            case GameDataManager.SPEECH_SCREEN_READER:
                // قارئ الشاشة أولاً إن كان نشطاً، وإلا TTS
                if (isScreenReaderActive() && anchorView != null) {
                    announceViaAccessibility(anchorView, text);
                } else {
                    speakViaTts(text, interrupt, utteranceId);
                }
                break;
            case GameDataManager.SPEECH_TTS_ONLY:
                // TTS أولاً، وعند فشله إعلان الإتاحة
                if (!speakViaTts(text, interrupt, utteranceId) && anchorView != null) {
                    announceViaAccessibility(anchorView, text);
                }
                break;
            default:
                if (ttsReady && arabicAvailable) speakViaTts(text, interrupt, utteranceId);
                else if (anchorView != null && isScreenReaderActive()) {
                    announceViaAccessibility(anchorView, text);
                } else {
                    // This last resort tries TTS even without Arabic, and falls back to an
                    // announcement only when TTS fails and a view was given.
                    if (!speakViaTts(text, interrupt, utteranceId) && anchorView != null) {
                        announceViaAccessibility(anchorView, text);
                    }
                }
                break;
        }
    }

    /**
     * Returns true only when speak reports SUCCESS. Interrupting uses QUEUE_FLUSH, which drops
     * pending utterances; otherwise the text is queued behind them.
     */
    private boolean speakViaTts(String text, boolean interrupt, String utteranceId) {
        if (!ttsReady || tts == null) return false;
        try {
            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
            int queue = interrupt ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
            int r = tts.speak(text, queue, params, utteranceId);
            return r == TextToSpeech.SUCCESS;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries announceForAccessibility first. Only if that throws does it build a TYPE_ANNOUNCEMENT
     * event by hand, which is sent only while accessibility is enabled.
     */
    private void announceViaAccessibility(View anchorView, String text) {
        try {
            anchorView.announceForAccessibility(text);
        } catch (Exception ignored) {
            try {
                if (accessibilityManager != null && accessibilityManager.isEnabled()) {
                    AccessibilityEvent event = AccessibilityEvent.obtain(
                            AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    event.getText().add(text);
                    event.setClassName(anchorView.getClass().getName());
                    event.setPackageName(appContext.getPackageName());
                    accessibilityManager.sendAccessibilityEvent(event);
                }
            } catch (Exception ignored2) {}
        }
    }

    /**
     * Discards the current and queued utterances but does not shut the engine down, so later speak
     * calls still work.
     */
    public void stopSpeaking() {
        try { if (ttsReady && tts != null) tts.stop(); } catch (Exception ignored) {}
    }
}
