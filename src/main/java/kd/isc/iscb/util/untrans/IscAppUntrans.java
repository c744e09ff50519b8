/*
 * Holds fixed Chinese text that stays out of translation. The fields cover message fragments,
 * labels, date-range tokens, date-unit words, approval yes/no words, and character tables for
 * writing amounts in capital numerals. Every field is public static final, and the class declares
 * no methods.
 */
package kd.isc.iscb.util.untrans;

/**
 * 用于声明不翻译的字段信息
 */
public final class IscAppUntrans {

    /**
     * 社区帖子的渠道参数
     */
    public static final String ARTICLE_TIPS = "?channel_level=示例云平台|示例云平台|集成服务云|集成管理|社区帖子|社区帖子列表";
    /**
     * 命令（remote_undeploy）未实现
     */
    public static final String REMOTE_UNDEPLOY_TIPS = "命令（remote_undeploy）未实现";
    /**
     * 未经授权的访问。
     */
    public static final String IERP_INVOKE_ERROR_FOR_AUTH = "error_desc=未经授权的访问。";
    /**
     * 用户名或密码错误
     */
    public static final String IERP_INVOKE_ERROR_FOR_LOGIN = "用户名或密码错误";
    /**
     * 密码错误
     */
    public static final String DEPLOY_ERROR_FOR_LOGIN = "密码错误";
    /**
     * 免费
     */
    public static final String SOLUTION_FOR_FREE = "免费";
    /**
     * 组合值与其他表单重复，请至少修改一项
     */
    public static final String MSERVICE_IMPORT_TIPS = "组合值与其他表单重复，请至少修改一项";
    /**
     * 会话信息已丢失
     */
    public static final String SESSION_LOST_ZH_CN = "会话信息已丢失";
    /**
     * 會話信息已丟失
     */
    public static final String SESSION_LOST_ZH_TW = "會話信息已丟失";
    /**
     * 死锁
     */
    public static final String DEAD_LOCK_ZH_CN = "死锁";
    /**
     * 分批失败：未知原因
     */
    public static final String DC_TASK_ERROR_TIPS = "分批失败：未知原因";
    /**
     * 单据
     */
    public static final String ENTRY_FLAG = "单据";
    /**
     * 可能已经被删除
     */
    public static final String LOADDATA_ERROR_TIPS = "可能已经被删除";

    /**
     * 帮助信息-基本用法
     */
    public static final String HELP_ITEM_STR = "基本用法";

    /**
     * 只读
     */
    public static final String RES_PRO_LEVEL_READ_ONLY = "只读";

    /**
     * 默认
     */
    public static final String RES_PRO_LEVEL_READ_DEFAULT = "默认";

    /**
     * 无保护
     */
    public static final String RES_PRO_LEVEL_READ_UNPROTECTED = "无保护";

    /**
     * 转大写
     */
    public static final String[] rank = new String[]{"仟", "佰", "拾", ""};
    /**
     * rank lists the place words of one four-digit group from thousands down to units, with an
     * empty string for units. In digital the index equals the digit value, so digital[0] is '零'
     * and digital[7] is '柒'.
     */
    public static final char[] digital = new char[]{'零', '壹', '贰', '叁', '肆', '伍', '陆', '柒', '捌', '玖'};
    /**
     * These are the two fractional places in order: 角 for the first decimal digit and 分 for the
     * second.
     */
    public static final String[] rank2 = new String[]{"角", "分"};
    /**
     * These are the marker texts for a negative amount and for an amount that is too large; the
     * two use different bracket styles.
     */
    public static final String TO_CAPITAL_NEGATIVE="(负)";
    public static final String TO_CAPITAL_TOO_LARGE="{太大}";

    /**
     * 是否转换规则
     */
    public static final String IS_SHOW_VCRULE_FLAG = "转换规则（";
    /**
     * These are fragments of conversion-rule failure text. Several open or close a Chinese bracket
     * or quote, so an edit to one must keep its counterpart matching.
     */
    public static final String VCRULE_EX_FLAG_A = "到目标单字段\"";
    public static final String VCRULE_EX_FLAG_B = "\"转换失败";
    public static final String VCRULE_QUERYDATA_ERROR_TIPS = "数据查询失败";
    public static final String VCRULE_EXCP_FLAG_A = "）执行失败，请使用“";
    public static final String VCRULE_EXCP_FLAG_B = "）对源系统字段值（";
    public static final String VCRULE_EXCP_FLAG_C = "）的默认值执行失败，请检查默认值设置";

