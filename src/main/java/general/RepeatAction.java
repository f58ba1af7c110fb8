/*
 * Enumerates how a scheduled item repeats, pairs each choice with a short code string, and turns a
 * code number back into a choice or a choice into display text, optionally followed by a time.
 */
package general;

public enum RepeatAction {
    DoesNotRepeat(""), Daily("0"), WorkingDay("4"), Weekly("1"), Monthly("2"), Annually("3");
    private String repeatValue;

    /**
     * Maps a number to the constant whose code is that digit, so 4 gives WorkingDay, and any
     * number outside 0 to 4 gives DoesNotRepeat.
     */
    public static RepeatAction repeatActionFromInt(int index) {
        switch (index) {
            case 0:
                return Daily;
            case 4:
                return WorkingDay;
            case 1:
                return Weekly;
            case 2:
                return Monthly;
            case 3:
                return Annually;
            default:
                return DoesNotRepeat;

        }
    }

    RepeatAction(String repeatValue) {
        this.repeatValue = repeatValue;
    }

    public String getRepeatValue() {
        return repeatValue;
    }

    public String userReadableName() {
        switch (this) {
            case Daily:
                return "Daily";
            case WorkingDay:
                return "All Working Day";
            case Weekly:
                return "Weekly";
            case Monthly:
                return "Monthly";
            case Annually:
                return "Annually";
            case DoesNotRepeat:
            default:
                return "Does not repeat";
        }
    }

    /**
     * Daily and WorkingDay leave the time out, and every other choice appends it, so Weekly with
     * "10:00" gives "Weekly on 10:00".
     */
    public String userReadableName(String time) {
        switch (this) {
            case Daily:
            case WorkingDay:
                return userReadableName();
            default:
                return userReadableName() + " on " + time;

        }
    }
}
