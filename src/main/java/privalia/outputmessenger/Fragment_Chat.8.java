package privalia.outputmessenger;

import FlowLayout.FlowView;
import adapters.MentionAdapter;

import android.animation.Animator;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import audio.AudioRecordBox;
import callbacks.FragmentChatCallback;
import callbacks.MessageListListener;
import chats.GroupChat;
import chats.MessageInfo;
import chats.SingleChat;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.LoadingTransparentAlertView;
import com.privalia.srimaxutility.Result;
import com.privalia.srimaxutility.Util;
import com.privalia.srimaxutility.emoji.EmojiView;

import galvelia.animationlib.Techniques;
import galvelia.animationlib.YoYo;

import general.EditMessageListener;
import general.Returnresult;
import java.util.ArrayList;
import java.util.List;

import network.ConnectionDetector;
import tallario.VoiceChat;
import tallario.voicecall.VoiceCallType;
import panel.IconView;
import panel.OnPopupListClickListener;
import panel.ParentLayout;
import userinterface.EditTextMentions;
import userinterface.PinnedHeaderListView;
import xmpp.voip.VoiceChatListener;

/**
 * Chat screen fragment. It builds its toolbar, emoji panel and overlay views in code, and it runs
 * the reaction flow: while a message is being reacted to, an emoji pick sends a reaction instead
 * of editing the draft.
 */
public class Fragment_Chat extends ChatFragment implements View.OnClickListener, View.OnKeyListener, OnPopupListClickListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener, MessageListListener, EditMessageListener, AudioRecordBox.AudioRecordBoxListener, FragmentChatCallback {
	/** Widgets including relativelayout, edittext and imageview */
	private ParentLayout parentlayout;//This layout wraps the content of fragment {@link Fragment_Chat}
	private RelativeLayout.LayoutParams params;//RelativeLayout Parameters
	private IconView iconView_call;
	private ImageView imageview_photo;
	private RelativeLayout layout_toolbar; //Holds the toolbar items and the emoji view
	private LinearLayout layoutChatBar; //Chat input bar, hidden while reacting to a message
	private EditTextMentions editbox_message;
    private FlowView flowView_securechat; //Toolbar icon to toggle secure chat
	private FlowView flowView_ack; //Toolbar icon to toggle acknowledgement chat
	private RelativeLayout chatview;
	private PinnedHeaderListView listview_messagehistory;
	private EmojiView emojiConsView;//For creating emoji view
	private View emojiview;
	private ImageView imgview_bottomarrow;//It is used to bring it to the bottom of the listview
	private ImageView imgview_ack;
	private ListView listview_mentions;
    private MentionAdapter mentionAdapter;
	private LoadingTransparentAlertView loadingTransparentAlertView;

    private MessageInfo reactToMsgInfo;

	/** Widgets end here **/
	private int previousHeightDiffrence;
	private boolean isKeyBoardVisible;

