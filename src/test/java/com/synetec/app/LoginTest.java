package com.synetec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synetec.stub.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J01-J03: the login screen, with the stand-in's codes behind it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String PHONE = "13800138000";
    private Backend server;
    private LoginActivity a;

    @Before public void up() throws Exception {
        server = Ui.server();
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }
    @After public void down() { server.stop(); }

    /** The last view whose text is exactly s (the button under the same-named card title). */
    private static View last(View v, String s) {
        View hit = v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().equals(s) ? v : null;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View h = last(((ViewGroup) v).getChildAt(i), s);
            if (h != null) hit = h;
        }
        return hit;
    }
    /** Taps the last view whose text is exactly s in the topmost window (a dialog's button repeats its text). */
    private static void tapLast(String s) {
        Ui.until("\"" + s + "\"", () -> Ui.shows(s));
        last(Ui.roots().get(0), s).performClick();
        Ui.settle(50);
    }
    private void login() { tapLast("登录 / 注册"); }

    private String entered() {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test public void phoneAndCode() {
        Ui.type("请输入 11 位手机号", "12345");
        Ui.tap("获取验证码");
        assertTrue(Ui.shows("请填 11 位手机号（1 开头）"));
        assertNull(server.accounts.lastCode("12345"));

        Ui.type("请输入 11 位手机号", PHONE);
        Ui.tap("获取验证码");
        Ui.waitToast("验证码已发送");
        String code = server.accounts.lastCode(PHONE);
        assertNotNull(code);

        Ui.type("6 位验证码", "12");
        login();
        assertTrue(Ui.shows("验证码还没填完整"));

        Ui.type("6 位验证码", code.equals("000000") ? "111111" : "000000");
        login();
        Ui.until("wrong code refused", () -> Ui.shows("验证码不对"));
        assertTrue(Ui.shows("验证码这条路走不通？"));
        Ui.tap("我再等等短信");
        assertFalse(Api.logged());

        Ui.type("6 位验证码", code);
        login();
        Ui.waitToast("登录成功");
        assertEquals(MainActivity.class.getName(), entered());
        assertEquals(server.accounts.byPhone(PHONE).key, Api.cid);
    }

    @Test public void phoneOnly() {
        Ui.tap("收不到验证码？");
        assertTrue(Ui.shows("先把 11 位手机号填上"));
        Ui.type("请输入 11 位手机号", PHONE);
        Ui.tap("收不到验证码？");
        assertTrue(Ui.shows("请务必填自己的号"));
        Ui.tap("再试一次验证码");
        assertFalse(Ui.shows("请务必填自己的号"));

        // no code was ever sent: the error offers the phone-only path
        Ui.type("6 位验证码", "123456");
        login();
        tapLast("用手机号直接进入");
        Ui.waitToast("已按手机号进入");
        assertEquals(MainActivity.class.getName(), entered());
        assertNull(server.accounts.lastCode(PHONE));
        assertEquals(server.accounts.byPhone(PHONE).key, Api.cid);
    }

    @Test public void wechatExplainsThenOpensWeb() {
        Ui.type("请输入 11 位手机号", PHONE);
        Ui.tap("微信一键登录");
        assertTrue(Ui.shows("微信登录还差一步"));
        tapLast("打开网页版用微信登录");
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://client.example/client/index.html?phone=" + PHONE, web.getDataString());
        assertFalse(Api.logged());
    }
}
