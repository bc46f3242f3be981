/*
 * Tests the login screen against a fresh stub Backend for each test, whose accounts keep the
 * verification codes it sent. The tests cover input checks, sending a code, a wrong code and its
 * help dialog, a right code that opens MainActivity, the phone-only entry when no code was sent,
 * and WeChat login sending the user to a web page.
 */
package com.synetec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.synetec.stub.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The login screen, with the stand-in's codes behind it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * A well-formed 11-digit number starting with 1, which the screen accepts.
     */
    private static final String PHONE = "13800138000";
    private Backend server;
    private LoginActivity a;

    @Before public void up() throws Exception {
        server = Ui.server();
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }
    @After public void down() { server.stop(); }

    /** The button under the same-named card title. */
    private void login() { Ui.tapLast("登录 / 注册"); }

    @Test public void phoneAndCode() {
        Ui.type("请输入 11 位手机号", "12345");
        Ui.tap("获取验证码");
        assertTrue(Ui.shows("请填 11 位手机号（1 开头）"));
        // A malformed number is stopped before any request, so the stub records no code for it.
        assertNull(server.accounts.lastCode("12345"));

        Ui.type("请输入 11 位手机号", PHONE);
        Ui.tap("获取验证码");
        Ui.waitToast("验证码已发送");
        // The code is read from the stub, not from any SMS.
        String code = server.accounts.lastCode(PHONE);
        assertNotNull(code);

        Ui.type("6 位验证码", "12");
        login();
        assertTrue(Ui.shows("验证码还没填完整"));

        // Picks a code sure to differ from the one sent, even if the stub sent zeros.
        Ui.type("6 位验证码", code.equals("000000") ? "111111" : "000000");
        login();
        Ui.until("wrong code refused", () -> Ui.shows("验证码不对"));
        assertTrue(Ui.shows("验证码这条路走不通？"));
        Ui.tap("我再等等短信");
        // Dismissing the help dialog leaves the user signed out.
        assertFalse(Api.logged());

        Ui.type("6 位验证码", code);
        login();
        Ui.waitToast("登录成功");
        assertEquals(MainActivity.class.getName(), Ui.started(a));
        // After login, Api.cid holds the stub account's key for this phone.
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
        // The phone-only button is in the error dialog shown when the code check fails.
        Ui.tapLast("用手机号直接进入");
        Ui.waitToast("已按手机号进入");
        assertEquals(MainActivity.class.getName(), Ui.started(a));
        // Entry by phone alone sends no code.
        assertNull(server.accounts.lastCode(PHONE));
        assertEquals(server.accounts.byPhone(PHONE).key, Api.cid);
    }

    @Test public void wechatExplainsThenOpensWeb() {
        Ui.type("请输入 11 位手机号", PHONE);
        Ui.tap("微信一键登录");
        assertTrue(Ui.shows("微信登录还差一步"));
        Ui.tapLast("打开网页版用微信登录");
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The web page gets the typed phone number as a query parameter.
        assertEquals("https://client.example/client/index.html?phone=" + PHONE, web.getDataString());
        assertFalse(Api.logged());
    }
}
