package util;

import com.privalia.outputwall.R;

/**
 * One award of an award post: the code sent as the post content and the picture shown for it.
 */
public class Award {

    private final String code;
    private final int drawable;

    private Award(String code, int drawable) {
        this.code = code;
        this.drawable = drawable;
    }

    public static Award awardAward() {
        return new Award("award", R.drawable.icon_post_award_award);
    }

    public static Award awardCake() {
        return new Award("cake", R.drawable.icon_post_award_cake);
    }

    public static Award awardCrown() {
        return new Award("crown", R.drawable.icon_post_award_crown);
    }

    public static Award awardDiamond() {
        return new Award("diamond", R.drawable.icon_post_award_diamond);
    }

    public static Award awardGift() {
        return new Award("gift", R.drawable.icon_post_award_gift);
    }

    public static Award awardGraduation() {
        return new Award("graduation", R.drawable.icon_post_award_graduation);
    }

    public static Award heartAward() {
        return new Award("heart", R.drawable.icon_post_award_heart);
    }

    public static Award awardIdea() {
        return new Award("idea", R.drawable.icon_post_award_idea);
    }

    public static Award awardMedal() {
        return new Award("medal", R.drawable.icon_post_award_medal);
    }

    public static Award awardStar() {
        return new Award("star", R.drawable.icon_post_award_star);
    }

    /**
     * The award of a code as sent in an award post; an unknown code gives the crown, the award a
     * new post starts with.
     */
    public static Award fromString(String code) {
        Award[] all = {awardAward(), awardCake(), awardCrown(), awardDiamond(), awardGift(),
                awardGraduation(), heartAward(), awardIdea(), awardMedal(), awardStar()};
        for (Award award : all) {
            if (award.code.equalsIgnoreCase(code == null ? "" : code.trim())) {
                return award;
            }
        }
        return awardCrown();
    }

    public String awardString() {
        return code;
    }

    public int getAwardDrawable() {
        return drawable;
    }
}
