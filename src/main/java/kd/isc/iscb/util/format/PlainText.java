/*
 * Literal template text: getFrom and toString both return it unchanged, whatever the context.
 */
package kd.isc.iscb.util.format;

import javax.script.ScriptContext;

class PlainText implements Snippet {

	private String text;

	PlainText(String text) {
		this.text = text;
	}

	@Override
	public Object getFrom(ScriptContext ctx) {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}

}
