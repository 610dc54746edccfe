/*
 * A Realm model for the signed-in account's profile and token, with plain getters and setters over
 * five fields. The token is the value the screens send with server requests, and tests rewrite it
 * in place to simulate an expired login.
 */
package realm.manager;

import io.realm.RealmObject;

/**
 * The signed-in user; gender 1 is male, 2 female.
 */
public class PersonalInfo extends RealmObject {
    private String mobile;
    private String nickName;
    /**
     * Stored as text, not as a number, so no range is enforced here.
     */
    private String age;
    /**
     * Left at 0 when never set, which matches neither of the two coded values.
     */
    private int gender;
    private String token;

    /**
     * Realm needs a public no-argument constructor to create rows itself.
     */
    public PersonalInfo() {
    }

    public PersonalInfo(String mobile, String nickName, String age, int gender, String token) {
        this.mobile = mobile;
        this.nickName = nickName;
        this.age = age;
        this.gender = gender;
        this.token = token;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
