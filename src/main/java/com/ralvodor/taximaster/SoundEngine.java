/*
 * Plays short one-shot effects through one SoundPool, keeps looping background layers in separate
 * MediaPlayer instances, and drives haptic patterns through the Vibrator, scaling or gating each
 * by user settings read from GameDataManager at call time. A lazily created singleton loads every
 * effect once in its constructor and maps each string key to its SoundPool sample id. Callers
 * drive the loops by calling updateDrivingLoops repeatedly with the live driving state. Each call
 * starts, re-levels or releases each layer, and a released layer is set to null so it can be
 * recreated later. The radio layer changes only through cycleTaxiRadio, and stopAllLoops releases
 * every layer and resets the channel.
 */
package com.ralvodor.taximaster;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.SoundPool;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.HashMap;
import java.util.Map;

/**
 * محرك صوت متعدد الطبقات — Layered Realistic Audio Engine.
 *
 * يجمع طبقات Loop عبر MediaPlayer لحاكاة مشاهد حقيقية (محرك، مطر، زحام، راديو)
 * مع مؤثرات لحظية عبر SoundPool، واهتزاز موجه عبر Vibrator.
 * كل شيء يحترم إعدادات المستخدم من {@link GameDataManager}.
 */
public class SoundEngine {

    // ─── مُعرّفات المؤثرات اللحظية ──────────────────────────────────────────
    public static final String SFX_ENGINE_START     = "engine_start";
    public static final String SFX_ENGINE_REV       = "engine_rev";
    public static final String SFX_HORN             = "horn";
    public static final String SFX_DOOR_OPEN_SHUT   = "door_open_shut";
    public static final String SFX_DOOR_CLOSE       = "door_close";
    public static final String SFX_DOOR_LOCK        = "door_lock";
    public static final String SFX_SEATBELT         = "seatbelt";
    public static final String SFX_GEAR_SHIFT       = "gear_shift";
    public static final String SFX_BRAKE            = "brake";
    public static final String SFX_TIRE_SCREECH     = "tire_screech";
    public static final String SFX_CRASH            = "crash";
    public static final String SFX_SPEED_BUMP       = "speed_bump";
    public static final String SFX_BLINKER_LEFT     = "blinker_left";
    public static final String SFX_BLINKER_RIGHT    = "blinker_right";
    public static final String SFX_HAZARD_TICK      = "hazard_tick";
    public static final String SFX_PASS_LEFT        = "pass_left";
    public static final String SFX_PASS_RIGHT       = "pass_right";
    public static final String SFX_TRUCK_PASS       = "truck_pass";
    public static final String SFX_REFUEL           = "refuel";
    public static final String SFX_REPAIR           = "repair";
    public static final String SFX_CASH_COINS       = "cash_coins";
    public static final String SFX_CARD_PAY         = "card_pay";
    public static final String SFX_THUNDER          = "thunder";
    public static final String SFX_POLICE_SIREN     = "police_siren";
    public static final String SFX_AMBULANCE        = "ambulance";
    public static final String SFX_DISPATCH         = "dispatch";
    public static final String SFX_PEDESTRIANS      = "pedestrians";
    public static final String SFX_CHEER_WIN        = "cheer_win";
    public static final String SFX_REVERSE_BEEP     = "reverse_beep";
    public static final String SFX_METER_DING       = "meter_ding";
    public static final String SFX_UI_CLICK         = "ui_click";
    public static final String SFX_TRAFFIC_RED      = "traffic_red";
    public static final String SFX_TRAFFIC_GREEN    = "traffic_green";
    public static final String SFX_RADAR_ALERT      = "radar_alert";

    /**
     * Single shared engine, created on the first getInstance call.
     */
    private static SoundEngine instance;

    /**
     * Holds the application context rather than the caller's, so the long-lived singleton does not
     * keep an Activity alive.
     */
    private final Context appContext;
    private SoundPool soundPool;
    /**
     * Maps an SFX_* key to its SoundPool sample id; a key whose load threw is absent, and play
     * returns silently for it.
     */
    private final Map<String, Integer> soundIds = new HashMap<>();
    private final Map<Integer, Boolean> loadedMap = new HashMap<>();

    // ─── طبقات الـ Loop ──────────────────────────────────────────────────────
    private MediaPlayer engineIdlePlayer;
    private MediaPlayer engineDrivePlayer;
    private MediaPlayer trafficLoopPlayer;
    private MediaPlayer rainLoopPlayer;
    private MediaPlayer radioLoopPlayer;
    private MediaPlayer wipersLoopPlayer;

