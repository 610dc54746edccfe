/*
 * Changes the login password. Three fields are checked in order, the old and new passwords are
 * sent to the server through NetworkManager.ChangePsw, and this activity handles the reply. A
 * successful change returns to UserInfoActivity. A failure or token error re-enables the save
 * button so the user can try again.
 */
package com.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;
import com.loopj.android.http.RequestParams;
import com.net.HttpRequestHandler;
import com.net.NetworkManager;
import com.util.Installation;
import com.util.MD5;
import com.util.MainUtil;
import com.torvitra.BaseActivity;

/**
 * Implements the raw HttpRequestHandler type, so onSuccess receives a plain Object.
 */
public class ChangePasswordActivity extends BaseActivity implements HttpRequestHandler {
    private TextView title;
    private EditText oldPassword, newPassword, ensurePassword;
    private Button change;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        title = (TextView) findViewById(R.id.text_title);
        oldPassword = (EditText) findViewById(R.id.edit_change_pwd_old);
        newPassword = (EditText) findViewById(R.id.edit_change_pwd_new);
        ensurePassword = (EditText) findViewById(R.id.edit_change_pwd_ensure);
        // The title bar's right button is reused as the save button.
        change = (Button) findViewById(R.id.image_title_right);
        change.setText("保存");

        title.setText("修改登录密码");
        setPageName("ztx_page_update_password");
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.image_title_left:
                startActivity(new Intent(this, UserInfoActivity.class));
                finish();
                break;
            case R.id.image_title_right:
                // isEmpty returns true when every check passes, despite its name; only then is the
                // request sent.
                if (isEmpty()) {
                    // Blocks repeated taps while a request is pending; onFailure and tokenFailure
                    // make it clickable again.
                    change.setClickable(false);
                    changePassword();
                }
                break;
        }
    }

    /**
     * Shows a toast for the first failed check only. The match check compares the untrimmed text,
     * while changePassword trims before sending.
     */
    public boolean isEmpty() {
        boolean flg = false;
        if (MainUtil.isTextEmpty(oldPassword)) {
            MainUtil.makeShortToast(this, "请输入旧密码");
        } else if (MainUtil.isTextEmpty(newPassword)) {
            MainUtil.makeShortToast(this, "请输入新密码");
        } else if (MainUtil.isTextEmpty(ensurePassword)) {
            MainUtil.makeShortToast(this, "请再次输入新密码");
        } else if (!newPassword.getText().toString().equals(ensurePassword.getText().toString())) {
            MainUtil.makeShortToast(this, "两次输入新密码不同");
        } else {
            flg = true;
        }
        return flg;
    }

    /**
     * 修改登录密码
     */
    public void changePassword() {
        // Trimmed, so leading and trailing spaces are dropped before hashing or sending.
        String oldPwd = oldPassword.getText().toString().trim();
        String newPwd = newPassword.getText().toString().trim();

        RequestParams requestParams = Installation.getRequestParams();
        String oldPwdMd5 = MD5.getMD5(oldPwd);
        String newPwdMd5 = MD5.getMD5(newPwd);
        // If MD5.getMD5 returns an empty string for either value, the plain passwords go out with
        // encode 2; otherwise the hashes go out with encode 1.
        if (!oldPwdMd5.equals("") && !newPwdMd5.equals("")) {
            requestParams.put("oldPassword", oldPwdMd5);
            requestParams.put("newPassword", newPwdMd5);
            requestParams.put("encode", 1);//MD5加密
        } else {
            requestParams.put("encode", 2);//未加密
            requestParams.put("oldPassword", oldPwd);
            requestParams.put("newPassword", newPwd);
        }

        NetworkManager.ChangePsw(this, requestParams, this);
    }

    @Override
    public void onSuccess(String success, Object object) {
        MainUtil.makeShortToast(this, "修改成功");
        // Starts UserInfoActivity explicitly instead of just closing, in the same way as the back
        // button in click().
        startActivity(new Intent(this, UserInfoActivity.class));
        finish();
    }

    @Override
    public void onFailure(String error) {
        change.setClickable(true);
        MainUtil.makeShortToast(this, error);
    }

    @Override
    public void tokenFailure(String error) {
        change.setClickable(true);
        // A token error also re-enables the button before the login dialog opens.
        showLoginDialog(error);
    }
}
