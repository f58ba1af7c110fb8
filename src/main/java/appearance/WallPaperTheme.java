/*
 * Light and Dark wallpaper themes, each with a display label and the checks that select the
 * matching version field.
 */
package appearance;

public enum WallPaperTheme {
    Light("Light"),
    Dark("Dark");

    private String userReadableTxt = null;

    WallPaperTheme(String userReadableTxt) {
        this.userReadableTxt = userReadableTxt;
    }

    /**
     * Index follows declaration order: 0 gives Light and 1 gives Dark.
     */
    public static WallPaperTheme fromInt(int i) {
        return WallPaperTheme.values()[i];
    }

    public String getUserReadableTxt() {
        return this.userReadableTxt;
    }

    public boolean isLight() {
        return this == Light;
    }

    public boolean isDark() {
        return this == Dark;
    }
}
