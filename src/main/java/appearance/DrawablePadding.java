/*
 * Padding variants that ChatTheme chooses from the bubble shadow for file bubbles and passes to
 * AppearanceUtil.createDrawable.
 */
package appearance;

public enum DrawablePadding {
    None,
    Type1,
    Type2,
    Type3,
    Type4,
    Type5,
    Type6,
    Type7
}
