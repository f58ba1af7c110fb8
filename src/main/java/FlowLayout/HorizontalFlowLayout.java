/*
 * Lays children out left to right and wraps them onto a new row when the next child would pass the
 * right padding, like words in a paragraph. onMeasure runs this wrapping pass to find the total
 * height, and onLayout repeats the same pass against the assigned width to place each child. The
 * two loops must stay in step, or children will be placed outside the measured area. Children
 * marked GONE take no space, and margins count only when a child's params are MarginLayoutParams.
 */
package FlowLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class HorizontalFlowLayout extends RelativeLayout
{
    public HorizontalFlowLayout(Context context)
    {
        super(context);
    }

    public HorizontalFlowLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HorizontalFlowLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The super call measures every child first, which fills in the getMeasuredWidth and
        // getMeasuredHeight values read below. The size it sets for this view is replaced at the
        // end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //Adjust Width and Height
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int currentposition_x = getPaddingLeft();
        int currentposition_y = getPaddingTop();
        // Height of the tallest child on the row being filled, margins included. It is added to
        // the y position when the row ends.
        int currentmax_height_line = 0;
        for(int i =0; i < getChildCount(); i++)
        {
            View v = getChildAt(i);
            if(v.getVisibility() == View.GONE)
            {
                continue;
            }

            int v_width = v.getMeasuredWidth();
            int v_height = v.getMeasuredHeight();
            int v_leftmargin = 0;
            int v_rightmargin = 0;
            int v_topmargin = 0;
            int v_bottommargin = 0;

            if(v.getLayoutParams() == null || !(v.getLayoutParams() instanceof MarginLayoutParams))
            {
                //Def Margin
            }
            else
            {
                MarginLayoutParams layoutParams = (MarginLayoutParams) v.getLayoutParams();

                v_leftmargin =  layoutParams.leftMargin;
                v_rightmargin = layoutParams.rightMargin;
                v_topmargin =   layoutParams.topMargin;
                v_bottommargin = layoutParams.bottomMargin;
            }

            // A child wraps when it, its margins and the right padding would exceed the width.
            // Example: width 300, padding 10, x at 200, a child 80 wide with margins of 5 gives
            // 200+5+80+5+10=300, which is not over, so it stays on the row.
            if(currentposition_x + v_leftmargin + v_width + v_rightmargin + getPaddingRight() > width)
            {
                //New Line
                currentposition_x = getPaddingLeft();
                currentposition_y += currentmax_height_line;

                // The new row starts from this child's full height rather than a max, because
                // nothing else is on it yet.
                currentmax_height_line = v_topmargin + v_height + v_bottommargin;
            }
            else
            {
                currentmax_height_line = Math.max(currentmax_height_line, v_topmargin + v_height + v_bottommargin);
            }

            //Move X
            currentposition_x += v_leftmargin + v_width + v_rightmargin;
        }

        //Count for Last Child
        currentposition_y += currentmax_height_line + getPaddingBottom();


        // By this point currentposition_y holds the content height, including the last row and the
        // bottom padding. UNSPECIFIED takes that height outright, AT_MOST caps it at the offered
        // size, and EXACTLY keeps the offered size.
        int oldmode = MeasureSpec.getMode(heightMeasureSpec);
        int newheight = MeasureSpec.getSize(heightMeasureSpec);
        if (oldmode == MeasureSpec.UNSPECIFIED)
        {
            newheight = currentposition_y;
        }
        else if(oldmode == MeasureSpec.AT_MOST)
        {
            if(currentposition_y < newheight)
                newheight = currentposition_y;
        }

        // Width is the offered size in every mode, so the layout fills whatever width it is given.
        setMeasuredDimension(width, newheight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int currentposition_x = getPaddingLeft();
        int currentposition_y = getPaddingTop() ;
        int currentmax_height_line = 0;
        for(int i = 0; i < getChildCount(); i++)
        {
            View v = getChildAt(i);
            if(v.getVisibility() == View.GONE)
            {
                continue;
            }

            int v_width = v.getMeasuredWidth();
            int v_height = v.getMeasuredHeight();
            int v_leftmargin = 0;
            int v_rightmargin = 0;
            int v_topmargin = 0;
            int v_bottommargin = 0;

            if(v.getLayoutParams() == null || !(v.getLayoutParams() instanceof MarginLayoutParams))
            {
                //Def Margin
            }
            else
            {
                MarginLayoutParams layoutParams = (MarginLayoutParams) v.getLayoutParams();

                v_leftmargin =  layoutParams.leftMargin;
                v_rightmargin = layoutParams.rightMargin;
                v_topmargin =   layoutParams.topMargin;
                v_bottommargin = layoutParams.bottomMargin;
            }

            // Same wrap test as in onMeasure, but against r - l, the width the parent actually
            // assigned.
            if(currentposition_x + v_leftmargin + v_width + v_rightmargin + getPaddingRight() > r - l)
            {
                //New Line
                currentposition_x = getPaddingLeft();
                currentposition_y += currentmax_height_line;

                currentmax_height_line = v_height + v_topmargin + v_bottommargin;
            }
            else
            {
                currentmax_height_line = Math.max(currentmax_height_line, v_topmargin + v_height + v_bottommargin);
            }

            // Positions are relative to this view, so l and t are not added. Each child gets
            // exactly its measured size and is top-aligned within its row.
            int v_l = currentposition_x + v_leftmargin;
            int v_t = currentposition_y + v_topmargin;
            int v_r = v_l + v_width;
            int v_b = v_t + v_height;
            v.layout(v_l, v_t, v_r, v_b);

            //Move X
            currentposition_x += v_leftmargin + v_width + v_rightmargin;
        }
    }
}
