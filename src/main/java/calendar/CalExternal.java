package calendar;

/**
 * An external calendar shown in the calendar settings: its name, whether it is shown, and its
 * colour ("#rrggbb", "" for the default tint).
 */
public class CalExternal {
    public String name = "";
    public boolean isActive = false;
    public String color = "";
}
