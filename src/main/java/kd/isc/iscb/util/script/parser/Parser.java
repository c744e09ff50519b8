/*
 * Lexes script text into a token list first, then builds nested statement containers from that
 * list. lex fills tokens in one pass, tracking line and lineStart for positions; container,
 * arguments and keyword then read the list through the shared cursor pos and call one another for
 * nested brackets. Names and symbols are resolved while lexing, ctx before engine, so the tree
 * already holds operators, constants and references. parseJson takes the same path, then checks
 * separators before evaluating.
 */
package kd.isc.iscb.util.script.parser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.accessor.PathAccessor;
import kd.isc.iscb.util.script.core.AccessorByName;
import kd.isc.iscb.util.script.core.BlockEnd;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Operator;
import kd.isc.iscb.util.script.core.Reference;
import kd.isc.iscb.util.script.core.StatementEnd;
import kd.isc.iscb.util.script.core.StatementStart;
import kd.isc.iscb.util.script.core.ToolKit;
import kd.isc.iscb.util.script.feature.op.arith.Add;
import kd.isc.iscb.util.script.feature.op.arith.Subtract;
import kd.isc.iscb.util.script.statement.Arguments;
import kd.isc.iscb.util.script.statement.Block;
import kd.isc.iscb.util.script.statement.Invocation;
import kd.isc.iscb.util.script.util.Symbol;

/**
 * Turns script text into raw statements.
 * <p>
 * Tokens: numbers (Integer, Long or BigInteger by size; BigDecimal with a point or exponent),
 * strings in ' or ", true/false, names resolved through the compile context and the engine,
 * symbols by the longest registered spelling, brackets and ";". Comments are // and /* *&#47;.
 * <p>
 * A container ({...}, [...], the program) holds sub-statements: one element stands for itself,
 * more become a raw Invocation with every token. (...) becomes Arguments holding its tokens. A
 * newline ends a statement unless the token before it is an infix or prefix operator or ".", or the
 * token after it is an infix operator, ".", a closing bracket, catch or finally. A keyword that
 * starts a statement takes the elements up to its {...} body and is replaced by what its builder
 * returns.
 */
public final class Parser {
	/**
	 * Characters that can form operator symbols; symbol gathers a run of them and keeps the
	 * longest prefix that lookup knows.
	 */
	private static final String SYMBOL_CHARS = "+-*/%=<>!&|^~?:,.";
	/**
	 * Kind of the final token that lex appends; containers stop there.
	 */
	private static final char END = 0;

	private final LifeScriptEngine engine;
	private final Map<String, Object> ctx;
	private final String code;
	private final List<Token> tokens = new ArrayList<Token>();
	/**
	 * Index of the next token for next(), shared by container, arguments and keyword, so an outer
	 * reader carries on where a nested one stopped.
	 */
	private int pos;
	/**
	 * line starts at 1 and lineStart is the index just after the last newline, so a column is
	 * index - lineStart + 1.
	 */
	private int line = 1;
	private int lineStart;

	/**
	 * kind is a bracket, ';', 'v' for a value token, or END; value holds the resolved object of a
	 * 'v' token; newline is true when a line break came between this token and the one before.
	 */
	private static final class Token {
		final char kind;
		final Object value;
		final String text;
		final int line;
		final int column;
		final boolean newline;

		Token(char kind, Object value, String text, int line, int column, boolean newline) {
			this.kind = kind;
			this.value = value;
			this.text = text;
			this.line = line;
			this.column = column;
			this.newline = newline;
		}
	}

	private Parser(LifeScriptEngine engine, Map<String, Object> ctx, String code) {
		this.engine = engine;
		this.ctx = ctx;
		this.code = code;
	}

	/**
	 * The raw program: a Block ended by {@link BlockEnd#PROGRAM}.
	 */
	public static Block parse(LifeScriptEngine engine, Map<String, Object> ctx, String code) throws ScriptException {
		Parser p = new Parser(engine, ctx, code);
		p.lex();
		// The program block sits at the start of the text, and with END as its closer every
		// bracket must be balanced before the input runs out.
		return p.container(BlockEnd.PROGRAM, END, 1, 1);
	}

