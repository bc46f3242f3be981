package com.synetec.app;

import static org.junit.Assert.*;

import java.util.function.Consumer;

import com.synetec.stub.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the login and profile jobs rest on: where Api hands each kind of reply, and the SMS code's life. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private static final String PHONE = "13800138000";
    private Backend server;

    @Before public void up() throws Exception {
        server = Ui.server();
        Api.init(RuntimeEnvironment.getApplication());
    }
    @After public void down() { server.stop(); }

    /** Runs one call; {reply given to ok, message given to err}. */
    private static Object[] call(Consumer<Api.Cb> c) {
        Object[] out = new Object[2];
        c.accept(new Api.Cb() {
            public void ok(JSONObject r) { out[0] = r; }
            public void err(String m) { out[1] = m; }
        });
        Ui.until("a reply", () -> out[0] != null || out[1] != null);
        return out;
    }

    @Test public void repliesGoWhereTheCallerLooks() throws Exception {
        // {ok:false} to a caller that never checks ok → err with the server's text
        assertEquals("请填 11 位手机号（1 开头）", call(cb -> Api.sendOtp("12345", cb))[1]);
        assertEquals("身份已失效，请重新登录", call(Api::profile)[1]);
        // … and stays in ok() for one that does (MeScreen.saveAvatar), leaving the session alone
        Object[] r = call(cb -> Api.setAvatar("data:image/png;base64,AA==", cb));
        assertEquals("no_customer", ((JSONObject) r[0]).optString("error"));
        assertNull(Api.avatar);
        // an unknown function (HTTP 404) → err
        assertEquals("未知的函数 no_such_fn", call(cb -> Api.rpc("no_such_fn", null, cb))[1]);
        // no server → err in Chinese
        Backend gone = new Backend(0);
        Api.base = gone.url();
        gone.stop();
        assertEquals("没连上服务器，检查网络后再试", call(Api::profile)[1]);
    }

    @Test public void codeExpiresAndIsSingleUse() {
        call(cb -> Api.sendOtp(PHONE, cb));
        String old = server.accounts.lastCode(PHONE);
        server.shift = 301;   // five minutes and a second later
        assertTrue(((String) call(cb -> Api.login(PHONE, old, cb))[1]).contains("验证码"));
        assertFalse(Api.logged());

        call(cb -> Api.sendOtp(PHONE, cb));
        String code = server.accounts.lastCode(PHONE);
        assertNotNull(call(cb -> Api.login(PHONE, code, cb))[0]);
        assertTrue(Api.logged());
        Api.logout();
        assertTrue(((String) call(cb -> Api.login(PHONE, code, cb))[1]).contains("验证码"));
        assertFalse(Api.logged());
    }
}
