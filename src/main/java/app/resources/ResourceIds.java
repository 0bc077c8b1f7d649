/*
 * Groups integer resource identifiers into nested holder classes by kind, so other code reads them
 * as static fields such as ResourceIds.ColorIds.colorIdA instead of writing raw numbers. Nothing
 * here runs logic: every nested class only stores values and has a private constructor, so there
 * is no state beyond the static fields and no call order to respect. Most groups hold literal
 * numbers. The styleable group adds int arrays together with int fields that give positions inside
 * those arrays. The last three groups copy their values from fields of R, which this file names
 * without imports, so R resolves in this same package.
 */
package app.resources;

/**
 * This class holds the constant IDs corresponding to the android resources.
 */
public final class ResourceIds
{
    /**
     * The private constructor blocks instances, since every member is static and is read through
     * the class name; each nested holder below repeats this pattern.
     */
    private ResourceIds()
    {

    }

    /**
     * The values run consecutively from dimenIdA to dimenIdH, skip one number, then continue from
     * dimenIdI to dimenIdL, so code that steps through them by adding an offset instead of naming
     * each field would land on the skipped number.
     */
    public static final class DimenIds
    {
        /**
         * Because these fields are static but not final, they are not compile-time constants: they
         * cannot serve as case labels in a switch, and any assignment elsewhere changes the value
         * every later reader sees. The same holds for all the literal-valued groups down to
         * StyleableIds.
         */
        public static int dimenIdA = 2131231695;
        public static int dimenIdB = 2131231696;
        public static int dimenIdC = 2131231697;
        public static int dimenIdD = 2131231698;
        public static int dimenIdE = 2131231699;
        public static int dimenIdF = 2131231700;
        public static int dimenIdG = 2131231701;
        public static int dimenIdH = 2131231702;
        public static int dimenIdI = 2131231704;
        public static int dimenIdJ = 2131231705;
        public static int dimenIdK = 2131231706;
        public static int dimenIdL = 2131231707;

        private DimenIds()
        {

        }
    }

    /**
     * The values form two consecutive runs: colorIdA to colorIdG cover seven successive numbers,
     * and colorIdH to colorIdV cover fifteen successive numbers in a separate, higher range.
     */
    public static final class ColorIds
    {
        public static int colorIdA = 2131165329;
        public static int colorIdB = 2131165330;
        public static int colorIdC = 2131165331;
        public static int colorIdD = 2131165332;
        public static int colorIdE = 2131165333;
        public static int colorIdF = 2131165334;
        public static int colorIdG = 2131165335;
        public static int colorIdH = 2131166079;
        public static int colorIdI = 2131166080;
        public static int colorIdJ = 2131166081;
        public static int colorIdK = 2131166082;
        public static int colorIdL = 2131166083;
        public static int colorIdM = 2131166084;
        public static int colorIdN = 2131166085;
        public static int colorIdO = 2131166086;
        public static int colorIdP = 2131166087;
        public static int colorIdQ = 2131166088;
        public static int colorIdR = 2131166089;
        public static int colorIdS = 2131166090;
        public static int colorIdT = 2131166091;
        public static int colorIdU = 2131166092;
        public static int colorIdV = 2131166093;

        private ColorIds()
        {

        }
    }

    /**
     * stringIdA to stringIdE are not consecutive, and stringIdF and stringIdG form a later pair,
     * so no field can be derived from another by adding a fixed offset.
     */
    public static final class StringIds
    {
        public static int stringIdA = 2132017738;
        public static int stringIdB = 2132017739;
        public static int stringIdC = 2132017741;
        public static int stringIdD = 2132017744;
        public static int stringIdE = 2132017746;
        public static int stringIdF = 2132018137;
        public static int stringIdG = 2132018138;

        private StringIds()
        {

        }
    }

    public static final class WidgetIds
    {
        public static int widgetIdA = 2131361857;
        public static int widgetIdB = 2131361859;
        public static int widgetIdC = 2131361860;
        public static int widgetIdD = 2131361866;
        public static int widgetIdE = 2131361867;
        public static int widgetIdF = 2131361911;
        public static int widgetIdG = 2131361952;
        public static int widgetIdH = 2131362045;
        public static int widgetIdI = 2131362283;
        public static int widgetIdJ = 2131362336;
        public static int widgetIdK = 2131362342;
        public static int widgetIdL = 2131362386;
        public static int widgetIdM = 2131362396;
        public static int widgetIdN = 2131362436;
        public static int widgetIdO = 2131362437;
        public static int widgetIdP = 2131362641;
        public static int widgetIdQ = 2131362645;
        public static int widgetIdR = 2131362646;
        public static int widgetIdS = 2131362647;
        public static int widgetIdT = 2131362801;
        public static int widgetIdU = 2131362802;
        public static int widgetIdV = 2131362943;
        public static int widgetIdW = 2131362944;
        public static int widgetIdX = 2131362945;
        public static int widgetIdY = 2131362948;
        public static int widgetIdZ = 2131362950;