    // محطة الراديو الحالية: 0 = مغلق، 1 = أغاني شرقية، 2 = هادئة
    private int currentRadioChannel = 0;

    /**
     * May be null when the system returns no vibrator service; both vibrate helpers check for
     * that.
     */
    private Vibrator vibrator;

    /**
     * Synchronized so concurrent first calls cannot build two engines; only the context from the
     * first call is ever used.
     */
    public static synchronized SoundEngine getInstance(Context context) {
        if (instance == null) instance = new SoundEngine(context);
        return instance;
    }

    private SoundEngine(Context context) {
        this.appContext = context.getApplicationContext();
        this.vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        initSoundPool();
    }

    // ─── SoundPool: تحميل المؤثرات اللحظية ───────────────────────────────────
    private void initSoundPool() {
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // At most 12 effects sound at once, and every effect is played with the same priority of
        // 1.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(12)
                .setAudioAttributes(attrs)
                .build();
        // Loading is asynchronous, so this listener fires later, once per sample, after the
        // constructor has returned.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool sp, int sampleId, int status) {
                // Status 0 means the sample decoded successfully; failed loads are not recorded.
                if (status == 0) loadedMap.put(sampleId, true);
            }
        });

        // محرك وتحكم
        registerSfx(SFX_ENGINE_START,   R.raw.sfx_engine_start);
        registerSfx(SFX_ENGINE_REV,     R.raw.sfx_engine_rev);
        registerSfx(SFX_HORN,           R.raw.sfx_horn);
        registerSfx(SFX_DOOR_OPEN_SHUT, R.raw.sfx_door_open_shut);
        registerSfx(SFX_DOOR_CLOSE,     R.raw.sfx_door_close);
        registerSfx(SFX_DOOR_LOCK,      R.raw.sfx_door_lock);
        registerSfx(SFX_SEATBELT,       R.raw.sfx_seatbelt);
        registerSfx(SFX_GEAR_SHIFT,     R.raw.sfx_gear_shift);

        // قيادة وضرر
        registerSfx(SFX_BRAKE,          R.raw.sfx_brake);
        registerSfx(SFX_TIRE_SCREECH,   R.raw.sfx_tire_screech);
        registerSfx(SFX_CRASH,          R.raw.sfx_crash);
        registerSfx(SFX_SPEED_BUMP,     R.raw.sfx_speed_bump);

        // تكتيكات وعوامل بيئية
        registerSfx(SFX_BLINKER_LEFT,   R.raw.sfx_blinker_left);
        registerSfx(SFX_BLINKER_RIGHT,  R.raw.sfx_blinker_right);
        registerSfx(SFX_HAZARD_TICK,    R.raw.sfx_hazard_tick);
        registerSfx(SFX_PASS_LEFT,      R.raw.sfx_pass_left);
        registerSfx(SFX_PASS_RIGHT,     R.raw.sfx_pass_right);
        registerSfx(SFX_TRUCK_PASS,     R.raw.sfx_truck_pass);

        // اقتصاد وصيانة
        registerSfx(SFX_REFUEL,         R.raw.sfx_refuel);
        registerSfx(SFX_REPAIR,         R.raw.sfx_repair);
        registerSfx(SFX_CASH_COINS,     R.raw.sfx_cash_coins);
        registerSfx(SFX_CARD_PAY,       R.raw.sfx_card_pay);

        // ظروف ومواقف
        registerSfx(SFX_THUNDER,        R.raw.sfx_thunder);
        registerSfx(SFX_POLICE_SIREN,   R.raw.sfx_police_siren);
        registerSfx(SFX_AMBULANCE,      R.raw.sfx_ambulance);
        registerSfx(SFX_DISPATCH,       R.raw.sfx_dispatch);
        registerSfx(SFX_PEDESTRIANS,    R.raw.sfx_pedestrians);
        registerSfx(SFX_CHEER_WIN,      R.raw.sfx_cheer_win);
        registerSfx(SFX_REVERSE_BEEP,   R.raw.sfx_reverse_beep);
        registerSfx(SFX_METER_DING,     R.raw.sfx_meter_ding);
        registerSfx(SFX_UI_CLICK,       R.raw.sfx_ui_click);
        registerSfx(SFX_TRAFFIC_RED,    R.raw.sfx_traffic_red);
        registerSfx(SFX_TRAFFIC_GREEN,  R.raw.sfx_traffic_green);
        registerSfx(SFX_RADAR_ALERT,    R.raw.sfx_radar_alert);
    }

    /**
     * load returns the sample id immediately, before decoding finishes; if it throws, the key is
     * skipped and later play calls for it do nothing.
     */
    private void registerSfx(String key, int resId) {
        try {
            int id = soundPool.load(appContext, resId, 1);
            soundIds.put(key, id);
        } catch (Exception ignored) {}
    }

    /** يُشغّل مؤثراً لحظياً بسيطاً. الحجم يقاس من إعداد SFX المستخدم. */
    public void play(String key) {
        // Unit channel volumes and normal rate, so the final volume equals the user's SFX setting
        // alone.
        play(key, 1.0f, 1.0f, 1.0f);
    }

    /**
     * يُشغّل مؤثراً بحجم مستقل لكل قناة (يسار/يمين) وسرعة تشغيل.
     * @param leftVolume حجم القناة اليسرى قبل ضربه بإعداد SFX.
     * @param rightVolume حجم القناة اليمنى قبل ضربه بإعداد SFX.
     * @param rate 0.6 .. 1.8 يغير سرعة/نغمة المؤثر.
     */
    public void play(String key, float leftVolume, float rightVolume, float rate) {
        if (soundPool == null) return;
        Integer id = soundIds.get(key);
        if (id == null) return;
        // The SFX setting is divided by 100 to give a 0..1 multiplier, read fresh on every call so
        // changes apply at once.
        float sfx = GameDataManager.getInstance(appContext).getSfxVolume() / 100f;
        // A setting of 0 or 1 gives 0.00 or 0.01, which is treated as muted, and nothing plays.
        if (sfx <= 0.01f) return;
        // Each channel is the requested volume times the setting, clamped to 0..1; for example,
        // leftVolume 1.2 with setting 70 gives 0.84, while 1.6 with setting 70 gives 1.12, which
        // is clamped to 1.
        float l = Math.min(1f, Math.max(0f, leftVolume * sfx));
        float r = Math.min(1f, Math.max(0f, rightVolume * sfx));
        // The rate is clamped to 0.6..1.8, so 2.5 plays at 1.8 and 0.3 plays at 0.6.
        float safeRate = Math.min(1.8f, Math.max(0.6f, rate));
        try {
            // SoundPool.play(id, left, right, priority, loop, rate)
            soundPool.play(id, l, r, 1, 0, safeRate);
        } catch (Exception ignored) {}
    }

    // ─── حلقات Loop Layered ──────────────────────────────────────────────────
    private MediaPlayer createLoopPlayer(int resId, float volume) {
        // MediaPlayer.create returns an already prepared player, or null on failure; null is
        // passed through, and every helper here tolerates a null player. The player is not started
        // here.
        try {
            MediaPlayer mp = MediaPlayer.create(appContext, resId);
            if (mp != null) {
                mp.setLooping(true);
                mp.setVolume(volume, volume);
            }
            return mp;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * يحدث جميع حلقات المحرك والطقس حسب الحالة الحية للتطبيق.
     * @param engineRunning هل المحرك يعمل؟
     * @param speedKmh سرعة السيارة الحالية
     * @param raining هل المطر شديد؟
     * @param isWiperActive هل المساحات تعمل؟
     * @param ambienceTrafficOn هل حلقة زحام المدينة مفعلة؟
     */
    public void updateDrivingLoops(boolean engineRunning, int speedKmh, boolean raining,
                                    boolean isWiperActive, boolean ambienceTrafficOn) {
        // Volumes are read on every update, so a changed setting takes effect on the next call,
        // with no need to rebuild the players.
        GameDataManager settings = GameDataManager.getInstance(appContext);
        float engineVol = settings.getEngineVolume() / 100f;
        float ambVol = settings.getAmbienceVolume() / 100f;

        // محرك
        if (!engineRunning) {
            // إيقاف الكل
            stopAndRelease(engineIdlePlayer);    engineIdlePlayer = null;
            // A released MediaPlayer cannot be reused, so both fields are cleared, and the next
            // engine start creates fresh players.
            stopAndRelease(engineDrivePlayer);   engineDrivePlayer = null;
        } else {
            // حلقة الخمول موجودة دائماً عند التشغيل
            if (engineIdlePlayer == null) {
                // The initial 0.35 volume is overwritten in this same call by the idle or driving
                // branch below.
                engineIdlePlayer = createLoopPlayer(R.raw.loop_engine_idle, engineVol * 0.35f);
                safeStart(engineIdlePlayer);
            }
            // At 3 km/h or less the car counts as idle: the idle loop is raised to 0.42, and an
            // existing drive loop is muted to 0 but kept alive, so it can resume without being
            // recreated.
            if (speedKmh <= 3) {
                setSafeVolume(engineIdlePlayer, engineVol * 0.42f);
                if (engineDrivePlayer != null && engineDrivePlayer.isPlaying()) {
                    setSafeVolume(engineDrivePlayer, 0f);
                }
            } else {
                // While moving, the idle loop drops to 0.12 under the drive loop, which is created
                // or restarted if it is not playing.
                setSafeVolume(engineIdlePlayer, engineVol * 0.12f);
                if (engineDrivePlayer == null) {
                    engineDrivePlayer = createLoopPlayer(R.raw.loop_engine_drive, engineVol * 0.45f);
                    safeStart(engineDrivePlayer);
                } else if (!engineDrivePlayer.isPlaying()) {
                    safeStart(engineDrivePlayer);
                }
                // Speed is normalized against 130 km/h and capped at 1. For example, at 65 km/h
                // the ratio is 0.5, the drive volume is engineVol times 0.57, the pitch is 1.11
                // and the speed is 1.04. At 130 km/h or more these reach 0.82 times engineVol,
                // 1.40 and 1.18.
                float speedRatio = Math.min(1.0f, speedKmh / 130f);
                setSafeVolume(engineDrivePlayer, engineVol * (0.32f + speedRatio * 0.5f));
                // Pitch by speed (يحاكي تصاعد دورات المحرك أثناء السرعة)
                if (engineDrivePlayer != null) {
                    // Any exception from getting or setting the playback params is swallowed, and
                    // the loop keeps its previous pitch and speed.
                    try {
                        PlaybackParams pp = engineDrivePlayer.getPlaybackParams();
                        float pitch = 0.82f + speedRatio * 0.58f; // 0.82 → 1.40
                        pp.setPitch(pitch);
                        pp.setSpeed(0.9f + speedRatio * 0.28f);
                        engineDrivePlayer.setPlaybackParams(pp);
                    } catch (Exception ignored) {}
                }
            }
        }

        // زحام المدينة
        if (ambienceTrafficOn && ambVol > 0.02f) {
            // The traffic layer needs both its flag and an ambience setting above 2; a setting of
            // 2 or less releases it.
            if (trafficLoopPlayer == null) {
                trafficLoopPlayer = createLoopPlayer(R.raw.loop_city_traffic, ambVol * 0.28f);
                safeStart(trafficLoopPlayer);
            } else if (!trafficLoopPlayer.isPlaying()) {
                safeStart(trafficLoopPlayer);
            }
            // The volume is reapplied on every call so it follows the ambience setting; for
            // example, ambience 50 gives 0.14.
            setSafeVolume(trafficLoopPlayer, ambVol * 0.28f);
        } else {
            stopAndRelease(trafficLoopPlayer); trafficLoopPlayer = null;
        }

        // مطر شديد
        if (raining && ambVol > 0.02f) {
            // The rain layer follows the same create, restart and release pattern as traffic, at
            // 0.36 of ambience.
            if (rainLoopPlayer == null) {
                rainLoopPlayer = createLoopPlayer(R.raw.loop_heavy_rain, ambVol * 0.36f);
                safeStart(rainLoopPlayer);
            } else if (!rainLoopPlayer.isPlaying()) {
                safeStart(rainLoopPlayer);
            }
            setSafeVolume(rainLoopPlayer, ambVol * 0.36f);
        } else {
            stopAndRelease(rainLoopPlayer); rainLoopPlayer = null;
        }

        // المساحات
        if (isWiperActive && engineRunning) {
            // Wipers sound only while the engine runs, and they are scaled by the engine volume
            // rather than the ambience volume.
            if (wipersLoopPlayer == null) {
                wipersLoopPlayer = createLoopPlayer(R.raw.loop_wipers, engineVol * 0.35f);
                safeStart(wipersLoopPlayer);
            } else if (!wipersLoopPlayer.isPlaying()) {
                safeStart(wipersLoopPlayer);
            }
            setSafeVolume(wipersLoopPlayer, engineVol * 0.35f);
        } else {
            stopAndRelease(wipersLoopPlayer); wipersLoopPlayer = null;
        }

        // الراديو (إن كان مفعلاً)
        if (radioLoopPlayer != null && currentRadioChannel > 0) {
            // The radio is only re-leveled here, never created or stopped, so an ambience setting
            // of 0 leaves it playing at volume 0.
            setSafeVolume(radioLoopPlayer, ambVol * 0.24f);
        }
    }

    // ─── تحكم بالراديو الداخلي ───────────────────────────────────────────────
    public int cycleTaxiRadio() {
        // القنوات: 0 = مغلق، 1 = أغاني شرقية، 2 = سهرة هادئة
        currentRadioChannel = (currentRadioChannel + 1) % 3;
        // The previous station's player is released before the next one is created; channel 0
        // leaves the field null, which turns the radio off.
        stopAndRelease(radioLoopPlayer);
        radioLoopPlayer = null;

        GameDataManager s = GameDataManager.getInstance(appContext);
        float ambVol = s.getAmbienceVolume() / 100f;
        if (currentRadioChannel == 1) {
            radioLoopPlayer = createLoopPlayer(R.raw.loop_radio_arabic, ambVol * 0.24f);
            safeStart(radioLoopPlayer);
        } else if (currentRadioChannel == 2) {
            radioLoopPlayer = createLoopPlayer(R.raw.loop_radio_chill, ambVol * 0.24f);
            safeStart(radioLoopPlayer);
        }
        // Returns the new channel, which cycles 0 → 1 → 2 → 0 on successive calls.
        return currentRadioChannel;
    }

    public int getCurrentRadioChannel() { return currentRadioChannel; }

    /**
     * Display name for the current channel; channel 0 falls to the default case.
     */
    public String getRadioChannelName() {
        switch (currentRadioChannel) {
            case 1: return "إذاعة أنغام الشرق";
            case 2: return "إذاعة السهرة الهادئة";
            default: return "متوقف";
        }
    }

    /**
     * Releases every layer, and resetting the channel to 0 means the next cycleTaxiRadio call
     * starts at channel 1.
     */
    public void stopAllLoops() {
        stopAndRelease(engineIdlePlayer);    engineIdlePlayer = null;
        stopAndRelease(engineDrivePlayer);   engineDrivePlayer = null;
        stopAndRelease(trafficLoopPlayer);   trafficLoopPlayer = null;
        stopAndRelease(rainLoopPlayer);      rainLoopPlayer = null;
        stopAndRelease(wipersLoopPlayer);    wipersLoopPlayer = null;
        stopAndRelease(radioLoopPlayer);     radioLoopPlayer = null;
        currentRadioChannel = 0;
    }

    /**
     * The isPlaying check avoids restarting a running loop; exceptions from a player in an error
     * state are ignored.
     */
    private void safeStart(MediaPlayer mp) {
        if (mp == null) return;
        try { if (!mp.isPlaying()) mp.start(); } catch (Exception ignored) {}
    }

    private void setSafeVolume(MediaPlayer mp, float volume) {
        if (mp == null) return;
        // Clamps to the range MediaPlayer accepts, so 1.3 becomes 1 and -0.2 becomes 0.
        float v = Math.min(1f, Math.max(0f, volume));
        try { mp.setVolume(v, v); } catch (Exception ignored) {}
    }

    /**
     * Stops only a playing player but always releases it, so callers must null their field
     * afterwards.
     */
    private void stopAndRelease(MediaPlayer mp) {
        if (mp == null) return;
        try { if (mp.isPlaying()) mp.stop(); } catch (Exception ignored) {}
        try { mp.release(); } catch (Exception ignored) {}
    }

    // ─── الاهتزاز الموجه ─────────────────────────────────────────────────────
    public void vibrateTap() {
        // A single 28 ms pulse.
        vibrateMs(28);
    }

    public void vibrateBump() {
        // In the pattern, the first entry is the delay before starting and the rest alternate on
        // and off in ms: here 75 ms on, 45 ms off, then 95 ms on.
        long[] pattern = {0, 75, 45, 95};
        vibratePattern(pattern);
    }

    public void vibrateCrash() {
        long[] pattern = {0, 180, 60, 220};
        vibratePattern(pattern);
    }

    public void vibrateSuccess() {
        long[] pattern = {0, 55, 50, 85, 50, 120};
        vibratePattern(pattern);
    }

    /**
     * The vibration setting is checked on every call. API 26 and later use VibrationEffect, and
     * older versions use the legacy duration call.
     */
    private void vibrateMs(long ms) {
        if (!GameDataManager.getInstance(appContext).isVibrationEnabled()) return;
        if (vibrator == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(ms);
            }
        } catch (Exception ignored) {}
    }

    private void vibratePattern(long[] pattern) {
        if (!GameDataManager.getInstance(appContext).isVibrationEnabled()) return;
        if (vibrator == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the waveform once, without looping.
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                vibrator.vibrate(pattern, -1);
            }
        } catch (Exception ignored) {}
    }
}
