/*
 * Runs one taxi trip as a turn-based driving game: button presses and volume keys change the car's
 * state, and a half-second tick on the main thread moves the car along a one-dimensional route,
 * runs the fare meter, burns fuel and fires road events. The scenario picked in onCreate supplies
 * the route length, speed limit, weather, passenger and an ordered list of road events. The tick
 * always works on the first unresolved event, warning about it, prompting for it and finally
 * resolving it as the remaining distance shrinks. Penalties pass through adjustComfort,
 * issueTrafficFine and damageCar. The trip ends in completeTripSuccess, which pays out and saves
 * progress, or in failTrip; both set tripFinished, which stops the tick from being posted again.
 */
package com.ralvodor.taximaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Random;

/**
 * Interactive driving simulation: ignition, handbrake, gear transmission, taximeter,
 * road event prompts, weather penalties, traffic fines and car damage, driven by accessible buttons.
 */
public class DrivingActivity extends Activity {

    /**
     * Intent extra that chooses the scenario builder in onCreate: 2 builds a special mission, 3 a
     * free shift, and any other value, including the default of 1, a career level.
     */
    public static final String EXTRA_TRIP_MODE = "extra_trip_mode";
    /**
     * Intent extra holding the level or mission number. When it is absent, onCreate falls back to
     * the highest unlocked level from GameDataManager. The free-shift builder takes no number, so
     * mode 3 ignores it.
     */
    public static final String EXTRA_TRIP_ID = "extra_trip_id";

    private GameDataManager dataManager;
    private SoundEngine soundEngine;
    private SpeechManager speechManager;

    /**
     * Scenario for this trip, built once in onCreate. Its RoadEvent objects carry per-trip flags
     * (warnedEarly, promptedAction, queuedTurn, playerHonked, resolved) that this activity sets in
     * place as the car drives past them.
     */
    private WorldCatalog.TripScenario scenario;
    /**
     * Car model looked up by the saved selection index. It supplies the base top speed,
     * accelerator and brake steps, the fuel-saving divisor and the tip multiplier used at
     * checkout.
     */
    private WorldCatalog.CarModel currentCar;

    private LinearLayout rootLayout;
    /**
     * The passenger banner shows the latest passenger or system line, and tapping it repeats the
     * current guidance. tvDashboard holds the multi-line gauge text written by
     * refreshDashboardText.
     */
    private TextView tvTripTitle, tvPassengerBanner, tvDashboard;
    
    // Action Buttons
    private Button btnAccel, btnBrake, btnFullStop, btnTurnLeft, btnTurnRight, btnHorn;
    private Button btnLaneLeft, btnLaneRight, btnSignalLeft, btnSignalRight, btnHazard;
    private Button btnEngine, btnSeatbelt, btnHandbrake, btnGear, btnMeter;
    private Button btnHeadlights, btnWipers, btnRadio;
    /**
     * btnFinishCheckout is added hidden and is only made visible by checkStopsAndArrival once the
     * car reaches the end of the route.
     */
    private Button btnRefuelRoad, btnRepeatInstruction, btnReadStatus, btnPauseMenu, btnFinishCheckout;

    // Simulation state variables
    private boolean isPaused = false;
    /**
     * Once true, the tick stops posting itself, back and onPause no longer open or enter the
     * paused state, and volume keys pass through. completeTripSuccess, failTrip and the pause
     * dialog's quit button set it.
     */
    private boolean tripFinished = false;
    /**
     * Set once the travelled distance reaches the route length. After that the car no longer
     * advances, acceleration is refused, and the checkout button and the meter-off shortcut become
     * effective.
     */
    private boolean arrivedAtDestination = false;
    
    // Mechanical toggles
    private boolean engineOn = false;
    private boolean seatbeltOn = false;
    /**
     * Starts engaged, so the first accelerator press is refused until the driver releases it.
     */
    private boolean handbrakeOn = true;
    /**
     * cycleGear steps this 0 → 1 → 2 → 0. Only 1 lets handleAccelerate raise the speed; reverse
     * only changes the label and sound.
     */
    private int gearMode = 0; // 0: P (Park), 1: D (Drive), 2: R (Reverse)
    private boolean meterOn = false;
    private boolean headlightsOn = false;
    private boolean wipersOn = false;
    /**
     * A turn counts as signalled only when this is 1 for a right turn or 2 for a left turn. A
     * completed turn clears 1 and 2 but leaves the hazard value 3 on.
     */
    private int signalState = 0; // 0: OFF, 1: RIGHT, 2: LEFT, 3: HAZARD
    /**
     * Held within 0..2 by handleLaneChange, where +1 moves right. Truck events compare it with
     * their blockedLane.
     */
    private int currentLane = 1; // 0: Left, 1: Center, 2: Right

    private int speedKmh = 0;
    /**
     * Only the tick advances this. A missed turn pulls it back 120 m and an intermediate stop
     * pushes it forward. Event and stop checks use it rounded to whole metres.
     */
    private double distanceTravelled = 0.0; // meters
    /**
     * Starts at 12 before any distance is covered, grows by 0.048 per metre while the meter is on,
     * and gains 65 at each intermediate stop. It is rounded and added to the scenario reward at
     * checkout.
     */
    private double fareAccumulated = 12.0; // EGP
    /**
     * adjustComfort keeps this within 10..100. It feeds the tip, stars, XP, rating, farewell line
     * and the VIP minimum at checkout.
     */
    private int comfortPercent = 100;
    /**
     * Kept as a double so that the small per-tick burns add up. The dashboard and the saved value
     * round it.
     */
    private double fuelFloat = 100.0;
    /**
     * Fuel level at the start, rounded. Checkout subtracts the final level from it to enforce
     * maxFuelAllowedPercent.
     */
    private int startFuelPercent = 100;
    /**
     * Lowered only through damageCar. Reaching 0 fails the trip.
     */
    private int carHealth = 100;
    
    /**
     * The fine total is deducted from the payout at checkout. The violation and crash counts
     * decide the stars, the no-violation XP bonus and whether the trip is recorded as perfect.
     */
    private int finesTotal = 0;
    private int violationsCount = 0;
    private int crashesCount = 0;
    /**
     * Incremented on every second counted tick, so one per second of unpaused driving. Compared
     * with scenario.timeLimitSeconds.
     */
    private int elapsedSeconds = 0;
    /**
     * Counts only ticks that run while the game is unpaused. The tick's periodic effects are
     * scheduled with modulo checks on it.
     */
    private int tickCounter = 0;
    
    // Shift progress tracking
    private int currentStopNumber = 1;
    
    // Dynamic event waits
    private WorldCatalog.RoadEvent waitingRedLightEvent = null;
    /**
     * Counts down only while the car stands still. While it is above zero and waitingRedLightEvent
     * is set, handleAccelerate refuses to move.
     */
    private int redLightWaitTicks = 0;
    private WorldCatalog.RoadEvent waitingPoliceEvent = null;
    /**
     * Counts down from 5 while stopped at a checkpoint, so the inspection takes 2.5 seconds of
     * standing. Acceleration is refused until it runs out.
     */
    private int policeWaitTicks = 0;
    /**
     * Recomputed by processRoadEvents on each moving tick. Because refuelling needs speed zero,
     * the refuel price uses the value from the last tick before the car stopped.
     */
    private boolean nearGasStation = false;

    // Environment counters
    private int weatherPenaltyTicks = 0;

