/*
 * Holds a fixed, in-memory catalog for a handwritten-document service: document categories, font
 * style series, font tags, a document list and a handwriting-style list, plus builders for three
 * one-line chat messages. Every table is a public static final array filled once when the class
 * loads, and callers read entries straight from it. The arrays themselves can still be written to,
 * but each entry's fields are final. Doc and Font entries refer to their category by a catId
 * string that matches a Cat id, and they also repeat that category's display name. Font.fits
 * checks a style's needed stroke types against a caller-supplied set, and missText produces the
 * hint to show when that check fails.
 */
package com.synetec.app;

import java.util.Set;

/**
 * 文库（代写文档）域：文档类目、字体风格系列、文档列表与字迹款式，以及对应的消息文本。
 */
public final class Wenku {

    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private Wenku() {
    }

    /**
     * Each of these three constants is exactly the leading text that the matching builder below
     * writes before its first full-width bar. A message built by wenkuMsg, fontMsg or orderMsg
     * therefore starts with P_WENKU, P_FONT or P_ORDER respectively.
     */
    public static final String P_WENKU = "📚 文库需求";
    public static final String P_FONT  = "✍️ 字迹选择";
    public static final String P_ORDER = "🔗 关联订单";

    // ── 文档类目
    public static final Cat[] DOC_CATS = {
            new Cat("jiaoan",    "教案"),
            new Cat("zuoye",     "学业"),
            new Cat("fachao",    "罚抄"),
            new Cat("gongcheng", "工程表格"),
            new Cat("wenshu",    "文书"),
            new Cat("biji",      "笔记"),
            new Cat("huiyi",     "会议记录"),
            new Cat("qita",      "其他手写")
    };

    // ── 字体风格系列，ico/desc 为体感卡说明
    public static final Cat[] FONT_CATS = {
            new Cat("kai",  "楷书系", "楷", "一板一眼，最不容易出错"),
            new Cat("xing", "行书系", "行", "连带流畅，成熟大方"),
            new Cat("yin",  "印刷体系", "印", "表格公文，端正规范"),
            new Cat("gu",   "古风系", "古", "隶魏古朴，宜纪念收藏"),
            new Cat("yuan", "圆润系", "圆", "笔画饱满，亲切讨喜"),
            new Cat("sui",  "随性系", "随", "自然潦草，像本人写的"),
            new Cat("diy",  "定制系", "定", "按样本 1:1 复刻")
    };

    // ── 字迹标签
    public static final String[] FONT_TAGS = {
            "热门", "漂亮", "丑字", "工整", "潦草", "自然", "正式", "清秀", "可爱", "飘逸", "古朴"
    };

