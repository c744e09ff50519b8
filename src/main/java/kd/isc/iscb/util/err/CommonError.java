/*
 * Holds the general error entries for web services, scripts, encryption, I/O, networking, locks,
 * hashing and message templates. Each constant pairs a message template and a resource key in the
 * "isc-iscb-util" project with CommonError.class. The keys run from CommonError_31 to
 * CommonError_61, one per entry in declaration order. Arguments are matched to placeholders by
 * position, so %1$s and %2$s fix the order a caller must pass them in.
 */
package kd.isc.iscb.util.err;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 通用错误集：WSDL加载失败、Web服务调用失败、类不存在、操作非法
 */
public interface CommonError extends ResourceBundle {

    /**
     * Takes the WSDL URL first and the reason second.
     */
    public static final E WSDL_ERROR = new E(new MultiLangEnumBridge("Web服务的WSDL加载失败，URL是：%1$s；原因：%2$s。",
            "CommonError_31","isc-iscb-util"),CommonError.class);

    public static final X WEB_SERVICE_ERROR = new X(new MultiLangEnumBridge("Web服务的调用失败，原因：%s。",
            "CommonError_32","isc-iscb-util"),CommonError.class);

    public static final E CLASS_NOT_FOUND = new E(
            new MultiLangEnumBridge("类（%s）不存在。","CommonError_33","isc-iscb-util"),CommonError.class);

    public static final E ILLEGAL_OPERATION = new E(
            new MultiLangEnumBridge("非法操作，原因：%s。","CommonError_34","isc-iscb-util"),CommonError.class);

    /**
     * Its single %s carries the reason text that the script run reported.
     */
    public static final X SCRIPT_RUNTIME_ERROR = new X(
            new MultiLangEnumBridge("脚本执行失败，原因是：%s","CommonError_35","isc-iscb-util"),
            CommonError.class);

    /**
     * The \r\n breaks put the reason on one line and the whole script text on the lines after it,
     * so the reason comes first and the script second.
     */
    public static final E SCRIPT_GRAMMAR_ERROR = new E(
            new MultiLangEnumBridge("脚本中存在语法错误，原因是：%1$s\r\n脚本如下：%2$s\r\n","CommonError_36","isc-iscb-util"),
            CommonError.class);

    /**
     * Like the grammar entry above, but with only the reason and no script text.
     */
    public static final X SCRIPT_GRAMMAR_ERRORX = new X(
            new MultiLangEnumBridge("脚本中存在语法错误，原因是：%s","CommonError_37","isc-iscb-util"),
            CommonError.class);

    public static final E INSTANTIATION_FAILURE = new E(
            new MultiLangEnumBridge("类（%s）实例化失败。","CommonError_38","isc-iscb-util"),CommonError.class);

    public static final X ENCRYPTION_FAILURE = new X(
            new MultiLangEnumBridge("加密失败，原因是：%s","CommonError_39","isc-iscb-util"),CommonError.class);

    public static final X DECRYPTION_FAILURE = new X(
            new MultiLangEnumBridge("解密失败，原因是：%s","CommonError_40","isc-iscb-util"),CommonError.class);

	public static final X INPUT_READER_FAILURE = new X(
			new MultiLangEnumBridge("数据读取失败，原因是：%s","CommonError_41","isc-iscb-util"),
			CommonError.class);

	public static final X OUTPUT_WRITER_FAILURE = new X(
			new MultiLangEnumBridge("数据写入失败，原因是：%s","CommonError_42","isc-iscb-util"),
			CommonError.class);

	public static final E MALFORMED_URL = new E(
			new MultiLangEnumBridge("URL格式不合法，URL是：%s。","CommonError_43","isc-iscb-util"),
			CommonError.class);

	public static final E CONNECTION_OPEN_ERROR = new E(
			new MultiLangEnumBridge("网络连接异常，URL是：%s。","CommonError_44","isc-iscb-util"),
			CommonError.class);

	public static final E PROTOCOL_ERROR = new E(
			new MultiLangEnumBridge("网络协议“%s”非法。","CommonError_45","isc-iscb-util"),
			CommonError.class);

