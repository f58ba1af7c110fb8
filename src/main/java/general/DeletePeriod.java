/*
 * Fixed deletion periods, each with a day count (0 for Disable) and a display label.
 */
package general;

public enum DeletePeriod {
    Disable(0, "Disabled"),
    Before20Days(20, "Before 20 days"),
    Before1Month(30, "Before 1 month"),
    Before2Months(60, "Before 2 months");

    private int days;
    private String readableTxt;

    DeletePeriod(int days, String readableTxt){
        this.days = days;
        this.readableTxt = readableTxt;
    }

    public int getDays() {
        return days;
    }

    public String getReadableTxt() {
        return readableTxt;
    }

    /**
     * Labels are listed in declaration order, so a position in this array maps back to its period
     * through fromIndex.
     */
    public static CharSequence[] getAllPeriods(){
        return new CharSequence[]{Disable.readableTxt, Before20Days.readableTxt, Before1Month.readableTxt, Before2Months.readableTxt};
    }

    /**
     * Looks the period up by ordinal; an index outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static DeletePeriod fromIndex(int index){
        return DeletePeriod.values()[index];
    }

}
