/*
 * Runs a three-step password reset inside a view flipper. The user enters an email so the server
 * sends a code, then enters that code to have it checked, then sets and confirms a new password.
 * Each button click checks input locally and fades the input group into a progress bar. When that
 * animation ends, a request is posted to DispatchQueue.globalQueue, either over a one-off
 * XMPPConnection carrying SEP-separated fields or over HTTP to the web API. Results return to the
 * UI thread to advance the flipper or restore the inputs, and the email and code saved in earlier
 * steps are resent with later requests.
 */
package privalia.outputmessenger;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.privalia.srimaxutility.DispatchQueue;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.error.ANError;

import database.DataBaseAdapter;

import de.nortaria.smack.TempConnection;

import general.Util;

import network.ConnectionDetector;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONException;
import org.json.JSONObject;

import panel.ParentLayout;

import com.privalia.srimaxutility.ActivityUtil;

/**
 * Builds its whole view tree in code and handles the clicks of its three step buttons itself; the
 * view fields below are created in onCreateView and reused by every later step.
 */
public class Fragment_ForgotPassword extends Fragment implements View.OnClickListener{
    /**
     * Font sizes are in dip for the step labels. PORTNO is the web API port used by getUrl and may
     * be replaced from a preference in onActivityCreated. ANIME_DURATION is the fade time passed
     * to every load-view animation, and LENGTH_PASSWORD is the minimum length onClick accepts.
     */
    private short FONT_ACTIVE =20, FONT_NORMAL =18, PORTNO=14125, ANIME_DURATION =500,LENGTH_PASSWORD=4;
    /**
     * Path and scheme of the HTTP endpoint; protocol becomes https when the pref_webapi_ssl
     * preference is set.
     */
    private String API = "/oapi/email",protocol="http";
    //Field separator of the socket request/response messages
    private char SEP = 0;
    /**
     * KEY_FORGOTPASSW is the first field of every socket request and is compared with the first
     * field of the step 1 reply; the other keys name HTTP query or body parameters and the JSON
     * fields read by parseResponse.
     */
    private String KEY_FORGOTPASSW="FORGOTPASSW" , KEY_TYPE="type" , KEY_ARG1="arg1" , KEY_ARG2="arg2" ,
                KEY_SUCCESS="success", KEY_MESSAGE="message", KEY_EMAIL="email",KEY_CODE="code" ,
                KEY_NEWPASSW = "newpassw" ;
    /**
     * Values of the HTTP type parameter for steps 1 and 2; step 3 posts its fields without a type.
     */
    private String TYPE_SENDCODE="sendcode" , TYPE_CODE="validatecode" ;
    /**
     * Context objects captured in onCreate; the database adapter supplies the semicolon-separated
     * host list read in onActivityCreated.
     */
    private Activity activity=null;
    private MyApplication application=null;
    private DataBaseAdapter dbAdapter=null;
    private ParentLayout parentLayout=null;
    /**
     * Scratch layout-params reference that is given a new object before each child is configured,
     * so views added earlier keep their own params.
     */
    private RelativeLayout.LayoutParams params=null;
    private Resources resources=null;
    /**
     * selectedHost may carry a ':port' suffix, which getUrl drops and createConnection uses as the
     * socket port. The input fields keep what each step submitted, so steps 2 and 3 can resend the
     * email and code.
     */
    private String selectedHost=null , input_email=null , input_code=null ,  input_password=null;

    //UI Objects
    private TextView txtview_step1=null, txtview_step2=null , txtview_step3=null ;
    /**
     * Holds the three pages in the order initViewSwitcher adds them, email, code, new password;
     * showNext moves one page forward.
     */
    private ViewFlipper flipper=null;
    private LinearLayout emailView=null, codeView=null,newpwdView=null;
    private RelativeLayout email_inputview=null, code_inputview=null ,pwd_inputview=null;
    private TextView txtview_emailInfo=null, txtview_codeInfo=null , txtview_pwdInfo=null;
    private EditText editText_email=null , editText_code=null , editText_newpwd=null, editText_confirmpwd=null;
    private AppCompatButton button_send=null , button_code=null , button_pwd=null;
    private Spinner spinner=null;
    /**
     * Each page has its own progress bar that stands in for its input group while that page's
     * request runs.
     */
    private ProgressBar pbar_email=null, pbar_code=null, pbar_pwd=null;

