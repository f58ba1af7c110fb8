package popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import chats.MessageType;

import java.util.ArrayList;

/**
 * Receives "popupAlertAction" while the app is in the background: opens the new-message popup
 * over other apps (when the user allowed drawing over them) with the message, or the batch of
 * messages, the broadcast carries. While the popup shows, it takes further messages itself.
 */
public class PopupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(app)) return;

        PopupDialog popup = new PopupDialog(app, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        popup.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);

        ArrayList<PopupMessage> messages = intent.getParcelableArrayListExtra("privalia.outputmessenger.popupmessagelist");
        if (messages != null) {
            popup.addMessages(messages, true);
        } else {
            popup.addMessage(intent.getStringExtra("privalia.outputmessenger.jabberid"),
                    intent.getStringExtra("privalia.outputmessenger.msg"),
                    intent.getStringExtra("privalia.outputmessenger.name"),
                    intent.getIntExtra("privalia.outputmessenger.chattype", -1),
                    intent.getStringExtra("privalia.outputmessenger.messageid"),
                    intent.getIntExtra("privalia.outputmessenger.messagetype", MessageType.MESSAGE.ordinal()),
                    intent.getStringExtra("privalia.outputmessenger.popuptitle"));
        }
        popup.show();
    }
}
