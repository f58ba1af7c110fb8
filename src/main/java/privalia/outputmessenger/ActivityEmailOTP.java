/*
 * Shows an email one-time-password form, passes the entered code to the sign-in process and then
 * waits for the outcome, which arrives later as one of three broadcasts registered in onCreate. A
 * tap on the button goes through sendOTP and validateOTP, animates the form out, and only then
 * shows the progress bar and calls authenticateOTP. The receiver sends each broadcast to close,
 * otpMismatched or otpExpired. A mismatch restores the form through showOTPView. An expiry leads
 * to loginAgain, which disconnects, broadcasts ClearPassWord and finishes. Client reconnection is
 * turned off while this screen is created, and the back key is kept from super.
 */
package privalia.outputmessenger;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.MyAnimationAdapter;

public class ActivityEmailOTP extends AppCompatActivity
{
    /**
     * Set from getApplication in onCreate; it is used to register the receiver, turn off client
     * reconnection and disconnect in loginAgain.
     */
    private MyApplication myApplication = null;
    private Resources resources = null;

    /**
     * The form container: sendOTP animates it out before authenticating, and showOTPView animates
     * it back in.
     */
    private RelativeLayout viewOtp = null;

    private TextView txtViewInfo = null;
    private EditText editTextOTP = null;
    private Button btnValidate = null;
    private TextView txtViewLoginAgain = null;

    /**
     * Visible only between the end of the form's hide animation and the end of showOTPView's hide
     * animation.
     */
    private ContentLoadingProgressBar progressBar = null;