    /**
     * Bound to the main looper, so ticks, delayed greetings and button clicks all run on the UI
     * thread and share the fields without locking.
     */
    private final Handler simHandler = new Handler(Looper.getMainLooper());
    /**
     * Used only to pick which side the ambient overtaking sound comes from.
     */
    private final Random ambientRng = new Random();
    /**
     * Posts itself again every 500 ms for as long as the trip is unfinished, even while paused;
     * pausing only skips onSimulationTick. Once tripFinished is set, the next run stops
     * rescheduling.
     */
    private final Runnable simRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isPaused && !tripFinished) {
                onSimulationTick();
            }
            if (!tripFinished) {
                simHandler.postDelayed(this, 500); // 2.0 Hz heartbeat
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GameDataManager, SoundEngine and SpeechManager are shared instances obtained once here
        // and used by every handler below.
        dataManager = GameDataManager.getInstance(this);
        soundEngine = SoundEngine.getInstance(this);
        speechManager = SpeechManager.getInstance(this);

        int modeId = getIntent().getIntExtra(EXTRA_TRIP_MODE, 1);
        int tripId = getIntent().getIntExtra(EXTRA_TRIP_ID, dataManager.getMaxUnlockedLevel());

        // With the defaults, a launch without extras runs the career level matching the highest
        // unlocked level.
        if (modeId == 2) {
            scenario = WorldCatalog.buildSpecialMission(tripId);
        } else if (modeId == 3) {
            scenario = WorldCatalog.buildFreeShiftScenario();
        } else {
            scenario = WorldCatalog.buildCareerLevel(tripId);
        }

        // The saved car index is used directly as an array index into WorldCatalog.CARS.
        currentCar = WorldCatalog.CARS[dataManager.getSelectedCar()];
        // Saved fuel and health are floored at 20 and 25 so a trip never starts nearly empty or
        // nearly wrecked. With saved fuel 12, the trip starts at 20 and startFuelPercent is 20.
        fuelFloat = Math.max(20, dataManager.getFuelPercent());
        startFuelPercent = (int) Math.round(fuelFloat);
        carHealth = Math.max(25, dataManager.getHealthPercent());
        // A car whose cleanliness is below 60 starts the passenger at 92 comfort instead of 100.
        comfortPercent = dataManager.getCleanPercent() >= 60 ? 100 : 92;

        UiHelper.applyRtlAndTitle(this, "قمرة قيادة التاكسي");
        // The views must exist before the refresh calls that follow, since both write into buttons
        // and text views created here.
        buildCockpitUi();
        refreshToggleLabels();
        refreshDashboardText();

        // Delay passenger greeting slightly
        simHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!tripFinished) {
                    soundEngine.play("door_open_shut");
                    // The passenger's greeting template receives the destination name through
                    // String.format, and a weather reminder is appended for codes 1, 2 and 3.
                    String msg = String.format(scenario.passenger.greetingTemplate, scenario.destinationName);
                    if (scenario.weather == 1) {
                        msg += " الجو ممطر، لا تنس تشغيل المسحات.";
                    } else if (scenario.weather == 2) {
                        msg += " الوقت ليل، لا تنس تشغيل المصابيح الأمامية.";
                    } else if (scenario.weather == 3) {
                        msg += " الجو عاصفة ليلية ممطرة، شغّل المصابيح والمسحات معاً.";
                    }
                    msg += " جاهز يا كابتن؟ شغّل المحرك، واربط الحزام، وشغّل العداد، وحرر فرامل اليد وانقل للفتيس دي للانطلاق!";
                    tvPassengerBanner.setText("الراكب (" + scenario.passenger.name + "): " + msg);
                    speechManager.speakPassenger(rootLayout, msg, true);

                    // Start initial ambient loops
                    soundEngine.updateDrivingLoops(false, 0, isRainyWeather(), false, true);
                }
            }
        }, 450);

        // The first tick is posted at 500 ms, so the greeting posted at 450 ms runs first.
        simHandler.postDelayed(simRunnable, 500);
    }

    /**
     * Weather codes 1 and 3 count as rain. Rain decides the wiper penalty, the ambient rain loop
     * and the larger cleanliness loss at checkout.
     */
    private boolean isRainyWeather() {
        return scenario.weather == 1 || scenario.weather == 3;
    }

    /**
     * Weather codes 2 and 3 count as night, which brings the headlight penalty and the police
     * headlight check.
     */
    private boolean isNightWeather() {
        return scenario.weather == 2 || scenario.weather == 3;
    }

    private int getEffectiveMaxSpeed() {
        // Each engine upgrade level adds 7 km/h top speed and 2 km/h per accelerator press.
        // Example: level 3 gives +21 and +6.
        int upgradeBoost = dataManager.getUpgradeLevel(GameDataManager.UPG_ENGINE) * 7;
        return currentCar.baseMaxSpeed + upgradeBoost;
    }

    /**
     * Example: a car step of 10 at engine level 3 gives 16 km/h per press.
     */
    private int getEffectiveAccel() {
        int upgradeBoost = dataManager.getUpgradeLevel(GameDataManager.UPG_ENGINE) * 2;
        return currentCar.accelStep + upgradeBoost;
    }

    private int getEffectiveBrake() {
        // Each brake upgrade level adds 4 km/h to each brake press.
        int upgradeBoost = dataManager.getUpgradeLevel(GameDataManager.UPG_BRAKES) * 4;
        return currentCar.brakeStep + upgradeBoost;
    }

    /**
     * Builds the whole screen in code inside a ScrollView and keeps each button and text view in a
     * field for the refresh methods to restyle later. Buttons created with an empty description
     * get their label and description from refreshToggleLabels.
     */
    private void buildCockpitUi() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(UiHelper.COLOR_BG);
        scrollView.setFillViewport(true);

        rootLayout = UiHelper.createRootColumn(this);

        // Cockpit Title & Info Banner
        LinearLayout topCard = UiHelper.createCard(this, UiHelper.COLOR_CARD_ALT, UiHelper.COLOR_GOLD);
        tvTripTitle = UiHelper.createHeading(this, scenario.title + " (" + WorldCatalog.getWeatherArabic(scenario.weather) + ")", 18, UiHelper.COLOR_GOLD);
        topCard.addView(tvTripTitle);
        tvPassengerBanner = UiHelper.createBodyText(this, "جاري صعود الراكب " + scenario.passenger.name + " إلى التاكسي...", 17, UiHelper.COLOR_TEXT_MAIN);
        // Tapping the banner repeats the guidance like the repeat button does, but without the
        // click sound.
        tvPassengerBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatCurrentGuidance();
            }
        });
        topCard.addView(tvPassengerBanner);

        // Checkout button (only shown after completion of route)
        btnFinishCheckout = UiHelper.createAccessibleButton(this, "محاسبة الراكب وإنهاء الرحلة (وصلنا للوجهة!)", "محاسبة الراكب وإنهاء الرحلة بعد الوصول للوجهة", UiHelper.COLOR_GOLD, UiHelper.COLOR_DARK_TEXT);
        // Starts hidden. checkStopsAndArrival shows it at arrival, and attemptCheckoutArrival
        // ignores presses made before then.
        btnFinishCheckout.setVisibility(View.GONE);
        btnFinishCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptCheckoutArrival();
            }
        });
        topCard.addView(btnFinishCheckout);
        rootLayout.addView(topCard);

        // Quick control bar (Repeat, Read Dashboard, Pause)
        LinearLayout barLayout = UiHelper.createHorizontalRow(this);
        btnRepeatInstruction = UiHelper.createAccessibleButton(this, "إعادة كلام الراكب", "إعادة سماع آخر إرشاد للراكب والمسافة المتبقية", UiHelper.COLOR_PURPLE, Color.WHITE);
        btnRepeatInstruction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundEngine.play("ui_click");
                repeatCurrentGuidance();
            }
        });
        btnReadStatus = UiHelper.createAccessibleButton(this, "نطق العدادات", "نطق السرعة الحالية والوقود والحارة والعداد", UiHelper.COLOR_CYAN, Color.WHITE);
        btnReadStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundEngine.play("ui_click");
                speakDashboardReport();
            }
        });
        btnPauseMenu = UiHelper.createAccessibleButton(this, "إيقاف مؤقت", "إيقاف الرحلة مؤقتاً وفتح قائمة الخيارات", Color.parseColor("#334155"), Color.WHITE);
        btnPauseMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPauseDialog();
            }
        });
        UiHelper.addWeightedButton(barLayout, btnRepeatInstruction, this, 6);
        UiHelper.addWeightedButton(barLayout, btnReadStatus, this, 6);
        UiHelper.addWeightedButton(barLayout, btnPauseMenu, this, 0);
        rootLayout.addView(barLayout);

        // Control panel card
        LinearLayout controlCard = UiHelper.createCard(this, UiHelper.COLOR_CARD, Color.parseColor("#3B82F6"));
        controlCard.addView(UiHelper.createHeading(this, "التحكم في القيادة والتوجيه", 17, UiHelper.COLOR_GOLD));

        // Accel/Brake/Stop row
        LinearLayout panRow1 = UiHelper.createHorizontalRow(this);
        btnAccel = UiHelper.createAccessibleButton(this, "بنزين + سرعة", "دواسة البنزين لزيادة السرعة", UiHelper.COLOR_GREEN, Color.WHITE);
        btnAccel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAccelerate();
            }
        });
        btnBrake = UiHelper.createAccessibleButton(this, "تهدئة وفرامل", "دواسة الفرامل لتخفيف السرعة", Color.parseColor("#EA580C"), Color.WHITE);
        btnBrake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The brake button slows by one brake step, while the full-stop button below drops
                // straight to zero. Either one can arm a red-light or checkpoint wait once speed
                // reaches zero.
                handleBrake(false);
            }
        });
        btnFullStop = UiHelper.createAccessibleButton(this, "وقوف تام (0)", "توقف كامل عند الإشارات والكمائن والوصول", UiHelper.COLOR_RED, Color.WHITE);
        btnFullStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBrake(true);
            }
        });
        UiHelper.addWeightedButton(panRow1, btnAccel, this, 6);
        UiHelper.addWeightedButton(panRow1, btnBrake, this, 6);
        UiHelper.addWeightedButton(panRow1, btnFullStop, this, 0);
        controlCard.addView(panRow1);

        // Steering/Horn row
        LinearLayout panRow2 = UiHelper.createHorizontalRow(this);
        btnTurnRight = UiHelper.createAccessibleButton(this, "انعطاف يمين", "انعطاف بالتاكسي إلى الشارع الأيمن", UiHelper.COLOR_BLUE, Color.WHITE);
        btnTurnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steering passes 1 for right and 2 for left, the same numbers used for right-turn
                // and left-turn event types, so handleSteeringTurn can compare them directly.
                handleSteeringTurn(1);
            }
        });
        btnHorn = UiHelper.createAccessibleButton(this, "كلاكس التاكسي", "إطلاق كلاكس وبوق التاكسي لتنبيه المشاة والسيارات", UiHelper.COLOR_GOLD, UiHelper.COLOR_DARK_TEXT);
        btnHorn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHorn();
            }
        });
        btnTurnLeft = UiHelper.createAccessibleButton(this, "انعطاف يسار", "انعطاف بالتاكسي إلى الشارع الأيسر", UiHelper.COLOR_BLUE, Color.WHITE);
        btnTurnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSteeringTurn(2);
            }
        });
        UiHelper.addWeightedButton(panRow2, btnTurnRight, this, 6);
        UiHelper.addWeightedButton(panRow2, btnHorn, this, 6);
        UiHelper.addWeightedButton(panRow2, btnTurnLeft, this, 0);
        controlCard.addView(panRow2);

        // Lane changing row
        LinearLayout panRow3 = UiHelper.createHorizontalRow(this);
        btnLaneRight = UiHelper.createAccessibleButton(this, "حارة يمين", "الانتقال إلى الحارة المرورية اليمنى لتفادي العوائق", Color.parseColor("#1E40AF"), Color.WHITE);
        btnLaneRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lane changes pass +1 to move toward the right lane (index 2) and -1 toward the
                // left lane (index 0).
                handleLaneChange(1);
            }
        });
        btnLaneLeft = UiHelper.createAccessibleButton(this, "حارة يسار", "الانتقال إلى الحارة المرورية اليسرى لتفادي العوائق", Color.parseColor("#1E40AF"), Color.WHITE);
        btnLaneLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLaneChange(-1);
            }
        });
        UiHelper.addWeightedButton(panRow3, btnLaneRight, this, 6);
        UiHelper.addWeightedButton(panRow3, btnLaneLeft, this, 0);
        controlCard.addView(panRow3);

        // Indicator and Hazard signals row
        LinearLayout panRow4 = UiHelper.createHorizontalRow(this);
        // The description is empty here because refreshToggleLabels writes it from signalState
        // right after the build.
        btnSignalRight = UiHelper.createAccessibleButton(this, "إشارة يمين", "", Color.parseColor("#1E293B"), Color.WHITE);
        btnSignalRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSignal(1);
            }
        });
        btnHazard = UiHelper.createAccessibleButton(this, "انتظار رباعي", "", Color.parseColor("#1E293B"), Color.WHITE);
        btnHazard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSignal(3);
            }
        });
        btnSignalLeft = UiHelper.createAccessibleButton(this, "إشارة يسار", "", Color.parseColor("#1E293B"), Color.WHITE);
        btnSignalLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSignal(2);
            }
        });
        UiHelper.addWeightedButton(panRow4, btnSignalRight, this, 6);
        UiHelper.addWeightedButton(panRow4, btnHazard, this, 6);
        UiHelper.addWeightedButton(panRow4, btnSignalLeft, this, 0);
        controlCard.addView(panRow4);
        rootLayout.addView(controlCard);

        // System & Engine card
        LinearLayout systemCard = UiHelper.createCard(this, UiHelper.COLOR_CARD, Color.parseColor("#475569"));
        systemCard.addView(UiHelper.createHeading(this, "أنظمة المقصورة وتجهيز التاكسي", 17, UiHelper.COLOR_GOLD));

        // Engine & Belt row
        LinearLayout panRow5 = UiHelper.createHorizontalRow(this);
        btnEngine = UiHelper.createAccessibleButton(this, "المحرك", "", Color.parseColor("#334155"), Color.WHITE);
        btnEngine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEngine();
            }
        });
        btnSeatbelt = UiHelper.createAccessibleButton(this, "حزام الأمان", "", Color.parseColor("#334155"), Color.WHITE);
        btnSeatbelt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSeatbelt();
            }
        });
        UiHelper.addWeightedButton(panRow5, btnEngine, this, 6);
        UiHelper.addWeightedButton(panRow5, btnSeatbelt, this, 0);
        systemCard.addView(panRow5);

        // Handbrake / Gear / Meter row
        LinearLayout panRow6 = UiHelper.createHorizontalRow(this);
        btnHandbrake = UiHelper.createAccessibleButton(this, "فرامل اليد", "", Color.parseColor("#334155"), Color.WHITE);
        btnHandbrake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHandbrake();
            }
        });
        btnGear = UiHelper.createAccessibleButton(this, "الفتيس", "", Color.parseColor("#334155"), Color.WHITE);
        btnGear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleGear();
            }
        });
        btnMeter = UiHelper.createAccessibleButton(this, "العداد", "", Color.parseColor("#334155"), Color.WHITE);
        btnMeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMeter();
            }
        });
        UiHelper.addWeightedButton(panRow6, btnHandbrake, this, 6);
        UiHelper.addWeightedButton(panRow6, btnGear, this, 6);
        UiHelper.addWeightedButton(panRow6, btnMeter, this, 0);
        systemCard.addView(panRow6);

        // Headlights / Wipers / Radio row
        LinearLayout panRow7 = UiHelper.createHorizontalRow(this);
        btnHeadlights = UiHelper.createAccessibleButton(this, "المصابيح", "", Color.parseColor("#334155"), Color.WHITE);
        btnHeadlights.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHeadlights();
            }
        });
        btnWipers = UiHelper.createAccessibleButton(this, "المساحات", "", Color.parseColor("#334155"), Color.WHITE);
        btnWipers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleWipers();
            }
        });
        btnRadio = UiHelper.createAccessibleButton(this, "الراديو", "", Color.parseColor("#334155"), Color.WHITE);
        btnRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The channel is cycled before the labels are refreshed and the name is spoken, so
                // both show and say the new channel.
                soundEngine.cycleTaxiRadio();
                soundEngine.play("ui_click");
                refreshToggleLabels();
                speechManager.speakSystem(rootLayout, "راديو التاكسي: " + soundEngine.getRadioChannelName(), true);
            }
        });
        UiHelper.addWeightedButton(panRow7, btnHeadlights, this, 6);
        UiHelper.addWeightedButton(panRow7, btnWipers, this, 6);
        UiHelper.addWeightedButton(panRow7, btnRadio, this, 0);
        systemCard.addView(panRow7);

        // Refuel button
        btnRefuelRoad = UiHelper.createAccessibleButton(this, "تزويد الوقود على الطريق (40 ج.م)", "تزويد الوقود عند التوقف قرب محطة بنزين أو خدمة طوارئ الوقود", Color.parseColor("#0F766E"), Color.WHITE);
        btnRefuelRoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refuelling is refused while moving. The price depends on nearGasStation, as
                // handleRoadsideRefuel explains.
                handleRoadsideRefuel();
            }
        });
        systemCard.addView(btnRefuelRoad);
        rootLayout.addView(systemCard);

        // Stats dashboard card
        LinearLayout dashCard = UiHelper.createCard(this, UiHelper.COLOR_CARD, Color.parseColor("#334155"));
        dashCard.addView(UiHelper.createHeading(this, "لوحة العدادات التفصيلية", 16, UiHelper.COLOR_GOLD));
        tvDashboard = UiHelper.createBodyText(this, "", 15, UiHelper.COLOR_TEXT_SUB);
        dashCard.addView(tvDashboard);
        rootLayout.addView(dashCard);

        scrollView.addView(rootLayout);
        setContentView(scrollView);
    }

    private String getLaneArabic(int laneId) {
        if (laneId == 0) return "اليسرى";
        if (laneId == 2) return "اليمنى";
        return "الوسطى";
    }

    private String getGearArabic() {
        if (gearMode == 1) return "D قيادة";
        if (gearMode == 2) return "R رجوع";
        return "P توقف";
    }

    /**
     * Rewrites the text, spoken description and colours of every toggle button from the current
     * state fields. Any method that changes engine, belt, handbrake, gear, meter, lights, wipers,
     * radio or signal state calls it, or the buttons would announce stale state.
     */
    private void refreshToggleLabels() {
        btnEngine.setText(engineOn ? "المحرك: يعمل" : "المحرك: متوقف");
        btnEngine.setContentDescription((engineOn ? "المحرك: يعمل" : "المحرك: متوقف") + "، اضغط للتشغيل أو الإيقاف");
        UiHelper.updateButtonStyle(btnEngine, this, engineOn ? UiHelper.COLOR_GREEN : Color.parseColor("#334155"), Color.WHITE);

        btnSeatbelt.setText(seatbeltOn ? "الحزام: مربوط" : "الحزام: غير مربوط");
        btnSeatbelt.setContentDescription("حزام الأمان " + (seatbeltOn ? "مربوط" : "غير مربوط"));
        UiHelper.updateButtonStyle(btnSeatbelt, this, seatbeltOn ? UiHelper.COLOR_GREEN : Color.parseColor("#7F1D1D"), Color.WHITE);

        btnHandbrake.setText(handbrakeOn ? "اليد: مشدودة" : "اليد: محررة");
        btnHandbrake.setContentDescription("فرامل اليد " + (handbrakeOn ? "مشدودة" : "محررة للانطلاق"));
        UiHelper.updateButtonStyle(btnHandbrake, this, handbrakeOn ? Color.parseColor("#991B1B") : UiHelper.COLOR_GREEN, Color.WHITE);

        btnGear.setText("الفتيس: " + getGearArabic());
        btnGear.setContentDescription("ناقل الحركة الفتيس حالياً على وضع " + getGearArabic());
        UiHelper.updateButtonStyle(btnGear, this, gearMode == 1 ? UiHelper.COLOR_BLUE : Color.parseColor("#334155"), Color.WHITE);

        btnMeter.setText(meterOn ? "العداد: يعمل" : "العداد: متوقف");
        btnMeter.setContentDescription("عداد الأجرة " + (meterOn ? "يعمل" : "متوقف"));
        UiHelper.updateButtonStyle(btnMeter, this, meterOn ? UiHelper.COLOR_GREEN : Color.parseColor("#334155"), Color.WHITE);

        btnHeadlights.setText(headlightsOn ? "النور: مضاء" : "النور: مطفأ");
        btnHeadlights.setContentDescription("المصابيح الأمامية " + (headlightsOn ? "مضاءة" : "مطفأة"));
        UiHelper.updateButtonStyle(btnHeadlights, this, headlightsOn ? UiHelper.COLOR_CYAN : Color.parseColor("#334155"), Color.WHITE);

        btnWipers.setText(wipersOn ? "المساحات: تعمل" : "المساحات: متوقفة");
        btnWipers.setContentDescription("مساحات الزجاج " + (wipersOn ? "تعمل" : "متوقفة"));
        UiHelper.updateButtonStyle(btnWipers, this, wipersOn ? UiHelper.COLOR_CYAN : Color.parseColor("#334155"), Color.WHITE);

        // The radio label reads the channel name from SoundEngine on each refresh, because
        // stopping the loops can change the radio without going through this class.
        btnRadio.setText("الراديو: " + soundEngine.getRadioChannelName());
        btnRadio.setContentDescription("الراديو: " + soundEngine.getRadioChannelName() + "، اضغط لتغيير المحطة");

        UiHelper.updateButtonStyle(btnSignalRight, this, signalState == 1 ? UiHelper.COLOR_GOLD : Color.parseColor("#1E293B"), signalState == 1 ? UiHelper.COLOR_DARK_TEXT : Color.WHITE);
        btnSignalRight.setText(signalState == 1 ? "إشارة يمين (تعمل)" : "إشارة يمين");
        btnSignalRight.setContentDescription(signalState == 1 ? "إشارة يمين تعمل الآن" : "تشغيل إشارة الانعطاف يميناً");

        UiHelper.updateButtonStyle(btnSignalLeft, this, signalState == 2 ? UiHelper.COLOR_GOLD : Color.parseColor("#1E293B"), signalState == 2 ? UiHelper.COLOR_DARK_TEXT : Color.WHITE);
        btnSignalLeft.setText(signalState == 2 ? "إشارة يسار (تعمل)" : "إشارة يسار");
        btnSignalLeft.setContentDescription(signalState == 2 ? "إشارة يسار تعمل الآن" : "تشغيل إشارة الانعطاف يساراً");

        UiHelper.updateButtonStyle(btnHazard, this, signalState == 3 ? UiHelper.COLOR_RED : Color.parseColor("#1E293B"), Color.WHITE);
        btnHazard.setText(signalState == 3 ? "انتظار (يعمل)" : "انتظار رباعي");
        btnHazard.setContentDescription(signalState == 3 ? "إشارة الانتظار الرباعي تعمل الآن" : "تشغيل الانتظار الرباعي");
    }

    /**
     * Builds the four-line gauge text. The remaining distance is floored at 0, the timer is shown
     * only when there is a time limit, and the passenger counter only when the scenario has more
     * than one stop. Example: a 2000 m route after 1499.6 m shows 500 m left.
     */
    private void refreshDashboardText() {
        int distLeftMeters = Math.max(0, scenario.totalDistanceMeters - (int) Math.round(distanceTravelled));
        String timeStr = scenario.timeLimitSeconds > 0 ? " | الوقت المتبقي: " + Math.max(0, scenario.timeLimitSeconds - elapsedSeconds) + " ثانية" : "";
        String stopStr = scenario.multiStopsCount > 1 ? " | الراكب " + currentStopNumber + " من " + scenario.multiStopsCount : "";
        String text = "السرعة: " + speedKmh + " كم/س (الحد الأقصى " + scenario.speedLimitKmh + " كم/س) | الحارة: " + getLaneArabic(currentLane) + 
                "\nالمسافة المتبقية: " + distLeftMeters + " متر" + timeStr + stopStr + 
                "\nعداد الأجرة: " + (int) Math.round(fareAccumulated) + " ج.م | راحة الراكب: " + comfortPercent + "%" +
                "\nالوقود: " + (int) Math.round(fuelFloat) + "% | حالة التاكسي: " + carHealth + "% | المخالفات: " + finesTotal + " ج.م";
        tvDashboard.setText(text);
    }

    /**
     * Speaks roughly the same figures as the dashboard in one sentence, adding the remaining time
     * only for timed trips. It leaves out the fines and car health.
     */
    private void speakDashboardReport() {
        int distLeftMeters = Math.max(0, scenario.totalDistanceMeters - (int) Math.round(distanceTravelled));
        StringBuilder sb = new StringBuilder();
        sb.append("السرعة ").append(speedKmh).append(" من حد ").append(scenario.speedLimitKmh).append("، ");
        sb.append("الحارة ").append(getLaneArabic(currentLane)).append("، ");
        sb.append("المتبقي للوجهة ").append(distLeftMeters).append(" متر").append("، ");
        sb.append("العداد ").append((int) Math.round(fareAccumulated)).append(" جنيه").append("، ");
        sb.append("الوقود ").append((int) Math.round(fuelFloat)).append(" بالمئة").append("، ");
        sb.append("راحة الراكب ").append(comfortPercent).append(" بالمئة.");
        if (scenario.timeLimitSeconds > 0) {
            int timeLeft = Math.max(0, scenario.timeLimitSeconds - elapsedSeconds);
            sb.append(" الوقت المتبقي ").append(timeLeft).append(" ثانية.");
        }
        speechManager.speakSystem(rootLayout, sb.toString(), true);
    }

    /**
     * After arrival it repeats the checkout instructions. Otherwise it gives the distance to the
     * next unresolved event, or to the destination when no events remain, with negatives floored
     * at 0, and passes that to SpeechManager's repeat call.
     */
    private void repeatCurrentGuidance() {
        WorldCatalog.RoadEvent nextEvent = findNextUnresolvedEvent();
        String msg;
        if (arrivedAtDestination) {
            msg = "أنت الآن عند نقطة الوصول! قف تماماً، شد فرامل اليد، واضغط محاسبة الراكب وإنهاء الرحلة.";
        } else if (nextEvent != null) {
            int dist = nextEvent.triggerDistanceFromStart - (int) Math.round(distanceTravelled);
            msg = "المسافة للحدث القادم " + Math.max(0, dist) + " متر.";
        } else {
            int distLeft = scenario.totalDistanceMeters - (int) Math.round(distanceTravelled);
            msg = "الطريق مستقيم للوجهة، متبقي " + Math.max(0, distLeft) + " متر.";
        }
        speechManager.repeatLastPassenger(rootLayout, msg);
    }

    private void toggleEngine() {
        // The engine can only be switched while standing still. Switching on with 0.5% fuel or
        // less undoes the toggle and returns before the sound loops are updated.
        if (speedKmh > 0) {
            speechManager.speakSystem(rootLayout, "لا يمكن إطفاء المحرك أثناء سير السيارة! قف تماماً أولاً.", true);
            return;
        }
        engineOn = !engineOn;
        if (engineOn) {
            if (fuelFloat <= 0.5) {
                engineOn = false;
                speechManager.speakSystem(rootLayout, "خزان الوقود فارغ! استخدم زر تزويد الوقود أولاً.", true);
                return;
            }
            soundEngine.play("engine_start");
            soundEngine.vibrateTap();
            speechManager.speakSystem(rootLayout, "دار محرك التاكسي بنجاح.", true);
        } else {
            speechManager.speakSystem(rootLayout, "تم إيقاف المحرك.", true);
        }
        soundEngine.updateDrivingLoops(engineOn, speedKmh, isRainyWeather(), wipersOn, true);
        refreshToggleLabels();
    }

    /**
     * The belt can be toggled at any speed. It matters only to radar events, the police inspection
     * and the passenger's reminder on pulling away.
     */
    private void toggleSeatbelt() {
        seatbeltOn = !seatbeltOn;
        soundEngine.play("seatbelt");
        soundEngine.vibrateTap();
        refreshToggleLabels();
        speechManager.speakSystem(rootLayout, seatbeltOn ? "تم ربط حزام الأمان." : "تم فك حزام الأمان.", true);
    }

    private void toggleHandbrake() {
        // Pulling the handbrake above 10 km/h stops the car at once and costs 10 comfort. This
        // path never calls checkStoppedAtSpecialZone, so it does not start a red-light or
        // checkpoint wait.
        if (!handbrakeOn && speedKmh > 10) {
            soundEngine.play("tire_screech");
            speedKmh = 0;
            handbrakeOn = true;
            adjustComfort(-10);
            refreshToggleLabels();
            refreshDashboardText();
            speechManager.speakPassenger(rootLayout, "يا ساتر! شديت فرامل اليد وإحنا ماشيين ليه يا كابتن؟!", true);
            return;
        }
        handbrakeOn = !handbrakeOn;
        soundEngine.play("gear_shift");
        soundEngine.vibrateTap();
        refreshToggleLabels();
        speechManager.speakSystem(rootLayout, handbrakeOn ? "تم شد فرامل اليد." : "تم تحرير فرامل اليد.", true);
    }

    private void cycleGear() {
        // The gear can change at up to 5 km/h, not only at a full stop. Past the last value,
        // modulo 3 wraps it from reverse back to park.
        if (speedKmh > 5) {
            speechManager.speakSystem(rootLayout, "خفف السرعة وقف تماماً قبل تغيير وضع الفتيس!", true);
            return;
        }
        gearMode = (gearMode + 1) % 3;
        soundEngine.play("gear_shift");
        if (gearMode == 2) {
            soundEngine.play("reverse_beep");
        }
        refreshToggleLabels();
        speechManager.speakSystem(rootLayout, "الفتيس الآن على وضع " + getGearArabic(), true);
    }

    private void toggleMeter() {
        meterOn = !meterOn;
        soundEngine.play("meter_ding");
        refreshToggleLabels();
        speechManager.speakSystem(rootLayout, meterOn ? "تم تشغيل عداد الأجرة." : "تم إيقاف عداد الأجرة.", true);
        // Switching the meter off after arrival, while stopped with the handbrake pulled, goes
        // straight to checkout; attemptCheckoutArrival would set the meter off anyway.
        if (!meterOn && arrivedAtDestination && speedKmh == 0 && handbrakeOn) {
            attemptCheckoutArrival();
        }
    }

    /**
     * Headlights only matter in weather codes 2 and 3, through the periodic comfort penalty and
     * the police inspection.
     */
    private void toggleHeadlights() {
        headlightsOn = !headlightsOn;
        soundEngine.play("ui_click");
        refreshToggleLabels();
        speechManager.speakSystem(rootLayout, headlightsOn ? "تم إضاءة المصابيح الأمامية." : "تم إطفاء المصابيح الأمامية.", true);
    }

    private void toggleWipers() {
        wipersOn = !wipersOn;
        soundEngine.play("ui_click");
        // The loops are refreshed here because the wiper sound is part of the driving loop mix,
        // unlike the headlights, which only change labels.
        soundEngine.updateDrivingLoops(engineOn, speedKmh, isRainyWeather(), wipersOn, true);
        refreshToggleLabels();
        speechManager.speakSystem(rootLayout, wipersOn ? "تم تشغيل مساحات المطر." : "تم إيقاف مساحات المطر.", true);
    }

    private void toggleSignal(int targetSignal) {
        // Pressing the active signal turns it off, and pressing another one replaces it. Example:
        // with the right signal on (1), pressing hazard sets 3 and pressing hazard again sets 0.
        signalState = (signalState == targetSignal) ? 0 : targetSignal;
        soundEngine.vibrateTap();
        refreshToggleLabels();
        if (signalState == 1) {
            soundEngine.play("blinker_right");
            speechManager.speakSystem(rootLayout, "إشارة يمين تعمل.", true);
        } else if (signalState == 2) {
            soundEngine.play("blinker_left");
            speechManager.speakSystem(rootLayout, "إشارة يسار تعمل.", true);
        } else if (signalState == 3) {
            soundEngine.play("hazard_tick");
            speechManager.speakSystem(rootLayout, "انتظار رباعي يعمل.", true);
        } else {
            speechManager.speakSystem(rootLayout, "تم إيقاف الإشارة.", true);
        }
    }

    /**
     * Checks in order arrival, engine, fuel, handbrake, gear, red-light wait and checkpoint wait,
     * returning at the first failure. The belt and meter reminders are spoken only when pulling
     * away from zero and do not block the press.
     */
    private void handleAccelerate() {
        if (arrivedAtDestination) {
            speechManager.speakPassenger(rootLayout, "وصلنا خلاص يا كابتن! قف وشد فرامل اليد واضغط محاسبة الراكب!", true);
            return;
        }
        if (!engineOn) {
            speechManager.speakSystem(rootLayout, "شغّل المحرك أولاً من زر المحرك!", true);
            return;
        }
        if (fuelFloat <= 0.2) {
            speechManager.speakSystem(rootLayout, "الوقود نفد! اضغط زر تزويد الوقود على الطريق.", true);
            return;
        }
        if (handbrakeOn) {
            speechManager.speakSystem(rootLayout, "حرّر فرامل اليد أولاً قبل الانطلاق!", true);
            return;
        }
        if (gearMode != 1) {
            speechManager.speakSystem(rootLayout, "انقل الفتيس إلى وضع القيادة دي قبل الانطلاق!", true);
            return;
        }
        if (waitingRedLightEvent != null && redLightWaitTicks > 0) {
            speechManager.speakPassenger(rootLayout, "استنى ثواني يا كابتن، الإشارة لسه حمراء!", true);
            return;
        }
        if (waitingPoliceEvent != null && policeWaitTicks > 0) {
            speechManager.speakPassenger(rootLayout, "لحظة يا كابتن، الضابط بيفحص الرخص!", true);
            return;
        }
        if (!seatbeltOn && speedKmh == 0) {
            speechManager.speakPassenger(rootLayout, "يا كابتن نصيحة اربط حزام الأمان علشان الرادار والكمائن!", false);
        }
        if (!meterOn && speedKmh == 0) {
            speechManager.speakPassenger(rootLayout, "يا أسطى متنساش تشغّل عداد الأجرة!", false);
        }

        // Each press adds one accelerator step, capped at the effective top speed. Example: a base
        // top speed of 110 at engine level 2 caps at 124, and a step of 10 becomes 14 per press.
        speedKmh = Math.min(getEffectiveMaxSpeed(), speedKmh + getEffectiveAccel());
        // Engine pitch rises linearly with speed: 80 km/h gives ratio 0.5 and pitch 0.85 + 0.275 =
        // 1.125. It reaches 1.4 at 160 km/h and goes higher above that.
        float rpmRatio = speedKmh / 160f;
        float pitch = 0.85f + (0.55f * rpmRatio);
        soundEngine.play("engine_rev", 0.85f, 0.85f, pitch);
        soundEngine.vibrateTap();
        soundEngine.updateDrivingLoops(engineOn, speedKmh, isRainyWeather(), wipersOn, true);
        refreshDashboardText();
        speechManager.speakSystem(rootLayout, "السرعة " + speedKmh + " كم بالساعة", true);
    }

    /**
     * At zero it only plays the brake sound and reports the stop. A full stop from 75 km/h or more
     * screeches and costs 5 comfort. A normal press subtracts one brake step, floored at 0, so a
     * brake step of 12 takes 20 km/h to 8.
     */
    private void handleBrake(boolean instantStop) {
        if (speedKmh == 0) {
            soundEngine.play("brake");
            speechManager.speakSystem(rootLayout, "السيارة متوقفة تماماً، السرعة صفر.", true);
            return;
        }
        if (instantStop) {
            boolean hardScreech = speedKmh >= 75;
            if (hardScreech) {
                soundEngine.play("tire_screech");
                adjustComfort(-5);
            } else {
                soundEngine.play("brake");
            }
            speedKmh = 0;
        } else {
            soundEngine.play("brake");
            speedKmh = Math.max(0, speedKmh - getEffectiveBrake());
        }
        soundEngine.vibrateTap();
        soundEngine.updateDrivingLoops(engineOn, speedKmh, isRainyWeather(), wipersOn, true);
        refreshDashboardText();
        if (speedKmh == 0) {
            // Reaching zero by braking is what lets a stop near a red light or police checkpoint
            // start the timed wait.
            checkStoppedAtSpecialZone();
            speechManager.speakSystem(rootLayout, "توقف تام، السرعة صفر.", true);
        } else {
            speechManager.speakSystem(rootLayout, "تهدئة، السرعة " + speedKmh, true);
        }
    }

    /**
     * The horn always sounds. It only counts for a pedestrian event (type 5) that is the next
     * unresolved event and within 170 m, where it sets playerHonked. That flag stops
     * resolveEventAtZero from treating a fast pass over the crossing as a near collision.
     */
    private void handleHorn() {
        soundEngine.play("horn");
        soundEngine.vibrateTap();
        
        WorldCatalog.RoadEvent evt = findNextUnresolvedEvent();
        if (evt != null && evt.type == 5) {
            int dist = evt.triggerDistanceFromStart - (int) Math.round(distanceTravelled);
            if (dist <= 170) {
                evt.playerHonked = true;
                String triumph = "تمام يا كابتن! المشاة انتبهوا للكلاكس، هدّي السرعة شوية وعدي بأمان!";
                speechManager.speakPassenger(rootLayout, triumph, true);
            }
        }
    }

    /**
     * Lane changes need the car to be moving and are refused past either edge lane. A truck event
     * (type 6) that is the next unresolved event and within 180 m is cleared as soon as the new
     * lane differs from its blocked lane, which gives 3 comfort.
     */
    private void handleLaneChange(int direction) {
        if (speedKmh == 0) {
            speechManager.speakSystem(rootLayout, "تحرك بالسيارة أولاً لتغيير الحارة المرورية.", true);
            return;
        }
        int nextLane = currentLane + direction;
        if (nextLane < 0 || nextLane > 2) {
            String err = direction > 0 ? "أنت بالفعل في أقصى الحارة اليمنى!" : "أنت بالفعل في أقصى الحارة اليسرى!";
            speechManager.speakSystem(rootLayout, err, true);
            return;
        }
        currentLane = nextLane;
        // The shift sound is panned toward the direction of travel: moving left plays at full left
        // volume and 0.4 on the right, and moving right does the opposite.
        soundEngine.play("gear_shift", direction < 0 ? 1.0f : 0.4f, direction > 0 ? 1.0f : 0.4f, 1.15f);
        soundEngine.vibrateTap();
        refreshDashboardText();

        WorldCatalog.RoadEvent evt = findNextUnresolvedEvent();
        if (evt != null && evt.type == 6) {
            int dist = evt.triggerDistanceFromStart - (int) Math.round(distanceTravelled);
            if (dist <= 180 && currentLane != evt.blockedLane) {
                evt.resolved = true;
                soundEngine.play(direction > 0 ? "pass_left" : "pass_right");
                adjustComfort(3);
                String triumph = "ممتاز يا كابتن! انتقلت إلى الحارة " + getLaneArabic(currentLane) + " وتفاديت الشاحنة بسلام!";
                tvPassengerBanner.setText("الراكب: " + triumph);
                speechManager.speakPassenger(rootLayout, triumph, true);
                return;
            }
        }
        speechManager.speakSystem(rootLayout, "انتقلت إلى الحارة " + getLaneArabic(currentLane), true);
    }

    /**
     * Works only on the next unresolved event. A matching turn within 90 m happens at once, and
     * one within 175 m is queued to run when processRoadEvents reaches the prompt window or the
     * trigger point. Example: a right turn 120 m ahead gets queued, while one 60 m ahead is taken
     * now.
     */
    private void handleSteeringTurn(int direction) {
        if (speedKmh == 0) {
            speechManager.speakSystem(rootLayout, "السيارة متوقفة! تحرك أولاً للانعطاف.", true);
            return;
        }
        WorldCatalog.RoadEvent evt = findNextUnresolvedEvent();
        String dirName = direction == 1 ? "يميناً" : "يساراً";
        if (evt != null && evt.type == direction) {
            int dist = evt.triggerDistanceFromStart - (int) Math.round(distanceTravelled);
            if (dist <= 90) {
                executeTurnSuccess(evt, direction);
                return;
            }
            if (dist <= 175) {
                evt.queuedTurn = true;
                String msg = "تم تجهيز الانعطاف " + dirName + "، سينعطف التاكسي تلقائياً فور الوصول لمدخل " + evt.streetOrDetail + "!";
                tvPassengerBanner.setText(msg);
                speechManager.speakSystem(rootLayout, msg, true);
                return;
            }
        }

        // Turning the wrong way near an upcoming turn
        if (evt != null && (evt.type == 1 || evt.type == 2) && evt.type != direction
                && evt.triggerDistanceFromStart - (int) Math.round(distanceTravelled) <= 170) {
            // Turning the wrong way within 170 m of a turn costs 6 comfort but neither resolves
            // nor queues the event, so the correct turn can still be made.
            adjustComfort(-6);
            String correctDir = evt.type == 1 ? "يمين مش يسار" : "يسار مش يمين";
            speechManager.speakPassenger(rootLayout, "حاسب يا كابتن! أنا قولتلك ادخل " + correctDir + " عند " + evt.streetOrDetail + "!", true);
            return;
        }
        // Also reached for a matching turn more than 175 m away, so turning early only draws this
        // remark.
        speechManager.speakPassenger(rootLayout, "مفيش دخلة " + dirName + " هنا يا كابتن، كمل في طريقك المستقيم!", true);
    }

    /**
     * Marks the turn resolved and clears a left or right signal, leaving hazard on. Above 68 km/h
     * the turn still succeeds but costs 8 comfort; otherwise it gains 4 comfort with the matching
     * signal on and 1 without.
     */
    private void executeTurnSuccess(WorldCatalog.RoadEvent evt, int direction) {
        evt.resolved = true;
        boolean hasSignal = (direction == 1 && signalState == 1) || (direction == 2 && signalState == 2);
        if (signalState == 1 || signalState == 2) {
            signalState = 0;
            refreshToggleLabels();
        }

        if (speedKmh > 68) {
            soundEngine.play("tire_screech");
            soundEngine.vibrateBump();
            adjustComfort(-8);
            String hit = "دخلنا " + evt.streetOrDetail + " بس السرعة كانت عالية أوي في الملف يا كابتن!";
            tvPassengerBanner.setText("الراكب: " + hit);
            speechManager.speakPassenger(rootLayout, hit, true);
        } else {
            soundEngine.play("gear_shift");
            soundEngine.vibrateTap();
            adjustComfort(hasSignal ? 4 : 1);
            String praise = "الله ينور يا أسطى! انعطفت " + (hasSignal ? "بإشارة مرور سليمة " : "") + "إلى " + evt.streetOrDetail + "، استمر للأمام.";
            tvPassengerBanner.setText("الراكب: " + praise);
            speechManager.speakPassenger(rootLayout, praise, true);
        }
    }

    /**
     * Refuelling needs speed zero and a tank below 96%, and always fills to 100. It costs 30 near
     * a gas-station event and 50 elsewhere.
     */
    private void handleRoadsideRefuel() {
        if (speedKmh > 0) {
            speechManager.speakSystem(rootLayout, "قف بالسيارة تماماً إلى سرعة صفر قبل تزويد الوقود!", true);
            return;
        }
        if (fuelFloat >= 96) {
            speechManager.speakSystem(rootLayout, "خزان الوقود ممتلئ بالفعل يا كابتن!", true);
            return;
        }
        int cost = nearGasStation ? 30 : 50;
        // Lack of money blocks the refuel only while fuel is above 10%. At 10% or less the tank is
        // filled anyway.
        if (dataManager.getMoney() < cost && fuelFloat > 10) {
            speechManager.speakSystem(rootLayout, "رصيدك النقدي لا يكفي حالياً، أكمل الرحلة لتحصيل الأجرة!", true);
            return;
        }

        // Money is deducted only when the balance covers the cost, so the low-fuel case above
        // fills the tank without charging.
        if (dataManager.getMoney() >= cost) {
            dataManager.addMoney(-cost);
        }
        fuelFloat = 100.0;
        soundEngine.play("refuel");
        soundEngine.vibrateSuccess();
        refreshDashboardText();
        speechManager.speakSystem(rootLayout, "تم تفويل خزان البنزين بالكامل إلى 100 بالمئة!", true);
    }

    /**
     * Runs every 500 ms while unpaused. It plays the periodic sounds, then handles any red-light
     * or checkpoint wait and returns early. Otherwise it checks the time limit and, while the
     * engine runs and the car moves before arrival, advances distance, fare and fuel, applies
     * weather and speeding penalties, processes road events and checks stops. The dashboard text
     * is refreshed on every path that does not end the trip.
     */
    private void onSimulationTick() {
        tickCounter++;

        // Two ticks make one second, so elapsedSeconds is game time that stops while paused.
        if (tickCounter % 2 == 0) {
            elapsedSeconds++;
        }

        // Turn signal ticking
        if (signalState > 0 && tickCounter % 2 == 0) {
            if (signalState == 1) {
                soundEngine.play("blinker_right", 0.2f, 1.0f, 1.0f);
            } else if (signalState == 2) {
                soundEngine.play("blinker_left", 1.0f, 0.2f, 1.0f);
            } else if (signalState == 3) {
                soundEngine.play("hazard_tick", 0.8f, 0.8f, 1.0f);
            }
        }

        // Weather ambience effects
        if (scenario.weather == 3 && tickCounter % 34 == 16) {
            soundEngine.play("thunder", 0.85f, 0.85f, 1.0f);
        }

        // Spatial highway overtaking
        if (speedKmh >= 35 && tickCounter % 26 == 12) {
            if (ambientRng.nextBoolean()) {
                soundEngine.play("pass_left", 0.7f, 0.3f, 1.0f);
            } else {
                soundEngine.play("pass_right", 0.3f, 0.7f, 1.0f);
            }
        }

        // Dynamic intersection tracking states
        if (waitingRedLightEvent != null) {
            // Standing still counts the wait down, and at zero the red light turns green with 3
            // comfort. Any speed above zero means the car moved off early and draws a 60 fine. The
            // early return keeps the car from advancing and also puts off the time-limit check
            // while the wait lasts.
            if (speedKmh == 0) {
                redLightWaitTicks--;
                if (redLightWaitTicks <= 0) {
                    waitingRedLightEvent.resolved = true;
                    waitingRedLightEvent = null;
                    soundEngine.play("traffic_green");
                    adjustComfort(3);
                    tvPassengerBanner.setText("الراكب: " + "فتحت الإشارة خضراء يا كابتن! توكل على الله واضغط بنزين للانطلاق!");
                    speechManager.speakPassenger(rootLayout, "فتحت الإشارة خضراء يا كابتن! توكل على الله واضغط بنزين للانطلاق!", true);
                }
            } else {
                // Ran a red light
                issueTrafficFine(60, "كسر الإشارة الحمراء قبل أن تفتح خضراء!");
                waitingRedLightEvent.resolved = true;
                waitingRedLightEvent = null;
            }
            refreshDashboardText();
            return;
        }

        if (waitingPoliceEvent != null) {
            // The checkpoint wait works like the red light: standing still counts down to
            // evaluatePoliceInspection, and moving draws a 90 fine and drops the wait.
            if (speedKmh == 0) {
                policeWaitTicks--;
                if (policeWaitTicks <= 0) {
                    waitingPoliceEvent.resolved = true;
                    waitingPoliceEvent = null;
                    evaluatePoliceInspection();
                }
            } else {
                // Ran police checkpoint
                issueTrafficFine(90, "الهروب من كمين الشرطة دون استكمال الفحص!");
                waitingPoliceEvent.resolved = true;
                waitingPoliceEvent = null;
            }
            refreshDashboardText();
            return;
        }

        // Timeout check
        if (scenario.timeLimitSeconds > 0 && elapsedSeconds >= scenario.timeLimitSeconds && !arrivedAtDestination) {
            // The limit only applies before arrival, so a timed trip that has reached the
            // destination cannot time out while the driver checks out.
            failTrip("انتهى الوقت المحدد للمهمة العاجلة قبل الوصول للوجهة!");
            return;
        }

        // Advance route displacement
        if (engineOn && speedKmh > 0 && !arrivedAtDestination) {
            double paceMultiplier = getPaceScaleMultiplier();
            // Speed in km/h divided by 3.6 gives m/s, times 0.5 s per tick, times the pace factor.
            // Example: 60 km/h at the default pace of 1.12 covers 16.67 × 0.5 × 1.12 ≈ 9.33 m,
            // which adds about 0.45 to the fare at 0.048 per metre.
            double displacement = (speedKmh / 3.6) * 0.5 * paceMultiplier;
            distanceTravelled += displacement;

            // Accumulate fare
            if (meterOn) {
                fareAccumulated += displacement * 0.048;
            }

            // Deduct Fuel
            double fuelSavingFactor = 1.0 + (dataManager.getUpgradeLevel(GameDataManager.UPG_FUEL_TANK) * 0.14);
            // Burn is 0.0105 % per metre, divided by the car's factor and by 1 + 0.14 per fuel tank
            // upgrade level. Example: 7.08 m with both factors at 1.0 burns about 0.074 %. At
            // upgrade level 2 the divisor becomes 1.28.
            double fuelBurn = (displacement * 0.0105) / (currentCar.fuelSavingFactor * fuelSavingFactor);
            // Fuel is floored at zero. The example distance of 9.33 m burns about 0.098% before
            // the car and upgrade divisors are applied.
            fuelFloat = Math.max(0.0, fuelFloat - fuelBurn);

            // When the tank runs dry the car stops and the engine shuts off. The rest of this tick
            // still runs, so road events and stops are checked at speed zero.
            if (fuelFloat <= 0.1) {
                speedKmh = 0;
                engineOn = false;
                soundEngine.updateDrivingLoops(false, 0, isRainyWeather(), wipersOn, true);
                refreshToggleLabels();
                speechManager.speakSystem(rootLayout, "نفد البنزين وتوقف المحرك! اضغط زر تزويد الوقود على الطريق للمتابعة.", true);
            } else if ((int) Math.round(fuelFloat) == 18 && tickCounter % 8 == 0) {
                soundEngine.play("meter_ding");
                speechManager.speakSystem(rootLayout, "تنبيه: مستوى الوقود منخفض 18 بالمئة!", false);
            }

            // Environmental driving penalty
            weatherPenaltyTicks++;
            // This counter only advances on moving ticks, so penalties come after 24 ticks of
            // actual driving. Rain is checked before night, so a storm with both wipers and lights
            // off costs one penalty per period, not two.
            if (weatherPenaltyTicks >= 24) { // 24 * 500ms = 12 seconds
                weatherPenaltyTicks = 0;
                if (isRainyWeather() && !wipersOn) {
                    adjustComfort(-4);
                    speechManager.speakPassenger(rootLayout, "يا كابتن المطر مغطي الإزاز! شغّل المساحات علشان تشوف الطريق!", false);
                } else if (isNightWeather() && !headlightsOn) {
                    adjustComfort(-4);
                    speechManager.speakPassenger(rootLayout, "الدنيا ضلمة يا كابتن! شغّل المصابيح الأمامية فوراً!", false);
                }
            }

            // Speed error tracking
            if (speedKmh > scenario.speedLimitKmh + 25 && tickCounter % 16 == 0) {
                // Driving more than 25 km/h over the limit costs 5 comfort each time the tick
                // count is a multiple of 16, which is every 8 seconds. Example: with a 60 limit
                // the complaints start at 86 km/h.
                adjustComfort(-5);
                speechManager.speakPassenger(rootLayout, scenario.passenger.complaintLine + " خفف السرعة شوية!", false);
            }

            // Check road events
            processRoadEvents();
            
            // Check intermediate destinations or arrival
            checkStopsAndArrival();
        }

        // Runs on stationary ticks too, so the time-left display keeps counting down while the car
        // stands still.
        refreshDashboardText();
    }

    /**
     * Converts the saved pace setting into the distance factor used by each tick: 0.62 for the
     * relaxed mode, 0.85 for realistic and 1.12 for any other value.
     */
    private double getPaceScaleMultiplier() {
        int pace = dataManager.getPaceMode();
        if (pace == GameDataManager.PACE_RELAXED_SR) return 0.62;
        if (pace == GameDataManager.PACE_REALISTIC) return 0.85;
        return 1.12;
    }

    /**
     * Returns the first unresolved event in list order. Events are therefore handled strictly one
     * at a time in the scenario's order, and no event can trigger until every one before it is
     * resolved.
     */
    private WorldCatalog.RoadEvent findNextUnresolvedEvent() {
        for (WorldCatalog.RoadEvent evt : scenario.events) {
            if (!evt.resolved) {
                return evt;
            }
        }
        return null;
    }

    /**
     * Measures the signed distance to the next event and runs one stage per tick: an early warning
     * between 165 and 81 m, an action prompt between 80 and 1 m, and resolution at 0 or below.
     * Because the stages form an else-if chain, an event first reached inside a later window skips
     * the earlier stages.
     */
    private void processRoadEvents() {
        nearGasStation = false;
        WorldCatalog.RoadEvent evt = findNextUnresolvedEvent();
        if (evt == null) return;

        int distToEvent = evt.triggerDistanceFromStart - (int) Math.round(distanceTravelled);

        // Gas station check: within 130 meters
        if (evt.type == 9 && Math.abs(distToEvent) <= 130) {
            nearGasStation = true;
        }

        // Prompts warnings
        if (!evt.warnedEarly && distToEvent <= 165 && distToEvent > 80) {
            evt.warnedEarly = true;
            triggerEarlyWarning(evt, distToEvent);
        } else if (!evt.promptedAction && distToEvent <= 80 && distToEvent > 0) {
            evt.promptedAction = true;
            // A queued turn is taken as soon as the car enters the 80 m prompt window, without
            // waiting for the trigger point.
            if (evt.queuedTurn && (evt.type == 1 || evt.type == 2)) {
                executeTurnSuccess(evt, evt.type);
            } else {
                triggerImmediatePrompt(evt);
            }
        } else if (distToEvent <= 0 && !evt.resolved) {
            // The resolved check matters because a truck event cleared during its warning is
            // skipped by findNextUnresolvedEvent and never reaches this branch.
            resolveEventAtZero(evt);
        }
    }

    /**
     * Speaks a warning phrased for the event type and plays a cue for some types. A truck event
     * whose blocked lane is not the current one is resolved right here with no penalty. Types not
     * listed, including 9, fall into the gas-station message.
     */
    private void triggerEarlyWarning(WorldCatalog.RoadEvent evt, int dist) {
        String msg;
        switch (evt.type) {
            case 1:
                msg = "بعد " + dist + " متر انعطف يميناً إلى " + evt.streetOrDetail + "، شغّل إشارة يمين وخفف السرعة.";
                break;
            case 2:
                msg = "بعد " + dist + " متر انعطف يساراً إلى " + evt.streetOrDetail + "، شغّل إشارة يسار وخفف السرعة.";
                break;
            case 3:
                msg = "انتبه يا كابتن! مطب صناعي بعد " + dist + " متر، نزل السرعة إلى 40 أو أقل!";
                break;
            case 4:
                soundEngine.play("traffic_red");
                msg = "إشارة المرور أمامنا حمراء بعد " + dist + " متر! هدّي واستعد للوقوف التام!";
                break;
            case 5:
                soundEngine.play("pedestrians");
                msg = "احذر! مشاة يعبرون الطريق بعد " + dist + " متر، اضرب كلاكس وهدّي السرعة تحت 35!";
                break;
            case 6:
                soundEngine.play("truck_pass");
                if (currentLane == evt.blockedLane) {
                    msg = "انتبه! شاحنة بطيئة تغلق الحارة " + getLaneArabic(evt.blockedLane) + " أمامك! انقل لحارة أخرى فوراً!";
                } else {
                    evt.resolved = true;
                    msg = "شاحنة كبيرة في الحارة " + getLaneArabic(evt.blockedLane) + "، الحمد لله حارتك " + getLaneArabic(currentLane) + " سالكة!";
                }
                break;
            case 7:
                soundEngine.play("radar_alert");
                msg = "رادار مراقبة سرعة بعد " + dist + " متر! التزم بالحد الأقصى " + scenario.speedLimitKmh + " كم/س وتأكد من حزام الأمان!";
                break;
            case 8:
                soundEngine.play("police_siren", 0.5f, 0.5f, 1.0f);
                msg = "كمين شرطة مرور بعد " + dist + " متر! تأكد من الحزام والنور واستعد للوقوف التام!";
                break;
            default:
                msg = "محطة وقود على يمينك بعد " + dist + " متر إذا أردت التوقف للتفويل، أو استمر للأمام.";
                break;
        }
        tvPassengerBanner.setText("الراكب: " + msg);
        speechManager.speakPassenger(rootLayout, msg, true);
    }

    /**
     * Only turns, red lights and checkpoints get an action prompt. For any other type msg stays
     * null and nothing is shown or spoken.
     */
    private void triggerImmediatePrompt(WorldCatalog.RoadEvent evt) {
        String msg = null;
        switch (evt.type) {
            case 1:
                msg = "التقاطع هنا يا كابتن! اضغط انعطاف يمين الآن لدخول " + evt.streetOrDetail + "!";
                break;
            case 2:
                msg = "التقاطع هنا يا كابتن! اضغط انعطاف يسار الآن لدخول " + evt.streetOrDetail + "!";
                break;
            case 4:
                soundEngine.play("traffic_red");
                msg = "وصلنا خط الإشارة الحمراء! اضغط وقوف تام الآن!";
                break;
            case 8:
                msg = "وصلنا نقطة الكمين! اضغط وقوف تام الآن لفحص الرخص!";
                break;
            default:
                break;
        }
        if (msg != null) {
            tvPassengerBanner.setText("الراكب: " + msg);
            speechManager.speakPassenger(rootLayout, msg, true);
        }
    }

    /**
     * Called when braking reaches zero. A red light or checkpoint that is the next event and
     * between 115 m ahead and 20 m past its trigger point starts a wait: 6 ticks (3 seconds) for
     * the light, 5 ticks for the checkpoint. A wait already in progress is never restarted.
     */
    private void checkStoppedAtSpecialZone() {
        WorldCatalog.RoadEvent evt = findNextUnresolvedEvent();
        if (evt == null) return;

        int dist = evt.triggerDistanceFromStart - (int) Math.round(distanceTravelled);
        if (dist <= 115 && dist >= -20) {
            if (evt.type == 4 && waitingRedLightEvent == null) {
                waitingRedLightEvent = evt;
                redLightWaitTicks = 6;
                tvPassengerBanner.setText("توقف ممتاز عند الإشارة الحمراء، انتظر ثواني حتى تفتح خضراء...");
                speechManager.speakSystem(rootLayout, "توقف ممتاز عند الإشارة الحمراء، انتظر ثواني حتى تفتح خضراء...", true);
            } else if (evt.type == 8 && waitingPoliceEvent == null) {
                waitingPoliceEvent = evt;
                policeWaitTicks = 5;
                tvPassengerBanner.setText("توقفت عند كمين المرور، الضابط يفحص الرخص والحزام الآن...");
                speechManager.speakSystem(rootLayout, "توقفت عند كمين المرور، الضابط يفحص الرخص والحزام الآن...", true);
            }
        }
    }

    /**
     * Settles the next event once its trigger point is reached, after marking it resolved. Red
     * lights and checkpoints reached at speed zero undo that mark and start a wait instead, so the
     * tick's wait handling finishes them.
     */
    private void resolveEventAtZero(WorldCatalog.RoadEvent evt) {
        evt.resolved = true;
        switch (evt.type) {
            case 1:
            case 2:
                if (evt.queuedTurn) {
                    executeTurnSuccess(evt, evt.type);
                } else {
                    adjustComfort(-8);
                    // Missing the turn costs 8 comfort and takes 120 m off the travelled distance,
                    // floored at zero, which lengthens the remaining route.
                    distanceTravelled = Math.max(0, distanceTravelled - 120); // Penalize path length
                    String msgMiss = "عديت دخلة " + evt.streetOrDetail + " يا كابتن! لفينا من الفتحة اللي بعدها، ركز في الإرشاد الجاي!";
                    tvPassengerBanner.setText("الراكب: " + msgMiss);
                    speechManager.speakPassenger(rootLayout, msgMiss, true);
                }
                break;
            case 3:
                // The safe bump speed rises 4 km/h per suspension upgrade level. Example: level 2
                // gives 50 km/h. Damage falls from 8 by one per level, but never below 3.
                int safeLimit = 42 + (dataManager.getUpgradeLevel(GameDataManager.UPG_SUSPENSION) * 4);
                // Crossing at exactly the safe limit still counts as safe. Example: at suspension
                // level 2 a bump taken at 50 km/h gains 2 comfort, while 51 km/h does 6 damage and
                // costs 10 comfort.
                if (speedKmh <= safeLimit) {
                    adjustComfort(2);
                    speechManager.speakPassenger(rootLayout, scenario.passenger.praiseLine, false);
                } else {
                    soundEngine.play("speed_bump");
                    soundEngine.vibrateBump();
                    damageCar(Math.max(3, 8 - dataManager.getUpgradeLevel(GameDataManager.UPG_SUSPENSION)));
                    adjustComfort(-10);
                    String bumpDmg = "آه! أخذت المطب بسرعة عالية يا كابتن، المساعدين اتخبطت!";
                    tvPassengerBanner.setText("الراكب: " + bumpDmg);
                    speechManager.speakPassenger(rootLayout, bumpDmg, true);
                }
                break;
            case 4:
                if (speedKmh == 0) {
                    waitingRedLightEvent = evt;
                    evt.resolved = false;
                    redLightWaitTicks = 6;
                } else {
                    issueTrafficFine(65, "تجاوز الإشارة الضوئية الحمراء بدون توقف!");
                }
                break;
            case 5:
                // The near collision applies only above 38 km/h without a honk. Honking within
                // range, or crossing at 38 or below, turns the event into a 2-comfort gain.
                if (speedKmh > 38 && !evt.playerHonked) {
                    soundEngine.play("tire_screech");
                    soundEngine.vibrateBump();
                    adjustComfort(-14);
                    crashesCount++;
                    damageCar(10);
                    String crash = "يا ساتر! كنت هتصدم المشاة! لازم تهدي وتضرب كلاكس عند العبور!";
                    tvPassengerBanner.setText("الراكب: " + crash);
                    speechManager.speakPassenger(rootLayout, crash, true);
                } else {
                    adjustComfort(2);
                    speechManager.speakPassenger(rootLayout, "عدينا ممر المشاة بأمان، الله يسترك يا كابتن!", false);
                }
                break;
            case 6:
                // A truck is only hit when the car is still in its blocked lane at the trigger
                // point. The hit removes 40 km/h floored at zero, does 18 damage and costs 16
                // comfort; otherwise nothing happens.
                if (currentLane == evt.blockedLane) {
                    soundEngine.play("crash");
                    soundEngine.vibrateCrash();
                    speedKmh = Math.max(0, speedKmh - 40);
                    crashesCount++;
                    damageCar(18);
                    adjustComfort(-16);
                    String truckCrash = "اصطدمت بمؤخرة الشاحنة في الحارة " + getLaneArabic(currentLane) + "! كان لازم تغير الحارة!";
                    tvPassengerBanner.setText("حادث: " + truckCrash);
                    speechManager.speakPassenger(rootLayout, truckCrash, true);
                }
                break;
            case 7:
                // At most one radar fine per pass: speeding by more than 5 over the limit costs 75
                // even when the belt is off, and the 50 belt fine applies only at legal speed.
                // Example: with a 60 limit, 65 passes and 66 is fined.
                if (speedKmh > scenario.speedLimitKmh + 5) {
                    issueTrafficFine(75, "رادار السرعة التقطك بسرعة " + speedKmh + " وتجاوزت الحد " + scenario.speedLimitKmh + "!");
                } else if (!seatbeltOn) {
                    issueTrafficFine(50, "كاميرا الرادار رصدت عدم ربط حزام الأمان!");
                } else {
                    adjustComfort(2);
                    speechManager.speakPassenger(rootLayout, "ممتاز، عبرنا الرادار بسرعة قانونية وحزام مربوط!", false);
                }
                break;
            case 8:
                // Driving through the checkpoint draws a 90 fine at once. Stopping instead reopens
                // the event and starts the 5-tick inspection wait.
                if (speedKmh == 0) {
                    waitingPoliceEvent = evt;
                    evt.resolved = false;
                    policeWaitTicks = 5;
                } else {
                    issueTrafficFine(90, "عدم التوقف عند كمين شرطة المرور!");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the belt first and then headlights at night, issuing at most one 50 fine. A clean
     * inspection gains 3 comfort and gets a line from the officer instead.
     */
    private void evaluatePoliceInspection() {
        if (!seatbeltOn) {
            issueTrafficFine(50, "ضابط الكمين حرر مخالفة عدم ربط حزام الأمان، تفضل استكمل طريقك.");
            return;
        }
        if (isNightWeather() && !headlightsOn) {
            issueTrafficFine(50, "ضابط الكمين حرر مخالفة السير ليلاً بدون مصابيح، شغّل النور وانطلق.");
            return;
        }
        
        adjustComfort(3);
        String passTxt = "ضابط المرور: أوراقك سليمة وحزامك مربوط يا كابتن، اتفضل طريق السلامة!";
        tvPassengerBanner.setText(passTxt);
        speechManager.speakSystem(rootLayout, passTxt, true);
    }

    /**
     * Each fine adds to the total deducted at checkout, counts one violation and costs 9 comfort.
     */
    private void issueTrafficFine(int amount, String reason) {
        soundEngine.play("radar_alert");
        soundEngine.play("police_siren", 0.7f, 0.7f, 1.05f);
        soundEngine.vibrateBump();
        
        finesTotal += amount;
        violationsCount++;
        adjustComfort(-9);
        String text = "مخالفة مرورية بقيمة " + amount + " جنيه: " + reason;
        tvPassengerBanner.setText(text);
        speechManager.speakSystem(rootLayout, text, true);
    }

    /**
     * Damage is floored at zero health, and reaching zero fails the trip immediately. Callers
     * carry on with their own comfort and message updates after failTrip returns.
     */
    private void damageCar(int amount) {
        carHealth = Math.max(0, carHealth - amount);
        if (carHealth <= 0) {
            failTrip("تعطلت سيارة التاكسي بالكامل بسبب كثرة الصدمات! توجه لورشة الكراج للإصلاح.");
        }
    }

    private void adjustComfort(int delta) {
        int comfortUpgrade = dataManager.getUpgradeLevel(GameDataManager.UPG_COMFORT_AC);
        int modifiedDelta = delta;
        // Example at comfort level 3 or more: -10 becomes -8 and -2 becomes -1. The min with -1
        // keeps every penalty at least 1, so -1 stays -1. Gains are never changed.
        if (delta < 0 && comfortUpgrade >= 3) {
            modifiedDelta = Math.min(-1, delta + 2); // Upgrade softens comfort penalties
        }
        comfortPercent = Math.min(100, Math.max(10, comfortPercent + modifiedDelta));
    }

    /**
     * Multi-stop trips split the route into equal legs and hand over a passenger at each leg
     * boundary except the last, which is the destination. Arrival is checked only on a tick that
     * did not just complete a stop.
     */
    private void checkStopsAndArrival() {
        if (scenario.multiStopsCount > 1 && currentStopNumber < scenario.multiStopsCount) {
            // Integer arithmetic sets each boundary. Example: a 3000 m route with 3 stops puts the
            // first boundary at 1000 m and the second at 2000 m.
            int nextStopDist = scenario.totalDistanceMeters * currentStopNumber / scenario.multiStopsCount;
            if (distanceTravelled >= nextStopDist && distanceTravelled < nextStopDist + 90) {
                speedKmh = 0;
                // After a stop the distance jumps 95 m past the boundary, beyond the 90 m
                // detection window, so the same stop cannot fire twice. The car is stopped but the
                // engine and meter stay on.
                distanceTravelled = nextStopDist + 95;
                currentStopNumber++;
                
                soundEngine.play("cash_coins");
                soundEngine.play("door_open_shut");
                soundEngine.play("dispatch");
                fareAccumulated += 65.0;

                // The new passenger is only named in the message, while scenario.passenger is
                // still used for payment and farewell lines at checkout. Example: scenario id 5
                // reaching stop 2 uses index 11 modulo the passenger count.
                WorldCatalog.PassengerProfile nextPassenger = WorldCatalog.PASSENGERS[(scenario.id + currentStopNumber * 3) % WorldCatalog.PASSENGERS.length];
                String stopMsg = "نزل الراكب رقم " + (currentStopNumber - 1) + " ودفع أجرته، وصعد الآن الراكب رقم " + currentStopNumber + " (" + nextPassenger.name + ")! اضغط بنزين لمتابعة الوردية!";
                tvPassengerBanner.setText(stopMsg);
                speechManager.speakPassenger(rootLayout, stopMsg, true);
                soundEngine.updateDrivingLoops(engineOn, 0, isRainyWeather(), wipersOn, true);
                return;
            }
        }

        // Arrival happens once. The car stops, the loops are set to idle and the checkout button
        // appears; the car then cannot advance, because the tick's movement branch requires not
        // having arrived.
        if (distanceTravelled >= scenario.totalDistanceMeters && !arrivedAtDestination) {
            arrivedAtDestination = true;
            speedKmh = 0;
            soundEngine.updateDrivingLoops(engineOn, 0, isRainyWeather(), wipersOn, true);
            btnFinishCheckout.setVisibility(View.VISIBLE);
            soundEngine.play("meter_ding");
            soundEngine.vibrateSuccess();
            String arrMsg = "وصلنا بالسلامة إلى " + scenario.destinationName + " يا كابتن! شد فرامل اليد واضغط زر (محاسبة الراكب وإنهاء الرحلة) بأعلى الشاشة!";
            tvPassengerBanner.setText("وصلنا! " + arrMsg);
            speechManager.speakPassenger(rootLayout, arrMsg, true);
        }
    }

    /**
     * Checkout needs arrival and speed zero. It pulls the handbrake and stops the meter itself,
     * then checks the VIP comfort minimum and the fuel allowance, where a value of 0 means no such
     * requirement. Failing either one calls failTrip instead of paying out.
     */
    private void attemptCheckoutArrival() {
        if (!arrivedAtDestination) return;
        if (speedKmh > 0) {
            speechManager.speakSystem(rootLayout, "قف تماماً بسرعة صفر أولاً!", true);
            return;
        }
        if (!handbrakeOn) {
            handbrakeOn = true;
            soundEngine.play("gear_shift");
            refreshToggleLabels();
        }
        meterOn = false;
        refreshToggleLabels();

        // Fuel used is the starting level minus the rounded current level, floored at zero, so
        // refuelling on the road reduces it. Example: starting at 80 and ending at 62 uses 18,
        // which fails an allowance of 15.
        int fuelUsedPercent = Math.max(0, startFuelPercent - (int) Math.round(fuelFloat));

        if (scenario.minComfortRequired > 0 && comfortPercent < scenario.minComfortRequired) {
            failTrip("انتهت الرحلة ولكن راحة الراكب (" + comfortPercent + "%) أقل من شرط مهمة كبار الشخصيات (" + scenario.minComfortRequired + "%)!");
            return;
        }
        if (scenario.maxFuelAllowedPercent > 0 && fuelUsedPercent > scenario.maxFuelAllowedPercent) {
            failTrip("استهلكت وقوداً بنسبة " + fuelUsedPercent + "% وتجاوزت حد مهمة التوفير الاقتصادي (" + scenario.maxFuelAllowedPercent + "%)!");
            return;
        }

        completeTripSuccess();
    }

    /**
     * Pays out, grades and saves the trip, then shows a non-cancellable summary dialog whose
     * buttons lead to the next step. tripFinished is set first so the pending tick does not post
     * itself again while the dialog is open.
     */
    private void completeTripSuccess() {
        tripFinished = true;
        soundEngine.stopAllLoops();
        
        // Play checkout effects
        if (scenario.passenger.paysByCard) {
            soundEngine.play("card_pay");
        } else {
            soundEngine.play("cash_coins");
        }
        soundEngine.play("door_open_shut");
        soundEngine.play("cheer_win");
        soundEngine.vibrateSuccess();

        // Compute base fare rewards
        int baseFare = (int) Math.round(fareAccumulated) + scenario.baseFareReward;
        int comfortUpgrade = dataManager.getUpgradeLevel(GameDataManager.UPG_COMFORT_AC);
        // No tip below 65 comfort. Otherwise the tip is 22% of the base fare scaled by comfort,
        // passenger generosity, the car's tip bonus and 8% per comfort upgrade level. Example:
        // fare 200, comfort 90, both multipliers 1.0, level 2: 200 × 0.22 × 0.9 × 1.16 ≈ 45.9,
        // rounded to 46.
        int tipAmount = (int) Math.round(comfortPercent >= 65
                ? baseFare * 0.22 * (comfortPercent / 100.0) * scenario.passenger.generosity * currentCar.tipBonusMultiplier * (comfortUpgrade * 0.08 + 1.0)
                : 0.0);

        // Fines come out of fare plus tip, but the payout never drops below 25. Example: 200 + 46
        // − 60 = 186, while fines of 300 would still pay 25.
        int finalCashReward = Math.max(25, baseFare + tipAmount - finesTotal);
        
        // Grades based on comfort and zero crashes
        int stars = 1;
        // Three stars need comfort of at least 88 with no violations and no crashes. Two stars
        // need at least 70 and at most one crash, regardless of violations. Everything else gets
        // one star.
        if (comfortPercent >= 88 && violationsCount == 0 && crashesCount == 0) {
            stars = 3;
        } else if (comfortPercent >= 70 && crashesCount <= 1) {
            stars = 2;
        }

        // Calculate XP
        int baseXp = 75 + (comfortPercent / 2);
        // XP is 75 plus half the comfort (integer division) plus 40 with no violations. Example:
        // comfort 91 and no fines give 75 + 45 + 40 = 160.
        if (violationsCount == 0) baseXp += 40;
        
        // The ending fuel and health are saved as they are, while failTrip floors them.
        // Cleanliness drops by 14 after rain and by 6 otherwise, but never below 20.
        dataManager.setFuelPercent((int) Math.round(fuelFloat));
        dataManager.setHealthPercent(carHealth);
        dataManager.setCleanPercent(Math.max(20, dataManager.getCleanPercent() - (isRainyWeather() ? 14 : 6)));
        dataManager.addMoney(finalCashReward);
        dataManager.addXp(baseXp);

        boolean allCleared = false;
        // Career levels save stars and unlock the next level up to 60, and finishing level 60 is
        // passed on as clearing everything. Special missions are only marked completed, and free
        // shifts save no progress.
        if (scenario.mode == 1) {
            dataManager.setLevelStars(scenario.id, stars);
            if (scenario.id < 60) {
                dataManager.unlockLevel(scenario.id + 1);
            } else {
                allCleared = true;
            }
        } else if (scenario.mode == 2) {
            dataManager.setMissionCompleted(scenario.id);
        }

        // Update records
        boolean perfectTrip = (violationsCount == 0 && crashesCount == 0);
        // The rating is 2 plus comfort/33.3, clamped to 2.5..5. Example: comfort 90 rates about
        // 4.70, comfort 10 rises to 2.5, and comfort 100 is capped at 5.0.
        float rating = Math.min(5.0f, Math.max(2.5f, 2.0f + (comfortPercent / 33.3f)));
        // The full route length is recorded rather than distanceTravelled, so missed-turn detours
        // and stop jumps do not change the stat.
        dataManager.recordTripStats(scenario.totalDistanceMeters, tipAmount, finesTotal, perfectTrip, rating, isRainyWeather(), isNightWeather(), scenario.timeLimitSeconds > 0);

        List<GameDataManager.AchievementDef> unlocks = dataManager.evaluateAndUnlockAchievements(comfortPercent, allCleared);

        String recap;
        if (comfortPercent >= 70) {
            recap = scenario.passenger.farewellHappy;
        } else {
            recap = scenario.passenger.farewellAngry;
        }

        StringBuilder checkoutLog = new StringBuilder();
        checkoutLog.append("قال ").append(scenario.passenger.name).append(": \"").append(recap).append("\"\n\n");
        checkoutLog.append("التقييم: ").append(stars).append(" من 3 نجوم\n");
        checkoutLog.append("أجرة الرحلة والمكافأة: ").append(baseFare).append(" ج.م\n");
        checkoutLog.append("البقشيش والإكرامية: ").append(tipAmount).append(" ج.م\n");
        checkoutLog.append("المخالفات المخصومة: ").append(finesTotal).append(" ج.م\n");
        checkoutLog.append("صافي الربح المضاف لرصيدك: ").append(finalCashReward).append(" ج.م\n");
        // The balance is read after addMoney, so it already includes this trip's payout.
        checkoutLog.append("الرصيد الإجمالي الآن: ").append(dataManager.getMoney()).append(" ج.م\n");
        checkoutLog.append("نقاط الخبرة المكتسبة: +").append(baseXp).append(" (").append(dataManager.getDriverRankTitle()).append(")");

        if (!unlocks.isEmpty()) {
            checkoutLog.append("\n\nأوسمة جديدة تم فتحها:");
            for (GameDataManager.AchievementDef badge : unlocks) {
                checkoutLog.append("\n- وسام ").append(badge.title).append(" (+").append(badge.rewardCash).append(" ج.م)");
            }
        }

        String spoken = "مبروك يا كابتن! أتممت الرحلة بنجاح وحصلت على " + stars + " نجوم وصافي ربح " + finalCashReward + " جنيه! " + recap;
        speechManager.speakPassenger(rootLayout, spoken, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تم توصيل الراكب بنجاح!");
        builder.setMessage(checkoutLog.toString());
        builder.setCancelable(false);

        // The main button continues the career with the next level id, starts another free shift
        // without a trip id, or otherwise replays the same scenario through recreate().
        if (scenario.mode == 1 && scenario.id < 60) {
            builder.setPositiveButton("المستوى التالي (" + (scenario.id + 1) + ")", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent nextIntent = new Intent(DrivingActivity.this, DrivingActivity.class);
                    nextIntent.putExtra(EXTRA_TRIP_MODE, 1);
                    nextIntent.putExtra(EXTRA_TRIP_ID, scenario.id + 1);
                    startActivity(nextIntent);
                    finish();
                }
            });
        } else if (scenario.mode == 3) {
            builder.setPositiveButton("استقبال زبون جديد (عمل حر)", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent shiftIntent = new Intent(DrivingActivity.this, DrivingActivity.class);
                    shiftIntent.putExtra(EXTRA_TRIP_MODE, 3);
                    startActivity(shiftIntent);
                    finish();
                }
            });
        } else {
            builder.setPositiveButton("إعادة التحدي", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    recreate();
                }
            });
        }

        builder.setNeutralButton("الكراج والصيانة", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(DrivingActivity.this, GarageActivity.class));
                finish();
            }
        });

        builder.setNegativeButton("القائمة الرئيسية", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.show();
    }

    /**
     * Ends the trip without pay or progress, then offers a retry, the garage or the menu. The
     * saved fuel and health are floored at 25 and 30, so a failed trip cannot leave the car below
     * those levels.
     */
    private void failTrip(String failReason) {
        tripFinished = true;
        soundEngine.stopAllLoops();
        soundEngine.play("crash");
        soundEngine.vibrateCrash();
        
        dataManager.setFuelPercent(Math.max(25, (int) Math.round(fuelFloat)));
        dataManager.setHealthPercent(Math.max(30, carHealth));

        speechManager.speakSystem(rootLayout, "للأسف فشلت الرحلة: " + failReason, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("لم تكتمل الرحلة");
        builder.setMessage(failReason + "\n\nلا تقلق يا كابتن، يمكنك المحاولة مرة أخرى أو زيارة الكراج لصيانة السيارة!");
        builder.setCancelable(false);

        builder.setPositiveButton("إعادة المحاولة", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recreate();
            }
        });

        builder.setNeutralButton("الكراج والصيانة", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(DrivingActivity.this, GarageActivity.class));
                finish();
            }
        });

        builder.setNegativeButton("خروج للقائمة", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.show();
    }

    /**
     * Pausing skips the tick's work, because simRunnable checks isPaused, and silences the loops.
     * The dialog lists up to four of SpeechManager's recent messages. Only the resume button
     * clears isPaused and restarts the loops from the current engine, speed and wiper state.
     */
    private void showPauseDialog() {
        isPaused = true;
        soundEngine.stopAllLoops();
        // Stopping the loops switches the radio off, so its label is refreshed with it.
        refreshToggleLabels();
        speechManager.speakSystem(rootLayout, "تم إيقاف اللعبة مؤقتاً.", true);

        List<String> msgs = speechManager.getRecentMessages();
        StringBuilder sb = new StringBuilder();
        sb.append(scenario.title).append("\n");
        sb.append("آخر إرشادات الطريق:\n");
        int count = 0;
        for (String m : msgs) {
            sb.append("• ").append(m).append("\n");
            count++;
            if (count >= 4) break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("إيقاف مؤقت للرحلة");
        builder.setMessage(sb.toString());
        builder.setCancelable(false);

        builder.setPositiveButton("استئناف القيادة", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isPaused = false;
                soundEngine.updateDrivingLoops(engineOn, speedKmh, isRainyWeather(), wipersOn, true);
                speechManager.speakSystem(rootLayout, "تم استئناف القيادة.", true);
            }
        });

        builder.setNeutralButton("إعادة الرحلة من البداية", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recreate();
            }
        });

        builder.setNegativeButton("إنهاء والعودة للقائمة", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // tripFinished is set before finishing so that onPause and the pending tick treat
                // the trip as over.
                tripFinished = true;
                finish();
            }
        });

        builder.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the setting is on and the game is running, volume up and down act as single
        // accelerator and brake presses and are consumed. Otherwise, or for any other key, the
        // default handling applies.
        if (dataManager.isVolumeKeysDriveEnabled() && !isPaused && !tripFinished) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                handleAccelerate();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                handleBrake(false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back during a trip opens the pause dialog instead of leaving; once the trip is finished
        // it behaves normally.
        if (!tripFinished) {
            showPauseDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen mid-trip sets isPaused and silences the loops, so no ticks run in the
        // background.
        if (!tripFinished) {
            isPaused = true;
            soundEngine.stopAllLoops();
            refreshToggleLabels();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only restores the loops when the trip is neither finished nor paused. Because onPause
        // sets isPaused, returning after onPause leaves the game paused and silent.
        if (!tripFinished && !isPaused) {
            soundEngine.updateDrivingLoops(engineOn, speedKmh, isRainyWeather(), wipersOn, true);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing every pending callback stops both simRunnable and a greeting that has not yet
        // run from touching the activity after it is destroyed.
        simHandler.removeCallbacksAndMessages(null);
        soundEngine.stopAllLoops();
        super.onDestroy();
    }
}
