/*
 * Hosts a canned-response fragment in a single FrameLayout and is opened for a result, so the
 * caller receives the pick in its own onActivityResult under request code 506. The hosted fragment
 * also becomes the parent's fragmentCallback, which lets it decide how back-key presses are
 * handled.
 */
package com.privalia.outputdesklib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class Activity_Desk_CannedResponse extends Activity_Desk_Parent {
    private FrameLayout frameLayout = null;

    private Fragment_Desk_CannedResponse fragment_desk_cannedResponse=null;

    /**
     * The context must be an Activity, because the cast throws ClassCastException for any other
     * Context.
     */
    public static void startCannedResponce(Context ctx){
        Intent intent =new Intent(ctx, Activity_Desk_CannedResponse.class);
        // 506: canned response request code handled by the caller's onActivityResult
        ((Activity)ctx).startActivityForResult(intent, 506);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.util_id_2);
        setContentView(frameLayout);
        FragmentManager fragmentManager=getSupportFragmentManager();
        // Looking the fragment up by tag first reuses the one the FragmentManager restored after a
        // configuration change, so a second copy is not stacked in the same container.
        fragment_desk_cannedResponse=(Fragment_Desk_CannedResponse)fragmentManager.findFragmentByTag("Desk_Fragment_CannedResponse");
        if (fragment_desk_cannedResponse==null){
            fragment_desk_cannedResponse=new Fragment_Desk_CannedResponse();
            FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.util_id_2,fragment_desk_cannedResponse, "Desk_Fragment_CannedResponse");
            fragmentTransaction.commit();
        }
        // This is assigned on every create, including restored ones, so the parent's back handling
        // always reaches the fragment that is actually shown.
        fragmentCallback = fragment_desk_cannedResponse;
    }
}
