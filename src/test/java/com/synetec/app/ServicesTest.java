/*
 * Walks from MainActivity through search and category browsing in CatsActivity, a service page in
 * BizActivity and its sibling links. It ends back on MainActivity's tabs by ordering or by asking
 * support. Robolectric does not start activities by itself: open() takes the next intent an
 * activity started, checks its target class and builds it. newIntent hands intents back to the
 * running MainActivity.
 */
package com.synetec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.synetec.stub.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Search and browse the services, a service page and its siblings, order it or ask support. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private Backend server;

    @Before public void up() throws Exception { server = Ui.server(); }
    @After public void down() { server.stop(); }

    private static <T extends Activity> T open(Class<T> c, Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }
    /**
     * Searches only one activity's window, since several activities stay alive at once.
     */
    private static boolean on(Activity a, String s) { return Ui.find(a.getWindow().getDecorView(), s) != null; }

    @Test public void findBrowseOrderAndAsk() {
        Ui.signIn("13800138000");
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        Ui.settle(500);

        // The spaces around the query are dropped, as the bare term in the result text shows.
        Ui.type("搜业务，如：教案代抄", " 教案 ");
        Ui.tap("搜索");
        CatsActivity cats = open(CatsActivity.class, main);
        assertTrue(on(cats, "「教案」找到 " + Dict.searchCats("教案").size() + " 项"));
        assertTrue(on(cats, "初中教案"));

        // An empty search on CatsActivity shows the categories again, and the chosen category
        // lists its 5 services.
        Ui.type("搜业务，如：教案 / 罚抄 / 合同", "");
        Ui.tap("搜索");
        Ui.tap("教学教案");
        assertTrue(on(cats, "共 5 项"));
        Ui.tap("初中教案");
        BizActivity biz = open(BizActivity.class, cats);
        assertTrue(on(biz, "同类服务"));
        Ui.tap("小学教案");   // a sibling replaces this page
        assertTrue(biz.isFinishing());
        // The sibling's intent carries its own sub extra.
        Intent sib = shadowOf(biz).getNextStartedActivity();
        assertEquals("小学教案", sib.getStringExtra("sub"));

        Ui.type("搜业务，如：教案 / 罚抄 / 合同", "量子力学");
        Ui.tap("搜索");
        assertTrue(on(cats, "找到 0 项"));
        // When nothing matches, the page offers support, which switches the shell to tab 3.
        Ui.tap("让客服帮我找");
        mc.newIntent(shadowOf(cats).getNextStartedActivity());
        Ui.settle(200);
        assertEquals(3, main.tabIndex());

        // The page is rebuilt from the sibling intent, because the earlier page is finishing.
        BizActivity page = Robolectric.buildActivity(BizActivity.class, sib).setup().get();
        Ui.tap("立即下单");
        mc.newIntent(shadowOf(page).getNextStartedActivity());
        Ui.settle(200);
        assertEquals(2, main.tabIndex());
        assertTrue(on(main, "已选 小学教案"));

        page = Robolectric.buildActivity(BizActivity.class, sib).setup().get();
        Ui.tap("联系客服");
        mc.newIntent(shadowOf(page).getNextStartedActivity());
        Ui.settle(200);
        assertEquals(3, main.tabIndex());
        // The chat input arrives prefilled with a question that names the service.
        View draft = Ui.find(main.getWindow().getDecorView(), "我想咨询「小学教案」，麻烦报个价和交期。");
        assertNotNull(draft);
    }
}
