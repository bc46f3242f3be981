/*
 * Process-wide, in-memory map of order JSON keyed by long id, shared across activities.
 */
package com.synetec.app;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** 跨 Activity 的进程内订单缓存（HashMap，不落盘）。 */
public final class Cache {
    private Cache() {}

    public static final Map<Long, JSONObject> ORDERS = new HashMap<>();
}
