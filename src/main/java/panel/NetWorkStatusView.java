package panel;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The strip under the title bar that tells the connection state ("No Network", "Connecting...").
 * The screens hide it while connected.
 */
public class NetWorkStatusView extends TextView {

    public NetWorkStatusView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        setSingleLine(true);
        setBackgroundColor(Color.parseColor("#ff616161"));
    }

    public void setNetworkInfo(String info) {
        setText(info);
    }
}
