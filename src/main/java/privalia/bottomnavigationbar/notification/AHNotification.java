package privalia.bottomnavigationbar.notification;

/**
 * A badge on a bottom bar tab. An empty notification (no text) removes the badge; a text of one
 * space shows a dot without a number.
 */
public class AHNotification {

    private String text = null;
    private int backgroundColor = 0xffff0000;
    private int textColor = 0xffffffff;

    public boolean isEmpty() {
        return text == null || text.isEmpty();
    }

    public String getText() {
        return text;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public static class Builder {
        private final AHNotification notification = new AHNotification();

        public Builder setText(String text) {
            notification.text = text;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            notification.backgroundColor = color;
            return this;
        }

        public Builder setTextColor(int color) {
            notification.textColor = color;
            return this;
        }

        public AHNotification build() {
            return notification;
        }
    }
}
