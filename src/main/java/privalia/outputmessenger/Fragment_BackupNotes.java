/*
 * Builds the backup-notes settings screen in code and keeps two choices, automatic backup and
 * password protection, as pending flags on the hosting settings activity. onCreate caches the
 * activity, resources and database adapter, and onCreateView stacks the views. onActivityCreated
 * copies the pending flags into the switches and only then attaches their listeners. Turning the
 * password switch on opens an input dialog whose result either saves the trimmed password through
 * the application or turns the switch back off; turning it off clears the password. onPause writes
 * to the database only the pending flags that differ from its copy.
 */
package privalia.outputmessenger;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;

import dialogbox.InputBox;

import general.UserFormatUtils;

import panel.Navigationbar;
import panel.ParentLayout;

import userinterface.OUMSwitch;

public class Fragment_BackupNotes extends Fragment {
    /**
     * View ids for the children built in code. The RelativeLayout rules below (BELOW, RIGHT_OF)
     * find siblings by these ids, so each must stay distinct within its parent.
     */
    private final int ID_NAVBAR                             = R.id.util_id_2;
    private final int ID_TXTVIEW_INFO                       = R.id.util_id_3;
    private final int ID_SWITCH_AUTOBACKUP                  = R.id.util_id_4;
    private final int ID_TXTVIEW_PWDINFO                    = R.id.util_id_5;
    private final int ID_SWITCH_PASSWORD                    = R.id.util_id_6;
    private final int ID_PWD_VIEW                           = R.id.util_id_7;
    private final int ID_TXTVIEW_PWD_TITLE                  = R.id.util_id_8;
    private final int ID_TXTVIEW_PWD                        = R.id.util_id_9;
    private final int ID_IMGVIEW_EDIT                       = R.id.util_id_10;

    private MyApplication myApplication                     = null;
    private Activity_Settings activity                      = null;
    private Resources resources                             = null;
    private short value_5;
    private int readableColor;

    private DataBaseAdapter dbAdapter;

    private ParentLayout parentLayout                       = null;
    private RelativeLayout childLayout                      = null;
    /**
     * Scratch layout params shared by every init method. Each method assigns a new object before
     * setting rules, so rules set for one view never carry over to the next.
     */
    private RelativeLayout.LayoutParams params              = null;

    private Navigationbar navbar                            = null;
    private OUMSwitch switch_autobackupnotes                = null;
    private RelativeLayout viewPassword                     = null;
    private TextView txtViewPasswordTitle                   = null;
    private TextView txtViewPassWord                        = null;
    private OUMSwitch switch_backupnotespassword            = null;


