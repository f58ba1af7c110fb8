/*
 * Shows a form for changing the account password and sends the change to the XMPP server. Pressing
 * OK validates the three fields. When no access token is held, it also checks the old password
 * against the locally stored encrypted copy, and then requires the new and confirm entries to
 * match. AsyncRegister sends a Registration packet off the main thread and waits for the reply
 * carrying the same packet id. On success it may store the new password, after which the fragment
 * disconnects and broadcasts an intent to return to login.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import callbacks.ActivityListener;

import com.privalia.srimaxutility.ActivityUtil;

import database.DataBaseAdapter;

import encutil.EncUtil;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Registration;

import panel.Navigationbar;
import panel.ParentLayout;
import xmpp.XmppClient;

public class Fragment_Changepassword extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * Also used as the BELOW anchor for the scroll view, so it must match the id given to the
	 * navigation bar.
	 */
	private short ID_NAVBAR 							= 2;
	/**
	 * Minimum length of the trimmed new and confirm passwords; the old password has no length
	 * check.
	 */
	private short MIN_CHARECTERS 						= 4;
	private MyApplication application 					= null;
	private DataBaseAdapter dbAdapter 					= null;
	private Resources resources 						= null;
	private Activity activity 	 						= null;	
	private ActivityListener activitylistener			= null;
	private ParentLayout parentlayout 					= null;
	private RelativeLayout.LayoutParams params			= null;
	
	private Navigationbar navbar						= null;
	private EditText editText_op						= null;
	private EditText editText_np						= null;
	private EditText editText_cp						= null;
	private CheckBox checkBox							= null;
	private Button button_ok 							= null;
	private int readableColor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity 			= getActivity();    	
    	// The host activity must implement ActivityListener, or this cast throws. The listener is
    	// used to close the fragment after a successful change on non-tablet devices.
    	activitylistener 	= (ActivityListener) activity;
	    application 		= (MyApplication) activity.getApplication();
	    dbAdapter 			= application.getDataBaseAdapter();	    
	    resources 			= getResources();
	    readableColor 		= ContextCompat.getColor(getContext(), R.color.util_textReadableColor);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		parentlayout = new ParentLayout(activity);
    	initnavigationbar();    	    	
    	initscrollview();
		return parentlayout;
    }
	
	private void hidepassword(){
		editText_op.setTransformationMethod(PasswordTransformationMethod.getInstance());
		editText_np.setTransformationMethod(PasswordTransformationMethod.getInstance());
		editText_cp.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}
	
	/**
	 * HideReturnsTransformationMethod shows the text plainly, while PasswordTransformationMethod
	 * masks it. All three fields switch together.
	 */
	private void showpassword(){
		editText_op.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		editText_np.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		editText_cp.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	}
	
	private void showToast(String message){
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked) showpassword();
		else hidepassword();
	}

	/**
	 * Checks stop at the first failure and show a single toast. Emptiness is tested on the raw
	 * text but length on trimmed text, so "  ab " passes the empty check yet fails the
	 * four-character minimum.
	 */
	private boolean validatepassword(){
		if(editText_op.getText().toString().isEmpty()){
			showToast(resources.getString(R.string.old_password_is_empty));
			return false;
		}
		
		if(editText_np.getText().toString().isEmpty()){
			showToast(resources.getString(R.string.new_password_is_empty));
			return false;
		}
		
		if(editText_cp.getText().toString().isEmpty()){
			showToast(resources.getString(R.string.confirm_password_is_empty));
			return false;
		}
		
		if(editText_np.getText().toString().trim().length() < MIN_CHARECTERS){
			showToast(resources.getString(R.string.password_should_be_minimum_4_characters));
			return false;
		}

		if(editText_cp.getText().toString().trim().length() < MIN_CHARECTERS){
			showToast(resources.getString(R.string.password_should_be_minimum_4_characters));
			return false;
		}
		
		return true;
	}

	/**
	 * Only the OK button registers this listener, so the view argument is not inspected.
	 */
	@Override
	public void onClick(View v) {
		if(validatepassword() == false){
			return;
		}
		
		String op = editText_op.getText().toString().trim();
		String np = editText_np.getText().toString().trim();
		String cp = editText_cp.getText().toString().trim();

		// The old password is compared locally only when the access token is empty. Otherwise it
		// is passed on to the server without a local check.
		if(application.isAccessTokenEmpty()){
			// compareTo returns 0 only for equal strings, so any difference rejects the old
			// password.
			if(EncUtil.decryptString(dbAdapter.password).compareTo(op) != 0){
				showToast(resources.getString(R.string.invalid_old_password));
				return;
			}
		}
		
		if(np.compareTo(cp) == 0){
			sendPassword(dbAdapter.username, np,op);
		}else{
			showToast(resources.getString(R.string.password_mismatch));
		}		
	}
	
	/**
	 * Requires an authenticated client. The task receives username, new password and old password
	 * in that order, matching the indexes read in doInBackground.
	 */
	private void sendPassword(String username,String password, String oldpassword){
		if(application.client.isAuthenticated()){
			new AsyncRegister().execute(new String[]{ username,password,oldpassword});
		}else{
			showToast(resources.getString(R.string.not_connected_to_server));
		}
		
	}
		
	private class AsyncRegister extends AsyncTask<String, Void, Boolean>{
		private ProgressDialog progressdialog = null;
		@Override
		protected void onPreExecute() {
			// Shown on the main thread before the network call, and dismissed first in
			// onPostExecute whatever the result.
			progressdialog = ProgressDialog.show(activity, null,"Updating . . .");			
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String username = params[0];
			String password	= params[1];
			String oldpassword = params[2];
			
			Registration registration = new Registration();
			registration.setUsername(username);
			registration.setPassword(password);	
			registration.setOldPassword(oldpassword);
		
			XMPPConnection connection = application.client.getConnection();
			// The collector is created before sending so a quick reply cannot be missed. It
			// filters by this packet's id, so it catches only the response to this request.
			PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(registration.getPacketID()));			
			connection.sendPacket(registration);
			// Blocks the background thread for up to RESPONSE_TIME_OUT. Null means no reply
			// arrived in time, which leads to a false result.
			Packet response = collector.nextResult(XmppClient.RESPONSE_TIME_OUT);
						
			if(response != null){
				IQ result = (IQ) response;				
				// An error reply falls through to the shared cancel and false return below.
				if (result.getType() == IQ.Type.ERROR) {					
					//error
				} else {					
					//success
					if(application.isAccessTokenEmpty()){
						dbAdapter.password = EncUtil.encryptString(password);
						ContentValues values = new ContentValues();
						values.put("password", dbAdapter.password);
						dbAdapter.updatesettings(values);		
						application.client.changePassword(password);
					}
					// The collector is cancelled on both return paths so it stops gathering
					// packets.
					collector.cancel();
					return true;					
				}
			}

			collector.cancel();	
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			progressdialog.dismiss(); 
			
			if(result){
				showToast(resources.getString(R.string.password_updated_successfully));
				
				// Tablets keep the form and just empty it, while other devices close the fragment.
				// Either way the session is then disconnected and a "Launch Login" broadcast is
				// sent.
				if(application.isTablet){
					clearAllField();
				}else{					
					activitylistener.closeActiveFragment();		
				}

				application.disconnect(false,true);
				application.sendBroadcast(new Intent("Launch Login"));
				
			}else{
				ActivityUtil.showDialog(activity,resources.getString(R.string.password_error_occurred), resources.getString(R.string.info));
			}
		}	
	}
	
	private void clearAllField(){
		editText_op.setText("");
		editText_np.setText("");
		editText_cp.setText("");
	}
	
	private void initnavigationbar() { 
		navbar = new Navigationbar(activity);
		navbar.setId(ID_NAVBAR);
		parentlayout.addView(navbar);
		navbar.setTitle(resources.getString(R.string.change_password));
	}

	private void initscrollview(){
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW,ID_NAVBAR);
		ScrollView scroll_view = new ScrollView(activity);
		scroll_view.setLayoutParams(params);
		parentlayout.addView(scroll_view);
		
		// This local params shadows the field. Children of the LinearLayout need LinearLayout
		// params, while the field held RelativeLayout params for the scroll view.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);			
		short padding10 = (short) resources.getDimension(R.dimen.value_10);
		short padding15 = (short) resources.getDimension(R.dimen.value_15);
		
		LinearLayout linear_parent = new LinearLayout(activity);
		linear_parent.setLayoutParams(params);
		linear_parent.setOrientation(LinearLayout.VERTICAL);
		linear_parent.setPadding(padding10, padding10, padding10, padding10);
		scroll_view.addView(linear_parent);
		
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);			
		editText_op = new EditText(activity);
		editText_op.setLayoutParams(params);
		editText_op.setSingleLine(true);	
		editText_op.setHint(resources.getString(R.string.old_password));		
		editText_op.setTextColor(readableColor);
		linear_parent.addView(editText_op);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = padding15;			
		editText_np = new EditText(activity);
		editText_np.setLayoutParams(params);
		editText_np.setSingleLine(true);
		editText_np.setTextColor(readableColor);
		editText_np.setHint(resources.getString(R.string.new_password));		
		linear_parent.addView(editText_np);
		
		
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);			
		params.topMargin = padding15;
		editText_cp = new EditText(activity);
		editText_cp.setLayoutParams(params);
		editText_cp.setSingleLine(true);
		editText_cp.setTextColor(readableColor);
		editText_cp.setHint(resources.getString(R.string.confirm_password));		
		linear_parent.addView(editText_cp);
		
		// Must run after all three fields exist. The fields start masked, and the checkbox below
		// starts unchecked to match.
		hidepassword();
		
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);			
		params.topMargin = padding15;	
		checkBox = new CheckBox(activity);
		checkBox.setLayoutParams(params);
		checkBox.setText(resources.getString(R.string.showpassword));
		checkBox.setOnCheckedChangeListener(this);
		linear_parent.addView(checkBox);		
		
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);			
		params.topMargin = padding15;	
		button_ok = new Button(activity);
		button_ok.setLayoutParams(params);
		button_ok.setText(resources.getString(R.string.ok));
		button_ok.setOnClickListener(this);
		linear_parent.addView(button_ok);
	}
}