        /**
         * After widgetIdZ the lettering restarts with an Upper prefix, and widgetIdUpperA and
         * widgetIdUpperB continue the rising value order that runs through widgetIdA to widgetIdZ.
         */
        public static int widgetIdUpperA = 2131362983;
        public static int widgetIdUpperB = 2131362984;

        private WidgetIds()
        {

        }
    }

    /**
     * RawIds and IntegerIds each hold a single field but keep the same holder shape as the larger
     * groups, so every kind is reached the same way.
     */
    public static final class RawIds
    {
        public static int rawIdA = 2131952674;

        private RawIds()
        {

        }
    }

    public static final class LayoutIds
    {
        public static int layoutIdA = 2131558653;
        public static int layoutIdB = 2131558654;
        public static int layoutIdC = 2131558661;
        public static int layoutIdD = 2131558662;
        public static int layoutIdE = 2131558666;
        public static int layoutIdF = 2131558667;

        private LayoutIds()
        {

        }
    }

    public static final class IntegerIds
    {
        public static int integerIdA = 2131427410;

        private IntegerIds()
        {

        }
    }

    public static final class BoolIds
    {
        public static int boolIdA = 2131100495;
        public static int boolIdB = 2131100496;
        public static int boolIdC = 2131100512;
        public static int boolIdD = 2131100515;

        private BoolIds()
        {

        }
    }

    /**
     * Several values here reappear inside the StyleableIds arrays. attrIdA appears in
     * styleableArrayA, and attrIdC through attrIdH appear in styleableArrayG. attrIdB, together
     * with attrIdI through attrIdL, appears in styleableArrayP.
     */
    public static final class AttrIds
    {
        public static int attrIdA = 2130968631;
        public static int attrIdB = 2130969191;
        public static int attrIdC = 2130969193;
        public static int attrIdD = 2130969194;
        public static int attrIdE = 2130969196;
        public static int attrIdF = 2130969197;
        public static int attrIdG = 2130969198;
        public static int attrIdH = 2130969199;
        public static int attrIdI = 2130969201;
        public static int attrIdJ = 2130969202;
        public static int attrIdK = 2130969203;
        public static int attrIdL = 2130970042;

        private AttrIds()
        {

        }
    }

    /**
     * Each int[] lists identifiers in a fixed order, and each styleIndex field is a position into
     * such an array. An index is only valid below the length of the array it is used with, and
     * reordering an entry changes what every index pointing at it reads. The code does not link an
     * index to a particular array, so that pairing must be kept by whoever reads them.
     */
    public static final class StyleableIds
    {
        /**
         * Five entries, positions 0 to 4; position 3 holds the same number as AttrIds.attrIdA.
         */
        public static int[] styleableArrayA = {
                16843173,
                16843551,
                16844359,
                2130968631,
                2130969321
        };

        /**
         * Eight entries, positions 0 to 7. styleIndexC to styleIndexF (1 to 4) and styleIndexO (7)
         * fall in that range. Two of the values, 2130969195 and 2130969200, match no AttrIds
         * field.
         */
        public static int[] styleableArrayG = {
                2130969193,
                2130969194,
                2130969195,
                2130969196,
                2130969197,
                2130969198,
                2130969199,
                2130969200
        };

        public static int styleIndexC = 1;
        public static int styleIndexD = 2;
        public static int styleIndexE = 3;
        public static int styleIndexF = 4;

        /**
         * styleableArrayN and styleableArrayUpperN hold the same two values in the same order, but
         * each literal creates its own array, so changing an element of one leaves the other
         * unchanged.
         */
        public static int[] styleableArrayN = {
                16843173,
                16844052
        };

        public static int styleIndexO = 7;

        /**
         * Ten entries, positions 0 to 9, and the run styleIndexQ to styleIndexZ counts 0 to 9 to
         * match. For example, reading this array at styleIndexV, which is 5, gives 2130969191, the
         * same number as AttrIds.attrIdB.
         */
        public static int[] styleableArrayP = {
                16844082,
                16844083,
                16844095,
                16844143,
                16844144,
                2130969191,
                2130969201,
                2130969202,
                2130969203,
                2130970042
        };

        public static int styleIndexQ = 0;
        public static int styleIndexR = 1;
        public static int styleIndexS = 2;
        public static int styleIndexT = 3;
        public static int styleIndexU = 4;
        public static int styleIndexV = 5;
        public static int styleIndexW = 6;
        public static int styleIndexX = 7;
        public static int styleIndexY = 8;
        public static int styleIndexZ = 9;

        /**
         * Twelve entries, positions 0 to 11, matched by styleIndexUpperB through styleIndexUpperM
         * counting 0 to 11. styleIndexUpperM (11) is the last valid position, and any higher index
         * throws ArrayIndexOutOfBoundsException.
         */
        public static int[] styleableArrayUpperA = {
                16843165,
                16843166,
                16843169,
                16843170,
                16843171,
                16843172,
                16843265,
                16843275,
                16844048,
                16844049,
                16844050,
                16844051
        };

