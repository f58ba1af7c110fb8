/*
 * Hosts the settings fragment and stores the ringtone chosen for ticket-message notifications. The
 * fragment is added once under its tag and is not set as fragmentCallback, so the back key gets
 * default handling. Ringtone picker results come back under request code 508, and a non-null
 * picked Uri is saved through OutputDeskNotification.
 */
package com.privalia.outputdesklib;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privalia.outputdesklib.desknotification.OutputDeskNotification;

public class Activity_Desk_Settings extends Activity_Desk_Parent {
    private FrameLayout frameLayout=null;
    private Fragment_Desk_Settings fragment_desk_settings=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.util_id_2);
        setContentView(frameLayout);
        FragmentManager fragmentManager=getSupportFragmentManager();
        fragment_desk_settings=(Fragment_Desk_Settings)fragmentManager.findFragmentByTag("Desk_Settings");
        // Reusing the tagged fragment after a restore avoids adding a duplicate settings fragment.
        if (fragment_desk_settings==null){
            fragment_desk_settings=new Fragment_Desk_Settings();
            FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.util_id_2,fragment_desk_settings, "Desk_Settings");
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 508: notification ringtone picked
        if (requestCode == 508 && resultCode == RESULT_OK){
            // The picker returns a null Uri when the silent choice is picked, and in that case
            // nothing is saved.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri!=null){
                OutputDeskNotification notification = OutputDeskNotification.getInstance();
                notification.saveTicketMessageNotificationUri(uri);
            }
        }
    }
}
