package general;

/**
 * What a reminder does when it fires. The ordinal is stored with the reminder; the action spinner
 * of FragmentReminder lists every constant after RemindMe, in this order.
 */
public enum ReminderAction {
    RemindMe, RemindUser, RunApplication, OpenWebSite, LogOffComputer, ShutdownComputer, RebootComputer;

    public String userReadableName() {
        switch (this) {
            case RemindUser:
                return "Remind User";
            case RunApplication:
                return "Run Application";
            case OpenWebSite:
                return "Open Website";
            case LogOffComputer:
                return "Log Off Computer";
            case ShutdownComputer:
                return "Shutdown Computer";
            case RebootComputer:
                return "Reboot Computer";
            case RemindMe:
            default:
                return "Remind Me";
        }
    }
}
