package privalia.outputmessenger;

import android.os.Bundle;

/**
 * Phone screen of one mail, opened from the mail list with "privalia.outputmessenger.mailid".
 * It hosts Fragment_MailView; the id is also handed over as the fragment's argument, which the
 * fragment reads once the intent's copy has been used. The mail view closes the screen after
 * deleting its mail.
 */
public class Activity_Mail extends FragmentHostActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = new Bundle();
        bundle.putLong("privalia.outputmessenger.mailid", getIntent().getLongExtra("privalia.outputmessenger.mailid", 0));
        hostFragment("MAIL", Fragment_MailView::new, bundle);
    }
}
