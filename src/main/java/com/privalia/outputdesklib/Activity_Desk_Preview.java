/*
 * Hosts the preview fragment for files picked on the ticket detail screen. On first creation it
 * copies the intent's file-path list and ticket code into the fragment's arguments, so the
 * fragment reads them from its own Bundle. After a restore the tagged fragment is reused with the
 * arguments it already holds. It extends BaseActivity directly, so it has no back-key callback.
 */
package com.privalia.outputdesklib;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privalia.srimaxutility.BaseActivity;

public class Activity_Desk_Preview extends BaseActivity{
    private Fragment_Desk_Preview fragment_desk_preview=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.util_id_2);
        setContentView(frameLayout);

        FragmentManager fragmentManager=getSupportFragmentManager();
        fragment_desk_preview=(Fragment_Desk_Preview)fragmentManager.findFragmentByTag("Desk_Preview");
        if (fragment_desk_preview==null){
            // forward the selected files and ticket code to the preview fragment
            fragment_desk_preview = new Fragment_Desk_Preview();
            Intent input = getIntent();
            Bundle bundle = new Bundle();
            // The extra keys are reused unchanged as argument keys, so the fragment must read
            // exactly these strings; a missing extra is stored as null.
            bundle.putStringArrayList("com.privalia.outputdesklib.files", input.getStringArrayListExtra("com.privalia.outputdesklib.files"));
            bundle.putString("com.privalia.outputlib.ticketCcode",input.getStringExtra("com.privalia.outputlib.ticketCcode"));
            fragment_desk_preview.setArguments(bundle);

            FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.util_id_2,fragment_desk_preview,"Desk_Preview");
            fragmentTransaction.commit();
        }
    }
}
