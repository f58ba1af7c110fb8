/*
 * Shows one room-profile fragment in a plain FrameLayout and passes photo-pick, request 33 and
 * camera results back to it. Screens start it through the static open(). For a new chat, open()
 * also hands the chat to the application with setTempGChat, because the intent carries only the
 * chat id and room title. onCreate reuses the fragment the manager has under the tag
 * "Oum_Room_Profile", so recreation never adds a second one.
 */
package privalia.outputmessenger;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import callbacks.ActivityListener;

import chats.Chat;

import com.privalia.srimaxutility.BaseActivity;

import general.IntentCode;

import xmpp.OutputMessengerChatService;

public class Activity_Room_Profile extends BaseActivity implements ActivityListener
{
	private MyApplication myApplication	=	null;
	private Fragment_RoomProfile fragmentRoomProfile	=	null;
	private Intent extra	=	null;
	
	public Activity_Room_Profile() {}
	
	public static void open(MyApplication application,Context ctx,Chat chat)
	{
		if(chat.isNewChat())
			application.setTempGChat(chat);
		
		Intent intent	=	new Intent(ctx,Activity_Room_Profile.class);
		intent.putExtra("privalia.outputmessenger.chatid",chat.getChatId());
		intent.putExtra("privalia.outputmessenger.roomtitle",chat.getName());
		ctx.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FragmentManager manager	=	null;
		
		myApplication	=	(MyApplication)getApplication();
		
		FrameLayout layout	=	new FrameLayout(this);
		// The id lets the fragment transaction below place the fragment in this code-built
		// container.
		layout.setId(R.id.id_1);
		
		setContentView(layout);
		
		extra	=	getIntent();
		
		manager	=	getSupportFragmentManager();
		fragmentRoomProfile	=	(Fragment_RoomProfile)manager.findFragmentByTag("Oum_Room_Profile");
		// After recreation the manager has already restored the tagged fragment, so a new one is
		// added only when the lookup finds none.
		if(fragmentRoomProfile	==	null)
		{
			fragmentRoomProfile	=	new Fragment_RoomProfile();
			FragmentTransaction	transaction	=	manager.beginTransaction();
			transaction.add(R.id.id_1, fragmentRoomProfile, "Oum_Room_Profile");
			transaction.commit();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void showFragment(Fragment arg0, boolean arg1, int arg2) {}

	@Override
	public void closeActiveFragment() {}

	@Override
	public void open(Intent intent)
	{
		startActivity(intent);
	}
	
	@Override
	public void open(Intent intent, short requestCode)
	{
		startActivityForResult(intent,requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode	==	IntentCode.REQUEST_CODE_ROOM_PHOTO && resultCode	==	RESULT_OK)
		{
			// A cancelled pick is not handled here and falls through to the checks below.
			fragmentRoomProfile.pickedData(data);
			return;
		}
		
		// For request 33, RESULT_OK uploads the room photo; any other result discards the
		// temporary files instead.
		if(requestCode	==	33)
		{
			if(resultCode	==	RESULT_OK)
			{
				fragmentRoomProfile.sendRoomPhotoToServer();
				return;
			}
			fragmentRoomProfile.clearAllTempFile();
			return;
		}
		
		if(requestCode	==	IntentCode.REQUEST_CODE_ROOM_CAMERA)
		{
			if(resultCode	==	RESULT_OK)
			{
				fragmentRoomProfile.capturedPhoto();
				return;
			}
			// A cancelled camera capture also discards the temporary files so nothing half-made is
			// kept.
			fragmentRoomProfile.clearAllTempFile();
		}
	}

	@Override
	public void close()
	{
		finish();
	}

	@Override
	public void showUserInfo(Bundle bundle, int FRAGMENT){}

	@Override
	public OutputMessengerChatService getChatService()
	{
		// Returns no chat service, so any caller gets null from this screen.
		return null;
	}
}
