/*
 * Read-only account holder with getters only and no setters or constructor, so whatever fills it
 * writes the fields directly; an unset String reads back as null and an unset gender as 0.
 */
package com.activity.start;

/**
 * The account that /user/login and /user/register hand back.
 */
public class LoginInfo {
    private String userId;
    private String token;
    private String mobile;
    private String nickName;
    private String age;
    private int gender;

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAge() {
        return age;
    }

    public int getGender() {
        return gender;
    }
}