	/**
	 * Takes only the URL that was requested, with no reason text.
	 */
	public static final E PROTOCOL_NOT_MATCHED = new E(
			new MultiLangEnumBridge("访问失败，可能是由于误用了https。访问的URL是：%s。","CommonError_46","isc-iscb-util"),
			CommonError.class);
			
	public static final E INVALID_CHARSET = new E(
			new MultiLangEnumBridge("不支持字符集“%s”。","CommonError_47","isc-iscb-util"),CommonError.class);
			
	/**
	 * Takes the URL first and the reason second, as WSDL_ERROR does.
	 */
	public static final E REQUEST_SEND_ERROR = new E(
			new MultiLangEnumBridge("网络请求失败，URL是：%1$s，原因是：%2$s。","CommonError_48","isc-iscb-util"),
			CommonError.class);
			
	public static final E UNKNOWN_HOST_ERROR = new E(
			new MultiLangEnumBridge("服务器域名（%s）找不到。","CommonError_49","isc-iscb-util"),
			CommonError.class);

	/**
	 * The template begins with a bare %1$s used as the message body, then a blank line, then the
	 * URL and the error code, each on its own line; for example, "Bad Gateway", a URL and 502 give
	 * three separate blocks of text.
	 */
	public static final C UNKNOWN_SERVER_ERROR = new C(
			new MultiLangEnumBridge("%1$s\r\n\r\nURL：%2$s\r\n错误码：%3$s。","CommonError_50","isc-iscb-util"),
			CommonError.class);

	/**
	 * Takes the wait time in milliseconds first and the lock name second; for example, 3000 and
	 * "job" fill the message as "3000毫秒" and "锁（job）".
	 */
	public static final C LOCK_TIMEOUT = new C(
			new MultiLangEnumBridge("在要求的时间范围（%1$s毫秒）内未能获取锁（%2$s），请重试操作或通知系统管理员。","CommonError_51","isc-iscb-util"),
			CommonError.class);

	public static final X THREAD_INTERRUPTED = new X(
			new MultiLangEnumBridge("当前线程的等待被中断，原因是：%s","CommonError_52","isc-iscb-util"),
			CommonError.class);

	public static final X LOCAL_HOST_LOOKUP_ERROR = new X(
			new MultiLangEnumBridge("查找本机IP失败，原因是：%s","CommonError_53","isc-iscb-util"),
			CommonError.class);

	public static final E NETWORK_UNREACHABLE = new E(
			new MultiLangEnumBridge("网络连接不通，URL是：%s。","CommonError_54","isc-iscb-util"),
			CommonError.class);

	public static final E READ_TIMED_OUT = new E(
			new MultiLangEnumBridge("网络响应超时，URL是：%s。","CommonError_55","isc-iscb-util"),
			CommonError.class);

	public static final E CONNECTION_REFUSED = new E(
			new MultiLangEnumBridge("网络连接被拒绝，URL是：%s。","CommonError_56","isc-iscb-util"),
			CommonError.class);

	public static final E CANNOT_ASSIGN_REQUESTED_ADDRESS = new E(
			new MultiLangEnumBridge("网络连接不能设置请求地址，URL是：%s。","CommonError_57","isc-iscb-util"),
			CommonError.class);

	public static final E XML_READER_FAILURE = new E(
			new MultiLangEnumBridge("加载XML失败，URL是：%s。","CommonError_58","isc-iscb-util"),
			CommonError.class);

	public static final E NO_SUCH_HASH_ALGO = new E(
			new MultiLangEnumBridge("不支持哈西算法（%s）。","CommonError_59","isc-iscb-util"),
			CommonError.class);

	/**
	 * Its single %s is the reason the initialisation value was refused.
	 */
	public static final X INVALID_HASH_INIT_KEY = new X(
			new MultiLangEnumBridge("用来进行哈希算法初始化的值不合法，原因是：%s","CommonError_60","isc-iscb-util"),
			CommonError.class);

	/**
	 * Its single %s holds the reason the message template failed to parse.
	 */
	public static final X INVALID_MSG_TEMPLATE = new X(
			new MultiLangEnumBridge("消息模板格式不合法，原因是：%s","CommonError_61","isc-iscb-util"),
			CommonError.class);

}