    // ── 文档列表
    // 字段：title,catId,cat,tags,pages,words,page,hot
    public static final Doc[] DOCS = {
            new Doc("口语交际《春游去哪里》教学设计 · 部编版三下第一单元", "jiaoan", "教案",
                    "小学 · 语文 · 部编版 · 教学设计", 3, 1480, "jiaoan-xiaoxue.html", true),
            new Doc("小学语文教案 · 部编版详案", "jiaoan", "教案",
                    "小学 · 语文 · 部编版 · 详案", 16, 0, "jiaoan-xiaoxue.html", true),
            new Doc("小学数学教案 · 人教版简案", "jiaoan", "教案",
                    "小学 · 数学 · 人教版 · 简案", 12, 0, "jiaoan-xiaoxue.html", false),
            new Doc("小学英语教案 · 外研版教学设计", "jiaoan", "教案",
                    "小学 · 英语 · 外研版 · 教学设计", 14, 0, "jiaoan-xiaoxue.html", false),
            new Doc("小学体育教案 · 全年级通用", "jiaoan", "教案",
                    "小学 · 体育 · 人教版 · 简案", 10, 0, "jiaoan-xiaoxue.html", false),
            new Doc("小学美术教案 · 全版本通用", "jiaoan", "教案",
                    "小学 · 美术 · 简案", 10, 0, "jiaoan-xiaoxue.html", false),
            new Doc("小学音乐教案 · 简案", "jiaoan", "教案",
                    "小学 · 音乐 · 简案", 10, 0, "jiaoan-xiaoxue.html", false),
            new Doc("初中物理教案 · 人教版详案", "jiaoan", "教案",
                    "初中 · 物理 · 人教版 · 详案", 18, 0, "jiaoan-chuzhong.html", true),
            new Doc("初中化学教案 · 人教版简案", "jiaoan", "教案",
                    "初中 · 化学 · 人教版 · 简案", 14, 0, "jiaoan-chuzhong.html", false),
            new Doc("初中历史教案 · 部编版详案", "jiaoan", "教案",
                    "初中 · 历史 · 部编版 · 详案", 16, 0, "jiaoan-chuzhong.html", false),
            new Doc("高中语文教案 · 部编版说课稿", "jiaoan", "教案",
                    "高中 · 语文 · 部编版 · 说课稿", 15, 0, "jiaoan-gaozhong.html", true),
            new Doc("高中数学教案 · 北师大版二次备课", "jiaoan", "教案",
                    "高中 · 数学 · 北师大版 · 二次备课", 20, 0, "jiaoan-gaozhong.html", false),
            new Doc("高中信息技术教案 · 新教材", "jiaoan", "教案",
                    "高中 · 信息技术 · 人教版 · 教学设计", 12, 0, "jiaoan-gaozhong.html", false),
            new Doc("幼儿园大班健康教案 · 五大领域", "jiaoan", "教案",
                    "幼儿园 · 健康 · 教学设计", 12, 0, "jiaoan-youeryuan.html", false),
            new Doc("幼儿园中班语言活动设计", "jiaoan", "教案",
                    "幼儿园 · 语言 · 教学设计", 10, 0, "jiaoan-youeryuan.html", false),
            new Doc("幼儿园科学领域活动设计", "jiaoan", "教案",
                    "幼儿园 · 科学 · 教学设计", 10, 0, "jiaoan-youeryuan.html", false),
            new Doc("教师资格面试试讲教案", "jiaoan", "教案",
                    "小学 · 语文 · 试讲教案", 8, 0, "jiaoan-xiaoxue.html", true),
            new Doc("初中数学说课稿 · 人教版", "jiaoan", "教案",
                    "初中 · 数学 · 人教版 · 说课稿", 12, 0, "jiaoan-chuzhong.html", false),
            new Doc("小学语文说课稿 · 部编版", "jiaoan", "教案",
                    "小学 · 语文 · 部编版 · 说课稿", 12, 0, "jiaoan-xiaoxue.html", false),
            new Doc("听课记录 · 小学数学", "jiaoan", "教案",
                    "小学 · 数学 · 人教版 · 听课记录", 8, 0, "jiaoan-xiaoxue.html", false),
            new Doc("听课记录 · 高中语文", "jiaoan", "教案",
                    "高中 · 语文 · 部编版 · 听课记录", 8, 0, "jiaoan-gaozhong.html", false),
            new Doc("公开课教案精抄 · 小学数学", "jiaoan", "教案",
                    "小学 · 数学 · 人教版 · 公开课教案", 10, 0, "jiaoan-xiaoxue.html", false),
            new Doc("听课记录誊写 · 初中英语", "jiaoan", "教案",
                    "初中 · 英语 · 听课记录", 9, 0, "jiaoan-xiugai.html", false),
            new Doc("整学期教案打包 · 高中全科", "jiaoan", "教案",
                    "高中 · 全科 · 详案", 60, 0, "jiaoan-gaozhong.html", true),
            new Doc("教案批注修改 · 二次备课", "jiaoan", "教案",
                    "全科 · 二次备课", 12, 0, "jiaoan-xiugai.html", false),
            // 学业
            new Doc("寒暑假作业整本 · 小学", "zuoye", "学业",
                    "小学 · 全科 · 人教版 · 作业", 40, 0, "zuoye-hanjia.html", true),
            new Doc("寒暑假作业整本 · 初中", "zuoye", "学业",
                    "初中 · 全科 · 人教版 · 作业", 50, 0, "zuoye-hanjia.html", false),
            new Doc("练习册代写 · 小学数学", "zuoye", "学业",
                    "小学 · 数学 · 人教版 · 练习册", 30, 0, "zuoye-lianxice.html", false),
            new Doc("练习册代写 · 初中英语", "zuoye", "学业",
                    "初中 · 英语 · 外研版 · 练习册", 32, 0, "zuoye-lianxice.html", false),
            new Doc("日常作业抄写 · 按周打包", "zuoye", "学业",
                    "小学 · 全科 · 作业", 15, 0, "zuoye-richang.html", false),
            new Doc("错题抄写 · 整理成册", "zuoye", "学业",
                    "初中 · 全科 · 错题本", 12, 0, "zuoye-richang.html", false),
            new Doc("试卷整理誊写", "zuoye", "学业",
                    "初中 · 全科 · 作业", 10, 0, "zuoye-richang.html", false),
            new Doc("记叙文作文代写 · 600 字", "zuoye", "学业",
                    "小学 · 语文 · 作文", 2, 0, "zuoye-zuowen.html", true),
            new Doc("日记周记代写 · 按篇", "zuoye", "学业",
                    "初中 · 语文 · 作文", 1, 0, "zuoye-zuowen.html", false),
            new Doc("读后感代写 · 800 字", "zuoye", "学业",
                    "高中 · 语文 · 作文", 2, 0, "zuoye-zuowen.html", false),
            new Doc("读书笔记 · 好词好句摘抄", "zuoye", "学业",
                    "小学 · 语文 · 笔记", 8, 0, "zuoye-dushubiji.html", false),
            new Doc("手抄报文案策划", "zuoye", "学业",
                    "小学 · 全科 · 手抄报", 3, 0, "zuoye-shouchaobao.html", false),
            // 罚抄
            new Doc("课文罚抄 · 语文 50 遍", "fachao", "罚抄",
                    "小学 · 语文 · 部编版 · 罚抄", 20, 0, "fachao-keben.html", true),
            new Doc("英语单词罚抄 · 每词 10 遍", "fachao", "罚抄",
                    "初中 · 英语 · 人教版 · 罚抄", 15, 0, "fachao-danci.html", false),
            new Doc("古文罚抄 · 全篇誊写", "fachao", "罚抄",
                    "高中 · 语文 · 部编版 · 罚抄", 18, 0, "fachao-keben.html", false),
            new Doc("检讨书代写 · 800 字", "fachao", "罚抄",
                    "检讨", 1, 0, "fachao-jiantao.html", true),
            new Doc("保证书代写", "fachao", "罚抄",
                    "检讨", 1, 0, "fachao-jiantao.html", false),
            new Doc("公司制度罚抄 · 百页起", "fachao", "罚抄",
                    "罚抄", 100, 0, "fachao-gongsizhidu.html", true),
            new Doc("员工手册抄写", "fachao", "罚抄",
                    "罚抄", 60, 0, "fachao-gongsizhidu.html", false),
            new Doc("思想汇报代写 · 1500 字", "fachao", "罚抄",
                    "检讨", 2, 0, "fachao-sixiang.html", false),
            new Doc("心得体会代写", "fachao", "罚抄",
                    "检讨", 2, 0, "fachao-sixiang.html", false),
            new Doc("罚抄加急 · 当日交付", "fachao", "罚抄",
                    "罚抄", 20, 0, "fachao-jiaji.html", false),
            // 工程表格
            new Doc("施工日志 · 按月连续记录", "gongcheng", "工程表格",
                    "土建 · 日志", 31, 0, "gongcheng-shigong.html", true),
            new Doc("技术交底记录 · 分项填写", "gongcheng", "工程表格",
                    "土建 · 交底", 15, 0, "gongcheng-jiaodi.html", false),
            new Doc("隐蔽工程验收记录", "gongcheng", "工程表格",
                    "土建 · 验收", 20, 0, "gongcheng-yinbi.html", false),
            new Doc("检验批验收记录 · 整层", "gongcheng", "工程表格",
                    "土建 · 验收", 25, 0, "gongcheng-yanshou.html", false),
            new Doc("监理日志 · 按月记录", "gongcheng", "工程表格",
                    "市政 · 日志", 31, 0, "gongcheng-jianli.html", false),
            new Doc("旁站记录 · 全套", "gongcheng", "工程表格",
                    "安装 · 日志", 12, 0, "gongcheng-jianli.html", false),
            new Doc("资料员整套托管 · 主体阶段", "gongcheng", "工程表格",
                    "土建 · 整套资料", 120, 0, "gongcheng-zhengtao.html", true),
            new Doc("竣工资料组卷", "gongcheng", "工程表格",
                    "土建 · 整套资料", 80, 0, "gongcheng-zhengtao.html", false),
            new Doc("安全台账 · 按规范填写", "gongcheng", "工程表格",
                    "装修 · 台账", 30, 0, "gongcheng-zhengtao.html", false),
            new Doc("测量放线记录", "gongcheng", "工程表格",
                    "土建 · 日志", 15, 0, "gongcheng-shigong.html", false),
            // 文书
            new Doc("合同誊抄 · 全文手写", "wenshu", "文书",
                    "商务 · 合同", 8, 0, "wenshu-hetong.html", true),
            new Doc("协议书抄写", "wenshu", "文书",
                    "法律 · 协议", 6, 0, "wenshu-xieyi.html", false),
            new Doc("证明材料手写", "wenshu", "文书",
                    "证明", 2, 0, "wenshu-zhengming.html", false),
            new Doc("申请表代填 · 手写工整", "wenshu", "文书",
                    "申请表", 3, 0, "wenshu-zhengming.html", false),
            new Doc("信件誊抄 · 含信封书写", "wenshu", "文书",
                    "信件", 2, 0, "wenshu-xinjian.html", false),
            new Doc("繁体竖排誊抄", "wenshu", "文书",
                    "信件", 3, 0, "wenshu-xinjian.html", false),
            new Doc("书法作品定制 · 四尺对开", "wenshu", "文书",
                    "书法", 1, 0, "wenshu-shufa.html", true),
            new Doc("英文手写誊抄", "wenshu", "文书",
                    "信件", 3, 0, "wenshu-hetong.html", false),
            // 笔记
            new Doc("课堂笔记整理 · 初中全科", "biji", "笔记",
                    "初中 · 全科 · 笔记", 25, 0, "biji-ketang.html", true),
            new Doc("课堂笔记 · 高中重点版", "biji", "笔记",
                    "高中 · 全科 · 笔记", 30, 0, "biji-ketang.html", false),
            new Doc("考研英语笔记框架", "biji", "笔记",
                    "大学 · 英语 · 笔记", 30, 0, "biji-kaoyan.html", true),
            new Doc("考研政治知识点抄写", "biji", "笔记",
                    "大学 · 政治 · 笔记", 35, 0, "biji-kaoyan.html", false),
            new Doc("读书笔记 · 整本书", "biji", "笔记",
                    "大学 · 语文 · 笔记", 20, 0, "biji-dushu.html", false),
            new Doc("错题本 · 按学科整理", "biji", "笔记",
                    "初中 · 数学 · 人教版 · 错题本", 18, 0, "biji-cuoti.html", false),
            new Doc("知识点大纲誊写", "biji", "笔记",
                    "高中 · 物理 · 人教版 · 大纲", 15, 0, "biji-dagang.html", false),
            new Doc("思维导图手绘 · 章节版", "biji", "笔记",
                    "高中 · 化学 · 人教版 · 思维导图", 12, 0, "biji-daotu.html", false),
            // 会议记录
            new Doc("会议纪要誊写 · 3000 字内", "huiyi", "会议记录",
                    "纪要", 4, 0, "huiyi-jiyao.html", true),
            new Doc("会议记录本 · 全年打包", "huiyi", "会议记录",
                    "记录本", 40, 0, "huiyi-jiyao.html", false),
            new Doc("培训记录 · 按场次", "huiyi", "会议记录",
                    "培训记录", 3, 0, "huiyi-peixun.html", false),
            new Doc("座谈会记录整理誊写", "huiyi", "会议记录",
                    "座谈记录", 5, 0, "huiyi-tanjilu.html", false),
            new Doc("党课学习记录", "huiyi", "会议记录",
                    "学习记录", 4, 0, "huiyi-xuexi.html", true),
            new Doc("主题教育学习笔记", "huiyi", "会议记录",
                    "学习记录", 10, 0, "huiyi-xuexi.html", false),
            new Doc("会议资料归档整理", "huiyi", "会议记录",
                    "归档", 20, 0, "huiyi-dangui.html", false),
            new Doc("制度学习记录 · 班组会", "huiyi", "会议记录",
                    "记录本", 6, 0, "huiyi-zhidu.html", false),
            // 其他手写
            new Doc("情书代写 · 撒金信纸", "qita", "其他手写",
                    "信件", 1, 0, "qita-qingshu.html", true),
            new Doc("生日贺卡 · 手写定制", "qita", "其他手写",
                    "贺卡", 1, 0, "qita-heka.html", false),
            new Doc("明信片手写 · 按张", "qita", "其他手写",
                    "明信片", 1, 0, "qita-mingxinpian.html", false),
            new Doc("纪念册留言代写", "qita", "其他手写",
                    "贺卡", 1, 0, "qita-jiniance.html", false),
            new Doc("硬笔书法作品 · A4", "qita", "其他手写",
                    "书法", 1, 0, "qita-yingbi.html", false),
            new Doc("经文抄写 · 按卷", "qita", "其他手写",
                    "书法", 5, 0, "qita-yingbi.html", false),
            new Doc("请柬喜帖手写", "qita", "其他手写",
                    "婚庆 · 请柬", 20, 0, "qita-qingjian.html", true),
            new Doc("毕业纪念册整本", "qita", "其他手写",
                    "纪念册", 15, 0, "qita-jiniance.html", false)
    };

