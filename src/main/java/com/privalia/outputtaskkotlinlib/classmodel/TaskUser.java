package com.privalia.outputtaskkotlinlib.classmodel;

import android.graphics.Bitmap;

/**
 * A user, department ("D"), chat room ("C") or event manager ("M") that can be picked as assignee,
 * follower, attendee or leave notify user. The type codes are those of Followers.Type; an empty
 * type is a plain user.
 *
 * Plain Java bean: the module's Kotlin screens use both the property form (tuser.name) and the
 * accessor form (tuser.getName()), and the host's DataProvider fills it through the setters.
 */
public class TaskUser {

    private String name = "";
    private String userid = "";
    private String type = "";
    private Bitmap bmp_avatar;
    private boolean editPermission = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Bitmap getBmp_avatar() {
        return bmp_avatar;
    }

    public void setBmp_avatar(Bitmap bmp_avatar) {
        this.bmp_avatar = bmp_avatar;
    }

    /**
     * False for entries the user may not remove again (for example notify users fixed by the leave
     * settings).
     */
    public boolean getEditPermission() {
        return editPermission;
    }

    public void setEditPermission(boolean editPermission) {
        this.editPermission = editPermission;
    }

    /**
     * Event managers are users too, as in Followers.isUser.
     */
    public boolean isUser() {
        return type.isEmpty() || isManager();
    }

    public boolean isManager() {
        return "M".equals(type);
    }

    /**
     * The suggestion list filters on this text.
     */
    @Override
    public String toString() {
        return name;
    }
}
