package privalia.outputmessenger;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;

import com.privalia.srimaxutility.ActivityUtil;

import database.DataBaseAdapter;

/**
 * Creates the device account of the signed-in user (Activity_list.createAccount, or "Add account"
 * through the authenticator): an account of R.string.accountType named after the user, with the
 * server host in its user data under "host", synced automatically on R.string.authority every
 * 300 s. It shows nothing and closes at once; an authenticator request is answered with the
 * account, or cancelled when nobody is signed in.
 */
public class AccountActivity extends Activity
{
    /** The periodic sync interval in seconds, the same Activity_list.accountValidation keeps. */
    private static final int SYNC_FREQUENCY = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MyApplication app = (MyApplication) getApplication();
        DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
        AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if(dbAdapter.username == null || dbAdapter.username.isEmpty())
        {
            ActivityUtil.showToast(this, "Sign in to " + getString(R.string.app_name) + " first");
            if(response != null)
                response.onError(AccountManager.ERROR_CODE_CANCELED, "not signed in");
            finish();
            return;
        }

        String accountType = getString(R.string.accountType);
        String authority = getString(R.string.authority);
        AccountManager accountManager = AccountManager.get(this);
        Account account = new Account(dbAdapter.username, accountType);
        Bundle userData = new Bundle();
        userData.putString("host", dbAdapter.host);
        // False when the account is there already; its host is brought up to date instead.
        if(!accountManager.addAccountExplicitly(account, null, userData))
            accountManager.setUserData(account, "host", dbAdapter.host);

        ContentResolver.setIsSyncable(account, authority, 1);
        ContentResolver.setSyncAutomatically(account, authority, true);
        // A new account has no periodic sync yet, so it is added whatever frequency was saved.
        app.saveSyncFrequency(SYNC_FREQUENCY);
        ContentResolver.addPeriodicSync(account, authority, new Bundle(), SYNC_FREQUENCY);

        if(response != null)
        {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            response.onResult(result);
        }
        finish();
    }
}
