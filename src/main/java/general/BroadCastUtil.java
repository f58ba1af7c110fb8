/*
 * Sends app-wide broadcasts through one stored Context. initialize creates the single instance on
 * its first call and ignores any later calls, and each helper fires an Intent with a fixed action
 * string. getInstance returns null until initialize has run.
 */
package general;

import android.content.Context;
import android.content.Intent;

import xmpp.DownloadHistory;

public class BroadCastUtil {
    private static BroadCastUtil broadCastUtil;
    private Context mContext;

    public static void initialize(final Context context) {
        if (broadCastUtil == null) {
            broadCastUtil = new BroadCastUtil(context);
        }
    }

    public static BroadCastUtil getInstance() {
        return broadCastUtil;
    }

    public BroadCastUtil(Context context) {
        mContext = context;
    }

    public void sendBroadCast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    public void sendRefreshMessageNotScrollBroadCast() {
        mContext.sendBroadcast(new Intent("Message Refresh not Scroll"));
    }

    public void sendDownloadLogRequestResponse(DownloadHistory.DownloadHistoryResponse responsecode) {
        final Intent intent = new Intent();
        intent.setAction("DownloadRequestStatus");
        // The extra holds the enum's ordinal, so a receiver has to map it back through
        // DownloadHistoryResponse.values() in the same declaration order.
        intent.putExtra("xmpp.downloadlogrequeststatus", responsecode.ordinal());
        mContext.sendBroadcast(intent);
    }

    public void forceRefreshCalendar() {
        mContext.sendBroadcast(new Intent("CalendarForceRefresh"));
    }

    public void refreshUserList() {
        mContext.sendBroadcast(new Intent("RefreshUserList"));
    }

    public void refreshRecent() {
        mContext.sendBroadcast(new Intent("ChatListRefresh"));
    }
}
