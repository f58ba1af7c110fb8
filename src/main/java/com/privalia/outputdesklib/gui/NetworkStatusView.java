package com.privalia.outputdesklib.gui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.privalia.outputdesklib.DeskLogin;

import panel.NetWorkStatusView;

/**
 * The messenger's connection status strip, coloured by the desk's sign-in state: amber while
 * connecting or loading, red on a failure, green once connected.
 */
public class NetworkStatusView extends NetWorkStatusView {

    public NetworkStatusView(Activity activity) {
        super(activity);
    }

    public void changeColorForState(DeskLogin.Status status) {
        if (status == null)
            return;
        switch (status) {
            case Connection_Failed:
            case Authentication_Failed:
            case InvalidCode:
            case No_Network:
                setBackgroundColor(Color.parseColor("#ffd32f2f"));
                break;
            case Authentication_Successful:
            case TicketsLoaded:
            case Done:
                setBackgroundColor(Color.parseColor("#ff388e3c"));
                break;
            default:
                setBackgroundColor(Color.parseColor("#ffffa000"));
                break;
        }
    }

    public void changeVisibility(int visibility) {
        setVisibility(visibility);
    }

    public void forceHide() {
        setVisibility(View.GONE);
    }
}
