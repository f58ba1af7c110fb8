/*
 * Ticket detail screen: it hosts the detail fragment and routes every file, image and
 * canned-response pick back into it. Results 505 and 502 go straight into the email reply
 * attachments. Results 503 and 504 collect paths and open Activity_Desk_Preview for result 507;
 * its confirmed list becomes DeskFile objects passed to sendAttachment. Result 506 passes the
 * picked canned-response id. Storage picks are resolved to paths and checked by isValidPath, which
 * shows a toast and drops null or missing paths. Like the main screen, it marks OutputDesk open
 * between onResume and onPause.
 */
package com.privalia.outputdesklib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privalia.outputdesklib.model.DeskFile;
import com.privalia.srimaxutility.AccessStorageApi;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.BaseActivity;

import in.myinnos.awesomeimagepicker.models.Image;

import java.io.File;
import java.util.ArrayList;

public class Activity_TicketDetail extends Activity_Desk_Parent implements BaseActivity.OnApplyKeyboardInsetsListener {
    private FrameLayout frameLayout=null;
    private Fragment_Detail fragment_detail =null;
    private Resources resources=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources =getResources();
        frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.util_id_2);
        setOnApplyKeyboardInsetsListener(this);
        setContentView(frameLayout);
        FragmentManager fragmentManager=getSupportFragmentManager();

        fragment_detail =(Fragment_Detail)fragmentManager.findFragmentByTag("Desk_Fragment_Detail");
        if (fragment_detail ==null){
            fragment_detail =new Fragment_Detail();
            FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.util_id_2, fragment_detail, "Desk_Fragment_Detail");
            fragmentTransaction.commit();
        }
        fragmentCallback = fragment_detail;
    }

    @Override
    public void onResume() {
        super.onResume();
        OutputDesk deskApp = OutputDesk.getInstance();
        deskApp.setApplicationOpen(true);
    }


    @Override
    public void onPause() {
        super.onPause();
        OutputDesk deskApp = OutputDesk.getInstance();
        deskApp.setApplicationOpen(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 505: images for the email reply
        if (requestCode == 505 && resultCode == Activity.RESULT_OK){
            if (data!=null){
                // Picked images arrive in the images extra and become one DeskFile each.
                fragment_detail.refreshEmailAttachment(getFileCollection(data));
            }
        }
        // 502: single file for the email reply
        else if (requestCode == 502 && resultCode == Activity.RESULT_OK){
            if (data!=null && data.getData()!=null) {
                // Resolving the Uri can yield null; isValidPath then shows the stored-locally
                // message and the attachment is skipped.
                String paths =AccessStorageApi.getPath(this,data.getData());
                if (isValidPath(paths)){
                    fragment_detail.refreshEmailAttachment(new DeskFile(paths));
                }
            }
        }
        // 503: images from the gallery, shown in the preview first
        else if (requestCode == 503 && resultCode == Activity.RESULT_OK){
            if (data!=null) {
                openPreview(getFilePathCollection(data));
            }
        }
        // 504: one or more files from storage, shown in the preview first
        else if (requestCode == 504 &&  resultCode == Activity.RESULT_OK){
            ArrayList<String> fileUris = new ArrayList<>();
            if (data!=null) {
                // A multiple selection comes back in ClipData and a single one in getData. Each
                // item is resolved and checked on its own, so an invalid file drops only itself
                // and the rest still reach the preview.
                if (data.getClipData()!=null){
                    ClipData clipData = data.getClipData();

                    for (int i=0;i<clipData.getItemCount();i++){
                        ClipData.Item item = clipData.getItemAt(i);
                        String paths =AccessStorageApi.getPath(this,item.getUri());
                        if (isValidPath(paths)){
                            fileUris.add(paths);
                        }
                    }

                }
                else {
                    String paths =AccessStorageApi.getPath(this,data.getData());
                    if (isValidPath(paths))fileUris.add(paths);
                }
                // The preview opens only if at least one path passed validation.
                if (fileUris.size() > 0) {
                    openPreview(fileUris);
                }
            }
        }
        // 506: canned response picked
        else if (requestCode == 506 && resultCode == Activity.RESULT_OK){
            if (data!=null) {
                String declaration = data.getStringExtra("com.privalia.outputdesklib.gui.cannedid");
                // A missing extra is ignored instead of passing null to the fragment.
                if (declaration!=null) {
                    fragment_detail.pickedCannedResponse(declaration);
                }
            }
        }
        // 507: files confirmed in the preview
        else  if (requestCode == 507 && resultCode == Activity.RESULT_OK ) {
            // The preview sends back its confirmed paths under the same key it received them with.
            ArrayList<String> files = data.getStringArrayListExtra("com.privalia.outputdesklib.files");
            fragment_detail.sendAttachment(filePathToDeskFile(files));
        }
    }
    /**
     * Builds one DeskFile per picked image path, in picker order.
     */
    private ArrayList<DeskFile> getFileCollection(Intent intent){
        ArrayList<Image> images = intent.getParcelableArrayListExtra("images");
        ArrayList<DeskFile> files = new ArrayList<>();
        for (Image imagePath: images){
            files.add(new DeskFile(imagePath.path));
        }
        return files;
    }

    /**
     * Same walk over the picked images, but keeps the raw paths because the preview intent carries
     * strings.
     */
    private ArrayList<String> getFilePathCollection(Intent intent){
        ArrayList<Image> images = intent.getParcelableArrayListExtra("images");
        ArrayList<String> files = new ArrayList<>();
        for (Image path: images){
            files.add(path.path);
        }
        return files;
    }

    private ArrayList<DeskFile> filePathToDeskFile(ArrayList<String> collction){
        ArrayList<DeskFile> files = new ArrayList<>();
        for (String path: collction){
            files.add(new DeskFile(path));
        }
        return files;
    }

    private void openPreview(ArrayList<String> files){
        Intent intent = new Intent(this,Activity_Desk_Preview.class);
        intent.putStringArrayListExtra("com.privalia.outputdesklib.files",files);
        // The current ticket's code travels with the files so that the preview receives it in its
        // arguments.
        intent.putExtra("com.privalia.outputlib.ticketCcode", fragment_detail.getTicket().getcTicketCode());
        // Request 507 brings the confirmed list back to onActivityResult.
        startActivityForResult(intent,507);
    }

    /**
     * Returns true only for a non-null path that names an existing file; each rejection shows a
     * centered toast with its own reason.
     */
    private boolean isValidPath(String path){
        if (path==null){
            ActivityUtil.showToastMessageAsCenter(this, resources.getString(R.string.desk_you_can_send_files_stored_locally_on_your_device));
            return false;
        }
        else {
            File file = new File(path);
            if (file.exists()){
                return true;
            }
            else {
                ActivityUtil.showToastMessageAsCenter(this,resources.getString(R.string.desk_file_not_in_that_directory));
                return false;
            }
        }
    }

    /**
     * The keyboard inset callback does no work here and returns false for any inset values.
     */
    @Override
    public boolean onApplyKeyboardInsets(View view, int i, int i1) {
        return false;
    }
}
