/*
 * Shows a reminder message whose title, text and sender name come from the hosting activity's
 * intent extras, and offers a toolbar action that copies it to the clipboard. The view is inflated
 * in onCreateView and filled in onActivityCreated once the activity is available. copyToClipBoard
 * then reads the title and message stored there.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.privalia.srimaxutility.ActivityUtil;

public class FragmentMessage extends ParentFragment{

    private MyApplication myApplication = null;
    private Activity myActivity = null;
    private Resources myResources = null;

    private Toolbar toolbar = null;
    private LinearLayout parentLayout =null;
    private TextView txtViewTitle = null,txtViewDescription =null;
    private String title = null,message = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myActivity = getActivity();
        myResources = myActivity.getResources();
        myApplication = (MyApplication) myActivity.getApplication();

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        parentLayout = (LinearLayout) inflater.inflate(R.layout.layout_remindermessage, container, false);

        toolbar = parentLayout.findViewById(R.id.layout_reminder_message_toolbar);
        toolbar.setTitleTextAppearance(myActivity,R.style.ToolbarTitleTheme);
        toolbar.setSubtitleTextAppearance(myActivity,R.style.ToolbarSubtitleTheme);
        toolbar.inflateMenu(R.menu.menu_reminder_message);

        // Every item of the reminder menu triggers the copy and is reported as handled.
        toolbar.setOnMenuItemClickListener((menuItem) ->{
            copyToClipBoard();
            return true;
        });

        txtViewTitle = parentLayout.findViewById(R.id.layout_reminder_message_txtViewTitle);
        txtViewDescription = parentLayout.findViewById(R.id.layout_reminder_message_txtViewMessage);
        
        return parentLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Extras are read here and kept in fields for copyToClipBoard; the subtitle reads "from "
        // followed by the sender extra.
        Intent intent = myActivity.getIntent();
        title = intent.getStringExtra("com.privalia.outputmessenger.aMTitle");
        message = intent.getStringExtra("com.privalia.outputmessenger.aMMessage");
        txtViewTitle.setText(title);
        txtViewDescription.setText(message);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(Color.WHITE);
        toolbar.setTitle("Reminder");
        toolbar.setSubtitle("from " + intent.getStringExtra("com.privalia.outputmessenger.aMFromName"));
    }

    private void copyToClipBoard(){

        // Copies the title, or the message when the title is empty; for example, title "" with
        // message "Call back" copies "Call back". A centered toast then confirms the copy.
        String text = (title.isEmpty() ? message : title);
        myApplication.copyTextToClipboard(text);

        ActivityUtil.showToastMessageAsCenter(myActivity,myResources.getString(R.string.message_copied));
    }
}
