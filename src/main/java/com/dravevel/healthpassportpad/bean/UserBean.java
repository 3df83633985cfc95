/*
 * Read-only holder for the logged-in user's fields; with getters only, instances come from Gson
 * parsing, as in ShareCookie.getUserBean.
 */
package com.dravevel.healthpassportpad.bean;

/**
 * 登录用户
 */
public class UserBean {
    private String uid;
    private String realname;
    private String phone;
    private String headimg;
    private String pos;

    public String getUid() {
        return uid;
    }

    public String getRealname() {
        return realname;
    }

    public String getPhone() {
        return phone;
    }

    public String getHeadimg() {
        return headimg;
    }

    public String getPos() {
        return pos;
    }
}
