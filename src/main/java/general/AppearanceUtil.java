/*
 * Builds rounded background drawables from a bubble style, one or more colors, a shadow kind, a
 * gradient direction and a padding preset. The public createDrawable overloads choose a builder by
 * shadow kind: no shadow, an embossed strip, or a blurred shadow for rounded or square styles.
 * Each builder draws the same rounded outline from the style's corner dimension, paints it with a
 * solid color or a gradient, and stacks the layers in a LayerDrawable with insets. Padding comes
 * from getPaddingRect and goes on the gradient on Android 10 and above, or on an extra transparent
 * top layer on older versions.
 */
package general;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import appearance.BubbleShadow;
import appearance.BubbleStyle;
import appearance.DrawablePadding;
import appearance.GradientType;

import com.privalia.outputobo.R;

public class AppearanceUtil {
    //<editor-fold defaultstate="collapsed" desc="Method To Create Drawable">

    /**
     * Method to Create Bubble Drawable
     *
     * @param context context
     * @param color   color array such that first place color for top and second place for buttom if pass only onw color then solid color is set
     * @param style   Type of buble Style {@link  appearance.BubbleStyle}
     * @return Drawable
     */
    public static Drawable createDrawable(Context context, @NonNull int[] color, BubbleStyle style, GradientType gradientType, @NonNull DrawablePadding drawablePadding) {
        // A one-color array returns a single ShapeDrawable that carries both the color and the
        // padding. Any other length takes the gradient path, which stacks a bare rounded shape
        // under the gradient. One layer must carry the padding because the LayerDrawable takes its
        // padding from its layers.
        int cornerValue = (int) context.getResources().getDimension(style.cornerValue());
        // RoundRectShape reads eight values, an x and a y radius for each corner going clockwise
        // from top-left, so every corner gets the same radius.
        float[] outerRadius = new float[]{
                cornerValue, cornerValue,
                cornerValue, cornerValue,
                cornerValue, cornerValue,
                cornerValue, cornerValue};

        Rect mPadding = getPaddingRect(context, style, drawablePadding);
        if (color.length == 1) {
            ShapeDrawable shapeDrawable = new ShapeDrawable();
            shapeDrawable.getPaint().setColor(color[0]);
            shapeDrawable.setPadding(mPadding);
            shapeDrawable.setShape(new RoundRectShape(outerRadius, null, null));
            return shapeDrawable;
        } else {

            ShapeDrawable shape = new ShapeDrawable();
            shape.setShape(new RoundRectShape(outerRadius, null, null));
            GradientDrawable gradient = createGradientDrawable(context, style, color, gradientType);

            Drawable[] drawList;
            // GradientDrawable.setPadding with four ints exists only from API 29, so older
            // versions put the padding on a transparent top layer with the same outline.
            if (Util.isAndroid10AndAbove()) {
                setUpGradientPadding(gradient, mPadding);
                drawList = new Drawable[]{shape, gradient, };
            } else {
                ShapeDrawable top = new ShapeDrawable();
                top.getPaint().setColor(android.graphics.Color.TRANSPARENT);
                top.setShape(new RoundRectShape(outerRadius, null, null));
                top.setPadding(mPadding);
                drawList = new Drawable[]{shape, gradient, top};
            }
            return new LayerDrawable(drawList);
        }
    }


    /**
     * Same dispatch as the overload below, with DrawablePadding.None, which getPaddingRect maps to
     * the style's own horizontal and vertical padding. The checks run in order: a default shadow
     * comes first, then the two embossed kinds, then rounded styles.
     */
    public static Drawable createDrawable(Context context, int[] color, BubbleStyle style, BubbleShadow shadow, GradientType gradientType) {
        if (shadow.isDefault()) {
            return createDrawable(context, color, style, gradientType, DrawablePadding.None);
        } else if (shadow == BubbleShadow.BottomEmbossed || shadow == BubbleShadow.TopEmbossed) {
            return createDrawableWithEmbossed(context, color, style, shadow, gradientType, DrawablePadding.None);
        } else if (style.isRoundedCorner()) {
            return createRoundedDrawableWithShadow(context, color, style, shadow, gradientType, DrawablePadding.None);
        } else {
            return createDrawableWithShadow(context, color, style, shadow, gradientType, DrawablePadding.None);
        }
    }


