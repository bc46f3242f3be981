/*
 * Holds the fixed catalog data of a copy-writing order service as static arrays: service groups
 * and items, category labels, promo rows, due-date and payment options, plus lookups over them. A
 * short category code such as "教案" ties the tables together; priceOf and priceText turn it into a
 * per-page price, catLabel into a display label, and searchCats matches CATALOG items by text. No
 * shown code changes these arrays after class load.
 */
package com.synetec.app;

import java.util.ArrayList;
import java.util.List;

public final class Dict {
    /**
     * The private constructor keeps this a static-only holder.
     */
    private Dict() {}

    public static final class It {
        public final String name, emoji, cat, tag;
        /**
         * Defaults the tag to an empty string, so untagged items never carry a null tag.
         */
        public It(String name, String emoji, String cat) { this(name, emoji, cat, ""); }
        public It(String name, String emoji, String cat, String tag) {
            this.name = name; this.emoji = emoji; this.cat = cat; this.tag = tag;
        }
    }
    public static final class Grp {
        public final String title, emoji;
        public final It[] items;
        /**
         * Keeps the varargs array as given, so each group's items stay in their listed order.
         */
        public Grp(String title, String emoji, It... items) {
            this.title = title; this.emoji = emoji; this.items = items;
        }
    }

    public static final Grp[] CATALOG = {
        new Grp("学业抄写", "✏️",
            new It("寒暑假作业", "🏖️", "作业", "热"),
            new It("日常作业", "✏️", "作业"),
            new It("练习册抄写", "📓", "作业"),
            new It("课堂笔记", "🗒️", "笔记"),
            new It("读书笔记", "📖", "笔记"),
            new It("错题整理", "🔖", "笔记"),
            new It("考研笔记", "🎓", "笔记")),
        new Grp("教学教案", "📚",
            new It("小学教案", "📚", "教案", "热"),
            new It("初中教案", "📘", "教案"),
            new It("高中教案", "📗", "教案"),
            new It("幼儿园教案", "🧸", "教案"),
            new It("听课记录", "👂", "教案")),
        new Grp("罚抄检讨", "📝",
            new It("罚抄 N 遍", "🔁", "罚抄", "快"),
            new It("检讨书", "✍️", "罚抄"),
            new It("思想汇报", "🧾", "罚抄"),
            new It("公司制度抄写", "🏢", "罚抄"),
            new It("承诺书", "🤝", "罚抄")),
        new Grp("文书材料", "📄",
            new It("合同协议", "📄", "文书", "热"),
            new It("入党材料", "🚩", "文书"),
            new It("个人简历", "📋", "文书"),
            new It("证明 / 申请", "📑", "文书"),
            new It("论文誊写", "🎓", "文书")),
        new Grp("会议培训", "🗒️",
            new It("会议纪要", "🗒️", "会议", "快"),
            new It("培训记录", "🎤", "会议"),
            new It("学习心得", "📝", "会议"),
            new It("访谈整理", "🎧", "会议")),
        new Grp("工程表格", "📐",
            new It("施工记录", "🏗️", "工程", "热"),
            new It("监理日志", "📐", "工程"),
            new It("验收资料", "✅", "工程"),
            new It("安全交底", "⚠️", "工程"),
            new It("测量数据", "📊", "工程")),
        new Grp("字帖书信", "🪷",
            new It("心经抄写", "🪷", "其他"),
            new It("字帖描红", "✒️", "其他"),
            new It("书信贺卡", "💌", "其他"),
            new It("签名练习", "🖋️", "其他")),
        new Grp("其他定制", "✨",
            new It("文件整理", "🗃️", "其他"),
            new It("数据誊写", "🔢", "其他"),
            new It("特殊要求", "✨", "其他")),
    };

    /**
     * Each row has four strings in the same order as It's fields (name, emoji, category code,
     * tag). The last row's name is "__all__", and its code and tag are empty.
     */
    public static final String[][] HOT = {
        {"寒暑假作业", "🏖️", "作业", "热"}, {"日常作业", "✏️", "作业", ""},
        {"练习册抄写", "📓", "作业", ""}, {"课堂笔记", "🗒️", "笔记", ""},
        {"错题整理", "🔖", "笔记", ""},   {"小学教案", "📚", "教案", "热"},
        {"初中教案", "📘", "教案", ""},   {"高中教案", "📗", "教案", ""},
        {"听课记录", "👂", "教案", ""},   {"幼儿园教案", "🧸", "教案", ""},
        {"罚抄 N 遍", "🔁", "罚抄", "快"}, {"检讨书", "✍️", "罚抄", ""},
        {"合同协议", "📄", "文书", "热"}, {"入党材料", "🚩", "文书", ""},
        {"个人简历", "📋", "文书", ""},   {"会议纪要", "🗒️", "会议", "快"},
        {"培训记录", "🎤", "会议", ""},   {"施工记录", "🏗️", "工程", "热"},
        {"监理日志", "📐", "工程", ""},   {"__all__", "▦", "", ""},
    };

