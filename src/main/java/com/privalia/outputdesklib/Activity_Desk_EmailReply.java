/*
 * Hosts the email-reply fragment and feeds it attachments chosen in other activities. onCreate
 * adds the fragment once under its tag and registers it as the back-key callback. onActivityResult
 * turns image-picker results (2000) into a list of DeskFile. It turns a single storage pick (502)
 * into one DeskFile whose Uri is resolved to a path. It then hands either result to the fragment's
 * refreshAttachement.
 */
package com.privalia.outputdesklib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privalia.outputdesklib.model.DeskFile;
import com.privalia.srimaxutility.AccessStorageApi;

import in.myinnos.awesomeimagepicker.models.Image;

import java.util.ArrayList;

public class Activity_Desk_EmailReply extends Activity_Desk_Parent {
    private Fragment_EmailReply fragment_emailReply=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.util_id_2);
        setContentView(frameLayout);

        FragmentManager fragmentManager=getSupportFragmentManager();
        // Reusing the tagged fragment after a restore keeps a second fragment from being added to
        // the container.
        fragment_emailReply=(Fragment_EmailReply) fragmentManager.findFragmentByTag("Desk_Fragment_EmailReply");
        if (fragment_emailReply==null){
            fragment_emailReply=new Fragment_EmailReply();
            FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.util_id_2,fragment_emailReply, "Desk_Fragment_EmailReply");

            fragmentTransaction.commit();
        }
        fragmentCallback =fragment_emailReply;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2000: images picked with the image picker
        if (requestCode == 2000 && resultCode == Activity.RESULT_OK){
            if (data!=null) {
                ArrayList<Image> images = data.getParcelableArrayListExtra("images");
                ArrayList<DeskFile> files = new ArrayList<>();
                // Each picked Image becomes one DeskFile built from its path, in the order the
                // picker returned them.
                for (Image image : images) {
                    files.add(new DeskFile(image.path));
                }
                fragment_emailReply.refreshAttachement(files);
            }
            return;
        }
        // 502: single file picked from storage
        if (requestCode == 502 && resultCode == Activity.RESULT_OK){
            if (data!=null && data.getData()!=null) {
                // AccessStorageApi.getPath converts the returned content Uri into the file path
                // that DeskFile is built from.
                fragment_emailReply.refreshAttachement(new DeskFile(AccessStorageApi.getPath(this, data.getData())));
            }
        }
    }
}
