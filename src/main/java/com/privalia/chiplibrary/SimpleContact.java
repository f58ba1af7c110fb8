package com.privalia.chiplibrary;

import java.io.Serializable;

/**
 * A person that can be picked as a recipient chip: a name and e-mail to show and match, and the
 * user id sent with the post.
 */
public class SimpleContact implements Serializable {

    private final int drawableId;
    private final String name;
    private final String email;
    private String userid = null;

    /** drawableId: an avatar resource, 0 for none. */
    public SimpleContact(int drawableId, String name, String email) {
        this.drawableId = drawableId;
        this.name = name == null ? "" : name;
        this.email = email == null ? "" : email;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    @Override
    public String toString() {
        return name;
    }
}
