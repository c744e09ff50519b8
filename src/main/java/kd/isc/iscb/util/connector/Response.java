/*
 * Holds the outcome of saving one record: an id, a SaveDataType and either entry mappings or an
 * error message. It exposes a read-only view to scripts through Context.
 */
package kd.isc.iscb.util.connector;

import java.io.Serializable;
import java.util.Map;

import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.context.Context;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public final class Response implements Context, Serializable {

	private static final long serialVersionUID = -354079661899163772L;

	/**
	 * Both error constructors mark the response FAILED and leave entry mappings null.
	 */
	public Response(String id, Throwable error) {
		this.id = id;
		this.errorMessage = StringUtil.toString(error);
		type = SaveDataType.FAILED;
	}

	public Response(String id, String errorMessage) {
		this.id = id;
		this.errorMessage = errorMessage;
		type = SaveDataType.FAILED;
	}

	/**
	 * No error message is set here, so getErrorMessage returns null.
	 */
	public Response(String id, SaveDataType type, Map<String, Map<String, Object>> entry_mappings) {
		this.id = id;
		this.type = type;
		this.entry_mappings = entry_mappings;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Map<String, Map<String, Object>> getEntryMappings() {
		return entry_mappings;
	}

	public String getId() {
		return id;
	}

	public SaveDataType getType() {
		return type;
	}

	@Override
	public String toString() {
		return "Response{" +
				"id='" + id + '\'' +
				", type=" + type +
				'}';
	}

	@Override
	public Object get(String property) {
		if ("type".equals(property)) {
			return type.name();
		}
		if ("id".equals(property)) {
			return id;
		}
		if ("message".equals(property)) {
			return errorMessage;
		}
		return null;
	}

	@Override
	public boolean set(String property, Object value) {
		// Always refuses, so scripts cannot change the response.
		return false;
	}

	@Override
	public boolean contains(String property) {
		if ("type".equals(property)) {
			return true;
		}
		if ("id".equals(property)) {
			return true;
		}
		if ("message".equals(property)) {
			return true;
		}
		return false;
	}

	private String id;
	private SaveDataType type;
	private Map<String, Map<String, Object>> entry_mappings;
	private String errorMessage;
}