    @Override
    public void onCreate(Bundle savedInstanceData) {
        super.onCreate(savedInstanceData);
        // Casting the host to Activity_Settings means this fragment can only be attached to that
        // activity. Its public fields hold the pending flag values that survive until onPause.
        activity            = (Activity_Settings) getActivity();
        resources           = activity.getResources();
        myApplication       = (MyApplication) activity.getApplication();
        dbAdapter           = myApplication.getDataBaseAdapter();
        value_5             = (short) resources.getDimension(R.dimen.value_util_5);
        readableColor       = ContextCompat.getColor(activity,R.color.util_textReadableColor);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceData) {
        // The order below matters: the navigation bar and childLayout must exist before the
        // labels, switches and password row are added, because those init methods add straight
        // into childLayout.
        parentLayout = new ParentLayout(activity);

        initNavigationbar();
        initChildLayout();

        initBackupInfoLabel();
        initBackupSwitch();

        initPasswordInfoLabel();
        initPasswordSwitch();
        initPasswordView();

        return parentLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceData) {
        super.onActivityCreated(savedInstanceData);

        // fillData runs before the listeners are attached, so setting the switches to their stored
        // state cannot trigger them.
        fillData();

        // Only records the choice on the activity; nothing is written to the database until
        // onPause.
        switch_autobackupnotes.setSwitchOnOffListener((switch_, new_autobackupnotes) ->{
            activity.new_autobackupnotes = new_autobackupnotes;
        });
        // Switching on asks for a password first, and the flag becomes true only once setPassword
        // accepts a non-blank entry. Switching off clears the stored password at once.
        switch_backupnotespassword.setSwitchOnOffListener((button, z) ->{
            if(z)   showPasswordInputBox();
            else    clearPassword();
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Deferred through Util.postRunnable with zero delay. Each flag is compared with the
        // adapter's copy, so an unchanged setting causes no update. For example, if only the
        // password switch was touched, only update_backupnotespassword runs.
        Util.postRunnable(()->{
            if(dbAdapter.autobackupnotes != activity.new_autobackupnotes)
                dbAdapter.update_autobackupnotes(activity.new_autobackupnotes);

            if(dbAdapter.backupnotespassword != activity.new_backupnotespassword)
                dbAdapter.update_backupnotespassword(activity.new_backupnotespassword);
        },0L);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Pushes the activity's pending flags into both switches and shows or hides the password row
     * to match.
     */
    private void        fillData(){
        switch_autobackupnotes.setSwitchOn(activity.new_autobackupnotes);
        switch_backupnotespassword.setSwitchOn(activity.new_backupnotespassword);
        updatePasswordView();
    }

    /**
     * The row is visible only while protection is on, and then shows the text returned by
     * notesBackupPassword.
     */
    private void        updatePasswordView(){
        if(activity.new_backupnotespassword){
            viewPassword.setVisibility(View.VISIBLE);
            txtViewPassWord.setText(myApplication.notesBackupPassword());
        }
        else    viewPassword.setVisibility(View.GONE);
    }

    /**
     * Saves an empty string along with the false flag, so the next dialog opens with an empty
     * field.
     */
    private void        clearPassword(){
        activity.new_backupnotespassword = false;
        myApplication.saveBackupNotesPassword("");
        updatePasswordView();
    }

    /**
     * Stores the trimmed text, so leading or trailing spaces typed in the dialog are not kept.
     */
    private void        setPassword(String password){
        activity.new_backupnotespassword = true;
        myApplication.saveBackupNotesPassword(password.trim());
        updatePasswordView();
    }

    /**
     * Tapping the password row also opens this dialog, so it serves both first entry and later
     * edits. The field is pre-filled with the current password.
     */
    private void        showPasswordInputBox(){
        final InputBox inputBox = new InputBox(activity,"Backup Notes Password");
        inputBox.setHintText("Type here");
        inputBox.setInputText(myApplication.notesBackupPassword());
        inputBox.setOkButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A blank or whitespace-only entry counts as empty. Protection is turned off and
                // the switch flipped back instead of saving it.
                if(inputBox.getInputText().trim().isEmpty()){
                    reset();
                    ActivityUtil.showToastMessage(activity,"Password is empty");
                }else {
                    setPassword(inputBox.getInputText());
                }
            }
        });
        // The negative button is labelled Clear and drops protection entirely, instead of only
        // closing the dialog.
        inputBox.setCancelButton("Clear", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                reset();
            }
        });
        // Dismissing without a button keeps an existing password. Only when none is stored is the
        // switch turned back off, so it does not stay on with nothing saved.
        inputBox.setOnCancelListener((DialogInterface dialog) ->{
            if(myApplication.notesBackupPassword().isEmpty()){
                reset();
            }
        });
        inputBox.show();
    }

    /**
     * Used when the dialog ends without a usable password. It clears the stored value and moves
     * the switch back to off, so the UI matches the flag.
     */
    private void        reset(){
        clearPassword();
        switch_backupnotespassword.setSwitchOn(false);
    }


    private void        initNavigationbar(){
        navbar = new Navigationbar(activity);
        navbar.setId(ID_NAVBAR);
        parentLayout.addView(navbar);
        navbar.setTitle(resources.getString(R.string.backup_notes));
    }
    /**
     * Fills the space under the navigation bar and pads all four sides by the value_10 dimension;
     * every remaining view is added inside it.
     */
    private void        initChildLayout(){
        short padding = (short) resources.getDimension(R.dimen.value_10);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, ID_NAVBAR);

        childLayout = new RelativeLayout(activity);
        childLayout.setLayoutParams(params);
        childLayout.setPadding(padding, padding, padding, padding);
        parentLayout.addView(childLayout);
    }


    private void        initBackupInfoLabel(){
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        TextView txt_Info = new TextView(activity);
        txt_Info.setId(ID_TXTVIEW_INFO);
        txt_Info.setLayoutParams(params);
        txt_Info.setTextColor(UserFormatUtils.COLOR_DETAILTEXT);
        // Chooses between two versions of the same message, which differ only in the top-level
        // folder named in the backup path.
        if(general.Util.isSRP(resources)){
            txt_Info.setText("Automatically backup your notes in this Device.\nThis setting is not syncable to your other devices.\nThe Backup notes will be saved in your\n/Srp Live Help/Backup Notes/<user name>/< file name.zip>");
        }else{
            txt_Info.setText("Automatically backup your notes in this Device.\nThis setting is not syncable to your other devices.\nThe Backup notes will be saved in your\n/Output Messenger/Backup Notes/<user name>/< file name.zip>");
        }
        childLayout.addView(txt_Info);
    }
    private void        initBackupSwitch(){
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The switches and the password row each use BELOW on the previous view's id, which forms
        // a single column inside childLayout.
        params.addRule(RelativeLayout.BELOW, ID_TXTVIEW_INFO);
        params.topMargin = (short) resources.getDimension(R.dimen.value_util_15);

        switch_autobackupnotes = new OUMSwitch(activity);
        switch_autobackupnotes.setLayoutParams(params);
        switch_autobackupnotes.setId(ID_SWITCH_AUTOBACKUP);
        switch_autobackupnotes.setPadding(value_5, value_5, value_5, value_5);
        switch_autobackupnotes.setText(resources.getString(R.string.auto_backup_notes));
        childLayout.addView(switch_autobackupnotes);
    }


    private void        initPasswordInfoLabel(){
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ID_SWITCH_AUTOBACKUP);
        params.topMargin = (short) resources.getDimension(R.dimen.value_util_50);

        TextView txt_Info = new TextView(activity);
        txt_Info.setLayoutParams(params);
        txt_Info.setTextColor(UserFormatUtils.COLOR_DETAILTEXT);
        txt_Info.setId(ID_TXTVIEW_PWDINFO);
        txt_Info.setText("Enable this option to Secure your BackupNotes.");
        childLayout.addView(txt_Info);
    }
    private void        initPasswordSwitch(){
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ID_TXTVIEW_PWDINFO);
        params.topMargin = (short) resources.getDimension(R.dimen.value_util_15);

        switch_backupnotespassword = new OUMSwitch(activity);
        switch_backupnotespassword.setLayoutParams(params);
        switch_backupnotespassword.setId(ID_SWITCH_PASSWORD);
        switch_backupnotespassword.setPadding(value_5,value_5,value_5,value_5);
        switch_backupnotespassword.setText(resources.getString(R.string.password_protection));
        childLayout.addView(switch_backupnotespassword);
    }
    /**
     * Starts hidden, and updatePasswordView reveals it when protection is on. Inside, a square
     * edit icon sits at the left with the title to its right, and the password text sits below the
     * title, also right of the icon.
     */
    private void        initPasswordView(){
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ID_SWITCH_PASSWORD);
        params.topMargin = (short) resources.getDimension(R.dimen.value_util_15);

        viewPassword = new RelativeLayout(activity);
        viewPassword.setLayoutParams(params);
        viewPassword.setId(ID_PWD_VIEW);
        viewPassword.setPadding(value_5, value_5, value_5, value_5);
        viewPassword.setVisibility(View.GONE);
        viewPassword.setOnClickListener((v)->{
            showPasswordInputBox();
        });
        childLayout.addView(viewPassword);


        int iconSize = (int) resources.getDimension(R.dimen.value_50);
        params = new RelativeLayout.LayoutParams(iconSize, iconSize);

        ImageView imgView_edit = new ImageView(activity);
        imgView_edit.setImageResource(R.drawable.icon_info_edit);
        imgView_edit.setScaleType(ImageView.ScaleType.CENTER);
        imgView_edit.setLayoutParams(params);
        imgView_edit.setId(ID_IMGVIEW_EDIT);
        viewPassword.addView(imgView_edit);


        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, ID_IMGVIEW_EDIT);
        txtViewPasswordTitle = new TextView(activity);
        txtViewPasswordTitle.setId(ID_TXTVIEW_PWD_TITLE);
        txtViewPasswordTitle.setLayoutParams(params);
        txtViewPasswordTitle.setTextColor(Color.GRAY);
        txtViewPasswordTitle.setText("Backup Notes Password");
        viewPassword.addView(txtViewPasswordTitle);


        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ID_TXTVIEW_PWD_TITLE);
        params.addRule(RelativeLayout.RIGHT_OF, ID_IMGVIEW_EDIT);
        txtViewPassWord = new TextView(activity);
        txtViewPassWord.setId(ID_TXTVIEW_PWD);
        txtViewPassWord.setLayoutParams(params);
        // The password text is drawn in the readable text colour at 16sp, which sets it apart from
        // the grey title above it.
        txtViewPassWord.setTextColor(ContextCompat.getColor(activity,R.color.util_textReadableColor));
        txtViewPassWord.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        viewPassword.addView(txtViewPassWord);
    }
}
