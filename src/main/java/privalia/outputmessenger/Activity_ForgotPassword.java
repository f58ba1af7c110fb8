package privalia.outputmessenger;

import android.os.Bundle;

/**
 * The forgot-password screen opened from the sign-in page. It hosts Fragment_ForgotPassword, which
 * walks through the e-mail, code and new-password steps and finishes this activity when done.
 */
public class Activity_ForgotPassword extends FragmentHostActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        hostFragment("OUM_TAG_FORGOT_PASSWORD", Fragment_ForgotPassword::new, null);
    }
}