    // ── 文库需求消息：标题 + 约 N 页 + 类目
    public static String wenkuMsg(String title, String cat, String pages) {
        // The argument order is title, cat, pages, but in the output the category comes last.
        // pages is a string and is inserted as given. For example, wenkuMsg("试卷整理誊写", "学业", "10")
        // gives "📚 文库需求｜试卷整理誊写｜约 10 页｜学业". A null argument appears as the text "null", because
        // Java string concatenation does that.
        return "📚 文库需求｜" + title + "｜约 " + pages + " 页｜" + cat;
    }

    // ── 字迹库款式
    // 字段：name,catId,cat(显示名),tags,scenes,line1,line2,img,price(<=0 按样张报价),natural,hot,need
    public static final Font[] FONTS = {
            new Font("工整楷书", "kai", "楷书系", "漂亮 工整 正式", "教案 作业 公文", "一笔一画，都是手写。", "人教版《草原》课时教案", "image/real-02.jpg", 6, 5, true, "楷书"),
            new Font("学生楷书", "kai", "楷书系", "漂亮 工整 自然", "作业 笔记 作文", "作业本上的字，自然。", "《我的暑假》600 字作文誊写", "image/real-01.jpg", 6, 5, false, "楷书 学生体"),
            new Font("硬笔楷书", "kai", "楷书系", "工整 正式 清秀", "表格 证明 材料", "像钢笔写出来的字。", "员工入职材料 · 姓名住址栏", "image/real-03.jpg", 6, 4, false, "楷书"),
            new Font("流畅行楷", "xing", "行书系", "漂亮 飘逸 自然", "书信 笔记 贺卡", "行云流水，成熟好看。", "写给朋友的一封信 · 手写贺卡", "image/real-04.jpg", 7, 4, true, "行楷"),
            new Font("潇洒行草", "xing", "行书系", "飘逸 漂亮", "书法 题字 封面", "笔势连贯，落款有味道。", "书法作品落款 · 纪念册扉页", "image/real-05.jpg", 7, 3, false, "行楷"),
            new Font("正式仿宋", "yin", "印刷体系", "正式 工整", "公文 工程表格 报表", "公文表格专用，规范。", "监理日志 · 钢筋验收批注", "image/real-06.jpg", 8, 5, false, "仿宋"),
            new Font("标准宋体", "yin", "印刷体系", "正式 工整", "材料 表格 档案", "像印刷体一样整齐。", "档案整理 · 目录页誊写", "image/real-07.jpg", 6, 4, false, "仿宋"),
            new Font("工整黑体", "yin", "印刷体系", "正式 工整", "标签 封面 展板", "笔画匀称，远看也很清楚。", "展板标题 · 横幅文字誊写", "image/real-08.jpg", 6, 3, false, "仿宋"),
            new Font("清秀隶书", "gu", "古风系", "漂亮 清秀 古朴", "纪念册 书法 请柬", "古朴清秀，宜纪念与书法。", "婚礼请柬 · 新人姓名手写", "image/real-09.jpg", 8, 3, true, "楷书"),
            new Font("古朴新魏", "gu", "古风系", "古朴 正式", "题字 碑帖 牌匾", "方正古朴，有点碑帖味。", "纪念册题字 · 座右铭誊写", "image/real-10.jpg", 8, 3, false, "楷书"),
            new Font("可爱圆体", "yuan", "圆润系", "漂亮 可爱 自然", "手抄报 贺卡 日记", "圆圆胖胖，看着就很讨喜。", "手抄报标题 · 生日贺卡文字", "image/real-11.jpg", 6, 4, false, "圆体"),
            new Font("端庄姚体", "yuan", "圆润系", "漂亮 清秀 正式", "卡片 邀请函 封面", "清秀端庄，带一点书卷气。", "邀请函正文 · 作品集封面", "image/real-12.jpg", 6, 3, false, "圆体"),
            new Font("厚重琥珀", "yuan", "圆润系", "可爱 正式", "标题 海报 板报", "笔画厚重，标题很抓眼。", "海报主标题 · 板报大字", "image/real-13.jpg", 6, 2, false, "圆体"),
            new Font("自然学生体", "sui", "随性系", "丑字 自然 潦草", "罚抄 作业 检讨", "有点随意，像随手写的。", "课文罚抄 50 遍 · 课文原句", "image/real-14.jpg", 5, 5, true, "学生体"),
            new Font("随性钢笔体", "sui", "随性系", "丑字 潦草 自然", "会议记录 笔记 草稿", "连笔带草，真实不做作。", "会议纪要 · 培训记录速记", "image/real-15.jpg", 5, 5, false, "学生体"),
            new Font("潦草速记体", "sui", "随性系", "丑字 潦草", "罚抄 制度 心得", "潦草但认得清。", "员工手册罚抄 · 心得体会", "image/real-16.jpg", 5, 4, false, "学生体"),
            new Font("定制字迹", "diy", "定制系", "漂亮 自然 清秀", "全品类", "", "", "", 0, 5, false, "")
    };