    /**
     * The builder is chosen by shadow first and by corner style only after that, so an embossed
     * shadow on a rounded style still goes to the embossed builder.
     */
    public static Drawable createDrawable(Context context, int[] color, BubbleStyle style, BubbleShadow shadow, GradientType gradientType, @NonNull DrawablePadding drawablePadding) {
        if (shadow.isDefault()) {
            return createDrawable(context, color, style, gradientType, drawablePadding);
        } else if (shadow == BubbleShadow.BottomEmbossed || shadow == BubbleShadow.TopEmbossed) {
            return createDrawableWithEmbossed(context, color, style, shadow, gradientType, drawablePadding);
        } else if (style.isRoundedCorner()) {
            return createRoundedDrawableWithShadow(context, color, style, shadow, gradientType, drawablePadding);
        } else {
            return createDrawableWithShadow(context, color, style, shadow, gradientType, drawablePadding);
        }
    }


    /**
     * Draws a blurred shadow under the body with Paint.setShadowLayer and insets every layer so
     * the blur has room inside the bounds. The blur radius is cornerValue divided by shaddowValue,
     * so a 12 px corner with the default 3 gives a 4 px blur.
     */
    private static Drawable createDrawableWithShadow(Context context, int[] color, BubbleStyle style,
                                                     BubbleShadow shadow, GradientType gradientType,
                                                     @NonNull DrawablePadding drawablePadding) {
        Resources resources = context.getResources();
        int cornerValue = (int) resources.getDimension(style.cornerValue());
        int shadowMargin = (int) resources.getDimension(R.dimen.value_util_2);
        int shadowColor = ContextCompat.getColor(context, shadow.shadowColor());

        Rect mPadding = getPaddingRect(context, style, drawablePadding);

        float[] shadowOuterRadius = new float[]{
                cornerValue, cornerValue,
                cornerValue, cornerValue,
                cornerValue, cornerValue,
                cornerValue, cornerValue};

        float shaddowValue = 3;
        int dy = 0;
        int multipul = 1;
        // Full spreads the shadow evenly: no vertical offset, a blur equal to the corner value,
        // and side insets tripled. For Rectangle the corner value is replaced with value_util_2
        // here, after shadowOuterRadius was built, so it changes only the blur and not the
        // outline.
        if (shadow == BubbleShadow.Full) {
            dy = 0;
            shaddowValue = 1;
            multipul = 3;
            cornerValue = BubbleStyle.Rectangle == style ? (int) resources.getDimension(R.dimen.value_util_2) : cornerValue;
        } else {
            // Top and Bottom move the shadow up or down by a third of shadowMargin using integer
            // division; a 6 px margin gives a dy of -2 or 2. Any other shadow keeps dy at 0.
            switch (shadow) {
                case Top:
                    dy = (shadowMargin * -1) / 3;
                    break;
                case Bottom:
                    dy = (shadowMargin / 3);
                    break;
            }
        }

        ShapeDrawable shadowLayer = new ShapeDrawable();
        // shaddowValue is a float, so the blur radius keeps its fractional part.
        shadowLayer.getPaint().setShadowLayer((cornerValue / shaddowValue), 0, dy, shadowColor);
        shadowLayer.setShape(new RoundRectShape(shadowOuterRadius, null, null));
        // With one color the shadow layer itself is painted in that color, so the body and its
        // shadow come from a single shape.
        if (color.length == 1) {
            shadowLayer.setPadding(mPadding);
            shadowLayer.getPaint().setColor(color[0]);
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{shadowLayer});
            // Insets are left, top, right, bottom: the margin on each side (three times the margin
            // for Full) and twice the margin at top and bottom. A 6 px margin gives 6, 12, 6, 12,
            // or 18, 12, 18, 12 for Full.
            layerDrawable.setLayerInset(0, multipul * shadowMargin, shadowMargin * 2, multipul * shadowMargin, shadowMargin * 2);
            return layerDrawable;
        } else {
            GradientDrawable backGround = createGradientDrawable(context, style, color, gradientType);

            LayerDrawable layerDrawable;
            if (Util.isAndroid10AndAbove()) {
                setUpGradientPadding(backGround, mPadding);
                layerDrawable = new LayerDrawable(new Drawable[]{shadowLayer, backGround});

            } else {
                ShapeDrawable top = createTransparentDrawable(context, style);
                top.setPadding(mPadding);
                layerDrawable = new LayerDrawable(new Drawable[]{shadowLayer, backGround, top});
                layerDrawable.setLayerInset(2, multipul * shadowMargin, shadowMargin * 2, multipul * shadowMargin, shadowMargin * 2);
            }

            // Layers 0 and 1, plus layer 2 below Android 10, get the same inset, so the shadow,
            // gradient and padding layers share one rectangle.
            layerDrawable.setLayerInset(0, multipul * shadowMargin, shadowMargin * 2, multipul * shadowMargin, shadowMargin * 2);
            layerDrawable.setLayerInset(1, multipul * shadowMargin, shadowMargin * 2, multipul * shadowMargin, shadowMargin * 2);
            return layerDrawable;

        }
    }

    /**
     * Works like createDrawableWithShadow but for rounded styles: the blur is the corner value
     * divided by 8, and Full keeps the style's own corner value. A 16 px corner gives a 2 px blur.
     */
    private static Drawable createRoundedDrawableWithShadow(Context context, int[] color, BubbleStyle style,
                                                            BubbleShadow shadow, GradientType gradientType,
                                                            @NonNull DrawablePadding drawablePadding) {

        Resources resources = context.getResources();
        int cornerValue = (int) resources.getDimension(style.cornerValue());
        int shadowMargin = (int) resources.getDimension(R.dimen.value_util_2);
        int shadowColor = ContextCompat.getColor(context, shadow.shadowColor());

        Rect mPadding = getPaddingRect(context, style, drawablePadding);

        float[] shadowOuterRadius = new float[]{
                cornerValue, cornerValue,
                cornerValue, cornerValue,
                cornerValue, cornerValue,
                cornerValue, cornerValue};

        float shaddowValue = (float) 8.0;
        int dy = 0;
        int multipul = 1;
        // Full only removes the vertical offset and triples the side insets; the blur divisor
        // stays 8.
        if (shadow == BubbleShadow.Full) {
            dy = 0;
            multipul = 3;
        } else {
            switch (shadow) {
                case Top:
                    dy = (shadowMargin * -1) / 3;
                    break;
                case Bottom:
                    dy = (shadowMargin / 3);
                    break;
            }
        }

        ShapeDrawable shadowLayer = new ShapeDrawable();
        shadowLayer.getPaint().setShadowLayer((cornerValue / shaddowValue), 0, dy, shadowColor);
        shadowLayer.setShape(new RoundRectShape(shadowOuterRadius, null, null));
        if (color.length == 1) {
            shadowLayer.setPadding(mPadding);
            shadowLayer.getPaint().setColor(color[0]);
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{shadowLayer});
            layerDrawable.setLayerInset(0, multipul * shadowMargin, shadowMargin * 2, multipul * shadowMargin, shadowMargin * 2);
            return layerDrawable;
        } else {
            GradientDrawable backGround = createGradientDrawable(context, style, color, gradientType);

            LayerDrawable layerDrawable;
            if (Util.isAndroid10AndAbove()) {
                setUpGradientPadding(backGround, mPadding);
                layerDrawable = new LayerDrawable(new Drawable[]{shadowLayer, backGround});

            } else {
                ShapeDrawable top = createTransparentDrawable(context, style);
                top.setPadding(mPadding);
                layerDrawable = new LayerDrawable(new Drawable[]{shadowLayer, backGround, top});
                layerDrawable.setLayerInset(2, multipul * shadowMargin, shadowMargin * 2, multipul * shadowMargin, shadowMargin * 2);
            }

            layerDrawable.setLayerInset(0, multipul * shadowMargin, shadowMargin * 2, multipul * shadowMargin, shadowMargin * 2);
            layerDrawable.setLayerInset(1, multipul * shadowMargin, shadowMargin * 2, multipul * shadowMargin, shadowMargin * 2);
            return layerDrawable;

        }

    }

    /**
     * Makes a raised edge without blur. A solid layer in the shadow color sits under the body, and
     * setEmbossed moves the body in by a raw 10 px from the top or the bottom, so a 10 px strip of
     * shadow color shows at that edge.
     */
    private static Drawable createDrawableWithEmbossed(Context context, int[] color, BubbleStyle style,
                                                       BubbleShadow shadow, GradientType gradientType,
                                                       @NonNull DrawablePadding drawablePadding) {
        int cornerValue = (int) context.getResources().getDimension(style.cornerValue());

        float[] shadowOuterRadius = new float[]{
                cornerValue, cornerValue,
                cornerValue, cornerValue,
                cornerValue, cornerValue,
                cornerValue, cornerValue};

        Rect mPadding = getPaddingRect(context, style, drawablePadding);


        ShapeDrawable shadowLayer = new ShapeDrawable();
        shadowLayer.getPaint().setColor(ContextCompat.getColor(context, shadow.shadowColor()));
        shadowLayer.getPaint().setAntiAlias(true);
        shadowLayer.setShape(new RoundRectShape(shadowOuterRadius, null, null));

        LayerDrawable layerDrawable;
        if (color.length == 1) {
            ShapeDrawable backGround = new ShapeDrawable();
            backGround.setPadding(mPadding);
            backGround.setShape(new RoundRectShape(shadowOuterRadius, null, null));
            backGround.getPaint().setColor(color[0]);
            shadowLayer.getPaint().setAntiAlias(true);
            layerDrawable = new LayerDrawable(new Drawable[]{shadowLayer, backGround});
        } else {
            GradientDrawable backGround = createGradientDrawable(context, style, color, gradientType);
            if (Util.isAndroid10AndAbove()) {
                setUpGradientPadding(backGround, mPadding);
                layerDrawable = new LayerDrawable(new Drawable[]{shadowLayer, backGround});
            } else {

                ShapeDrawable top = createTransparentDrawable(context, style);
                top.setPadding(mPadding);
                layerDrawable = new LayerDrawable(new Drawable[]{shadowLayer, backGround, top});
                // The transparent padding layer gets the same inset as the body so that their
                // outlines match.
                setEmbossed(shadow, layerDrawable, 2, 10);
            }

        }
        // Layer 1 is the body in both branches, so it is always the layer inset here.
        setEmbossed(shadow, layerDrawable, 1, 10);
        return layerDrawable;
    }

    /**
     * Insets only one edge of the given layer. Shadows other than the two embossed kinds leave the
     * layer unchanged.
     */
    private static void setEmbossed(BubbleShadow shadow, LayerDrawable layerDrawable, int layerIndex, int margin) {
        switch (shadow) {
            case TopEmbossed:
                layerDrawable.setLayerInset(layerIndex, 0, margin, 0, 0);
                break;
            case BottomEmbossed:
                layerDrawable.setLayerInset(layerIndex, 0, 0, 0, margin);
                break;
        }

    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Method Below Are For Base Drawable">

    private static ShapeDrawable createTransparentDrawable(Context context, BubbleStyle style) {
        // Builds an invisible rounded layer with the style's default padding. Every caller shown
        // here replaces that padding with setPadding right afterwards, so only the outline matters
        // in those places.
        Resources resources = context.getResources();
        int cornerValue = (int) resources.getDimension(style.cornerValue());
        int vP = (int) resources.getDimension(style.verticalPadding());
        int hp = (int) resources.getDimension(style.horizontalPadding());

        float[] outerRadius = new float[]{
                cornerValue, cornerValue,
                cornerValue, cornerValue,
                cornerValue, cornerValue,
                cornerValue, cornerValue};
        ShapeDrawable top = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
        top.setPadding(new Rect(hp, vP, hp, vP));
        top.getPaint().setColor(android.graphics.Color.TRANSPARENT);
        return top;
    }

    /**
     * The gradient runs through the color array in the direction given by GradientType and uses
     * the style's corner radius, so it matches the outline of the other layers. Callers reach it
     * only when the array doesn't hold exactly one color.
     */
    @NonNull
    private static GradientDrawable createGradientDrawable(Context context, BubbleStyle style, int[] color, GradientType gradient) {
        GradientDrawable backGround = new GradientDrawable(gradient.getOrientation(), color);
        int colorCornerValue = (int) context.getResources().getDimension(style.cornerValue());
        backGround.setCornerRadius(colorCornerValue);
        return backGround;
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Method to create CircleDrawable">
    public static Drawable createCircleDrawable(int color) {
        // An oval fills the view's bounds, so the result is a circle only when the view is square.
        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setColor(color);
        shapeDrawable.setShape(GradientDrawable.OVAL);
        return shapeDrawable;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Method to create Padding">
    private static void setUpGradientPadding(GradientDrawable gradient, Rect mPadding) {
        // Called only after Util.isAndroid10AndAbove() returns true, because this four-int
        // setPadding overload exists only from API 29.
        gradient.setPadding(mPadding.left, mPadding.top, mPadding.right, mPadding.bottom);
    }

    /**
     * Turns a padding preset into a Rect of left, top, right and bottom pixels.
     * Resources.getDimension returns a float that the casts truncate, so 7.5 px becomes 7. Any
     * preset not listed, DrawablePadding.None included, gets the style's horizontal padding on
     * both sides and its vertical padding at top and bottom.
     */
    private static Rect getPaddingRect(Context context, BubbleStyle style, DrawablePadding drawablePadding) {

        Resources resources = context.getResources();
        int vP = (int) resources.getDimension(style.verticalPadding());
        int hp = (int) resources.getDimension(style.horizontalPadding());
        switch (drawablePadding) {
            // Type1 pads only the bottom and Type2 only the top and bottom. Type3 and Type4 add
            // fixed side padding from value_util_6 or value_util_2.
            case Type1:
                return new Rect(0, 0, 0, vP);
            case Type2:
                return new Rect(0, vP, 0, vP);
            case Type3: {
                int p = (int) resources.getDimension(R.dimen.value_util_6);
                return new Rect(p, vP, p, vP);
            }
            case Type4: {
                int p = (int) resources.getDimension(R.dimen.value_util_2);
                return new Rect(p, vP, p, vP);
            }
            // Type5 to Type7 use value_util_3 for the top and keep the style's vertical padding at
            // the bottom; they differ only in side padding.
            case Type5: {
                int p1 = (int) resources.getDimension(R.dimen.value_util_6_5);
                int p2 = (int) resources.getDimension(R.dimen.value_util_3);
                return new Rect(p1, p2, p1, vP);
            }
            case Type6: {
                int p1 = (int) resources.getDimension(R.dimen.value_util_2);
                int p2 = (int) resources.getDimension(R.dimen.value_util_3);
                return new Rect(p1, p2, p1, vP);
            }
            case Type7: {
                int p1 = (int) resources.getDimension(R.dimen.value_util_3);
                return new Rect(0, p1, 0, vP);
            }
            default:
                return new Rect(hp, vP, hp, vP);
        }
    }
    //</editor-fold>
}
