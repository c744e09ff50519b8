/*
 * Holds constant error entries for faults in the code itself; each is built from a message
 * template, a resource key in the "isc-iscb-util" project, and CodingError.class.
 */
package kd.isc.iscb.util.err;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 编码错误
 */
public interface CodingError extends ResourceBundle {

	public static final X IMPOSSIBLE_ERROR = new X(
			new MultiLangEnumBridge("请修改代码，发生了不可能发生的错误，原因是：%s",
					"CodingError_5", "isc-iscb-util"),
			CodingError.class);

	public static final E INVALID_ERROR_MSG = new E(
			new MultiLangEnumBridge("错误信息格式非法，请修改代码。模板是：%s。",
					"CodingError_6", "isc-iscb-util"),
			CodingError.class);

	public static final E INVALID_ERROR_BUNDLE = new E(
            new MultiLangEnumBridge("错误集定义非法，请修改代码。错误集是：%s。",
                    "CodingError_7","isc-iscb-util"),
            CodingError.class);

	/**
	 * Takes two arguments in order: the error bundle first, then the name of the missing entry.
	 */
	public static final C ERROR_ENTRY_NOT_FOUND = new C(
			new MultiLangEnumBridge("错误条目不存在，请修改代码。错误集是：%1$s，错误条目是：%2$s。",
					"CodingError_8", "isc-iscb-util"),
			CodingError.class);

	/**
	 * The template has no placeholder, so this entry takes no arguments.
	 */
	public static final C CAUSE_ERROR_IS_EMTPY = new C(
			new MultiLangEnumBridge("请修改代码，传入的错误对象为空。",
					"CodingError_4", "isc-iscb-util"),
			CodingError.class);

}