    /**
     * Dimension values read once in onCreate and reused as padding and margins on every page.
     */
    private short padding_25, padding_10;
    private int readbleTxtColor;

    /**
     * Resources, padding and the readable color are read here because the view-building methods
     * called from onCreateView already need padding_25, padding_10 and readbleTxtColor.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity=getActivity();
        resources=getResources();
        application=(MyApplication)activity.getApplication();
        dbAdapter=application.getDataBaseAdapter();
        padding_25=(short)resources.getDimension(R.dimen.value_25);
        padding_10=(short)resources.getDimension(R.dimen.value_10);
        readbleTxtColor= ContextCompat.getColor(activity,R.color.util_textReadableColor);
    }

    /**
     * The step header is added before the flipper because the flipper's BELOW rule points at the
     * header's id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentLayout=new ParentLayout(activity);
        parentLayout.setBackgroundColor(Color.TRANSPARENT);
        initializeStepsLabel();
        initViewSwitcher();
        return parentLayout;
    }

    /**
     * Chooses the host and web API settings here because the spinner only exists once onCreateView
     * has built the views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This branch uses a fixed host and returns early, so the SSL and port preferences below
        // are not read and protocol and PORTNO keep their field values.
        if(Util.isSRP(resources)){
            selectedHost="chat.host.example";
            spinner.setVisibility(View.GONE);
            return;
        }else{
            // Hosts are stored as one semicolon-separated string, and the first entry is the
            // default. For 'a.example;b.example:5222' the spinner lists both and selectedHost
            // starts as 'a.example'. An empty stored string splits into one empty entry, which
            // hides the spinner and makes the Send button ask for a host.
            final String[] hosts=dbAdapter.host.split(";");
            selectedHost=hosts[0];
            if(hosts.length>1){
                ArrayAdapter<String> adapter=new ArrayAdapter<>(activity,android.R.layout.simple_spinner_item,hosts);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Only an actual selection updates selectedHost; when nothing is selected
                        // the previous value stays.
                        selectedHost=hosts[i];
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }else{
                spinner.setVisibility(View.GONE);
            }
        }

        if(application.boolValueForKeyFromPreference("pref_webapi_ssl")){
            protocol="https";
        }
        // -1 means the preference is unset; any other value replaces PORTNO. Values above 32767
        // wrap negative when cast to short, which getUrl undoes by masking.
        int port=application.intValueForKeyFromPreference("pref_webapi_port");
        if(port!=-1){
            PORTNO=(short)port;
        }
    }

    /**
     * Builds a fixed-height header with three centered step labels; step 1 starts active and the
     * other two grey.
     */
    private void initializeStepsLabel(){
        final FrameLayout childLayout=new FrameLayout(activity);
        childLayout.setId(R.id.id_2);
        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(short)resources.getDimension(R.dimen.value_70));
        childLayout.setLayoutParams(params);
        parentLayout.addView(childLayout);

        final short LABEL_PADDING=(short)resources.getDimension(R.dimen.value_15);
        //Initializing Steps
        FrameLayout.LayoutParams fparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        fparams.gravity= Gravity.CENTER;
        final LinearLayout linearLayout=new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(fparams);
        childLayout.addView(linearLayout);
        //Step-1 TextView
        txtview_step1=new TextView(activity);
        txtview_step1.setPadding(LABEL_PADDING,0,LABEL_PADDING,0);
        txtview_step1.setText(resources.getString(R.string.step1));
        activateStep(txtview_step1);
        linearLayout.addView(txtview_step1,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        //Step-2 TextView
        txtview_step2=new TextView(activity);
        txtview_step2.setPadding(LABEL_PADDING,0,LABEL_PADDING,0);
        txtview_step2.setText(resources.getString(R.string.step2));
        deactivateStep(txtview_step2);
        linearLayout.addView(txtview_step2,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        //Step-3 TextView
        txtview_step3=new TextView(activity);
        txtview_step3.setPadding(LABEL_PADDING,0,LABEL_PADDING,0);
        txtview_step3.setText(resources.getString(R.string.step3));
        deactivateStep(txtview_step3);
        linearLayout.addView(txtview_step3,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * On tablets the flipper takes the middle 40 percent of the width between two 30 percent
     * spacers; elsewhere it fills the whole area below the header. The order of the three init
     * calls fixes the order showNext walks through.
     */
    private void initViewSwitcher(){
        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW,R.id.id_2);
        flipper=new ViewFlipper(activity);

        if(application.isTablet){
            LinearLayout mainLinearLayout = new LinearLayout(activity);
            mainLinearLayout.setLayoutParams(params);
            mainLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams pParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,0.30f);
            View padding=new View(activity);
            padding.setLayoutParams(pParams);
            mainLinearLayout.addView(padding);

            LinearLayout.LayoutParams dispParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,0.40f);
            flipper.setLayoutParams(dispParams);
            mainLinearLayout.addView(flipper);

            LinearLayout.LayoutParams lastParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,0.30f);
            View lastPadding=new View(activity);
            lastPadding.setLayoutParams(lastParams);
            mainLinearLayout.addView(lastPadding);

            parentLayout.addView(mainLinearLayout);
        }else{
            flipper.setLayoutParams(params);
            parentLayout.addView(flipper);
        }