    // ── 字迹选择消息：款名 + 标签
    public static String fontMsg(String name, String tags) {
        // Both arguments are joined as given, so a space-separated tag string keeps its spaces.
        // For example, fontMsg("工整楷书", "漂亮 工整 正式") gives "✍️ 字迹选择｜工整楷书｜漂亮 工整 正式".
        return "✍️ 字迹选择｜" + name + "｜" + tags;
    }

    // ── 关联订单消息
    public static String orderMsg(String no) {
        // The order number is appended without any check, so an empty string leaves the message
        // ending in the bar.
        return "🔗 关联订单｜" + no;
    }

    /** 文档类目 / 字体风格系列。ico/desc 字体系列才用，文档类目为空。 */
    public static final class Cat {
        /**
         * Document categories are built with the two-argument constructor, so their ico and desc
         * are empty strings. Font series carry a one-character ico and a short description for the
         * style card.
         */
        public final String id, name, ico, desc;

        /**
         * The constructor is package-private, so entries can only be created from this package. No
         * argument is checked for null.
         */
        Cat(String id, String name, String ico, String desc) {
            this.id = id;
            this.name = name;
            this.ico = ico;
            this.desc = desc;
        }

        /**
         * This constructor delegates with empty ico and desc, so entries made through it never
         * hold null in those two fields.
         */
        Cat(String id, String name) {
            this(id, name, "", "");
        }
    }