    private void initializeFlowLayout() {
		// Toolbar strip under the view with id 15. The emoji panel uses the same anchor, so the
		// two share that spot.
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (short)resources.getDimension(R.dimen.value_50));//Get height from resources
		params.addRule(RelativeLayout.BELOW, 15);
		/*This is to create the HorizontalScrollView so we can scroll the tool bar items if the items are not visible in the screen*/
		HorizontalScrollView scrollView = new HorizontalScrollView(activity);
		scrollView.setLayoutParams(params);
		scrollView.setHorizontalScrollBarEnabled(false);//Disable horizontal scrollbar
		// Id 14 lets sibling rules in layout_toolbar refer to this strip.
		scrollView.setId(14);
		layout_toolbar.addView(scrollView);
		LinearLayout innerlayout = new LinearLayout(activity);
		innerlayout.setOrientation(LinearLayout.HORIZONTAL);
		scrollView.addView(innerlayout, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Pixel sizes are cast to short, so dimensions must stay within 32767 px.
		short marginleft = (short) resources.getDimension(R.dimen.value_15);
		short iconsize = (short) resources.getDimension(R.dimen.value_40);
        /*This is to create Emotion emoji icons view into toolbar */
		LinearLayout.LayoutParams linparams = new LinearLayout.LayoutParams(iconsize, iconsize);
		linparams.leftMargin = marginleft;
		linparams.gravity = Gravity.CENTER_VERTICAL;
		FlowView view_showemotions = new FlowView(activity);
		view_showemotions.setLayoutParams(linparams);
		view_showemotions.setImageResource(R.drawable.icon_toolbar_emotion);
		view_showemotions.setBackgroundResource(R.drawable.ripple_button_effect);
		view_showemotions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showEmotionPanel(view);
			}
		});
		innerlayout.addView(view_showemotions);
        /*This is to create secure chat icons view*/
        linparams = new LinearLayout.LayoutParams(iconsize, iconsize);
        linparams.leftMargin = marginleft;
        linparams.gravity=Gravity.CENTER_VERTICAL;
		flowView_securechat = new FlowView(activity);
		flowView_securechat.setLayoutParams(linparams);
		flowView_securechat.setImageResource(R.drawable.icon_toolbar_lock);
		flowView_securechat.setBackgroundResource(R.drawable.ripple_button_effect);
		flowView_securechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				securechat();
			}
		});
		innerlayout.addView(flowView_securechat);
		/*This is to create Ack view*/
		linparams = new LinearLayout.LayoutParams(iconsize, iconsize);
		linparams.leftMargin = marginleft;
		linparams.gravity=Gravity.CENTER_VERTICAL;
		flowView_ack = new FlowView(activity);
		flowView_ack.setLayoutParams(linparams);
		flowView_ack.setImageResource(R.drawable.icon_toolbar_ack);
		flowView_ack.setBackgroundResource(R.drawable.ripple_button_effect);
		flowView_ack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles the chat's ack mode, then redraws the ack state from the chat.
				chat.setAckchat(!chat.isAckchat());
				fillAckchat();
			}
		});
		// Starts GONE, so it takes no room in the toolbar strip until made visible.
		flowView_ack.setVisibility(View.GONE);
		innerlayout.addView(flowView_ack);
        /*This is to create Buzz icons view*/
        linparams = new LinearLayout.LayoutParams(iconsize, iconsize);
        linparams.leftMargin = marginleft;
        linparams.gravity=Gravity.CENTER_VERTICAL;
        FlowView view_buzz = new FlowView(activity);
        view_buzz.setLayoutParams(linparams);
        view_buzz.setImageResource(R.drawable.icon_toolbar_buzz);
        view_buzz.setBackgroundResource(R.drawable.ripple_button_effect);
        view_buzz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBuzz();
            }
        });
        innerlayout.addView(view_buzz);
        /*This is to create camera  icons view*/
        linparams = new LinearLayout.LayoutParams(iconsize, iconsize);
        linparams.leftMargin = marginleft;
        linparams.gravity=Gravity.CENTER_VERTICAL;
        FlowView view_camera = new FlowView(activity);
        view_camera.setLayoutParams(linparams);
        view_camera.setImageResource(R.drawable.icon_toolbar_camera);
        view_camera.setBackgroundResource(R.drawable.ripple_button_effect);
        view_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                capturePhoto();
            }
        });
        innerlayout.addView(view_camera);
        /*This is to create video camera  icons view*/
        linparams = new LinearLayout.LayoutParams(iconsize, iconsize);
        linparams.leftMargin = marginleft;
        linparams.gravity=Gravity.CENTER_VERTICAL;
        FlowView view_video_camera = new FlowView(activity);
        view_video_camera.setLayoutParams(linparams);
        view_video_camera.setImageResource(R.drawable.icon_toolbar_video);
        view_video_camera.setBackgroundResource(R.drawable.ripple_button_effect);
        view_video_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureVideo();
            }
        });
        innerlayout.addView(view_video_camera);
        /*This is to create Send file icons view*/
        linparams = new LinearLayout.LayoutParams(iconsize, iconsize);
        linparams.leftMargin = marginleft;
        linparams.gravity=Gravity.CENTER_VERTICAL;
        FlowView view_sendfile = new FlowView(activity);
        view_sendfile.setLayoutParams(linparams);
        view_sendfile.setImageResource(R.drawable.icon_toolbar_sendfile);
        view_sendfile.setBackgroundResource(R.drawable.ripple_button_effect);
        view_sendfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseFiles();
            }
        });
        innerlayout.addView(view_sendfile);
		/*This is to create Doodle icons view*/
		linparams = new LinearLayout.LayoutParams(iconsize, iconsize);
		linparams.leftMargin = marginleft;
		linparams.gravity=Gravity.CENTER_VERTICAL;
		FlowView view_doodle = new FlowView(activity);
		view_doodle.setLayoutParams(linparams);
		view_doodle.setImageResource(R.drawable.icon_toolbar_doodle);
		view_doodle.setBackgroundResource(R.drawable.ripple_button_effect);
		view_doodle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDoodle();
			}
		});
		innerlayout.addView(view_doodle);
	}

	/** Initialize emoji view in the screen */
	private void initializeEmojiView() {
		AdapterView.OnItemClickListener onItemClickListener = (parent, view, position, id) -> {
			String cur_emoji_code = (String) view.getTag();
			if (isReactMode()) {
				if (app.isReactionSupport()) {
					Result result = chat.sendReaction(cur_emoji_code, reactToMsgInfo.getDataId(), reactToMsgInfo.getDataTime());
					ActivityUtil.showErrorToast(activity, result);
				} else {
					app.showReactionAlert(activity);
				}
				activateChat();
				return;
			}
			String originalMessage = editbox_message.getText().toString();
			int cursor = (editbox_message.getSelectionStart() >= 0) ? editbox_message.getSelectionStart() : 0;
			StringBuilder originalStringBuilder = new StringBuilder(originalMessage);
			originalStringBuilder.insert(cursor, cur_emoji_code);
			editbox_message.setText(originalStringBuilder.toString());
			editbox_message.setSelection(cursor + cur_emoji_code.length());
		};

		//Prepare emoji view
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (short)resources.getDimension(R.dimen.value_util_320));
		params.addRule(RelativeLayout.BELOW, 15);
		emojiConsView = new EmojiView(activity);
		emojiConsView.setBackKeyListener(v -> {
			// Only a key-down is dispatched. The edit box deletes on key-down, so the emoji
			// panel's back key acts like the keyboard's delete.
			KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			editbox_message.dispatchKeyEvent(key);
		});
		emojiConsView.setEmojiListener((emojicon, actiontype) -> {
			String cur_emoji_code = emojicon.emoji;
			// In react mode the picked emoji is sent as a reaction to reactToMsgInfo, which
			// isReactMode() guarantees is non-null.
			if (isReactMode()) {
				if (app.isReactionSupport()) {
					Result result = chat.sendReaction(cur_emoji_code, reactToMsgInfo.getDataId(), reactToMsgInfo.getDataTime());
					// Only a failed send gives feedback; success is silent.
					if(result.isError()) {
						util.ActivityUtil.showToast(activity, result.castToError().getError().getMessage());
					}
				} else {
					app.showReactionAlert(activity);
				}
				// Runs whether or not reactions are supported, so react mode always ends after one
				// pick.
				activateChat();
				return;
			}
			String originalMessage = editbox_message.getText().toString();
			// getSelectionStart() is -1 when the box has no selection, and inserting at -1 would
			// throw, so the emoji goes at the start instead.
			int cursor = (editbox_message.getSelectionStart() >= 0) ? editbox_message.getSelectionStart() : 0;
			StringBuilder originalStringBuilder = new StringBuilder(originalMessage);
			originalStringBuilder.insert(cursor, cur_emoji_code);
			// setText drops the caret, so it is put back just after the emoji. For example, with
			// the caret at 2 and a two-char emoji, the caret ends at 4. The length counts UTF-16
			// chars, so surrogate pairs move it by two.
			editbox_message.setText(originalStringBuilder.toString());
			editbox_message.setSelection(cursor + cur_emoji_code.length());
		});
		emojiview = emojiConsView.getEmojiView();
		emojiview.setLayoutParams(params);
		emojiview.setVisibility(View.GONE);
		layout_toolbar.addView(emojiview);
		// Detects the soft keyboard from the gap between the root view's height and the bottom of
		// the visible window frame. For example, a root of 1920 px with a visible bottom of 1100
		// px gives 820 px, so the keyboard counts as visible.
		parentlayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// In react mode the emoji panel must stay open while the chat bar is hidden, so
				// keyboard changes are ignored.
				if (isReactMode()) {
					return;
				}
				Rect r = new Rect();
				parentlayout.getWindowVisibleDisplayFrame(r);
				int screenHeight = parentlayout.getRootView().getHeight();
				int heightDifference = screenHeight - r.bottom;
				// A drop of more than 50 px means the keyboard is closing, so the emoji panel is
				// closed with it. Going from 820 to 0 gives a drop of 820, which hides it.
				if (previousHeightDiffrence - heightDifference > 50) {
					//Cancel emoji view
					emojiview.setVisibility(View.GONE);
				}
				// This has to be stored after the comparison above, so that each layout pass
				// compares against the previous pass.
				previousHeightDiffrence = heightDifference;
				// Differences of 100 px or less are treated as window decorations, not a keyboard.
				if (heightDifference > 100) {
					isKeyBoardVisible = true;
				} else {
					isKeyBoardVisible = false;
				}
			}
		});
	}
	/** Initialize the bottom arrow view and add it to the relative layout chat_view */


	private void initBottomarrow() {
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_END);
		// Right and end are both set so the arrow stays on the right edge with either rule.
		params.addRule(RelativeLayout.ABOVE, 2);//Set above of layout id(2)
		short padding5=(short) resources.getDimension(R.dimen.value_5);
		imgview_bottomarrow = new ImageView(activity);
		imgview_bottomarrow.setLayoutParams(params);
		imgview_bottomarrow.setImageResource(R.drawable.icon_bottomarrow);
		imgview_bottomarrow.setOnClickListener(this);
		imgview_bottomarrow.setPadding(padding5, padding5, padding5, padding5);
		chatview.addView(imgview_bottomarrow);
	}

    private void initAckView() {
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        params.addRule(RelativeLayout.ABOVE, 2);//Set above of layout id(2)
        short padding = (short) resources.getDimension(R.dimen.value_5);
        imgview_ack = new ImageView(activity);
        imgview_ack.setLayoutParams(params);
        imgview_ack.setImageResource(R.drawable.icon_ack_enabled);
        imgview_ack.setPadding(padding, padding, padding, padding);
        imgview_ack.setVisibility(View.GONE);
        imgview_ack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// The ack flag is cleared only in onAnimationEnd. Until the 200 ms zoom-out
				// finishes, the chat is still in ack mode.
				YoYo.with(Techniques.ZoomOut).duration(200).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						imgview_ack.setVisibility(View.GONE);
						chat.setAckchat(false);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				}).playOn(view);
            }
        });
        chatview.addView(imgview_ack);
    }

    private void initMentionListView() {
        int mentionViewWidth = (short) resources.getDimension(R.dimen.value_250);
        int mentionViewHeight = (short) resources.getDimension(R.dimen.value_120);
        params = new RelativeLayout.LayoutParams(mentionViewWidth, mentionViewHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_START);

        // Id 2 is the same anchor used by the bottom arrow and the ack icon, so the mention list
        // sits in that row above it.
        params.addRule(RelativeLayout.ABOVE, 2);//Set above of layout id(2)

        FrameLayout layout = new FrameLayout(activity);
        layout.setLayoutParams(params);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);

        listview_mentions = new ListView(activity);
        listview_mentions.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_light_primary));
        listview_mentions.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listview_mentions.setVisibility(View.GONE);

        mentionAdapter = new MentionAdapter(activity);
        listview_mentions.setAdapter(mentionAdapter);
        listview_mentions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Spaces are removed from the name before it is inserted as a mention.
                editbox_message.setSelectedMention(mentionAdapter.getName(position).replace(" ", ""));
                hideMention();
            }
        });
        layout.addView(listview_mentions, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        chatview.addView(layout);
    }

	/**
	 * The list exists only after initMentionListView, hence the null check. The adapter is cleared
	 * at once, but the hide is posted, so it takes effect after the current UI pass.
	 */
	private void hideMention() {
		if(listview_mentions!=null){
			listview_mentions.clearFocus();
            mentionAdapter.clearAll();
			listview_mentions.post(new Runnable() {
				@Override
				public void run() {
					listview_mentions.setVisibility(View.GONE);
				}
			});
			editbox_message.resetAll();
		}
	}

    /**
     * Adds at most one overlay. dismissLoading nulls the field, so the next call builds a fresh
     * one.
     */
    private void showLoading(){
		if(loadingTransparentAlertView==null){
			RelativeLayout.LayoutParams progressparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			loadingTransparentAlertView=new LoadingTransparentAlertView(activity);
			// Swallow clicks so views underneath the overlay are not touched
			loadingTransparentAlertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			loadingTransparentAlertView.setLayoutParams(progressparams);
			parentlayout.addView(loadingTransparentAlertView);
		}
	}

	private void dismissLoading(){
		if(loadingTransparentAlertView!=null){
			parentlayout.removeView(loadingTransparentAlertView);
			loadingTransparentAlertView=null;
		}
	}

	/**
	 * Item indexes follow the order of listcall. Adding or reordering entries means updating the
	 * switch to match.
	 */
	private void showCallList(){
		List<String> listcall = new ArrayList<>();
		listcall.add(resources.getString(R.string.voice_call));
		listcall.add(resources.getString(R.string.video_conference));
		CharSequence[] cs = listcall.toArray(new String[listcall.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(app.getMyDialogTheme(activity));
		builder.setItems(cs, (dialog, item) -> {
            switch (item) {
                case 0://to start voice call
                    startTeamTalkVoiceCall();
                    break;
                case 1://to start video conference
                    startVideoConference();
                    break;
            }
        });
		builder.create().show();//To show alert dialog box
	}

	private void showVoiceCall(){
		List<String> listcall = new ArrayList<>();
		listcall.add(resources.getString(R.string.voice_call));
		CharSequence[] cs = listcall.toArray(new String[listcall.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(app.getMyDialogTheme(activity));
		builder.setItems(cs, (dialog, item) -> {
            switch (item) {
                case 0://to start voice call
                    startTeamTalkVoiceCall();
                    break;
            }
        });
		builder.create().show();//To show alert dialog box
	}
    private void showVideoConference(){
        List<String> listcall = new ArrayList<String>();
        listcall.add(resources.getString(R.string.video_conference));
        CharSequence[] cs = listcall.toArray(new String[listcall.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(app.getMyDialogTheme(activity));
        builder.setItems(cs, (dialog, item) -> {
            switch (item) {
                case 0://to start video conference
                    startVideoConference();
                    break;
            }
        });
        builder.create().show();//To show alert dialog box
    }
	/**
	 * Checks run in order: no call already active, Android 5.0 or later, network available, then,
	 * for single chats only, that the other user is online. Group chats skip the presence check.
	 */
	private void startTeamTalkVoiceCall() {
    	if(app.voiceChat==null){
    		if(Util.isAndroid5AndAbove()){
    			if (ConnectionDetector.isConnectingToInternet(app)) {
    				if(chat.isSingleChat()){
    					if(((SingleChat)chat).getPresenceType()){
    						startVoiceCall();
    					} else {
							util.ActivityUtil.showDialog(activity, "Couldn't place a call because '" + chat.getName() + "' is offline", null);
    					}
    				} else {
    					startVoiceCall();
    				}
    			} else {
					util.ActivityUtil.showDialog(activity, "Turn on packet data or use Wi-Fi to complete this action.", null);
    			}
    		} else {
				util.ActivityUtil.showDialog(activity, "Voice call can support on Android OS 5.0 and above only.", null);
    		}
    	} else {
			util.ActivityUtil.showDialog(activity, "Another " + resources.getString(R.string.app_name) + " Voice Call is active", null);
    	}
	}

	/**
	 * app.voiceChat is set before the call screen opens. From then on it is non-null, which makes
	 * startTeamTalkVoiceCall refuse a second call.
	 */
	private void startVoiceCall() {
		if(VoiceChat.isCompatibleServer(app)){
			app.voiceChat = new VoiceChat(app, chat, VoiceCallType.OUTGOING);
			Activity_VoiceCall.startVoiceCall(activity);
		} else {
			util.ActivityUtil.showDialog(activity, "Please update your Output Messenger Server to the latest Version", null);
		}
	}

    private void startVideoConference(){
		ActivityUtil.showConfirmationDialog(activity, resources.getString(R.string.create_conference_room_and_send_invitation_to_all_the_users_in_this_chat),
				null, resources.getString(R.string.ok),
				resources.getString(R.string.cancel),
				(dialog, which) -> {
					// The conference is requested only after the user confirms. Any result other
					// than Success is shown to the user.
					Returnresult result = chat.requestVideoConference();
					if(result!=Returnresult.Success){
						ActivityUtil.showDialog(activity,
								result.stringValue(resources),
								resources.getString(R.string.ok));
					}
				});
    }

    /**
     * The current adapter's listeners are detached before an adapter is chosen again by chat type.
     * Announcements use the single-chat adapter.
     */
    private void resetChatTheme(){
        adapter_msg.setGeneralListener(null);
		adapter_msg.setChatCallback(null);
        adapter_msg.msgCallback = null;
        if(chat.isSingleChat()||chat.isAnnouncement()){
            setSingleMessageAdapter();
        } else {
            setGroupMessageAdapter();
        }
        adapter_msg.setChat(chat);
        // Posted to the list so the refresh and background update run after the current UI work.
        listview_messagehistory.post(() -> {
            refresh("",0);
            updateChatBackground();
        });
    }

    private void rejoinVoiceCall(){
        // The call is accepted only when incomingCall reports it could set up the call, which
        // leaves app.voiceChat in place.
        if(VoiceChatListener.incomingCall(app, chat.getVoiceCallFromJid(), chat.getVoiceCallChannelName(), chat.getChatType(), true, true, chat.getVoiceCallStartTime())){
            app.voiceChat.acceptIncomingCall();
        }
    }

    private void updateCallIcon(){
        if(chat.isRejoinVoiceCall()){
            iconView_call.setImage(R.drawable.icon_call_join);
        } else {
            iconView_call.setImage(R.drawable.icon_call);
        }
    }

	private void convertDisplayToSingleChat(){
		fillTitle();
		fillUsers();
		setUpRemoteServerPhoto();
	}

	private void setUpRemoteServerPhoto(){
		imageview_photo.setImageBitmap(GroupChat.remoteUserBitmap(app));
		imageview_photo.setScaleType(ImageView.ScaleType.CENTER);
	}

	private void hideChatBar(){
		layoutChatBar.setVisibility(View.GONE);
	}

	private void showChatBar(){
		layoutChatBar.setVisibility(View.VISIBLE);
	}

	/**
	 * React mode is defined only by reactToMsgInfo being non-null.
	 */
	protected boolean isReactMode(){
		return reactToMsgInfo != null;
	}

	private void disableReactMode(){
		reactToMsgInfo = null;
	}

	/**
	 * The chat bar is hidden while reacting. The emoji panel is opened with no source view.
	 */
	@Override
	public void reactToMessage(MessageInfo msgInfo) {
		reactToMsgInfo = msgInfo;
		hideChatBar();
		showEmotionPanel(null);
	}

	/**
	 * Leaves react mode: restores the chat bar, closes the emoji panel, clears the react target
	 * and drops any action menus.
	 */
	protected void activateChat(){
		showChatBar();
		hideEmoji();
		disableReactMode();
		clearActionMenus();
	}
}