        // Every flip slides the new page in from the right and the old one out to the left.
        flipper.setInAnimation(AnimationUtils.loadAnimation(activity,R.anim.flipper_right_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(activity,R.anim.flipper_left_out));

        initEmailView();
        initCodeView();
        initNewPasswordView();
    }

    /**
     * Email page: info text, email field, host spinner and Send button stacked by BELOW rules
     * inside email_inputview, with the progress bar as a sibling so hiding the input group leaves
     * the bar visible.
     */
    private void initEmailView(){
        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        emailView=new LinearLayout(activity);
        emailView.setLayoutParams(params);
        emailView.setPadding(padding_25 , padding_10 ,padding_25 , padding_10 );
        emailView.setOrientation(LinearLayout.VERTICAL);
        flipper.addView(emailView);

        LinearLayout.LayoutParams linearLayoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        email_inputview=new RelativeLayout(activity);
        email_inputview.setLayoutParams(linearLayoutParams);
        emailView.addView(email_inputview);

        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        txtview_emailInfo=new TextView(activity);
        txtview_emailInfo.setId(R.id.id_3);
        txtview_emailInfo.setLayoutParams(params);
        txtview_emailInfo.setTextColor(readbleTxtColor);
        txtview_emailInfo.setText(resources.getString(R.string.emailinfo));
        email_inputview.addView(txtview_emailInfo);

        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW,R.id.id_3);
        params.topMargin=padding_10;
        editText_email=new EditText(activity);
        editText_email.setLayoutParams(params);
        editText_email.setId(R.id.id_4);
        editText_email.setSingleLine(true);
        editText_email.setHint(resources.getString(R.string.email));
        email_inputview.addView(editText_email);

        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW,R.id.id_4);
        params.topMargin=padding_10;
        final short SPINNER_PADDING_LEFT=(short)resources.getDimension(R.dimen.value_5);
        spinner=new Spinner(activity);
        spinner.setLayoutParams(params);
        spinner.setId(R.id.id_13);
        spinner.setPadding(SPINNER_PADDING_LEFT,SPINNER_PADDING_LEFT,SPINNER_PADDING_LEFT,SPINNER_PADDING_LEFT);
        email_inputview.addView(spinner);

        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW,R.id.id_13);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.topMargin=padding_10;
        button_send=new AppCompatButton(activity);
        button_send.setLayoutParams(params);
        button_send.setId(R.id.wall_id_5);
        button_send.setText(resources.getString(R.string.send));
        button_send.setOnClickListener(this);
        button_send.setTextColor(Color.WHITE);
        // The green tint is applied through ViewCompat so the button keeps its shape while its
        // background color changes.
        ViewCompat.setBackgroundTintList(button_send,ContextCompat.getColorStateList(getContext(),R.color.green));
        email_inputview.addView(button_send);

        linearLayoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.gravity=Gravity.CENTER;
        pbar_email=new ProgressBar(activity);
        pbar_email.setLayoutParams(linearLayoutParams);
        // INVISIBLE rather than GONE keeps the bar's space reserved, so showing it later does not
        // shift the page.
        pbar_email.setVisibility(View.INVISIBLE);
        emailView.addView(pbar_email);
    }

    /**
     * Code page, built like the email page: info text, code field and validate button inside
     * code_inputview, with its own progress bar beside it.
     */
    private void initCodeView(){
        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        codeView=new LinearLayout(activity);
        codeView.setLayoutParams(params);
        codeView.setPadding(padding_25 , padding_10 ,padding_25 , padding_10);
        codeView.setOrientation(LinearLayout.VERTICAL);
        flipper.addView(codeView);

        LinearLayout.LayoutParams linearLayoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        code_inputview=new RelativeLayout(activity);
        code_inputview.setLayoutParams(linearLayoutParams);
        codeView.addView(code_inputview);

        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        txtview_codeInfo=new TextView(activity);
        txtview_codeInfo.setLayoutParams(params);
        txtview_codeInfo.setId(R.id.id_6);
        txtview_codeInfo.setTextColor(readbleTxtColor);
        txtview_codeInfo.setText(resources.getString(R.string.codeinfo));
        code_inputview.addView(txtview_codeInfo);

        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW,R.id.id_6);
        params.topMargin=padding_10;
        editText_code=new EditText(activity);
        editText_code.setLayoutParams(params);
        editText_code.setId(R.id.id_7);
        editText_code.setSingleLine(true);
        editText_code.setHint(resources.getString(R.string.code));
        code_inputview.addView(editText_code);

        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW,R.id.id_7);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.topMargin=padding_10;
        button_code=new AppCompatButton(activity);
        button_code.setLayoutParams(params);
        button_code.setId(R.id.id_8);
        button_code.setOnClickListener(this);
        button_code.setTextColor(Color.WHITE);
        button_code.setText(resources.getString(R.string.validate_code));
        ViewCompat.setBackgroundTintList(button_code,ContextCompat.getColorStateList(getContext(),R.color.green));
        code_inputview.addView(button_code);

        linearLayoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.gravity=Gravity.CENTER;
        pbar_code=new ProgressBar(activity);
        pbar_code.setLayoutParams(linearLayoutParams);
        pbar_code.setVisibility(View.INVISIBLE);
        codeView.addView(pbar_code);
    }

    /**
     * Password page with two masked fields and the change button; the two values are compared only
     * when the button is clicked.
     */
    private void initNewPasswordView(){
        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        newpwdView=new LinearLayout(activity);
        newpwdView.setLayoutParams(params);
        newpwdView.setPadding(padding_25 , padding_10 ,padding_25 , padding_10);
        newpwdView.setOrientation(LinearLayout.VERTICAL);
        flipper.addView(newpwdView);

        LinearLayout.LayoutParams linearLayoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        pwd_inputview=new RelativeLayout(activity);
        pwd_inputview.setLayoutParams(linearLayoutParams);
        newpwdView.addView(pwd_inputview);

        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        txtview_pwdInfo=new TextView(activity);
        txtview_pwdInfo.setLayoutParams(params);
        txtview_pwdInfo.setId(R.id.id_9);
        txtview_pwdInfo.setTextColor(readbleTxtColor);
        txtview_pwdInfo.setText(resources.getString(R.string.passwordinfo));
        pwd_inputview.addView(txtview_pwdInfo);

        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW,R.id.id_9);
        params.topMargin=padding_10;
        editText_newpwd=new EditText(activity);
        editText_newpwd.setLayoutParams(params);
        editText_newpwd.setId(R.id.id_10);
        editText_newpwd.setSingleLine(true);
        editText_newpwd.setHint(resources.getString(R.string.new_password));
        editText_newpwd.setTransformationMethod(new PasswordTransformationMethod());
        pwd_inputview.addView(editText_newpwd);

        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW,R.id.id_10);
        params.topMargin=padding_10;
        editText_confirmpwd=new EditText(activity);
        editText_confirmpwd.setLayoutParams(params);
        editText_confirmpwd.setId(R.id.id_11);
        editText_confirmpwd.setSingleLine(true);
        editText_confirmpwd.setHint(resources.getString(R.string.confirm_password));
        editText_confirmpwd.setTransformationMethod(new PasswordTransformationMethod());
        pwd_inputview.addView(editText_confirmpwd);

        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW,R.id.id_11);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.topMargin=padding_10;
        button_pwd=new AppCompatButton(activity);
        button_pwd.setLayoutParams(params);
        button_pwd.setId(R.id.id_12);
        button_pwd.setOnClickListener(this);
        button_pwd.setTextColor(Color.WHITE);
        button_pwd.setText(resources.getString(R.string.change_password));
        ViewCompat.setBackgroundTintList(button_pwd,ContextCompat.getColorStateList(getContext(),R.color.green));
        pwd_inputview.addView(button_pwd);

        linearLayoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.gravity=Gravity.CENTER;
        pbar_pwd=new ProgressBar(activity);
        pbar_pwd.setLayoutParams(linearLayoutParams);
        pbar_pwd.setVisibility(View.INVISIBLE);
        newpwdView.addView(pbar_pwd);
    }

    /**
     * Dispatches by button identity. Each branch only checks input and starts the load animation;
     * the request itself is sent when that animation ends.
     */
    @Override
    public void onClick(View view) {
        if(button_send==view){
            // With no host chosen the click opens the host dialog instead of sending; after
            // entering a host the user must press Send again.
            if(selectedHost.isEmpty()){
                showInputBox();
            }else {
                input_email = editText_email.getText().toString().trim();
                if (validateEmail(input_email)) {
                    showEmailLoadView(true);
                }
            }
        }else if(button_code==view){
            // Only emptiness is checked here; the code's format is left to the server.
            input_code=editText_code.getText().toString().trim();
            if(input_code.isEmpty()){
                ActivityUtil.showToast(activity,resources.getString(R.string.code_warning_msg));
            }else{
                showCodeLoadView(true);
            }
        }else if(button_pwd==view){
            // Checks run in this order and stop at the first failure: empty new password, empty
            // confirmation, either shorter than LENGTH_PASSWORD, mismatch. For 'abc' and 'abc' the
            // length check fires; for 'abcd' and 'abce' the mismatch check does.
            input_password=editText_newpwd.getText().toString().trim();
            String cpassw=editText_confirmpwd.getText().toString().trim();
            if(input_password.isEmpty()){
                ActivityUtil.showToast(activity,resources.getString(R.string.password_warning_msg));
            }else if(cpassw.isEmpty()){
                ActivityUtil.showToast(activity,resources.getString(R.string.password_warning_msg2));
            }else if(input_password.length()<LENGTH_PASSWORD || cpassw.length()<LENGTH_PASSWORD){
                ActivityUtil.showToast(activity,resources.getString(R.string.password_warning_msg3));
            }else if(!input_password.equals(cpassw)){
                ActivityUtil.showToast(activity,resources.getString(R.string.password_warning_msg4));
            }else{
                showPasswordLoadView(true);
            }
        }
    }

    /**
     * The active step is drawn larger and in the readable color; deactivateStep returns a label to
     * grey at the normal size.
     */
    private void activateStep(TextView txtview){
        txtview.setTextColor(readbleTxtColor);
        txtview.setTextSize(TypedValue.COMPLEX_UNIT_DIP,FONT_ACTIVE);
    }

    private void deactivateStep(TextView txtview){
        txtview.setTextColor(Color.LTGRAY);
        txtview.setTextSize(TypedValue.COMPLEX_UNIT_DIP,FONT_NORMAL);
    }

    /**
     * Returns true only for non-empty text that Util.isValidEmail accepts, showing a toast for
     * whichever check fails first.
     */
    private boolean validateEmail(String email) {
        if (email.isEmpty()) {
            ActivityUtil.showToast(activity,resources.getString(R.string.email_warning_msg));
            return false;
        } else if (!Util.isValidEmail(Editable.Factory.getInstance().newEditable(email))) {
            ActivityUtil.showToast(activity,resources.getString(R.string.email_warning_msg2));
            return false;
        }
        return true;
    }

    /**
     * With true, hides the keyboard and animates the input group out; only when that animation
     * ends is the group hidden, the progress bar shown and sendEmail started, so the request
     * begins after ANIME_DURATION. With false, the bar is hidden and the inputs animate back so
     * the user can retry.
     */
    private void showEmailLoadView(boolean isLoading){
        if(isLoading){
            ActivityUtil.hideKeyboard(activity);
            ActivityUtil.showViewAnimation(email_inputview, false, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    email_inputview.setVisibility(View.INVISIBLE);
                    pbar_email.setVisibility(View.VISIBLE);
                    sendEmail(input_email);
                }
                @Override
                public void onAnimationCancel(Animator animator) {

                }
                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            },ANIME_DURATION);
        }else{
            pbar_email.setVisibility(View.INVISIBLE);
            email_inputview.setVisibility(View.VISIBLE);
            ActivityUtil.showViewAnimation(email_inputview, true, null ,ANIME_DURATION );
        }
    }

    /**
     * Moves from page 1 to page 2 and shifts the highlight; it relies on the flipper currently
     * showing the email page.
     */
    private void showCodeView(){
        deactivateStep(txtview_step1);
        activateStep(txtview_step2);
        flipper.showNext();
    }

    /**
     * Same pattern as showEmailLoadView for the code page; the request uses input_email saved in
     * step 1 and the input_code just read in onClick.
     */
    private void showCodeLoadView(boolean isLoading){
        if(isLoading){
            ActivityUtil.hideKeyboard(activity);
            ActivityUtil.showViewAnimation(code_inputview, false, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    pbar_code.setVisibility(View.VISIBLE);
                    sendCode(input_email,input_code);
                }
                @Override
                public void onAnimationCancel(Animator animator) {

                }
                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            },ANIME_DURATION);
        }else{
            pbar_code.setVisibility(View.INVISIBLE);
            ActivityUtil.showViewAnimation(code_inputview, true, null ,ANIME_DURATION );
        }
    }

    /**
     * Moves from page 2 to page 3 and highlights the third label.
     */
    private void showPasswordView(){
        deactivateStep(txtview_step2);
        activateStep(txtview_step3);
        flipper.showNext();
    }

    /**
     * Same pattern for the password page; sendPassword receives all three saved inputs.
     */
    private void showPasswordLoadView(boolean isLoading){
        if(isLoading){
            ActivityUtil.hideKeyboard(activity);
            ActivityUtil.showViewAnimation(pwd_inputview, false, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    pbar_pwd.setVisibility(View.VISIBLE);
                    sendPassword(input_email, input_code , input_password);
                }
                @Override
                public void onAnimationCancel(Animator animator) {

                }
                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            },ANIME_DURATION);
        }else{
            pbar_pwd.setVisibility(View.INVISIBLE);
            ActivityUtil.showViewAnimation(pwd_inputview, true, null, ANIME_DURATION);
        }
    }

    /**
     * Restores the password page, then shows the success dialog; pressing its button and
     * cancelling it both finish the host activity.
     */
    private void finishForgotView(){
        showPasswordLoadView(false);
        ActivityUtil.showDialog(activity, resources.getString(R.string.password_changed), null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.finish();
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        activity.finish();
                    }
                });
    }

    private String getUrl(){
        String[] eaddress=selectedHost.split(":");
        return protocol+"://"+eaddress[0]+":"+(PORTNO & 0xFFFF)+API;
    }

    /**
     * Runs step 1 on the global dispatch queue so the blocking network call stays off the UI
     * thread; every UI change goes back through runOnUiThread.
     */
    private void sendEmail(final String email){
        DispatchQueue.globalQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if(isSupportSocket()){

                    connect(new TempConnection(){

                        @Override
                        public String getTempAttributeMessage() {
                            // Request fields: the FORGOTPASSW tag, step number 1 and the email,
                            // joined by SEP.
                            return KEY_FORGOTPASSW + SEP + "1" + SEP + email ;
                        }

                        @Override
                        public void setResponseTempAttributeMessage(String temptempAttributeMessage) {
                            // Reply fields are read by position: 0 is the tag, 2 is '1' on
                            // success, 3 holds the error text. A reply carrying another tag leads
                            // to no UI change here.
                            String[] split=temptempAttributeMessage.split(SEP+"") ;
                            if(split[0].equals(KEY_FORGOTPASSW)){
                                if(split[2].equals("1")){
                                    activity.runOnUiThread(()->showCodeView());

                                }else{
                                    // showDialogFromBackground posts to the UI thread itself, so
                                    // it can be called directly from this callback.
                                    showDialogFromBackground(split[3]);
                                    activity.runOnUiThread(()->showEmailLoadView(false));
                                }
                            }
                        }
                    }, ()->showEmailLoadView(false));

                }else{
                    // HTTP path: a synchronous GET with type=sendcode, the email and the app name;
                    // parseResponse shows any error dialog and decides which page state follows.
                    ANRequest.GetRequestBuilder requestBuilder= AndroidNetworking.get(getUrl());
                    requestBuilder.addQueryParameter(KEY_TYPE,TYPE_SENDCODE);
                    requestBuilder.addQueryParameter(KEY_ARG1,email);
                    requestBuilder.addQueryParameter(KEY_ARG2,resources.getString(R.string.app_name));
                    ANResponse<JSONObject> response=requestBuilder.build().executeForJSONObject();
                    if(parseResponse(response)){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showCodeView();
                            }
                        });
                    }else{
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showEmailLoadView(false);
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Step 2 mirrors sendEmail: the code is checked over the socket as step '2' or over HTTP with
     * type=validatecode, and success moves to the password page.
     */
    private void sendCode(final String email,final String code){
        DispatchQueue.globalQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    if(isSupportSocket()){

                        connect(new TempConnection(){

                            @Override
                            public String getTempAttributeMessage() {
                                return KEY_FORGOTPASSW + SEP + "2" + SEP + email + SEP + code;
                            }

                            @Override
                            public void setResponseTempAttributeMessage(String temptempAttributeMessage) {
                                String[] split=temptempAttributeMessage.split(SEP+"");
                                // Success is read from field 2 as in step 1; field 3 gives the
                                // error text shown before the code inputs return.
                                if(split[2].equals("1")){
                                    activity.runOnUiThread(()->showPasswordView());

                                }else{
                                    showDialogFromBackground(split[3]);
                                    activity.runOnUiThread(()->showCodeLoadView(false));
                                }

                            }
                        }, ()->showCodeLoadView(false));

                    }else{
                        ANRequest.GetRequestBuilder requestBuilder= AndroidNetworking.get(getUrl());
                        requestBuilder.addQueryParameter(KEY_TYPE,TYPE_CODE);
                        requestBuilder.addQueryParameter(KEY_ARG1,email);
                        requestBuilder.addQueryParameter(KEY_ARG2,code);
                        ANResponse<JSONObject> response=requestBuilder.build().executeForJSONObject();
                        if(parseResponse(response)){
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showPasswordView();
                                }
                            });

                        }else{
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showCodeLoadView(false);
                                }
                            });
                        }
                    }
                }
            });
    }

    /**
     * Step 3 sends email, code and new password; success leads to finishForgotView, while failure
     * restores the password inputs.
     */
    private void sendPassword(final String email , final String code , final String password){
        DispatchQueue.globalQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if(isSupportSocket()){

                    connect(new TempConnection(){
                        @Override
                        public String getTempAttributeMessage() {
                            // The password travels as the fifth SEP-separated field, after the
                            // tag, step '3', email and code.
                            return KEY_FORGOTPASSW + SEP + "3" + SEP + email + SEP + code +SEP+password;
                        }

                        @Override
                        public void setResponseTempAttributeMessage(String temptempAttributeMessage) {
                            String[] split=temptempAttributeMessage.split(SEP+"");
                            if(split[2].equals("1")){
                                activity.runOnUiThread(()->{
                                    finishForgotView();
                                });

                            }else{
                                showDialogFromBackground(split[3]);
                                activity.runOnUiThread(()->showPasswordLoadView(false));
                            }
                        }
                    },()->showPasswordLoadView(false));

                }else{
                    // The HTTP path posts the three values as form body parameters to the same
                    // URL, without a type parameter.
                    ANRequest.PostRequestBuilder requestBuilder= AndroidNetworking.post(getUrl());
                    requestBuilder.addBodyParameter(KEY_EMAIL,email);
                    requestBuilder.addBodyParameter(KEY_CODE,code);
                    requestBuilder.addBodyParameter(KEY_NEWPASSW,password);
                    ANResponse<JSONObject> response=requestBuilder.build().executeForJSONObject();
                    if(parseResponse(response)){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishForgotView();
                            }
                        });
                    }else{
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPasswordLoadView(false);
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Returns true only when the request succeeded and the JSON success field is true. A false
     * success shows the server's message. A missing or non-boolean success field, or a missing
     * message, raises JSONException and returns false with no dialog. Transport failures show the
     * error code, detail and message instead.
     */
    private boolean parseResponse(ANResponse<JSONObject> response){
        boolean success=false;
        if(response.isSuccess()){
            try {
                JSONObject json=response.getResult();
                success=json.getBoolean(KEY_SUCCESS);
                if(!success){
                    showDialogFromBackground(json.getString(KEY_MESSAGE));
                }
            }catch (JSONException je){
                success=false;
            }
        }else{
            ANError anError=response.getError();
            String str="";
            str+="Code "+anError.getErrorCode()+"\n,"+anError.getErrorDetail()+","+anError.getMessage();
            showDialogFromBackground(str);
        }
        return success;
    }

    /**
     * Callable from any thread; the dialog is posted to the UI thread, and any exception while
     * showing it is dropped so it cannot crash the flow.
     */
    private void showDialogFromBackground(final String msg){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    ActivityUtil.showDialog(activity, msg, null);
                }catch (Exception ex){

                }
            }
        });
    }

    /**
     * Asks for a host after a one-second delay. The Handler is created on the UI thread in
     * onClick, so the dialog is posted there. A non-empty entry, optionally with ':port', becomes
     * selectedHost; an empty one only shows a toast, and cancel changes nothing.
     */
    private void showInputBox(){
        final FrameLayout frameLayout=new FrameLayout(activity);
        frameLayout.setPadding(padding_10,0,padding_10,0);
        final EditText editText=new EditText(activity);
        editText.setHint(resources.getString(R.string.hostip));
        editText.setSingleLine(true);
        frameLayout.addView(editText);

        final Handler handle=new Handler();
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(application.getMyDialogTheme(activity))
                        .setTitle(resources.getString(R.string.enter_the_host_ip))
                        .setView(frameLayout)
                        .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String trim=editText.getText().toString().trim();
                                if(trim.isEmpty()){
                                    ActivityUtil.showToast(activity,resources.getString(R.string.host_ip_is_empty));
                                }else{
                                    selectedHost=trim;
                                }
                            }
                        })
                        .setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        },1000L);
    }

    /**
     * Selects the transport for all three steps: true sends over the socket connection, false uses
     * the HTTP web API.
     */
    private boolean isSupportSocket(){
        return true;
    }

    /**
     * Runs on the dispatch-queue thread. Any failure before or during connect shows a dialog and
     * runs errorRunnable on the UI thread to restore the current page's inputs. Reply handling
     * lives in the TempConnection attached to the connection, not in this method.
     */
    private void connect(TempConnection tConnection,  Runnable errorRunnable) {
        XMPPConnection connection;
        try {
            // A non-numeric port after ':' makes parseInt throw NumberFormatException, which is
            // handled here.
            connection = createConnection();
        } catch (NumberFormatException e) {
            showDialogFromBackground(e.getMessage());
            activity.runOnUiThread(errorRunnable);
            return;
        }
        connection.tempConnection=tConnection;
        // Without internet access no connection is attempted, and the application's network error
        // text is shown instead.
        if (ConnectionDetector.isConnectingToInternet(application)) {
            try {
                connection.connect();
            } catch (Exception e) {
                showDialogFromBackground(e.getMessage());
                activity.runOnUiThread(errorRunnable);
            }
        } else {
            showDialogFromBackground(application.msg_network_error);
            activity.runOnUiThread(errorRunnable);
        }
    }

    /**
     * Splits selectedHost on ':' and keeps trailing empty parts. 'h:5222' gives host h and port
     * 5222, while 'h' or 'h:' falls back to 14121. Three or more parts, such as 'a:b:c', also use
     * 14121 with host 'a'. Only the socket flow uses this port; getUrl uses PORTNO.
     */
    private XMPPConnection createConnection() {
        int port;
        String host;
        String[] hportArr = selectedHost.split(":", -1);
        if (hportArr.length == 2) {
            String p = hportArr[1].trim();
            if (!p.isEmpty()) {
                port = Integer.parseInt(p);
            }else{
                port = 14121;
            }
        } else {
            port = 14121;
        }
        host = hportArr[0].trim();
        ConnectionConfiguration configuration = new ConnectionConfiguration(host, port);
        //The packet debugger would log the reset code and new password
        configuration.setDebuggerEnabled(false);
        // SASL and the security mode are enabled, and automatic reconnection is off, so the
        // connection does not reconnect on its own after a failure.
        configuration.setSASLAuthenticationEnabled(true);
        configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        configuration.setReconnectionAllowed(false);

        // A second configuration holding only host and port is also stored in the static
        // custom_configuration; it does not carry the settings applied above.
        XMPPConnection.custom_configuration = new ConnectionConfiguration(host, port);
        return new XMPPConnection(configuration);
    }
}
