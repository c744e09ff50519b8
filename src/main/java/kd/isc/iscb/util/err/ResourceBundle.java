/*
 * Error entries are declared as public static fields of a bundle interface and build
 * IscBizException objects from a localized template. E takes a cause plus template arguments, X
 * passes the cause's message as the only argument, and C has no cause; all three go through
 * Entry.build. An entry's code is found by reflection the first time it builds an error, then
 * cached. Faults in the mechanism itself are reported through CodingError entries, which fall back
 * to plain exceptions.
 */
package kd.isc.iscb.util.err;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IllegalFormatException;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 错误集：其public static字段是错误条目，错误码为“错误集简名.字段名”。
 */
public interface ResourceBundle {

	/**
	 * 带原因的错误，模板参数由调用方给出。
	 */
	public static class E extends Entry {

		public E(MultiLangEnumBridge template, Class<? extends ResourceBundle> bundle) {
			super(template, bundle);
		}

		public IscBizException create(Throwable cause, Object... args) {
			// A null cause never builds this entry's error; the caller gets the CodingError
			// entry's exception instead.
			if (cause == null) {
				return CodingError.CAUSE_ERROR_IS_EMTPY.create();
			}
			return build(cause, args);
		}
	}

	/**
	 * 包装原因的错误，模板唯一的参数是原因的信息。
	 */
	public static class X extends Entry {

		public X(MultiLangEnumBridge template, Class<? extends ResourceBundle> bundle) {
			super(template, bundle);
		}

		public IscBizException wrap(Throwable cause) {
			if (cause == null) {
				return CodingError.CAUSE_ERROR_IS_EMTPY.create();
			}
			return build(cause, StringUtil.getMessage(cause));
		}
	}

	/**
	 * 无原因的错误。
	 */
	public static class C extends Entry {

		public C(MultiLangEnumBridge template, Class<? extends ResourceBundle> bundle) {
			super(template, bundle);
		}

		public IscBizException create(Object... args) {
			return build(null, args);
		}
	}

	public abstract static class Entry {

		private final MultiLangEnumBridge template;
		private final Class<? extends ResourceBundle> bundle;
		private volatile String code;

		Entry(MultiLangEnumBridge template, Class<? extends ResourceBundle> bundle) {
			this.template = template;
			this.bundle = bundle;
		}

		/**
		 * Formats first, then looks up the code. An entry with no code, a template/argument
		 * mismatch (IllegalFormatException), or a reflection failure each becomes a CodingError
		 * exception carrying the raw template or the bundle name. An entry of CodingError itself
		 * gets a plain IscBizException instead.
		 */
		final IscBizException build(Throwable cause, Object... args) {
			String text = template.loadKDString();
			IscBizException error;
			try {
				String message = String.format(text, args);
				String c = getCode();
				if (c != null) {
					return new IscBizException(c, message, cause);
				}
				error = isCodingError() ? new IscBizException(message, cause)
						: CodingError.ERROR_ENTRY_NOT_FOUND.create(bundle.getName(), text);
			} catch (IllegalFormatException e) {
				error = isCodingError() ? new IscBizException(text, e) : CodingError.INVALID_ERROR_MSG.create(e, text);
			} catch (IllegalAccessException | SecurityException e) {
				error = isCodingError() ? new IscBizException(text, e)
						: CodingError.INVALID_ERROR_BUNDLE.create(e, bundle.getName());
			}
			// When the returned error is a CodingError one, the caller's cause would otherwise be
			// lost, so it is attached as suppressed.
			if (cause != null && error.getCause() != cause) {
				error.addSuppressed(cause);
			}
			return error;
		}

		/**
		 * CodingError报告本机制的错误，其自身条目出错时不再经由条目，以免无限递归。
		 */
		private boolean isCodingError() {
			return bundle == CodingError.class;
		}

		/**
		 * Scans the bundle's public fields for a static one holding this very entry and caches
		 * SimpleName.fieldName. When none matches, null comes back and the scan repeats on the
		 * next call; concurrent first calls may both scan but store the same text.
		 */
		private String getCode() throws IllegalAccessException {
			String c = code;
			if (c == null) {
				for (Field f : bundle.getFields()) {
					if (Modifier.isStatic(f.getModifiers()) && f.get(null) == this) {
						c = bundle.getSimpleName() + "." + f.getName();
						code = c;
						break;
					}
				}
			}
			return c;
		}
	}
}
