/*
 * Main desk screen: it hosts the desk fragment, makes it the back-key callback, and asks for the
 * app's permissions on each create. While this screen is in the foreground it marks the OutputDesk
 * singleton as open, setting the flag in onResume and clearing it in onPause. It overrides the
 * ActivityCallback methods so that deskOpen launches the given intent and deskClose does nothing.
 */
package com.privalia.outputdesklib;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import permission.AppPermission;

public class Activity_OutputDesk extends Activity_Desk_Parent {
    private FrameLayout frameLayout=null;
    private Fragment_OutputDesk fragment_outputDesk =null;

    private OutputDesk outputDesk=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because onResume and onPause use it, and onCreate always runs before
        // either of them.
        this.outputDesk = OutputDesk.getInstance();
        frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.util_id_2);
        setContentView(frameLayout);
        FragmentManager fragmentManager=getSupportFragmentManager();
        fragment_outputDesk =(Fragment_OutputDesk)fragmentManager.findFragmentByTag("Desk_Fragment_OutputDesk");
        if (fragment_outputDesk ==null){
            fragment_outputDesk =new Fragment_OutputDesk();
            FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.util_id_2, fragment_outputDesk, "Desk_Fragment_OutputDesk");
            fragmentTransaction.commit();
        }

        fragmentCallback = fragment_outputDesk;

        AppPermission.checkAllPermission(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        outputDesk.setApplicationOpen(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        outputDesk.setApplicationOpen(false);
    }

    /**
     * Unlike the parent, this actually starts the requested activity.
     */
    public void deskOpen(Intent intent) {
        startActivity(intent);
    }

    /**
     * Left empty so that a close request from the fragment does not finish this screen, unlike the
     * parent's finish().
     */
    public void deskClose() {

    }
}
