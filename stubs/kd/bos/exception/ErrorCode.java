/*
 * Stand-in for the platform's error code (not this library's code). The private field "message"
 * is rewritten by reflection in kd.isc.iscb.util.script.Util.
 */
package kd.bos.exception;

import java.io.Serializable;

public class ErrorCode implements Serializable {
	private static final long serialVersionUID = 1L;

	private String code;
	private String message;

	public ErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