	/**
	 * The value of relaxed JSON text.
	 */
	public static Object parseJson(LifeScriptEngine engine, String text) throws ScriptException {
		// A new empty map is the compile context, so no caller names take part in resolving.
		Block raw = parse(engine, new HashMap<String, Object>(), text);
		// Separators are checked on the raw tree before JsonParser evaluates it.
		checkJson(raw);
		return JsonParser.eval(raw);
	}

	/**
	 * Refuses the items of a list or map that are not parted by one separator each, as in [1 2],
	 * [1,, 2] or {a: 1 b: 2}.
	 */
	private static void checkJson(Object el) throws ScriptException {
		// Values other than Blocks hold no items to check.
		if (!(el instanceof Block)) {
			return;
		}
		Block b = (Block) el;
		for (Object e : b.getElements()) {
			if (!(e instanceof Invocation)) {
				checkJson(e);
				continue;
			}
			Invocation s = (Invocation) e;
			for (int i = 0; i < s.length(); i++) {
				// Only {...} blocks have keys; list and program items go straight to the value
				// check.
				if (b.terminator() == BlockEnd.BLOCK) {
					i = checkJsonItem(s, i);
					// For {a: 1, b: 2} the items sit at 0, 2, 4 and 6, a colon is required at 1
					// and 5 and a comma at 3, and the loop's i++ steps over each comma.
					if (i >= s.length() || s.get(i++) != Operator.COLON) {
						throw error(String.format(ResManager.loadKDString("缺少“%s”。", "Parser_4", "isc-iscb-util"), ':'), s.line(), s.column());
					}
				}
				i = checkJsonItem(s, i);
				// A comma at the very end ends the loop, so [1, 2,] passes.
				if (i < s.length() && s.get(i) != Operator.COMMA) {
					throw error(String.format(ResManager.loadKDString("缺少“%s”。", "Parser_4", "isc-iscb-util"), ','), s.line(), s.column());
				}
			}
		}
	}

	/**
	 * The index after the item at i, a number's sign included.
	 */
	private static int checkJsonItem(Invocation s, int i) throws ScriptException {
		Object v = i < s.length() ? s.get(i) : null;
		// A sign is lexed as its own operator token, so it is stepped over to reach the number:
		// [-1] holds Subtract, then 1.
		if ((v == Add.INS || v == Subtract.INS) && i + 1 < s.length()) {
			v = s.get(++i);
		}
		// null means the items ran out where a value was due, as after the colon in {a:}.
		if (v == null || v instanceof Operator) {
			throw error(String.format(ResManager.loadKDString("多余的“%s”。", "Parser_5", "isc-iscb-util"), v), s.line(), s.column());
		}
		// Recursion covers lists and maps nested inside items.
		checkJson(v);
		return i + 1;
	}

	private void lex() throws ScriptException {
		final int n = code.length();
		int i = 0;
		// Set by every line break, comments included, and cleared once the next token records it;
		// container relies on it to end statements.
		boolean newline = false;
		while (i < n) {
			char c = code.charAt(i);
			if (c == '\n') {
				newLine(i++);
				newline = true;
				continue;
			}
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			// The newline that ends a // comment is not consumed, so the next pass still counts
			// the line.
			if (c == '/' && i + 1 < n && code.charAt(i + 1) == '/') {
				while (i < n && code.charAt(i) != '\n') {
					i++;
				}
				continue;
			}
			// Taken before the token is read, because a string may cross lines.
			int column = i - lineStart + 1;
			if (c == '/' && i + 1 < n && code.charAt(i + 1) == '*') {
				int end = code.indexOf("*/", i + 2);
				if (end < 0) {
					throw error(ResManager.loadKDString("注释没有结束。", "Parser_1", "isc-iscb-util"), line, column);
				}
				// Line breaks inside the comment still advance line and set newline, so a comment
				// spanning lines can end a statement like a plain line break.
				for (; i < end; i++) {
					if (code.charAt(i) == '\n') {
						newLine(i);
						newline = true;
					}
				}
				i = end + 2;
				continue;
			}
			// The start line is kept for the same reason: string may move line forward.
			int tokenLine = line;
			int start = i;
			char kind = 'v';
			Object value = null;
			// Order matters: digits come before names, so a name cannot start with a digit, and
			// any character Symbol.isSeperator rejects is read as part of a name.
			if ("()[]{};".indexOf(c) >= 0) {
				kind = c;
				i++;
			} else if (c == '\'' || c == '"') {
				StringBuilder s = new StringBuilder();
				i = string(i, s, column);
				value = s.toString();
			} else if (c >= '0' && c <= '9') {
				i = number(i);
				value = number(code.substring(start, i));
			} else if (!Symbol.isSeperator(c)) {
				i = word(i);
				value = word(code.substring(start, i));
			} else if (SYMBOL_CHARS.indexOf(c) >= 0) {
				i = symbol(i, column);
				value = lookup(code.substring(start, i));
			} else {
				throw error(String.format(ResManager.loadKDString("无法识别的符号“%s”。", "Parser_2", "isc-iscb-util"), c), line, column);
			}
			tokens.add(new Token(kind, value, code.substring(start, i), tokenLine, column, newline));
			newline = false;
		}
		// The END token counts as following a newline and sits after the last character, which
		// gives a position for errors about missing closers.
		tokens.add(new Token(END, null, "", line, n - lineStart + 1, true));
	}