    /** 文库文档。 */
    public static final class Doc {
        /**
         * tags is a single " · "-joined string, not a list. page is a page file name that several
         * documents share, such as "jiaoan-xiaoxue.html". cat must be kept equal to the name of
         * the Cat whose id is catId, because nothing links the two.
         */
        public final String title, catId, cat, tags, page;
        /**
         * Every entry in DOCS has pages of at least 1. words is 1480 for the first entry and 0 for
         * all the others, and sub() does not read it.
         */
        public final int pages, words;
        public final boolean hot;

        /**
         * Fields are stored exactly as passed. A null tags would make sub() throw on isEmpty, and
         * a null cat would only show up as "null" text.
         */
        Doc(String title, String catId, String cat, String tags, int pages, int words, String page, boolean hot) {
            this.title = title;
            this.catId = catId;
            this.cat = cat;
            this.tags = tags;
            this.pages = pages;
            this.words = words;
            this.page = page;
            this.hot = hot;
        }

        /** 副行：tags（为空时用类目名）+ 「约 N 页」。 */
        public String sub() {
            // Empty tags fall back to the category display name, so the sub-line always has a
            // leading part.
            String base = tags.isEmpty() ? cat : tags;
            // The page suffix is added only when pages is positive, so a zero or negative count
            // leaves just the base text. For example, the "检讨书代写" entry, with tags "检讨" and 1
            // page, gives "检讨 · 约 1 页".
            return pages > 0 ? base + " · 约 " + pages + " 页" : base;
        }
    }

