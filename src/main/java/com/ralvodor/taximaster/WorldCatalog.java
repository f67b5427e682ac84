package com.ralvodor.taximaster;

import java.util.Random;

/**
 * The game's world: the cars for sale, the six chapters, the passengers, and the trips of the
 * career levels, special missions and free shift. A level or mission is built from a generator
 * seeded with its number, so it is the same trip on every call, with fresh event objects.
 */
public class WorldCatalog {

    public static class CarModel {
        public final int id;
        public final String name;
        public final String description;
        public final int price;
        public final int baseMaxSpeed;
        public final int accelStep;
        public final int brakeStep;
        public final double fuelSavingFactor;
        public final double tipBonusMultiplier;

        public CarModel(int id, String name, String description, int price, int baseMaxSpeed, int accelStep,
                        int brakeStep, double fuelSavingFactor, double tipBonusMultiplier) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.price = price;
            this.baseMaxSpeed = baseMaxSpeed;
            this.accelStep = accelStep;
            this.brakeStep = brakeStep;
            this.fuelSavingFactor = fuelSavingFactor;
            this.tipBonusMultiplier = tipBonusMultiplier;
        }
    }

    public static class ChapterInfo {
        public final int chapterIndex;
        public final String title;
        public final String subtitle;
        public final int startLevel;
        public final int endLevel;

        public ChapterInfo(int chapterIndex, String title, String subtitle, int startLevel, int endLevel) {
            this.chapterIndex = chapterIndex;
            this.title = title;
            this.subtitle = subtitle;
            this.startLevel = startLevel;
            this.endLevel = endLevel;
        }
    }

    public static class PassengerProfile {
        public final String name;
        // A format pattern whose one %s takes the destination.
        public final String greetingTemplate;
        public final String complaintLine;
        public final String praiseLine;
        public final String farewellHappy;
        public final String farewellAngry;
        public final boolean paysByCard;
        public final double generosity;

        public PassengerProfile(String name, String greetingTemplate, String complaintLine, String praiseLine,
                                String farewellHappy, String farewellAngry, boolean paysByCard, double generosity) {
            this.name = name;
            this.greetingTemplate = greetingTemplate;
            this.complaintLine = complaintLine;
            this.praiseLine = praiseLine;
            this.farewellHappy = farewellHappy;
            this.farewellAngry = farewellAngry;
            this.paysByCard = paysByCard;
            this.generosity = generosity;
        }
    }

    /**
     * Types: 1 right turn, 2 left turn, 3 speed bump, 4 red light, 5 pedestrian crossing, 6 slow
     * truck, 7 speed radar, 8 police checkpoint, 9 gas station. The flags are DrivingActivity's.
     */
    public static class RoadEvent {
        public final int type;
        public final int triggerDistanceFromStart;
        public final String streetOrDetail;
        public final int blockedLane;
        public boolean warnedEarly = false;
        public boolean promptedAction = false;
        public boolean resolved = false;
        public boolean queuedTurn = false;
        public boolean playerHonked = false;

        public RoadEvent(int type, int triggerDistanceFromStart, String streetOrDetail, int blockedLane) {
            this.type = type;
            this.triggerDistanceFromStart = triggerDistanceFromStart;
            this.streetOrDetail = streetOrDetail;
            this.blockedLane = blockedLane;
        }
    }

    /**
     * Mode 1 career, 2 special mission, 3 free shift. A zero rule is off. Events lie in ascending
     * triggerDistanceFromStart.
     */
    public static class TripScenario {
        public final int id;
        public final int mode;
        public final String title;
        public final PassengerProfile passenger;
        public final int weather;
        public final String startArea;
        public final String destinationName;
        public final int speedLimitKmh;
        public final int baseFareReward;
        public int totalDistanceMeters;
        public int timeLimitSeconds = 0;
        public int minComfortRequired = 0;
        public int maxFuelAllowedPercent = 0;
        public int multiStopsCount = 0;
        public RoadEvent[] events;

        public TripScenario(int id, int mode, String title, PassengerProfile passenger, int weather, String startArea,
                            String destinationName, int speedLimitKmh, int baseFareReward) {
            this.id = id;
            this.mode = mode;
            this.title = title;
            this.passenger = passenger;
            this.weather = weather;
            this.startArea = startArea;
            this.destinationName = destinationName;
            this.speedLimitKmh = speedLimitKmh;
            this.baseFareReward = baseFareReward;
        }
    }

    public static final CarModel[] CARS = {
            new CarModel(0, "تاكسي الأبيض والأسود الكلاسيكي", "عربية الأسطى القديمة، صوتها عالي بس عمرها ما وقفت بيك.", 0, 90, 10, 15, 1.0, 1.0),
            new CarModel(1, "تاكسي العاصمة الأبيض", "سيدان حديثة بتكييف، الركاب بيحبوها وبيدفعوا بقشيش أحسن.", 1500, 105, 12, 17, 1.1, 1.1),
            new CarModel(2, "تاكسي السيدان الاقتصادي", "محرك صغير موفر جداً في البنزين للمشاوير الطويلة.", 3000, 110, 12, 18, 1.4, 1.15),
            new CarModel(3, "تاكسي الهايبرد الموفر", "هايبرد هادية وموفرة، مثالية لمهمات توفير الوقود.", 5000, 120, 14, 20, 1.8, 1.25),
            new CarModel(4, "تاكسي العائلي الفاخر", "فان واسعة ومريحة للعائلات والشنط والتوصيل المتتالي.", 8000, 130, 15, 22, 1.3, 1.45),
            new CarModel(5, "ليموزين كبار الشخصيات", "ليموزين فخمة بفرش جلد، بقشيش كبار الشخصيات مضمون.", 12000, 150, 18, 25, 1.5, 1.7)
    };

    public static final ChapterInfo[] CHAPTERS = {
            new ChapterInfo(0, "الفصل الأول: شوارع وسط البلد", "مشاوير قصيرة في نهار صافٍ بين ميادين وسط البلد: تجهيز التاكسي والمنعطفات والمطبات والمشاة.", 1, 10),
            new ChapterInfo(1, "الفصل الثاني: أمطار الكورنيش", "الكورنيش والكباري تحت المطر: شغّل المساحات وخد بالك من المطبات ومحطات الوقود.", 11, 20),
            new ChapterInfo(2, "الفصل الثالث: ليالي القاهرة", "سهرات القاهرة القديمة بالليل: المصابيح والإشارات الحمراء ورادارات السرعة.", 21, 30),
            new ChapterInfo(3, "الفصل الرابع: الطريق الصحراوي", "سرعات عالية على الطرق الصحراوية: شاحنات تغلق الحارات ورادارات ومحطات بنزين.", 31, 40),
            new ChapterInfo(4, "الفصل الخامس: كمائن المحافظات والعواصف", "رحلات بين المحافظات في عواصف ليلية وأمطار مع كمائن الشرطة على الطريق.", 41, 50),
            new ChapterInfo(5, "الفصل السادس: بطولة كبار الشخصيات VIP", "كل تحديات الطريق في كل الأجواء، لأهم الركاب في البلد.", 51, 60)
    };

    public static final PassengerProfile[] PASSENGERS = {
            new PassengerProfile("الحاج عبد الرحمن", "السلام عليكم يا أسطى، وديني %s الله يكرمك.", "براحة يا ابني، أنا راجل كبير!", "تسلم إيدك، عديت المطب زي الحرير.", "ربنا يبارك في رزقك يا ابني، سواقتك مريحة.", "الحمد لله إننا وصلنا بالسلامة، بس هدّي شوية بعد كده.", false, 1.2),
            new PassengerProfile("مدام نادية", "مساء الخير يا كابتن، عايزة أروح %s لو سمحت.", "يا كابتن إحنا مش في سباق!", "برافو، سواقة هادية ومريحة.", "شكراً يا كابتن، رحلة لطيفة جداً.", "بصراحة الرحلة كانت متعبة.", true, 1.1),
            new PassengerProfile("المهندس كريم", "أهلاً يا باشا، على %s بسرعة لو تقدر، عندي اجتماع.", "حاسب يا باشا، أنا عايز أوصل سليم مش بدري بس!", "حلو، المطب عدى ولا حسيت بيه.", "ممتاز يا كابتن، وصلتني في ميعادي.", "وصلنا، بس الطريقة مكانتش مريحة خالص.", true, 1.3),
            new PassengerProfile("أم أحمد", "يا ابني وصلني %s، وخلي بالك الشنط فيها حاجات بتتكسر.", "يا ابني الشنط هتقع، براحة!", "كده تمام، الشنط سليمة.", "ربنا يسترها معاك يا ابني زي ما سترتها معايا.", "الشنط اتبهدلت يا ابني، ربنا يسامحك.", false, 0.9),
            new PassengerProfile("الطالب يوسف", "إزيك يا عم، ممكن توصلني %s؟ متأخر على المحاضرة.", "يا عم هنروح في داهية كده!", "جامد يا عم، عديت المطب بحرفنة.", "شكراً يا عم، إنت أحسن سواق ركبت معاه.", "ماشي يا عم، وصلنا وخلاص.", false, 0.8),
            new PassengerProfile("الدكتورة سلمى", "لو سمحت يا كابتن على %s، عندي حالة مستعجلة.", "السرعة دي خطر يا كابتن!", "شكراً على الهدوء ده.", "متشكرة جداً، سواقتك آمنة ومحترمة.", "من فضلك خد بالك أكتر المرة الجاية.", true, 1.2),
            new PassengerProfile("السائح مارك", "هالو كابتن! من فضلك على %s، شكراً!", "أوه! سريع جداً يا كابتن!", "جميل! ناعم جداً!", "شكراً! القاهرة جميلة وسواقتك أجمل!", "أوكي... الرحلة كانت صعبة شوية.", true, 1.6),
            new PassengerProfile("الأستاذ منير المحاسب", "وصلني %s يا كابتن، والعداد يكون شغال من فضلك.", "السرعة دي هتكلفنا مخالفة يا كابتن!", "ممتاز، لا خبطة ولا مخالفة.", "حسابك مظبوط وسواقتك مظبوطة، شكراً.", "اتفضل حسابك، بس الرحلة مكانتش مظبوطة.", false, 1.0),
            new PassengerProfile("العروسة وأهلها", "يا أسطى الفرح في %s، خلي بالك من الفستان!", "الفستان يا أسطى! براحة!", "الله عليك، ولا الطرحة اتهزت.", "ألف مبروك لينا وليك، دي أحلى زفة!", "وصلنا الفرح متبهدلين، ربنا يسامحك.", false, 1.5),
            new PassengerProfile("رجل الأعمال شريف بيه", "مساء الخير، على %s من فضلك، ومن غير تأخير.", "أنا مش دافع علشان أتبهدل، هدّي!", "جيد جداً، قيادة محترفة.", "ممتاز، ده المستوى اللي أستحقه.", "لا، دي مش خدمة كبار الشخصيات خالص.", true, 1.8),
            new PassengerProfile("الكابتن حسن الطيار", "على %s يا كابتن، الطيارة مش هتستنى!", "إحنا على الأرض مش في الجو يا كابتن!", "هبوط ناعم، تمام.", "وصول آمن وفي الميعاد، شكراً يا كابتن.", "وصلنا، بس كان فيه مطبات هوائية كتير.", true, 1.4),
            new PassengerProfile("الحاجة فاطمة", "يا ابني ربنا يخليك، وديني %s.", "يا ابني قلبي مش حمل كده!", "الله يرضى عليك يا ابني.", "روح يا ابني ربنا يرزقك ويحميك.", "وصلنا يا ابني، بس بالراحة على الناس الكبيرة.", false, 1.1)
    };

    private static final String[][] CHAPTER_AREAS = {
            {"ميدان التحرير", "ميدان العتبة", "ميدان طلعت حرب", "باب اللوق", "ميدان رمسيس", "جاردن سيتي", "شارع شريف", "ميدان عابدين"},
            {"كورنيش المعادي", "ماسبيرو", "الزمالك", "كورنيش الجيزة", "المنيل", "جزيرة الروضة", "كوبري قصر النيل", "العجوزة"},
            {"خان الخليلي", "الحسين", "شارع المعز", "قلعة صلاح الدين", "السيدة زينب", "مصر الجديدة", "الكوربة", "مدينة نصر"},
            {"طريق مصر إسكندرية الصحراوي", "مدينة السادس من أكتوبر", "الشيخ زايد", "مدينة العبور", "العين السخنة", "طريق السويس", "مدينة بدر", "الفيوم"},
            {"طنطا", "المنصورة", "الزقازيق", "بنها", "شبين الكوم", "دمياط", "الإسماعيلية", "كفر الشيخ"},
            {"فندق النيل الكبير", "قصر المؤتمرات", "التجمع الخامس", "العاصمة الإدارية", "نادي الجزيرة", "الأهرامات", "دار الأوبرا", "مطار القاهرة الدولي"}
    };

    private static final String[] STREETS = {
            "شارع التحرير", "شارع قصر النيل", "شارع رمسيس", "شارع الجمهورية", "شارع محمد محمود", "كورنيش النيل",
            "شارع الهرم", "شارع فيصل", "شارع جامعة الدول العربية", "شارع صلاح سالم", "شارع الخليفة المأمون",
            "شارع عباس العقاد", "محور 26 يوليو", "الطريق الدائري", "شارع بورسعيد", "شارع الأزهر"
    };

    // Per chapter: the kinds of road event, the speed limit and the spacing of events in metres.
    private static final int[][] CHAPTER_EVENTS = {
            {1, 3, 2, 5, 4}, {3, 1, 5, 2, 9, 4}, {4, 1, 7, 2, 5, 3},
            {6, 7, 9, 1, 6, 2, 3}, {8, 4, 1, 7, 2, 6, 5}, {1, 2, 3, 4, 5, 6, 7, 8, 9}
    };
    private static final int[] CHAPTER_SPEED_LIMITS = {50, 55, 60, 90, 70, 80};
    private static final int[] CHAPTER_GAPS = {300, 310, 320, 360, 330, 340};

    // Per mission category, in the order of MissionsActivity's CATEGORY_NAMES.
    private static final String[] CATEGORY_TITLES = {"طوارئ", "المطار", "كبار الشخصيات", "توفير الوقود", "توصيل متتالي", "عاصفة وكمائن"};
    private static final String[][] MISSION_DESTINATIONS = {
            {"مستشفى القصر العيني", "مستشفى الدمرداش", "مستشفى الحسين الجامعي", "مستشفى معهد ناصر", "مستشفى الهلال"},
            {"مطار القاهرة الدولي صالة 1", "مطار القاهرة الدولي صالة 2", "مطار القاهرة الدولي صالة 3", "مطار سفنكس الدولي", "مطار القاهرة الدولي صالة الحج"},
            {"قصر المؤتمرات", "فندق النيل الكبير", "دار الأوبرا المصرية", "نادي الجزيرة", "العاصمة الإدارية الجديدة"},
            {"مدينة السادس من أكتوبر", "العين السخنة", "مدينة العبور", "الفيوم", "الإسماعيلية"},
            {"مدينة نصر", "المعادي", "الدقي", "شبرا", "حلوان"},
            {"بنها", "طنطا", "المنصورة", "الزقازيق", "دمياط"}
    };
    private static final int[][] MISSION_PASSENGERS = {{5, 0, 11}, {10, 2, 6}, {9, 6, 8}, {7, 3, 4}, {1, 4, 3}, {2, 11, 0}};
    private static final int[][] MISSION_EVENTS = {
            {4, 1, 5, 2, 3}, {7, 6, 1, 9, 2}, {3, 1, 5, 2, 4}, {9, 3, 1, 7, 2}, {1, 5, 2, 3, 4}, {8, 1, 4, 2, 8, 5}
    };
    private static final int[] MISSION_SPEED_LIMITS = {60, 80, 60, 70, 50, 60};

    public static String getWeatherArabic(int weather) {
        switch (weather) {
            case 1: return "مطر";
            case 2: return "ليل";
            case 3: return "عاصفة ليلية ممطرة";
            default: return "نهار صافٍ";
        }
    }

    /**
     * Levels 1 to 60, ten to a chapter. Later levels are longer and hold more events.
     */
    public static TripScenario buildCareerLevel(int level) {
        Random rng = new Random(level * 7919L);
        int chapter = (level - 1) / 10;
        int step = (level - 1) % 10;
        // By chapter: clear days, mostly rain, nights, days and nights, storms and rain, every kind.
        int[] weathers = {0, step % 3 == 2 ? 0 : 1, 2, step % 2 == 0 ? 0 : 2, step % 2 == 0 ? 3 : 1, step % 4};
        String[] areas = CHAPTER_AREAS[chapter];
        int from = rng.nextInt(areas.length);
        int to = (from + 1 + rng.nextInt(areas.length - 1)) % areas.length;
        TripScenario t = new TripScenario(level, 1, "المستوى " + level + ": من " + areas[from] + " إلى " + areas[to],
                PASSENGERS[rng.nextInt(PASSENGERS.length)], weathers[chapter], areas[from], areas[to],
                CHAPTER_SPEED_LIMITS[chapter], 20 + level * 4);
        return layRoute(t, rng, CHAPTER_EVENTS[chapter], 2 + (level - 1) / 12 + step / 3, CHAPTER_GAPS[chapter]);
    }

    /**
     * Missions 1 to 30, of category (id - 1) % 6, each category's five missions growing harder.
     */
    public static TripScenario buildSpecialMission(int id) {
        Random rng = new Random(id * 104729L);
        int category = (id - 1) % 6;
        int rank = (id - 1) / 6;
        // By category: day or rain; day, night or rain; day or night; day; day, rain or night; storm.
        int[] weathers = {rank % 2, new int[]{0, 2, 1}[rank % 3], rank % 2 == 0 ? 0 : 2, 0, rank % 3, 3};
        String[] areas = CHAPTER_AREAS[rng.nextInt(CHAPTER_AREAS.length)];
        String start = areas[rng.nextInt(areas.length)];
        String destination = MISSION_DESTINATIONS[category][rank];
        TripScenario t = new TripScenario(id, 2, "مهمة " + id + " (" + CATEGORY_TITLES[category] + "): إلى " + destination,
                PASSENGERS[MISSION_PASSENGERS[category][rank % 3]], weathers[category], start, destination,
                MISSION_SPEED_LIMITS[category], 90 + id * 5 + (category == 2 ? 60 : 0));
        if (category == 4) t.multiStopsCount = 2 + rank / 2;
        layRoute(t, rng, MISSION_EVENTS[category], 3 + rank, 320);
        if (category <= 1) {
            // Room for driving at 40 km/h on the default pace, preparing the car and each wait.
            int waits = 0;
            for (RoadEvent e : t.events) {
                if (e.type == 4 || e.type == 8) waits++;
            }
            t.timeLimitSeconds = t.totalDistanceMeters / 5 + 40 + 10 * waits;
        } else if (category == 2) {
            t.minComfortRequired = 90 + rank;
        } else if (category == 3) {
            // The plain car's burn over the route, with room for rounding and the metres past
            // the destination on the arrival tick: a missed turn's 120 m can take it over.
            t.maxFuelAllowedPercent = (int) Math.ceil(t.totalDistanceMeters * 0.0105 + 0.3);
        }
        return t;
    }

    /**
     * Another passenger, route and weather on every call.
     */
    public static TripScenario buildFreeShiftScenario() {
        Random rng = new Random();
        String[] areas = CHAPTER_AREAS[rng.nextInt(CHAPTER_AREAS.length)];
        int from = rng.nextInt(areas.length);
        int to = (from + 1 + rng.nextInt(areas.length - 1)) % areas.length;
        TripScenario t = new TripScenario(0, 3, "وردية حرة: من " + areas[from] + " إلى " + areas[to],
                PASSENGERS[rng.nextInt(PASSENGERS.length)], rng.nextInt(4), areas[from], areas[to], 60, 40);
        return layRoute(t, rng, CHAPTER_EVENTS[5], 3 + rng.nextInt(4), 320);
    }

    /**
     * Lays count events, taken in turn from pool, one gap apart (less up to 40 m), with a gap
     * left before the destination. A multi-stop trip is cut into equal legs ending at its stops;
     * each leg's events start past the 95 m that a stop skips.
     */
    private static TripScenario layRoute(TripScenario t, Random rng, int[] pool, int count, int gap) {
        int stops = Math.max(1, t.multiStopsCount);
        int perLeg = (count + stops - 1) / stops;
        int leg = (perLeg + 1) * gap + (stops > 1 ? 120 : 0);
        t.totalDistanceMeters = leg * stops;
        t.events = new RoadEvent[count];
        int first = rng.nextInt(pool.length);
        for (int i = 0; i < count; i++) {
            int legIndex = i / perLeg;
            int at = legIndex * leg + (legIndex > 0 ? 95 : 0) + (i % perLeg + 1) * gap - rng.nextInt(41);
            t.events[i] = new RoadEvent(pool[(first + i) % pool.length], at, STREETS[rng.nextInt(STREETS.length)], rng.nextInt(3));
        }
        return t;
    }
}