    //Open Activity
    public static void open(@NonNull Activity myActivity, String emailAddress)
    {
        // setupInfo reads the same extra key, so the two strings must stay identical.
        Intent intent = new Intent(myActivity,ActivityEmailOTP.class);
        intent.putExtra("privalia.outputmessenger.emailaddress",emailAddress);
        myActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        myApplication = (MyApplication)getApplication();

        resources = getResources();

        setContentView(R.layout.layout_email_otp);

        viewOtp = findViewById(R.id.layout_email_otp_view);

        txtViewInfo = findViewById(R.id.layout_email_otp_txtview_info);

        editTextOTP = findViewById(R.id.layout_email_otp_edittext_otp);
        editTextOTP.setHint("Enter the OTP");

        btnValidate = findViewById(R.id.layout_email_otp_btn);
        btnValidate.setOnClickListener(view -> sendOTP());

        txtViewLoginAgain = findViewById(R.id.layout_email_otp_txtview_loginagain);
        // OR-ing the flag keeps every paint flag the view already has and adds the underline.
        txtViewLoginAgain.setPaintFlags(txtViewLoginAgain.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        txtViewLoginAgain.setOnClickListener(view -> loginAgain());

        progressBar = findViewById(R.id.layout_email_otp_progressbar);
        // Starts hidden; sendOTP shows it only after the form has animated away.
        progressBar.hide();

        setupInfo();

        // The three actions here must match the three cases in receiver's switch, or a broadcast
        // is either never delivered or delivered and ignored.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CloseEmailOTPActivity");
        intentFilter.addAction("EmailOTPMisMatched");
        intentFilter.addAction("EmailOTPExpired");
        // receiver is a field initializer, so it already exists when onCreate passes it here.
        myApplication.registerMyReceiver(this,receiver,intentFilter);

        // Reconnection stays off while the OTP is pending; loginAgain's disconnect is one of the
        // ways out.
        myApplication.client.disableReconnection();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Focus and the soft keyboard are requested 200 ms later on the main thread, not inline;
        // editTextOTP was already assigned in onCreate.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                editTextOTP.requestFocus();
                ActivityUtil.showKeyboard(ActivityEmailOTP.this,editTextOTP);
            }
        },200);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Registration went through myApplication, but removal uses the activity's own
        // unregisterReceiver; any exception it throws, such as for a receiver that is not
        // registered, is swallowed.
        try
        {
            unregisterReceiver(receiver);
        }
        catch (Exception e){}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back returns false without reaching super, so the default back handling in onKeyDown is
        // skipped and the user leaves through the login-again link or a broadcast.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setupInfo()
    {
        // The extra put by open.
        String emailAddress = getIntent().getStringExtra("privalia.outputmessenger.emailaddress");

        int color = ContextCompat.getColor(this,R.color.util_textReadableColor);

        SpannableStringBuilder spannableStringBuilder1 = new SpannableStringBuilder();

        String text = "Please enter the OTP that was sent to your email ";
        spannableStringBuilder1.append(text);
        spannableStringBuilder1.append(emailAddress);

        // Both spans cover only the address: with the 49-character prefix and an address of 6
        // characters, the range is [49, 55); EXCLUSIVE_EXCLUSIVE keeps text inserted at either
        // edge unstyled.
        spannableStringBuilder1.setSpan(new StyleSpan(Typeface.BOLD),text.length(),text.length()+emailAddress.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder1.setSpan(new ForegroundColorSpan(color),text.length(),text.length()+emailAddress.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtViewInfo.setText(spannableStringBuilder1);
    }

    private void sendOTP()
    {
        // Trimming makes input of only spaces count as empty in validateOTP.
        String otp = editTextOTP.getText().toString().trim();

        if(validateOTP(otp))
        {
            ActivityUtil.hideKeyboard(ActivityEmailOTP.this);

            // The form fades out over 500 ms, and the progress bar and the authentication call
            // start only in onAnimationEnd, so the request never goes out while the form is still
            // visible.
            ActivityUtil.showViewAnimation(viewOtp, false, new MyAnimationAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animator)
                {
                    super.onAnimationEnd(animator);

                    progressBar.show();

                    authenticateOTP(otp);
                }
            },500);
        }
    }

    private boolean validateOTP(String otp)
    {
        // Emptiness is the only check; any non-empty string is sent as the OTP.
        if(otp.isEmpty())
        {
            ActivityUtil.showDialog(ActivityEmailOTP.this,"Please enter the OTP.",resources.getString(R.string.info));
            return false;
        }
        return true;
    }

    /**
     * authOTP returns nothing used here; the outcome arrives later as one of the registered
     * broadcasts, and if the call throws, the form is shown again.
     */
    private void authenticateOTP(String otp)
    {
        try
        {
            MyApplication.appInstance.process_signin.authOTP(otp);
        }
        catch (Exception e)
        {
            showOTPView();
        }
    }

    private void close()
    {
        finish();
    }

    private void showOTPView()
    {
        // Reverses sendOTP's animation: the progress bar animates out over 500 ms and is then
        // hidden, and the form animates back in over another 500 ms.
        ActivityUtil.showViewAnimation(progressBar, false, new MyAnimationAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animator)
            {
                super.onAnimationEnd(animator);

                progressBar.hide();

                ActivityUtil.showViewAnimation(viewOtp, true, null, 500);
            }
        },500);
    }

    /**
     * The dialog and the restored form show together; the field is not cleared, so the wrong code
     * is still there to edit.
     */
    private void otpMismatched(String message)
    {
        ActivityUtil.showDialog(ActivityEmailOTP.this,message,resources.getString(R.string.info),resources.getString(R.string.ok));
        showOTPView();
    }

    /**
     * The form is not restored; OK and cancelling the dialog both go to loginAgain, so the only
     * way on is a fresh login.
     */
    private void otpExpired(String message)
    {
        DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> loginAgain();
        DialogInterface.OnCancelListener onCancelListener = (dialogInterface) -> loginAgain();
        ActivityUtil.showDialog(ActivityEmailOTP.this,message,resources.getString(R.string.info),resources.getString(R.string.ok),onClickListener,onCancelListener);
    }

    private void loginAgain()
    {
        // Disconnects first, then broadcasts ClearPassWord to any listeners, and then finishes
        // this screen.
        myApplication.disconnect(false,true);
        sendBroadcast(new Intent("ClearPassWord"));
        close();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the three actions registered in onCreate reach here; each maps to one handler
            // and nothing else.
            switch(intent.getAction())
            {
                case "CloseEmailOTPActivity":

                    close();
                    break;

                case "EmailOTPMisMatched":

                    otpMismatched("OTP Mismatched!");
                    break;

                case "EmailOTPExpired":

                    otpExpired("OTP Expired!");
                    break;
            }
        }
    };
}