        public static int styleIndexUpperB = 0;
        public static int styleIndexUpperC = 1;
        public static int styleIndexUpperD = 2;
        public static int styleIndexUpperE = 3;
        public static int styleIndexUpperF = 4;
        public static int styleIndexUpperG = 5;
        public static int styleIndexUpperH = 6;
        public static int styleIndexUpperI = 7;
        public static int styleIndexUpperJ = 8;
        public static int styleIndexUpperK = 9;
        public static int styleIndexUpperL = 10;
        public static int styleIndexUpperM = 11;

        /**
         * With two entries, styleIndexUpperO (0) and styleIndexUpperP (1) are the only positions
         * that read inside this array.
         */
        public static int[] styleableArrayUpperN = {
                16843173,
                16844052
        };

        public static int styleIndexUpperO = 0;
        public static int styleIndexUpperP = 1;

        /**
         * styleIndexB is 0, and styleIndexH to styleIndexN count 0 to 6. Together with styleIndexO
         * (7) declared above, H through O cover exactly eight positions, the length of
         * styleableArrayG.
         */
        public static int styleIndexB = 0;
        public static int styleIndexH = 0;
        public static int styleIndexI = 1;
        public static int styleIndexJ = 2;
        public static int styleIndexK = 3;
        public static int styleIndexL = 4;
        public static int styleIndexM = 5;
        public static int styleIndexN = 6;

        private StyleableIds()
        {

        }
    }

    /**
     * These fields are final, unlike the literal groups, so they cannot be reassigned; their
     * numbers are taken from R.drawable rather than written out.
     */
    public static final class DrawableIds
    {
        public static final int questionCategory = R.drawable.onboarding_question_category;
        public static final int subtitleKnowledgeAndReminder = R.drawable.onboarding_subtitle_knowledge_and_reminder;
        public static final int subtitleReferralAndTopics = R.drawable.onboarding_subtitle_referral_and_topics;
        public static final int subtitleDefault = R.drawable.onboarding_subtitle_default;

        private DrawableIds()
        {

        }
    }

    /**
     * Despite the group name, the first seven fields read from R.drawable and only the last six
     * from R.string, so each field must go to a call that expects its own kind of resource.
     */
    public static final class Strings
    {
        public static final int welcomeImage = R.drawable.onboarding_welcome_image;
        public static final int noAiImage = R.drawable.onboarding_no_ai_image;
        public static final int reviewImage = R.drawable.onboarding_review_image;
        public static final int topicRateChooserImage = R.drawable.onboarding_topic_rate_chooser_image;
        public static final int journeyPreparingImage = R.drawable.onboarding_journey_preparing_image;
        public static final int quizImage = R.drawable.onboarding_quiz_image;
        public static final int storyImage = R.drawable.onboarding_story_image;
        public static final int questionButton = R.string.questionButton;
        public static final int storyButton = R.string.storyButton;
        public static final int personalizeStartButton = R.string.personalizeStartButton;
        public static final int quizButton = R.string.quizButton;
        public static final int journeyPreparingButton = R.string.journeyPreparingButton;
        public static final int topicRateChooserButton = R.string.topicRateChooserButton;

        private Strings()
        {

        }
    }

    /**
     * Mixes three values from R.layout with eighteen from R.string, so a layout value here must be
     * used as a layout and never where text is expected.
     */
    public static final class ResourceGroupR
    {
        public static final int welcomeBackground = R.layout.onboarding_bg_welcome;
        public static final int journeyGrowthBackground = R.layout.onboarding_bg_journey_growth;
        public static final int defaultBackground = R.layout.onboarding_bg_default;
        public static final int noAiSummary = R.string.noAiSummary;
        public static final int reviewSummary = R.string.reviewSummary;
        public static final int journeyGrowthSummary = R.string.journeyGrowthSummary;
        public static final int quizSummary = R.string.quizSummary;
        public static final int welcomeTitle = R.string.welcomeTitle;
        public static final int noAiTitle = R.string.noAiTitle;
        public static final int reviewTitle = R.string.reviewTitle;
        public static final int welcomeAboardTitle = R.string.welcomeAboardTitle;
        public static final int personalizeStartTitle = R.string.personalizeStartTitle;
        public static final int journeyPreparingTitle = R.string.journeyPreparingTitle;
        public static final int journeyGrowthTitle = R.string.journeyGrowthTitle;
        public static final int howDidYouHearTitle = R.string.howDidYouHearTitle;
        public static final int howOldAreYouTitle = R.string.howOldAreYouTitle;
        public static final int rateKnowledgeTitle = R.string.rateKnowledgeTitle;
        public static final int topicRateChooserTitle = R.string.topicRateChooserTitle;
        public static final int topicInterestedTitle = R.string.topicInterestedTitle;
        public static final int reminderTitle = R.string.reminderTitle;
        public static final int improveKnowledgeTitle = R.string.improveKnowledgeTitle;

        private ResourceGroupR()
        {

        }
    }

}
