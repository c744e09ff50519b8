/*
 * Holds the data-type error entries; its only entry reports a date or time string that could not
 * be parsed.
 */
package kd.isc.iscb.util.err;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 数据类型错误
 */
public interface DataTypeError extends ResourceBundle {

	public static final E INVALID_DATE_STRING = new E(
			new MultiLangEnumBridge("日期/时间字符串格式错误，字符串是：%s。",
					"DataTypeError_1", "isc-iscb-util"),
			DataTypeError.class);

}
