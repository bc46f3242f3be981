/*
 * Tests the order views inside MainActivity, using orders created in the Backend for one customer.
 * It covers the tab handover from BizActivity and CatsActivity, the home page's active order card
 * and carousel, and the order list's summary, status chips, pull-to-refresh and filtering. Intents
 * that other pages start are taken from the application's shadow and passed to the running
 * MainActivity with newIntent, as the system would deliver them.
 */
package com.synetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import com.synetec.stub.Accounts;
import com.synetec.stub.Backend;
import com.synetec.stub.Orders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The orders on the main screens: tabs handed over by other pages, the home page, the order list. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    private Backend s;
    private Accounts.Customer me;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void up() throws Exception {
        s = Ui.server();
        Ui.signIn("13800138000");
        me = s.accounts.byPhone("13800138000");
    }

    @After public void down() { s.stop(); }

    private Orders.Order order(String title) {
        // A 20-page order priced 120, in the signed-in customer's name.
        return s.orders.create(me, "教案", "物理教案", title, 20, "2030-06-01T18:00:00", false, 120);
    }

    private Orders.Order sampled(String title) {
        Orders.Order o = s.orders.dispatch(order(title));
        // Dispatched, grabbed by a writer, written and sampled, so the customer has a sample to
        // confirm.
        return s.orders.sample(s.orders.write(s.orders.grab(o, "王老师", "金牌")), "第一页");
    }

    // 立即下单 on a service page presets the category on 下单; 客服 on the catalogue opens 消息.
    @Test public void pagesHandOverToTabs() {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets MainActivity's first load settle before other pages are started over it.
        Ui.settle(500);
        Robolectric.buildActivity(BizActivity.class, new Intent(app, BizActivity.class)
                .putExtra("cat", "教案").putExtra("sub", "物理教案").putExtra("emoji", "📚")).setup();
        Ui.tap("立即下单");
        // The intent BizActivity started switches the running shell to tab 2 with the service
        // preselected.
        mc.newIntent(shadowOf(app).getNextStartedActivity());
        Ui.settle(100);
        assertEquals(2, mc.get().tabIndex());
        assertTrue(Ui.shows("已选 物理教案"));

        Robolectric.buildActivity(CatsActivity.class).setup();
        Ui.tap("客服");
        mc.newIntent(shadowOf(app).getNextStartedActivity());
        Ui.settle(100);
        assertEquals(3, mc.get().tabIndex());
    }

    // The active order with its one action, the carousel, the contact card, the account pill.
    @Test public void homePage() {
        Orders.Order o = sampled("物理教案第三章");
        MainActivity a = Ui.main();
        Ui.until("the active order", () -> Ui.shows("小样已经发来了，请看一眼"));
        assertTrue(Ui.shows(o.no() + " · 物理教案第三章"));
        assertTrue(Ui.shows("小样待您确认"));
        assertTrue(Ui.shows(Dict.SLIDES[0][0]));
        // Waiting 4.3 s lets the carousel move on to its second slide.
        Ui.settle(4300);
        assertTrue(Ui.shows(Dict.SLIDES[1][0]));
        Ui.tap(Dict.SLIDES[1][0]);
        assertEquals(3, a.tabIndex());
        // The first view labelled 首页 is the home tab.
        Ui.click(Ui.all("首页").get(0));
        Ui.tap("立即联系");
        assertEquals(3, a.tabIndex());
        Ui.click(Ui.all("首页").get(0));
        // The masked phone number on the account pill opens tab 4.
        Ui.tap("138****8000");
        assertEquals(4, a.tabIndex());

        Ui.click(Ui.all("首页").get(0));
        // The active order's single action starts OrderActivity with the order id and act
        // sample_ok. Building that activity opens the confirm sheet.
        Ui.tap("确认小样");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(o.id, i.getLongExtra("id", 0));
        assertEquals("sample_ok", i.getStringExtra("act"));
        Robolectric.buildActivity(OrderActivity.class, i).setup();
        Ui.until("the sample sheet", () -> Ui.shows("确认后写手会开始正式抄写。"));
    }

    // The list with its header, status chips and counts; pull to refresh picks up a new order.
    @Test public void orderListChipsAndRefresh() throws Exception {
        // Four orders at different stages: 甲 only created, 乙 being written, 丙 sampled and 丁 done.
        // Each chip count can then be checked against a known mix.
        order("甲");
        s.orders.write(s.orders.grab(order("乙"), "王老师", "金牌"));
        sampled("丙");
        s.orders.done(order("丁"));
        MainActivity a = Ui.main();
        Ui.click(Ui.all("订单").get(0));
        assertEquals(1, a.tabIndex());
        Ui.until("the list", () -> Ui.shows("共 4 单 · 进行中 2 · 待您确认 2"));
        String[][] counts = {{"全部", "4"}, {"待派单", "1"}, {"进行中", "2"}, {"待确认", "2"}, {"待评价", "1"}, {"已完成", "1"}};
        for (String[] c : counts) {
            // Each chip is a group whose second child holds its count.
            ViewGroup chip = (ViewGroup) Ui.all(c[0]).get(0).getParent();
            assertEquals(c[0], c[1], ((TextView) chip.getChildAt(1)).getText().toString());
        }
        assertTrue(Ui.shows("小样待您确认") && Ui.shows("写手制作中") && Ui.shows("去评价"));

        // A fifth, unpriced order, made only on the server: it shows up, as 待报价, only after a
        // refresh.
        s.orders.create(me, "作业", "", "戊", 5, "", true, 0);
        SwipeRefreshLayout srl = null;
        for (View v = Ui.find("下拉可刷新"); srl == null; v = (View) v.getParent())
            if (v instanceof SwipeRefreshLayout) srl = (SwipeRefreshLayout) v;
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it lets
        // the test call onRefresh the way a pull would, after setting the refreshing state itself.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        srl.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
        SwipeRefreshLayout r = srl;
        // The list clears the refreshing state when its reload ends, which is what ends the wait.
        Ui.until("refreshed", () -> !r.isRefreshing());
        assertTrue(Ui.shows("共 5 单 · 进行中 2 · 待您确认 2"));
        assertTrue(Ui.shows("戊") && Ui.shows("待报价"));

        // The 待确认 chip keeps 丙 and 丁 and hides orders that are only created.
        Ui.click(Ui.all("待确认").get(0));
        assertTrue(Ui.shows("丙") && Ui.shows("丁"));
        assertFalse(Ui.shows("甲") || Ui.shows("戊"));
    }
}
