package userinterface;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.Button;

import privalia.outputmessenger.R;

/**
 * The messenger's plain button (Ok, Send, Cancel bars): the shared button background with
 * dark, mixed-case text.
 */
public class OMButton extends Button {

    public OMButton(Context context) {
        super(context);
        setBackgroundResource(R.drawable.btn_default_holo_light);
        setTextColor(Color.BLACK);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setAllCaps(false);
    }
}
