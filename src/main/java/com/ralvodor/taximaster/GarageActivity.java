/*
 * Garage screen where the player spends in-game money on three things: fuel, repair and wash for
 * the current taxi; five permanent upgrade systems; and buying or switching cars. onCreate fetches
 * the shared GameDataManager, SoundEngine and SpeechManager. buildUi then creates the fixed
 * scrolling layout of cards once, and refreshAllSections fills the three empty containers from
 * saved data. Each successful click changes GameDataManager and then calls refreshAllSections,
 * which clears and rebuilds every dynamic button so that labels, prices and captured values match
 * the new state. Feedback is spoken through SpeechManager and paired with sounds and vibration.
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

public class GarageActivity extends Activity {

    private SpeechManager speechManager;
    private SoundEngine soundEngine;
    private GameDataManager dataManager;

    /**
     * Containers filled by refreshAllSections; buildUi must run first, because refreshAllSections
     * writes to these fields without checking them for null.
     */
    private LinearLayout rootLayout;
    private TextView tvStatusSummary;
    private LinearLayout maintenanceContainer;
    private LinearLayout upgradesContainer;
    private LinearLayout carsContainer;

    /**
     * Indexed by upgrade type 0 to 4, in step with UPGRADE_DESCS and with the 0 to 4 loop that
     * renders the workshop; both arrays need at least five entries.
     */
    private static final String[] UPGRADE_NAMES = {
            "تطوير المحرك والتسارع",
            "تطوير الفرامل المانعة للانغلاق ABS",
            "تطوير المساعدين والعفشة للمطبات",
            "توسيع خزان الوقود وكفاءة الحرق",
            "تطوير التكييف ورفاهية المقصورة"
    };

    private static final String[] UPGRADE_DESCS = {
            "يرفع السرعة القصوى وقوة انطلاق التاكسي.",
            "يقوي استجابة الفرامل للتوقف السريع الآمن.",
            "يخفف أثر المطبات الصناعية ويحمي هيكل السيارة.",
            "يقلل استهلاك البنزين في الرحلات الطويلة.",
            "يزيد سعادة الركاب ويرفع قيمة البقشيش."
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three managers are fetched before buildUi, because the back button's listener and
        // every later refresh depend on them.
        dataManager = GameDataManager.getInstance(this);
        soundEngine = SoundEngine.getInstance(this);
        speechManager = SpeechManager.getInstance(this);

        UiHelper.applyRtlAndTitle(this, "معرض السيارات والكراج والصيانة");
        buildUi();
        // The first fill of the dynamic sections; buildUi only creates empty containers and an
        // empty summary text.
        refreshAllSections();
    }

    /**
     * Builds the static skeleton once: a header card with the summary text and back button, then
     * three cards whose containers start empty and are repopulated on every refresh.
     */
    private void buildUi() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(UiHelper.COLOR_BG);
        // Fill-viewport lets the content column stretch to the full screen height when there are
        // only a few cards.
        scrollView.setFillViewport(true);

        rootLayout = UiHelper.createRootColumn(this);

        LinearLayout headerCard = UiHelper.createCard(this, UiHelper.COLOR_CARD_ALT, UiHelper.COLOR_GOLD);
        headerCard.addView(UiHelper.createHeading(this, "معرض التاكسي وورشة الصيانة والتطوير", 20, UiHelper.COLOR_GOLD));
        tvStatusSummary = UiHelper.createBodyText(this, "", 16, UiHelper.COLOR_TEXT_MAIN);
        headerCard.addView(tvStatusSummary);
        
        Button btnBack = UiHelper.createAccessibleButton(this, "العودة للقائمة الرئيسية", "رجوع للقائمة الرئيسية", Color.parseColor("#334155"), Color.WHITE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                soundEngine.play("ui_click");
                // Plays the click sound, then closes this activity.
                finish();
            }
        });
        headerCard.addView(btnBack);
        rootLayout.addView(headerCard);

        // Maintenance Station Card
        LinearLayout maintCard = UiHelper.createCard(this, UiHelper.COLOR_CARD, UiHelper.COLOR_CYAN);
        maintCard.addView(UiHelper.createHeading(this, "محطة الوقود والإصلاح وغسيل التاكسي", 18, UiHelper.COLOR_GOLD));
        maintenanceContainer = new LinearLayout(this);
        maintenanceContainer.setOrientation(LinearLayout.VERTICAL);
        maintCard.addView(maintenanceContainer);
        rootLayout.addView(maintCard);

        // Custom Upgrades Workshop Card
        LinearLayout upgCard = UiHelper.createCard(this, UiHelper.COLOR_CARD, UiHelper.COLOR_PURPLE);
        upgCard.addView(UiHelper.createHeading(this, "ورشة التطوير الميكانيكي (5 أنظمة)", 18, UiHelper.COLOR_GOLD));
        upgradesContainer = new LinearLayout(this);
        upgradesContainer.setOrientation(LinearLayout.VERTICAL);
        upgCard.addView(upgradesContainer);
        rootLayout.addView(upgCard);

        // Available Cars Card
        LinearLayout vehiclesCard = UiHelper.createCard(this, UiHelper.COLOR_CARD, UiHelper.COLOR_GREEN);
        vehiclesCard.addView(UiHelper.createHeading(this, "معرض سيارات التاكسي (6 سيارات)", 18, UiHelper.COLOR_GOLD));
        carsContainer = new LinearLayout(this);
        carsContainer.setOrientation(LinearLayout.VERTICAL);
        vehiclesCard.addView(carsContainer);
        rootLayout.addView(vehiclesCard);

        scrollView.addView(rootLayout);
        setContentView(scrollView);
    }

    private void refreshAllSections() {
        // The selected car value is used directly as an index into WorldCatalog.CARS, so it must
        // be a valid array position or this line throws.
        WorldCatalog.CarModel currentCar = WorldCatalog.CARS[dataManager.getSelectedCar()];
        tvStatusSummary.setText("رصيدك النقدي الحالي: " + dataManager.getMoney() + " ج.م\n" +
                "السيارة المختارة: " + currentCar.name + "\n" +
                "الوقود: " + dataManager.getFuelPercent() + "% | حالة الهيكل والمحرك: " + dataManager.getHealthPercent() + "% | النظافة: " + dataManager.getCleanPercent() + "%");

        // Render Maintenance buttons
        maintenanceContainer.removeAllViews();
        
        // 1. Refuel button
        final int fuelNeed = 100 - dataManager.getFuelPercent();
        // Integer division truncates, with a floor of 10. At 40% fuel the need is 60, and
        // 60*45/100 = 27. At 90% fuel, 10*45/100 = 4, which the floor raises to 10.
        int fuelCost = Math.max(10, (fuelNeed * 45) / 100); // costs roughly 45 EGP for full tank
        Button btnRefuel = UiHelper.createAccessibleButton(this, 
                fuelNeed == 0 ? "خزان الوقود ممتلئ 100%" : "تفويل خزان البنزين بالكامل (" + fuelCost + " ج.م)",
                "", 
                fuelNeed == 0 ? Color.parseColor("#1E293B") : UiHelper.COLOR_GREEN, Color.WHITE);
        // fuelNeed and fuelCost are captured when the button is built. They stay correct only
        // because every successful action rebuilds this button through refreshAllSections.
        btnRefuel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (fuelNeed == 0) {
                    speechManager.speakSystem(rootLayout, "خزان الوقود ممتلئ بالفعل مئة بالمئة.", true);
                    return;
                }
                // Money is checked before it is deducted, so a balance exactly equal to the cost
                // is enough. Failure changes nothing and only speaks a message.
                if (dataManager.getMoney() >= fuelCost) {
                    dataManager.addMoney(-fuelCost);
                    dataManager.setFuelPercent(100);
                    dataManager.markGarageFullCareCheck();
                    dataManager.evaluateAndUnlockAchievements(0, false);
                    soundEngine.play("refuel");
                    soundEngine.vibrateSuccess();
                    // Refresh comes after the data changes, so the summary shows the new balance
                    // and fuel and the button switches to its full-tank form.
                    refreshAllSections();
                    speechManager.speakSystem(rootLayout, "تم تفويل خزان البنزين إلى 100 بالمئة!", true);
                } else {
                    speechManager.speakSystem(rootLayout, "رصيدك لا يكفي لتفويل الوقود!", true);
                }
            }
        });
        maintenanceContainer.addView(btnRefuel);

        // 2. Repair button
        final int dmgNeed = 100 - dataManager.getHealthPercent();
        // Costs 2 per missing percent with a floor of 15. At 70% health, 30*2 = 60. At 95% health,
        // 5*2 = 10, which rises to 15.
        int repairCost = Math.max(15, dmgNeed * 2);
        Button btnRepair = UiHelper.createAccessibleButton(this, 
                dmgNeed == 0 ? "هيكل ومحرك السيارة سليم 100%" : "إصلاح وصيانة شاملة للسيارة (" + repairCost + " ج.م)",
                "", 
                dmgNeed == 0 ? Color.parseColor("#1E293B") : UiHelper.COLOR_BLUE, Color.WHITE);
        btnRepair.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dmgNeed == 0) {
                    speechManager.speakSystem(rootLayout, "السيارة بحالة ممتازة ولا تحتاج إلى إصلاح.", true);
                    return;
                }
                if (dataManager.getMoney() >= repairCost) {
                    dataManager.addMoney(-repairCost);
                    dataManager.setHealthPercent(100);
                    dataManager.markGarageFullCareCheck();
                    dataManager.evaluateAndUnlockAchievements(0, false);
                    soundEngine.play("repair");
                    soundEngine.vibrateSuccess();
                    refreshAllSections();
                    speechManager.speakSystem(rootLayout, "تم إصلاح التاكسي بالكامل وعاد كالجديد!", true);
                } else {
                    speechManager.speakSystem(rootLayout, "رصيدك لا يكفي لتكلفة الإصلاح!", true);
                }
            }
        });
        maintenanceContainer.addView(btnRepair);

        // 3. Wash button
        final int dirtyNeed = 100 - dataManager.getCleanPercent();
        // Washing has a flat price of 25 whatever the dirt level; dirtyNeed only decides whether
        // the button is shown as already clean.
        Button btnWash = UiHelper.createAccessibleButton(this, 
                dirtyNeed == 0 ? "نظافة ولمعان التاكسي 100%" : "غسيل وتعطير التاكسي لرضا الركاب (25 ج.م)",
                "", 
                dirtyNeed == 0 ? Color.parseColor("#1E293B") : UiHelper.COLOR_CYAN, Color.WHITE);
        btnWash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dirtyNeed == 0) {
                    speechManager.speakSystem(rootLayout, "التاكسي نظيف ولامع بالفعل.", true);
                    return;
                }
                int cost = 25;
                if (dataManager.getMoney() >= cost) {
                    dataManager.addMoney(-cost);
                    dataManager.setCleanPercent(100);
                    dataManager.markGarageFullCareCheck();
                    dataManager.evaluateAndUnlockAchievements(0, false);
                    soundEngine.play("door_open_shut");
                    soundEngine.vibrateTap();
                    refreshAllSections();
                    speechManager.speakSystem(rootLayout, "تم غسيل وتعطير التاكسي ليصبح لامعاً مئة بالمئة!", true);
                } else {
                    speechManager.speakSystem(rootLayout, "رصيدك لا يكفي لغسيل التاكسي!", true);
                }
            }
        });
        maintenanceContainer.addView(btnWash);

        // Render Permanent Upgrades workshop
        upgradesContainer.removeAllViews();
        // Builds one button per upgrade type 0 to 4. Each button captures its own type, current
        // level and price at render time.
        for (int i = 0; i < 5; i++) {
            final int upgType = i;
            final int curLvl = dataManager.getUpgradeLevel(i);
            // The price grows by 220 per level already bought: level 0 costs 250, level 2 costs
            // 690 and level 4 costs 1130. No price is offered at level 5.
            final int price = 250 + (curLvl * 220);
            boolean maxed = curLvl >= 5;
            String upgLabel = UPGRADE_NAMES[i] + " (المستوى " + curLvl + " من 5)\n" + UPGRADE_DESCS[i] + 
                    (maxed ? "\nتم الوصول للمستوى الأقصى!" : "\nسعر الترقية للمستوى التالي: " + price + " ج.م");
            
            Button btnUpg = UiHelper.createAccessibleButton(this, upgLabel, upgLabel, 
                    maxed ? Color.parseColor("#1E293B") : UiHelper.COLOR_PURPLE, Color.WHITE);
            btnUpg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Uses the captured level, so the maxed check and the next level written below
                    // both rely on the rebuild after each purchase. Without the refresh, a second
                    // click would write the same level again for a second payment.
                    if (curLvl >= 5) {
                        speechManager.speakSystem(rootLayout, "هذا النظام مطور بالفعل إلى المستوى الخامس الأقصى.", true);
                        return;
                    }
                    if (dataManager.getMoney() >= price) {
                        dataManager.addMoney(-price);
                        // Stores exactly one level above the level captured at render time, never
                        // an increment of the stored value.
                        dataManager.setUpgradeLevel(upgType, curLvl + 1);
                        dataManager.evaluateAndUnlockAchievements(0, false);
                        soundEngine.play("repair");
                        soundEngine.vibrateSuccess();
                        refreshAllSections();
                        speechManager.speakSystem(rootLayout, "مبروك! تم ترقية " + UPGRADE_NAMES[upgType] + " إلى المستوى " + (curLvl + 1) + "!", true);
                    } else {
                        // Both failed upgrades and failed car purchases play the lock sound and
                        // speak the current balance next to the required price.
                        soundEngine.play("door_lock");
                        speechManager.speakSystem(rootLayout, "رصيدك الحالي " + dataManager.getMoney() + " جنيه ولا يكفي لسعر الترقية " + price + " جنيه.", true);
                    }
                }
            });
            upgradesContainer.addView(btnUpg);
        }

        // Render car dealership
        carsContainer.removeAllViews();
        // Walks every catalog car. Ownership and selection are compared by car.id, while the
        // summary above indexes CARS by the selected value.
        for (WorldCatalog.CarModel car : WorldCatalog.CARS) {
            final int carId = car.id;
            final boolean owned = dataManager.isCarOwned(carId);
            final boolean selected = dataManager.getSelectedCar() == carId;

            String carStatus;
            int carBtnColor;
            int carTextColor;
            // Three exclusive states, checked in order: selected (gold, dark text), owned (green),
            // otherwise for sale (dark blue with the price). Selection is tested first, so a
            // selected car never shows as merely owned.
            if (selected) {
                carStatus = "السيارة المستخدمة حالياً";
                carBtnColor = UiHelper.COLOR_GOLD;
                carTextColor = UiHelper.COLOR_DARK_TEXT;
            } else if (owned) {
                carStatus = "مملوكة — اضغط لقيادتها";
                carBtnColor = UiHelper.COLOR_GREEN;
                carTextColor = Color.WHITE;
            } else {
                carStatus = "سعر الشراء: " + car.price + " ج.م — اضغط للشراء";
                carBtnColor = Color.parseColor("#1E3A8A");
                carTextColor = Color.WHITE;
            }

            String carLabel = car.name + " [" + carStatus + "]\n" + car.description + 
                    "\nالسرعة الأساسية: " + car.baseMaxSpeed + " كم/س | مضاعف البقشيش: ×" + car.tipBonusMultiplier;

            Button btnCar = UiHelper.createAccessibleButton(this, carLabel, carLabel, carBtnColor, carTextColor);
            btnCar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (selected) {
                        speechManager.speakSystem(rootLayout, "أنت تقود " + car.name + " بالفعل.", true);
                        return;
                    }
                    // Switching to an owned car costs nothing; it only changes the selection and
                    // rebuilds the screen.
                    if (owned) {
                        dataManager.setSelectedCar(carId);
                        soundEngine.play("door_lock");
                        soundEngine.play("engine_start");
                        soundEngine.vibrateTap();
                        refreshAllSections();
                        speechManager.speakSystem(rootLayout, "تم اختيار " + car.name + " لرحلاتك القادمة!", true);
                    } else {
                        int currentMoney = dataManager.getMoney();
                        // A purchase deducts the price, records ownership and then selects the
                        // car, so a bought car immediately becomes the one used and gets the gold
                        // state after the refresh.
                        if (currentMoney >= car.price) {
                            dataManager.addMoney(-car.price);
                            dataManager.buyCar(carId);
                            dataManager.setSelectedCar(carId);
                            dataManager.evaluateAndUnlockAchievements(0, false);
                            soundEngine.play("cash_coins");
                            soundEngine.play("engine_start");
                            soundEngine.vibrateSuccess();
                            refreshAllSections();
                            speechManager.speakSystem(rootLayout, "ألف مبروك يا كابتن! اشتريت " + car.name + " وأصبحت سيارتك الحالية!", true);
                        } else {
                            soundEngine.play("door_lock");
                            // Reads the balance again when speaking. On this path it equals
                            // currentMoney, since nothing changed it.
                            speechManager.speakSystem(rootLayout, "رصيدك الحالي " + dataManager.getMoney() + " جنيه، وتحتاج إلى " + car.price + " جنيه لشراء " + car.name + ".", true);
                        }
                    }
                }
            });
            carsContainer.addView(btnCar);
        }
    }
}