    /**
     * Each row holds a label, an emoji and a category code; catLabel matches on the third column.
     */
    public static final String[][] CATS = {
        {"教案抄写", "📚", "教案"}, {"作业抄写", "✏️", "作业"},
        {"罚抄检讨", "📝", "罚抄"}, {"笔记错题", "🗂️", "笔记"},
        {"文书材料", "📄", "文书"}, {"会议记录", "🗒️", "会议"},
        {"工程表格", "📐", "工程"}, {"其他定制", "✨", "其他"},
    };

    public static final String[][] SLIDES = {
        {"先看小样，满意再正式写", "写手先写一小段给您过目，不满意免费重写", "零风险", "a", "new", "立即下单"},
        {"加急单 · 最快当日出稿", "上午下单，当天开写；急件优先排给在线写手", "加急", "b", "kefu", "问加急价"},
        {"企业批量抄写 · 专人对接", "合同、制度、会议资料成批抄写，可签保密约定", "企业", "c", "kefu", "联系对接"},
    };

    /**
     * The fifth column is literal price text that agrees with priceText for the row's code, for
     * example "2.5 元/页起" for "作业". It must be edited by hand if PRICE_VAL changes.
     */
    public static final String[][] RECO = {
        {"小学教案代抄", "📚", "教案", "小学教案", "3 元/页起", "#0d9488", "#2dd4bf"},
        {"寒暑假作业", "🏖️", "作业", "寒暑假作业", "2.5 元/页起", "#ea8a0b", "#fbbf24"},
        {"罚抄 N 遍", "🔁", "罚抄", "罚抄 N 遍", "2.5 元/页起", "#dc2626", "#f87171"},
        {"合同协议誊写", "📄", "文书", "合同协议", "4 元/页起", "#2563eb", "#60a5fa"},
        {"会议纪要整理", "🗒️", "会议", "会议纪要", "3.5 元/页起", "#7c3aed", "#a78bfa"},
        {"施工记录 / 监理日志", "🏗️", "工程", "施工记录", "3 元/页起", "#475569", "#94a3b8"},
    };

    public static final String[][] DUE = {
        {"today", "今天"}, {"tomorrow", "明天"}, {"d3", "三天内"}, {"w1", "一周内"}, {"custom", "自选日期"},
    };
    public static final int[] PG_QUICK = {10, 20, 30, 50, 100};
    public static final String[][] PAY_CH = {{"wechat", "微信"}, {"alipay", "支付宝"}, {"bank", "对公转账"}, {"other", "其他"}};

    /**
     * PRICE_CAT and PRICE_VAL are parallel arrays: the value at each index is the price for the
     * code at that index, so both must keep the same length and order.
     */
    private static final String[] PRICE_CAT = {"教案", "作业", "罚抄", "笔记", "文书", "会议", "工程", "其他"};
    private static final double[] PRICE_VAL = {3, 2.5, 2.5, 3, 4, 3.5, 3, 3};

    public static double priceOf(String cat) {
        // A linear scan with the code as the equals argument, so a null or unknown code falls
        // through to the default of 3.
        for (int i = 0; i < PRICE_CAT.length; i++) if (PRICE_CAT[i].equals(cat)) return PRICE_VAL[i];
        return 3;
    }
    public static String priceText(String cat) {
        double v = priceOf(cat);
        // Whole prices print without a decimal (3 becomes "3 元/页起"); others use Double's text (2.5
        // becomes "2.5 元/页起").
        if (Math.abs(v - Math.round(v)) < 0.005) return Math.round(v) + " 元/页起";
        return v + " 元/页起";
    }
    public static String catLabel(String v) {
        // Maps a code such as "教案" to its label "教案抄写". An unknown non-empty code is returned
        // unchanged, and null or empty gives "抄写".
        for (String[] c : CATS) if (c[2].equals(v)) return c[0];
        return v != null && !v.isEmpty() ? v : "抄写";
    }
    public static String statusOf(String st) {
        // Null gives an empty string, and an unrecognized status is shown as its raw value.
        if (st == null) return "";
        switch (st) {
            case "pending": return "待派单";
            case "dispatched": return "已派单 · 等写手接单";
            case "grabbed": return "已接单 · 等您选字迹";
            case "writing": return "写手制作中";
            case "sample": return "小样待您确认";
            case "sample_ok": return "小样已确认 · 制作中";
            case "progress": return "制作中 · 进度已上传";
            case "delivering": return "成品待您验收";
            case "done": return "已完成";
            case "cancelled": return "已取消";
            default: return st;
        }
    }
    public static List<It> searchCats(String q) {
        List<It> hits = new ArrayList<>();
        // A null or blank query returns an empty, still mutable list instead of matching
        // everything.
        if (q == null || q.trim().isEmpty()) return hits;
        String k = q.trim();
        for (Grp g : CATALOG) for (It it : g.items)
            if ((it.name + " " + it.cat + " " + g.title).contains(k)) hits.add(it);
        return hits;
    }
}