	private void newLine(int i) {
		line++;
		lineStart = i + 1;
	}

	/**
	 * Returns the index after the closing quote, which must match the opening one, so "it's" is
	 * one string. Escapes n, r, t, b, f and uXXXX are translated; any other escaped character
	 * stands for itself, as with \' or \\.
	 */
	private int string(int i, StringBuilder s, int column) throws ScriptException {
		char quote = code.charAt(i++);
		while (i < code.length()) {
			char c = code.charAt(i++);
			if (c == quote) {
				return i;
			}
			if (c == '\n') {
				newLine(i - 1);
			}
			if (c == '\\' && i < code.length()) {
				c = code.charAt(i++);
				switch (c) {
				case 'n':
					c = '\n';
					break;
				case 'r':
					c = '\r';
					break;
				case 't':
					c = '\t';
					break;
				case 'b':
					c = '\b';
					break;
				case 'f':
					c = '\f';
					break;
				case 'u':
					// With fewer than four characters left, the u is kept as a plain u.
					if (i + 4 <= code.length()) {
						c = (char) Integer.parseInt(code.substring(i, i + 4), 16);
						i += 4;
					}
					break;
				default:
				}
			}
			s.append(c);
		}
		// Input ended before the closing quote.
		throw error(ResManager.loadKDString("字符串没有结束。", "Parser_3", "isc-iscb-util"), line, column);
	}

	/**
	 * Returns the end of an unsigned numeric literal: digits, a fraction only when a digit follows
	 * the point, and an exponent only when digits follow e and its sign. "1.x" stops before the
	 * point and "2e" stops before the e.
	 */
	private int number(int i) {
		i = digits(i);
		if (i + 1 < code.length() && code.charAt(i) == '.' && isDigit(i + 1)) {
			i = digits(i + 1);
		}
		if (i < code.length() && (code.charAt(i) == 'e' || code.charAt(i) == 'E')) {
			int j = i + 1;
			if (j < code.length() && (code.charAt(j) == '+' || code.charAt(j) == '-')) {
				j++;
			}
			if (isDigit(j)) {
				i = digits(j);
			}
		}
		return i;
	}

	private int digits(int i) {
		while (isDigit(i)) {
			i++;
		}
		return i;
	}

	private boolean isDigit(int i) {
		return i < code.length() && code.charAt(i) >= '0' && code.charAt(i) <= '9';
	}