    /** 字迹库款式。 */
    public static final class Font {
        /**
         * tags and scenes are space-separated word lists. line1 and line2 are two lines of display
         * text, and img is a relative image path. The "定制字迹" entry has empty line1, line2 and img.
         */
        public final String name, catId, cat, tags, scenes, line1, line2, img;
        /**
         * In FONTS, price runs from 5 to 8 for the listed styles and is 0 only for "定制字迹", which
         * routes it to the sample-quote text in priceText. natural ranges from 2 to 5 in the
         * table, and no method in this class reads it.
         */
        public final int price, natural; // price<=0 → 按样张报价
        public final boolean hot;
        /**
         * Several styles share one keyword, for example "楷书" and "学生体". The only entry in FONTS
         * with an empty need is "定制字迹", so that is the one style that is never restricted.
         */
        public final String need; // 所需字状，空格分隔；空=不限

        /**
         * need is the only argument normalised here. Every other field is stored as given.
         */
        Font(String name, String catId, String cat, String tags, String scenes, String line1, String line2, String img, int price, int natural, boolean hot, String need) {
            this.name = name;
            this.catId = catId;
            this.cat = cat;
            this.tags = tags;
            this.scenes = scenes;
            this.line1 = line1;
            this.line2 = line2;
            this.img = img;
            this.price = price;
            this.natural = natural;
            this.hot = hot;
            // Turning null into "" means fits and missText never dereference null, and it makes a
            // null need act the same as "no restriction".
            this.need = need == null ? "" : need;
        }

