/*
 * Checks Android runtime permissions for an activity or context and, in several methods, asks the
 * system for the ones not yet granted. Every request goes through
 * ActivityCompat.requestPermissions with the same Info.REQUEST_CODE_APPPERMISSION. The answers
 * therefore arrive later in the activity's onRequestPermissionsResult and cannot be told apart by
 * request code alone. The methods that take an Activity and return a boolean give false as soon as
 * they fire a request, so the caller has to check again after the result callback to learn the
 * outcome. The methods that take a Context only read the current state, and the class keeps no
 * state between calls.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.privalia.srimaxutility.Util;

import general.Info;

import java.util.ArrayList;
import java.util.List;

public class AppPermission {

    /**
     * Collects every denied permission into one list and issues a single request, rather than one
     * request per permission. Example: camera and microphone are granted, everything else is
     * denied, and both Util version checks return false. The list is then READ_EXTERNAL_STORAGE,
     * ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_PHONE_STATE, in the order the checks run.
     * Nothing is returned to the caller; the outcome arrives only through the activity's result
     * callback.
     */
    public static void checkAllPermission(Activity _activity) {
        int permission_camer   = ContextCompat.checkSelfPermission(_activity, Manifest.permission.CAMERA);
        int permission_storage = ContextCompat.checkSelfPermission(_activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permission_mic     = ContextCompat.checkSelfPermission(_activity, Manifest.permission.RECORD_AUDIO);
        int permission_locationA     = ContextCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int permission_locationB     = ContextCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permission_phoneState = ContextCompat.checkSelfPermission(_activity , Manifest.permission.READ_PHONE_STATE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permission_camer != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (permission_storage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permission_mic != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (permission_locationA != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (permission_locationB != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (permission_phoneState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }

        // The notification and READ_MEDIA_* permissions are checked and requested only when
        // Util.isAndroid13AndAbove() returns true. They are added on top of the storage permission
        // already handled above.
        if(Util.isAndroid13AndAbove()){
            int permission_notification = ContextCompat.checkSelfPermission(_activity, Manifest.permission.POST_NOTIFICATIONS);
            if (permission_notification != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }

            int permission_image = ContextCompat.checkSelfPermission(_activity, Manifest.permission.READ_MEDIA_IMAGES);
            if (permission_image != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_MEDIA_IMAGES);
            }


            int permission_video = ContextCompat.checkSelfPermission(_activity, Manifest.permission.READ_MEDIA_VIDEO);
            if (permission_video != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_MEDIA_VIDEO);
            }


            int permission_audio = ContextCompat.checkSelfPermission(_activity, Manifest.permission.READ_MEDIA_AUDIO);
            if (permission_audio != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_MEDIA_AUDIO);
            }
        }

        // Added on top of the media permissions from the block above, and only when
        // Util.isAndroid14AndAbove() returns true.
        if(Util.isAndroid14AndAbove()){
            int permission_visual = ContextCompat.checkSelfPermission(_activity, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            if (permission_visual != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            }
        }



        // An empty list means everything checked is granted, so no request is made and no result
        // callback follows.
        if(!listPermissionsNeeded.isEmpty()){
            ActivityCompat.requestPermissions(_activity
                    , listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()])
                    , Info.REQUEST_CODE_APPPERMISSION);
        }
    }

    /**
     * Returns true if the camera is already granted. Otherwise it starts a request and returns
     * false at once, before the user answers, so false means pending or denied rather than a final
     * refusal.
     */
    public static boolean isCameraPermissionEnabled(Activity _activity){
        if (ContextCompat.checkSelfPermission(_activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.CAMERA}, Info.REQUEST_CODE_APPPERMISSION);
            return false;
        }else {
            return true;
        }
    }

    /**
     * Same pattern as isCameraPermissionEnabled, applied to READ_EXTERNAL_STORAGE.
     */
    public static boolean isStoragePermissionEnabled(Activity _activity) {
        if (ContextCompat.checkSelfPermission(_activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Info.REQUEST_CODE_APPPERMISSION);
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Same pattern as isCameraPermissionEnabled, applied to RECORD_AUDIO.
     */
    public static boolean isMicPermissionEnabled(Activity _activity) {
        if (ContextCompat.checkSelfPermission(_activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.RECORD_AUDIO}, Info.REQUEST_CODE_APPPERMISSION);
            return false;
        }else {
            return true;
        }
    }



    /**
     * Issues the request for both location permissions whatever their current state.
     * isLocationPermissionEnabled is the read-only check.
     */
    public static void enableLocationPermission(Activity _activity){
        int permission_locationA     = ContextCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int permission_locationB     = ContextCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityCompat.requestPermissions(_activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                Info.REQUEST_CODE_APPPERMISSION);
    }

    /**
     * True only when both fine and coarse location are granted; coarse alone gives false. Never
     * issues a request.
     */
    public static boolean isLocationPermissionEnabled(Context context) {
        int permission_locationA     = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int permission_locationB     = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        return permission_locationA == PackageManager.PERMISSION_GRANTED
                && permission_locationB == PackageManager.PERMISSION_GRANTED;

    }



    /**
     * Read-only check that never issues a request, so it works with any Context, not just an
     * Activity.
     */
    public static boolean isPhoneStatePermissionEnabled(Context _context) {
        return ContextCompat.checkSelfPermission(_context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same check as isPhoneStatePermissionEnabled, but when READ_PHONE_STATE is missing it also
     * requests it and returns false.
     */
    public static boolean isPhoneStatePermissionEnableAlert(Activity _activity) {
        if (ContextCompat.checkSelfPermission(_activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.READ_PHONE_STATE}, Info.REQUEST_CODE_APPPERMISSION);
            return false;
        }else {
            return true;
        }
    }



    /**
     * When Util.isAndroid13AndAbove() is false this reports true without checking anything,
     * because POST_NOTIFICATIONS is only checked on the true branch.
     */
    public static boolean isNotificationPermissionEnabled(Context context){
        if(Util.isAndroid13AndAbove()){
            return ContextCompat.checkSelfPermission(context , Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;

        }
        return true;
    }


    /**
     * Requests whichever of the three media permissions are missing in one call and returns false;
     * it returns true only when all three are granted. Example: images granted, video and audio
     * denied gives a request for READ_MEDIA_VIDEO and READ_MEDIA_AUDIO and a false result. Unlike
     * checkAllPermission, no version check is made here.
     */
    public static boolean isMediaAccessPermissionEnabled(Activity _activity){
        int permission_image = ContextCompat.checkSelfPermission(_activity, Manifest.permission.READ_MEDIA_IMAGES);

        List<String> listPermissionsNeeded = new ArrayList<>();


        if(permission_image != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_MEDIA_IMAGES);
        }

        int permission_video = ContextCompat.checkSelfPermission(_activity, Manifest.permission.READ_MEDIA_VIDEO);
        if(permission_video != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_MEDIA_VIDEO);
        }



        int permission_audio = ContextCompat.checkSelfPermission(_activity, Manifest.permission.READ_MEDIA_AUDIO);
        if(permission_audio != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_MEDIA_AUDIO);
        }

        if(listPermissionsNeeded.size()>0) {
            String[] listarray = listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]);
            ActivityCompat.requestPermissions(_activity, listarray, Info.REQUEST_CODE_APPPERMISSION);
            return false;
        }else
        {
            return true;
        }
    }


}
