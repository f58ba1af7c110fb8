/*
 * Renders a user profile as list rows. Position 0 holds a user id string, shown as an avatar plus
 * personal message. Every later position holds a Pair whose key picks a ViewHolder subclass for
 * name, email, mobile, title or a device list. getItemViewType returns the position itself, so
 * each row has its own view type and a recycled view comes back with the holder built for that
 * row. Edit icons depend on isAllowToEdit. The email, mobile and title dialogs report all three
 * values through UserInfoCallback.updateEmailAndMobile, reading the two unedited ones from the
 * public fields.
 */
package adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import callbacks.UserInfoCallback;

import com.privalia.srimaxutility.ActivityUtil;

import database.DataBaseAdapter;

import dialogbox.InputBox;

import general.DeviceInfo;
import general.Pair;
import general.UserFormatUtils;

import java.util.ArrayList;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class UserInfoAdapter extends BaseAdapter implements OnClickListener{
	private final String COLOR="#3399FF";
	private ArrayList<Object> data;
	private Context mContext;
	private LayoutInflater inflater = null;
	/**
	 * Shared holder slot; getView assigns it on every call, both when it creates a view and when
	 * it reuses one, and then binds through it rather than through a local.
	 */
	private ViewHolder viewholder = null;
	/**
	 * Avatar last bound for position 0: either the cached bitmap or its upscaled copy.
	 */
	private Bitmap bmp_avatar=null;
	private MyApplication app;
	private String signout="Sign Out";
	private final int TXTSIZE=16;
	private UserInfoCallback callback;
	/**
	 * Application-wide default avatar; getView compares the cached bitmap to it by reference to
	 * detect a user without their own photo.
	 */
	private Bitmap bmp_cmnavatar;
	/**
	 * Single builder reused for the placeholder personal message; its text and spans are cleared
	 * before each refill.
	 */
	private SpannableStringBuilder spn;
	/**
	 * Message shown under another user's avatar; the owner sets it through setPersonalMessage
	 * before the list renders.
	 */
	private String psnlMsg="";
	private boolean myprofile=false;
	private String MSGINFO="Set Personal Message here";
	private DataBaseAdapter dbAdapter;
	private Drawable bmp_largeavatar;
	private Resources resources;
	private String readableTxtColor=null;
	public static final String DEVICEINFO="DeviceInfo";


	/**
	 * Current email, mobile and title. Each edit dialog sends its new value together with the
	 * other two taken from here, so the owner must keep these in step with the displayed data.
	 */
	public String emailAddress="";
	public String mobileNo="";
	public String title="";

	public UserInfoAdapter(Context context, ArrayList<Object> data, UserInfoCallback callback) {
		this.data = data;
		this.mContext = context;
		app=((MyApplication)context.getApplicationContext());
		this.dbAdapter = app.getDataBaseAdapter();
		this.inflater = LayoutInflater.from(mContext);
		this.callback = callback;
	    this.bmp_cmnavatar = app.getCommonAvatar();
	    this.spn = new SpannableStringBuilder();
	    resources = context.getResources();
	    bmp_largeavatar=resources.getDrawable(R.drawable.icon_man_large);
	    signout=resources.getString(R.string.sign_out);
	    MSGINFO=resources.getString(R.string.set_personal_message_here);
		// Read from another module's resources and parsed by Color.parseColor in the ViewHolder
		// constructor, which throws if the string is not a valid color.
		readableTxtColor = resources.getString(com.privalia.outputobo.R.string.util_readable_txt_color);

	}

	public void setPersonalMessage(String psnlmsg){
		psnlMsg=psnlmsg;
	}

	public void setMyprofile(boolean flag){
		this.myprofile=flag;
	}

	public boolean isMyprofile(){
		return this.myprofile;
	}

	/**
	 * Editing needs both the own-profile flag and the application's editMailMobile switch.
	 */
	private boolean isAllowToEdit(){
		return myprofile && app.editMailMobile;
	}

	/**
	 * One view type per row, so a view is never reused for a row with a different layout. An empty
	 * list still reports 1 type because an adapter must declare at least one.
	 */
	@Override
	public int getViewTypeCount(){
		int count=getCount();
		if(count>0)
			return count;
		return 1;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int index) {
		return data.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	private class ViewHolder{
		protected ImageView imgview = null;
		protected TextView txtview = null;
		protected int position=-1;

		public ViewHolder(){

		}

		/**
		 * Binds the shared label/icon layout, applies the readable text color and enables link
		 * clicks so ClickableSpans in the text respond.
		 */
		public ViewHolder(View view){
			txtview = (TextView)view.findViewById(R.id.info_other_label_image_txtview);
			imgview = (ImageView)view.findViewById(R.id.info_other_label_image_imgview);
			txtview.setTextColor(Color.parseColor(readableTxtColor));
			txtview.setMovementMethod(LinkMovementMethod.getInstance());
		}

		/**
		 * Base rule: the edit icon is visible only when editing is allowed; subclasses call this
		 * before filling their text.
		 */
		public void bind(){
			if(isAllowToEdit()){
				imgview.setVisibility(View.VISIBLE);
			}else{
				imgview.setVisibility(View.GONE);
			}
		}
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Only type 0, which is position 0, is tested; it selects the photo layout.
		short viewType = (short)this.getItemViewType(position);
		if(convertView == null){
			if(viewType == 0){
				view = inflater.inflate(R.layout.info_photo,null);
				// The photo row uses the empty constructor and wires its views by hand; both its
				// image and its text route clicks to the adapter's onClick.
				viewholder = new ViewHolder();
				viewholder.imgview = (ImageView) view.findViewById(R.id.userinfo_photo);
				viewholder.imgview.setOnClickListener(this);

				viewholder.txtview=(TextView)view.findViewById(R.id.userinfo_psnlmsg);
				viewholder.txtview.setOnClickListener(this);
			}else{
				view = inflater.inflate(R.layout.info_other_label_image, null);
				Pair pair = (Pair)(data.get(position));
				String key=pair.getKey();
				// The key picks the holder subclass; "name" and "groupname" share the plain
				// holder.
				switch(key){
					case "name":
					case "groupname":viewholder = new ViewHolder(view); break;
					case "email": viewholder = new EmailViewHolder(view); break;
					case "mobile":viewholder = new MobileViewHolder(view); break;
					case "title" :viewholder = new TitleViewHolder(view);break;
					case "DeviceInfo":viewholder = new DeviceInfoHolder(view);break;
				}
			}
			view.setTag(viewholder);
		} else {
			// Because the view type equals the position, the tag here is the holder first created
			// for this same row.
			viewholder = (ViewHolder) view.getTag();
		}

		// Stored so the subclasses' bind and click handlers can index data at this row.
		viewholder.position=position;
		if(position==0) {
			// Position 0's item is the user id, used as the memory-cache key for the avatar.
			Bitmap bitmap= app.getBitmapFromMemCache((String)getItem(position));
			bmp_avatar=bitmap;
			if(bmp_avatar!=bmp_cmnavatar) {
				// A photo shorter than CROPSIZE is stretched to a CROPSIZE square. For example, a
				// 50×40 bitmap with CROPSIZE 100 is scaled 2.0 in width and 2.5 in height.
				if(bmp_avatar.getHeight()<MyApplication.CROPSIZE){
					bmp_avatar = getResizedBitmap(bmp_avatar, MyApplication.CROPSIZE,MyApplication.CROPSIZE);
				}
				viewholder.imgview.setScaleType(app.getScaleType(bmp_avatar.getHeight(),MyApplication.CROPSIZE));
				viewholder.imgview.setImageBitmap(bmp_avatar);
			}
			else {
				// Default avatar case: the large placeholder drawable is shown centered instead of
				// the shared bitmap.
				viewholder.imgview.setScaleType(ImageView.ScaleType.CENTER);
				viewholder.imgview.setImageDrawable(bmp_largeavatar);
			}
			// Both views carry the user id so onClick can tell whether the tapped profile is the
			// signed-in user's.
			viewholder.imgview.setTag((String)getItem(position));
			viewholder.txtview.setTag((String)getItem(position));
			// Own profile: the message line always shows. An empty stored message is replaced by
			// the styled prompt text.
			if(((String)getItem(position)).equalsIgnoreCase(dbAdapter.myjabberid)) {
				viewholder.txtview.setVisibility(View.VISIBLE);
				if(dbAdapter.personalmsg.isEmpty()){
					spn.clear();
					spn.clearSpans();
					spn.append(MSGINFO);
					spn.setSpan(UserFormatUtils.getInstance(app).fgcspn_persnalmsg,0,MSGINFO.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					viewholder.txtview.setText(spn);
				}
				else {
					viewholder.txtview.setText(dbAdapter.personalmsg);
				}
			}
			else{
				// Another user's profile: the line is hidden when no message was set.
				if(psnlMsg!=null && !psnlMsg.isEmpty()) {
					viewholder.txtview.setText(psnlMsg);
					viewholder.txtview.setVisibility(View.VISIBLE);
				}
				else{
					viewholder.txtview.setVisibility(View.GONE);
				}
			}
			return view;
		}
		//end for my profile personal imageview and textview....
		Pair pair = (Pair)(data.get(position));
		String key=pair.getKey();
		// Name rows get fixed-size text and no icon; every other key defers to its holder's bind.
		switch (key){
			case "name":
			case "groupname":
				viewholder.txtview.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXTSIZE);
				viewholder.txtview.setText(pair.getValue());
				viewholder.imgview.setVisibility(View.GONE);
				break;
			default:
					viewholder.bind();
					break;
		}
		return view;
	}

	@Override
	public void onClick(View view) {
		// Acts only on the signed-in user's own avatar or message. A message tap shows a notice
		// instead of the editor when messages are disabled for the user role.
		if(((String)view.getTag()).equalsIgnoreCase(app.getDataBaseAdapter().myjabberid)) {
			if (view instanceof ImageView)
				callback.chooseProfileImage();
			else if (view instanceof TextView){
				if(app.isPersonalMessageDisabled() && app.isUserRole())
					ActivityUtil.showDialog(mContext,"Editing personal messages is currently restricted.",resources.getString(R.string.info));
				else
					callback.editPersonalMessage();
			}
		}
	}

	/**
	 * Sets link detection, then writes a two-line HTML label. The "mobile" key gets the Mobile
	 * heading; every other key gets the Email heading.
	 */
	private void fillData(ViewHolder holder, Pair pair){
		holder.txtview.setAutoLinkMask(Linkify.EMAIL_ADDRESSES|Linkify.PHONE_NUMBERS);
		if("mobile".equalsIgnoreCase(pair.getKey())){
			holder.txtview.setText(Html.fromHtml("<font color='#3399FF'>Mobile</font><br/><big><font color='#000000'>"+pair.getValue()+"</font></big>"));
			return;
		}
		viewholder.txtview.setText(Html.fromHtml("<font color='#3399FF'>Email</font><br/><big><font color='#000000'>"+pair.getValue()+"</font></big>"));
	}

	/**
	 * Lists the user's devices in a single TextView, one block per DeviceInfo.
	 */
	private class DeviceInfoHolder extends ViewHolder{
		private Pair pair=null;
		private ArrayList<DeviceInfo> collections;
		private UserFormatUtils userFormatUtils=null;
		private Bitmap bmp_nid=null;
		public DeviceInfoHolder(View view){
			super(view);
			userFormatUtils=UserFormatUtils.getInstance();
		}

		@Override
		public void bind() {
			// Text is cleared and rebuilt on each bind, so removing a device followed by
			// notifyDataSetChanged redraws the list without it.
			imgview.setVisibility(View.GONE);
			txtview.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXTSIZE);
			pair=(Pair) data.get(position);
			// The Pair's object is the same list that sign-out spans later remove from.
			collections=(ArrayList<DeviceInfo>) pair.getObject();
			txtview.setText("");
			for(DeviceInfo deviceInfo:collections){
				SpannableStringBuilder str = new SpannableStringBuilder();
				String message=deviceInfo.getMessage()+"\n";
				str.append(message);
				// A nonzero network id draws a network icon over the first character of the
				// message, in the white variant in night mode. Since "\n" is always appended, str
				// is at least one character long.
				if(deviceInfo.networkid!=0){
					if(app.isNightMode(resources)){
						bmp_nid= userFormatUtils.getNidBitmapWhite(deviceInfo.networkid);
					}
					else
						bmp_nid= userFormatUtils.getNidBitmap(deviceInfo.networkid);
					ImageSpan span = new ImageSpan(app,bmp_nid,ImageSpan.ALIGN_BASELINE);
					str.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				txtview.append(str);
				// On one's own profile, each other device with an id gets a location link and a
				// sign-out link, and the current device gets only a newline. On other profiles,
				// the location shows unless the viewer has the member role.
				if(isMyprofile() && deviceInfo.deviceid!=null){
					if(!deviceInfo.iscurrentDevice) {
						appendLocation(deviceInfo,true);
						SpannableStringBuilder str1 = new SpannableStringBuilder();
						str1.append(signout+"\n\n");
						MyClickableSpan clickableSpan = new MyClickableSpan();
						clickableSpan.deviceInfo = deviceInfo;
						clickableSpan.deviceInfos = collections;
						// The clickable span covers only the sign-out word, not the trailing blank
						// lines.
						str1.setSpan(clickableSpan, 0, signout.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						txtview.append("    ");
						txtview.append(str1);
					}
					else
						txtview.append("\n");
				}
				else {
					appendLocation(deviceInfo, !app.isMemberRole());
					txtview.append("\n");
				}
			}
		}

		/**
		 * Appends a tappable "Location" only when the flag holds and the device reported a
		 * location.
		 */
		private void appendLocation(DeviceInfo deviceInfo, boolean flag){
			if(!flag) return;
			if(deviceInfo.url_location!=null) {
				SpannableStringBuilder str2 = new SpannableStringBuilder();
				String location="Location";
				str2.append(location);
				DeviceLocationSpan span=new DeviceLocationSpan();
				span.deviceInfo=deviceInfo;
				str2.setSpan(span, 0, location.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				txtview.append("    ");
				txtview.append(str2);
			}
		}
	}

	private class DeviceLocationSpan extends ClickableSpan{
		protected DeviceInfo deviceInfo=null;

		@Override
		public void onClick(View view) {
			String label=((Pair)data.get(1)).getValue()+"("+deviceInfo.getDeviceDetail()+")";
			// The location string serves as both the geo coordinates and the query. The intent is
			// limited to the named maps package and is started only if that package resolves, so
			// nothing happens when it is absent.
			Uri uri = Uri.parse("geo:"+deviceInfo.url_location+"?q="+deviceInfo.url_location);
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
			mapIntent.setPackage("com.google.android.apps.maps");
			if (mapIntent.resolveActivity(mContext.getPackageManager()) != null) {
				mContext.startActivity(mapIntent);
			}
		}
	}

	private class MyClickableSpan extends ClickableSpan{
		protected DeviceInfo deviceInfo=null;
		protected ArrayList<DeviceInfo> deviceInfos=null;

		@Override
		public void onClick(View view) {
			// After confirmation, sends the sign-out for that device and drops it from the shared
			// device list; notifyDataSetChanged then triggers a rebind without it.
			ActivityUtil.showConfirmationDialog(mContext,deviceInfo.getDialogMessage(),null,resources.getString(R.string.sign_out), resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					app.client.sendSignoutToDevice(deviceInfo.deviceid,dbAdapter.myjabberid);
					deviceInfos.remove(deviceInfo);
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Title row: the edit icon opens a text dialog prefilled with the current title.
	 */
	private class TitleViewHolder extends ViewHolder implements OnClickListener{
		private InputBox inputBox=null;
		TitleViewHolder(View view){
			super(view);
			imgview.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			Pair pair= (Pair) data.get(position);
			inputBox=new InputBox(mContext,"Title");
			// OK sends the typed title along with the stored email and mobile.
			inputBox.setOkButton(resources.getString(R.string.ok), (dialog, which) -> callback.updateEmailAndMobile(emailAddress, mobileNo,inputBox.getInputText()));
			inputBox.setCancelButton(resources.getString(R.string.cancel),null);
			inputBox.setHintText("Enter title");
			inputBox.setInputText(pair.getValue());
			inputBox.show(true);
		}

		@Override
		public void bind() {
			super.bind();
			txtview.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXTSIZE);
			String text=((Pair)data.get(position)).getValue();
			// An empty value is shown as a dashed placeholder, as in the email and mobile rows.
			if(text.isEmpty())
				text = "- - - - - - -";
			txtview.setText(text);
		}
	}

	private class MobileViewHolder extends ViewHolder implements OnClickListener{
		private InputBox inputBox=null;

		public MobileViewHolder(View view){
			super(view);
			imgview.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			Pair pair= (Pair) data.get(position);
			inputBox=new InputBox(mContext,resources.getString(R.string.mobile));
			inputBox.setOkButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.updateEmailAndMobile(emailAddress,inputBox.getInputText(),title);
				}
			});
			inputBox.setCancelButton(resources.getString(R.string.cancel),null);
			inputBox.setHintText(resources.getString(R.string.enter_mobile_number));
			inputBox.setInputText(pair.getValue());
			// Limits the dialog's keyboard to digits.
			inputBox.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			inputBox.show(true);
		}

		@Override
		public void bind() {
			super.bind();
			txtview.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXTSIZE);
			String mobile =((Pair)data.get(position)).getValue();

			if(mobile.isEmpty())
				txtview.setText("- - - - - - -");
			else {
				SpannableString spannableString = new SpannableString(mobile);
				// Turns phone-number matches into tel: links, using the platform's match and
				// transform filters.
				Linkify.addLinks(spannableString,Patterns.PHONE,"tel:", Linkify.sPhoneNumberMatchFilter,Linkify.sPhoneNumberTransformFilter);
				txtview.setText(spannableString);
			}

		}
	}

	private class EmailViewHolder extends ViewHolder implements OnClickListener{
		private InputBox inputBox=null;
		public EmailViewHolder(View view){
			super(view);
			imgview.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			Pair pair= (Pair) data.get(position);
			inputBox=new InputBox(mContext,resources.getString(R.string.e_mail));
			inputBox.setOkButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.updateEmailAndMobile(inputBox.getInputText(),mobileNo,title);
				}
			});
			inputBox.setCancelButton(resources.getString(R.string.cancel),null);
			inputBox.setHintText(resources.getString(R.string.enter_email_address));
			inputBox.setInputText(pair.getValue());
			inputBox.show(true);
		}

		@Override
		public void bind() {
			super.bind();
			// Any failure while binding blanks the row text and hides its edit icon.
			try {
				txtview.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXTSIZE);
				String emailid = ((Pair) data.get(position)).getValue();

				if (emailid.isEmpty())
					txtview.setText("- - - - - - -");
				else {
					SpannableString spannableString = new SpannableString(emailid);
					Linkify.addLinks(spannableString, Linkify.EMAIL_ADDRESSES);
					txtview.setText(spannableString);
				}
			}catch(Exception excp){
				txtview.setText("");
				imgview.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Scales width and height independently to the requested size, so aspect ratio is not kept;
	 * note that height comes before width in the parameter order.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		  float scaleWidth = ((float) newWidth) / width;
		  float scaleHeight = ((float) newHeight) / height;
		  Matrix matrix = new Matrix();
		  matrix.postScale(scaleWidth, scaleHeight);
		  return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	}
}