    /**
     * Read in declared order with a name or value between each pair, these four fragments spell
     * one message. The ASCII quote that ends each fragment is closed by the next one.
     */
    public static final String GET_SRC_F_BEGIN = "源字段\"";
    public static final String GET_SRC_F_END = "\"的值为\"";
    public static final String GET_SRC_V_END = "\"，到目标单字段\"";
    public static final String GET_TAR_F_END = "\"转换失败。";

    public static final String SET_TAR_V_FLAG="进行转换的结果为“空”，不能作为目标系统字段";
    /**
     * The leading "//" here is part of the string's text, not a Java comment.
     */
    public static final String SET_ERROR_MSG_FLAG = "// 原因：";

    /**
     * Every range token starts with "$". Only the week tokens have separate simplified and
     * traditional forms, because the week word differs; the other ranges have a single form.
     */
    public static final String RANGE_TODAY = "$今天";
    public static final String RANGE_YESTERDAY = "$昨天";
    public static final String RANGE_TOMORROW = "$明天";
    public static final String RANGE_THIS_WEEK_ZH_CN = "$本周";
    public static final String RANGE_THIS_WEEK_ZH_TW = "$本週";
    public static final String RANGE_LAST_WEEK_ZH_CN = "$上周";
    public static final String RANGE_LAST_WEEK_ZH_TW = "$上週";
    public static final String RANGE_NEXT_WEEK_ZH_CN = "$下周";
    public static final String RANGE_NEXT_WEEK_ZH_TW = "$下週";
    public static final String RANGE_THIS_MONTH = "$本月";
    public static final String RANGE_LAST_MONTH = "$上月";
    public static final String RANGE_NEXT_MONTH = "$下月";
    public static final String RANGE_THIS_YEAR = "$今年";
    public static final String RANGE_LAST_YEAR = "$去年";
    public static final String RANGE_NEXT_YEAR = "$明年";
    public static final String RANGE_THIS_QUARTER = "$本季度";
    public static final String RANGE_LAST_QUARTER = "$上季度";
    public static final String RANGE_NEXT_QUARTER = "$下季度";

    /**
     * Unlike the range tokens, these system-variable words carry no "$" prefix.
     */
    public static final String NOW_SYS_VARIABLE = "现在";
    public static final String TODAY_SYS_VARIABLE = "今天";

    /*
    日期计算的时间单位
     */
    public static final String DATETOOL_YEARS = "年";
    /**
     * Several units have alternate words: 天 and 日, 小时 and 时, 分钟 and 分, 秒钟 and 秒, and three words
     * for week. The minute word 分 is the same string as the second entry of rank2.
     */
    public static final String DATETOOL_MONTHS = "月";
    public static final String DATETOOL_QUARTERS = "季度";
    public static final String DATETOOL_HALFYEARS = "半年";
    public static final String DATETOOL_DAYS = "天";
    public static final String DATETOOL_DAYS_2 = "日";
    public static final String DATETOOL_WEEKS = "星期";
    public static final String DATETOOL_WEEKS_ZH_CN = "周";
    public static final String DATETOOL_WEEKS_ZH_TW = "週";
    public static final String DATETOOL_HOURS = "小时";
    public static final String DATETOOL_HOURS_2 = "时";
    public static final String DATETOOL_MINUTES = "分钟";
    public static final String DATETOOL_MINUTES_2 = "分";
    public static final String DATETOOL_SECONDS = "秒钟";
    public static final String DATETOOL_SECONDS_2 = "秒";
    public static final String DATETOOL_MILLISECONDS = "毫秒";

    /**
     * 否定与肯定标识
     */
    public static final String FALSE_FLAG_A = "不同意";
    /**
     * FALSE_FLAG_A, 不同意, contains TRUE_FLAG_A, 同意, so a contains-style match on the positive word
     * alone also hits the negative one.
     */
    public static final String FALSE_FLAG_B = "拒绝";
    public static final String FALSE_FLAG_C = "驳回";
    public static final String FALSE_FLAG_D = "否";
    public static final String TRUE_FLAG_A = "同意";
    public static final String TRUE_FLAG_B = "通过";
    public static final String TRUE_FLAG_C = "是";

    /**
     * 超时
     */
    public static final String D_TIMEOUT = "超时";

    /**
     * 集成云hub
     */
    public static final String HUB_CN = "预置集成云HUB";
    /**
     * This is the traditional-script form of the label in HUB_CN.
     */
    public static final String HUB_TW = "預置集成雲HUB";
}
