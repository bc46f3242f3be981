/*
 * Checks that the five tab icons and the WeChat icon load as drawables, and that the app name
 * string resolves, through the Robolectric application context.
 */
package com.synetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test public void firstCommitIdsResolve() {
        Context c = RuntimeEnvironment.getApplication();
        for (int id : new int[]{R.drawable.ic_home, R.drawable.ic_orders, R.drawable.ic_new,
                R.drawable.ic_chat, R.drawable.ic_me, R.drawable.ic_wechat}) {
            assertNotNull(c.getDrawable(id));
        }
        assertEquals("小梨抄写", c.getString(R.string.app_name));
    }
}