	/**
	 * No sign reaches here, so fewer than 32 bits fit an int: 2147483647 (31 bits) is an Integer,
	 * 2147483648 (32 bits) a Long, and 64 bits or more a BigInteger; "1e3" and "1.0" give
	 * BigDecimal.
	 */
	private static Number number(String text) {
		if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
			return new BigDecimal(text);
		}
		BigInteger v = new BigInteger(text);
		if (v.bitLength() < 32) {
			return v.intValue();
		}
		return v.bitLength() < 64 ? (Number) v.longValue() : v;
	}

	/**
	 * A name; after "@" also ".name" parts and a trailing "[]", as in @a.b or @@rows[].
	 */
	private int word(int i) {
		// The '@' is read by name like any other character that is not a separator.
		boolean path = code.charAt(i) == '@';
		i = name(i);
		// Each '.' must be followed by a name character, so "@a." stops before the dot.
		while (path && i + 1 < code.length() && code.charAt(i) == '.' && !Symbol.isSeperator(code.charAt(i + 1))) {
			i = name(i + 1);
		}
		if (path && code.startsWith("[]", i)) {
			i += 2;
		}
		return i;
	}

	private int name(int i) {
		while (i < code.length() && !Symbol.isSeperator(code.charAt(i))) {
			i++;
		}
		return i;
	}

	private Object word(String text) {
		if ("true".equals(text)) {
			return Boolean.TRUE;
		} else if ("false".equals(text)) {
			return Boolean.FALSE;
		} else if (text.startsWith("@") && (text.indexOf('.') > 0 || text.endsWith("[]"))) {
			return new PathAccessor(text, line);
		}
		Token prev = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
		if (prev != null && prev.value instanceof AccessorByName) {
			// A property name: only a constructor keeps its meaning, as in list.sort(...); member
			// constructors come first. A tool kit's function keeps its own, as in Array.sort(...).
			if (tokens.size() > 1 && tokens.get(tokens.size() - 2).value instanceof ToolKit) {
				return Reference.create(text);
			}
			// Engine members are tried before lookup; a statement keyword is not kept here, so a
			// property spelled like a keyword becomes a Reference.
			Object v = engine.getMember(text);
			v = v != null ? v : lookup(text);
			return v instanceof Constructor && !(v instanceof StatementStart) ? v : Reference.create(text);
		}
		// Any other name is resolved by Util.get from both the compile context and the engine.
		return Util.get(text, ctx, engine);
	}

	/**
	 * The end of the longest registered symbol starting at i.
	 */
	private int symbol(int i, int column) throws ScriptException {
		int end = i;
		while (end < code.length() && SYMBOL_CHARS.indexOf(code.charAt(end)) >= 0 && !code.startsWith("//", end)
				&& !code.startsWith("/*", end)) {
			end++;
		}
		// Shortens from the right until lookup knows the text: if "<=-" is not registered but "<="
		// is, "<=" is taken and "-" is lexed next.
		for (; end > i; end--) {
			if (lookup(code.substring(i, end)) != null) {
				return end;
			}
		}
		throw error(String.format(ResManager.loadKDString("无法识别的符号“%s”。", "Parser_2", "isc-iscb-util"), code.charAt(i)), line, column);
	}

	/**
	 * The compile context shadows any engine entry of the same name.
	 */
	private Object lookup(String name) {
		Object v = ctx.get(name);
		return v != null ? v : engine.get(name);
	}

	/**
	 * Never runs past END, because every reader stops or throws on it.
	 */
	private Token next() {
		return tokens.get(pos++);
	}

	/**
	 * Reads tokens up to close, which is END for the program and ']' or '}' for nested containers,
	 * gathering finished statements into a Block placed at the opening position.
	 */
	private Block container(BlockEnd kind, char close, int line, int column) throws ScriptException {
		List<Object> statements = new ArrayList<Object>();
		List<Object> current = new ArrayList<Object>();
		Token first = null;
		Token prev = null;
		while (true) {
			Token t = next();
			if (t.kind == END || t.kind == ')' || t.kind == ']' || t.kind == '}') {
				// A mismatched closer fails: ']' where '}' is due gives the Parser_5 message, and
				// END gives the Parser_4 message naming the expected closer.
				if (t.kind != close) {
					throw unexpected(t, close);
				}
				end(statements, current, first);
				return new Block(engine, ctx, line, column, kind, statements);
			}
			// An empty statement adds nothing, so ";;" gives no elements.
			if (t.kind == ';') {
				end(statements, current, first);
			} else {
				// A line break ends the statement unless continues says it goes on; "a\n+ b" stays
				// one statement when + is infix.
				if (t.newline && !current.isEmpty() && !continues(prev, t)) {
					end(statements, current, first);
				}
				if (current.isEmpty()) {
					first = t;
				}
				current.add(element(t));
			}
			// prev is the last token consumed, not t: element may have read a whole nested
			// bracket, so after a nested {...} prev is its '}'.
			prev = tokens.get(pos - 1);
		}
	}

	/**
	 * The Invocation gets a copy, because current is cleared and reused for the next statement.
	 */
	private void end(List<Object> statements, List<Object> current, Token first) {
		if (current.size() == 1) {
			statements.add(current.get(0));
		} else if (current.size() > 1) {
			statements.add(new Invocation(engine, ctx, first.line, first.column, null, new ArrayList<Object>(current), false));
		}
		current.clear();
	}

	/**
	 * prev is non-null here, since container only asks when current already holds a token.
	 */
	private static boolean continues(Token prev, Token next) {
		if (next.kind == ')' || next.kind == ']' || next.kind == '}' || next.value instanceof AccessorByName
				|| isInfix(next.value) || "catch".equals(next.text) || "finally".equals(next.text)) {
			return true;
		}
		return prev.value instanceof AccessorByName || isInfix(prev.value)
				|| prev.value instanceof Operator && ((Operator) prev.value).type() == 1;
	}

	/**
	 * An operator counts as infix when its type has the bit of value 4 set.
	 */
	private static boolean isInfix(Object v) {
		return v instanceof Operator && (((Operator) v).type() & 4) != 0;
	}

	/**
	 * Turns one token into an element, reading further tokens for brackets and keywords.
	 */
	private Object element(Token t) throws ScriptException {
		switch (t.kind) {
		case '(':
			return arguments(t);
		case '[':
			return container(BlockEnd.LIST, ']', t.line, t.column);
		case '{':
			return container(BlockEnd.BLOCK, '}', t.line, t.column);
		case 'v':
			// A keyword token gathers its whole statement through keyword.
			return t.value instanceof StatementStart ? keyword(t) : t.value;
		default:
			throw unexpected(t, END);
		}
	}

	/**
	 * Collects every element up to the matching ')' without splitting statements, so commas and
	 * line breaks stay in for later stages.
	 */
	private Arguments arguments(Token open) throws ScriptException {
		List<Object> elements = new ArrayList<Object>();
		while (true) {
			Token t = next();
			if (t.kind == ')') {
				return new Arguments(engine, ctx, open.line, open.column, BlockEnd.ARGUMENTS, elements);
			}
			// ';' or another closer before ')' means the parenthesis was never closed.
			if (t.kind == END || t.kind == ';' || t.kind == ']' || t.kind == '}') {
				throw unexpected(t, ')');
			}
			elements.add(element(t));
		}
	}

	/**
	 * Gathers the keyword and each following element until a '{' has been read whole, so "if (a)
	 * {...}" gives [if, Arguments, Block]; the builder gets the keyword as StatementEnd when it is
	 * one.
	 */
	private Object keyword(Token start) throws ScriptException {
		List<Object> elements = new ArrayList<Object>();
		elements.add(start.value);
		Token t;
		do {
			t = next();
			// Reaching END, ';' or a closer first means the body is missing; this is reported as a
			// missing '{' at END and as an extra token otherwise.
			if (t.kind == END || t.kind == ';' || t.kind == ')' || t.kind == ']' || t.kind == '}') {
				throw unexpected(t, '{');
			}
			elements.add(element(t));
		} while (t.kind != '{');
		StatementStart keyword = (StatementStart) start.value;
		StatementEnd end = keyword instanceof StatementEnd ? (StatementEnd) keyword : null;
		return keyword.getStatementBuilder().build(engine, ctx, start.line, start.column, end, elements, true);
	}

	/**
	 * At END the input ran out, so the message names the expected character; any other token is
	 * reported as extra, by its source text.
	 */
	private ScriptException unexpected(Token t, char expected) {
		String text;
		if (t.kind == END) {
			text = String.format(ResManager.loadKDString("缺少“%s”。", "Parser_4", "isc-iscb-util"), expected);
		} else {
			text = String.format(ResManager.loadKDString("多余的“%s”。", "Parser_5", "isc-iscb-util"), t.text);
		}
		return error(text, t.line, t.column);
	}

	/**
	 * Adds line and column to the message through the Parser_6 template.
	 */
	private static ScriptException error(String text, int line, int column) {
		return new ScriptException(String.format(ResManager.loadKDString("%1$s（行号：%2$s，列号：%3$s）", "Parser_6", "isc-iscb-util"), text, line, column));
	}
}