        /** 价格文本。 */
        public String priceText() {
            // A price of 6 gives "6 元/页起", and a price of 0 or below gives "按样张报价".
            return price <= 0 ? "按样张报价" : price + " 元/页起";
        }

        /** need 为空=不限；否则 fontclass 含任一关键字才算匹配。 */
        public boolean fits(Set<String> fontclass) {
            // An unrestricted style passes for any set, including null, so this check runs before
            // the set is looked at.
            if (need.isEmpty()) {
                return true;
            }
            // A missing or empty set also passes, so filtering only happens when the caller
            // supplies at least one stroke type.
            if (fontclass == null || fontclass.isEmpty()) {
                return true; // 未提供字状 → 让过
            }
            // need is split on single spaces, and each keyword is matched exactly against the set
            // through contains. For example, need "楷书 学生体" with set {"学生体"} fails on "楷书" and then
            // returns true on "学生体". Two spaces in a row would produce an empty keyword, which
            // matches only if the set contains "".
            for (String k : need.split(" ")) {
                if (fontclass.contains(k)) {
                    return true;
                }
            }
            // The result is false only when need is non-empty, the set is non-empty, and no
            // keyword is in the set.
            return false;
        }

        /** 不匹配时的提示：列出所需字状。 */
        public String missText() {
            // Spaces become slashes, so need "楷书 学生体" gives "暂无写手能写楷书/学生体". This text only reads
            // sensibly when need is non-empty, which is exactly the case where fits can return
            // false.
            return "暂无写手能写" + need.replace(" ", "/");
        }
    }
}
