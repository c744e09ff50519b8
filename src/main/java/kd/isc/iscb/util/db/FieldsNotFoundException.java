/*
 * A business exception that carries only a message and adds no fields or behaviour to
 * IscBizException.
 */
package kd.isc.iscb.util.db;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 数据表的字段信息不存在。
 */
public class FieldsNotFoundException extends IscBizException {
	private static final long serialVersionUID = 1L;

	public FieldsNotFoundException(String message) {
		super(message);
	}
}
