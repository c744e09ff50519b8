package kd.isc.iscb.util.flow.core.i.model;

/**
 * Names a rule that can be applied to a node, with a priority that orders patterns and a list of
 * mutex pattern names. Sorting by compareTo puts the lowest priority number first.
 */
public abstract class Pattern implements Comparable<Pattern> {
	private String name;
	private String[] mutex;
	private int priority;

	// ====================
	// 优先级
	// ===================
	public static final int PRIORITY_HIGH = 200;
	public static final int PRIORITY_NORMAL = 500;
	public static final int PRIORITY_LOW = 700;

	// ==========================
	// 重要头标签
	// ===========================
	public final static String ASYNC_BEGIN = "ASYNC_BEGIN";
	public final static String ASYNC_END = "ASYNC_END";
	public final static String BIZ = "BIZ";
	public final static String TRANSIT = "TRANSIT";
	public final static String AS_START = "AS_START";
	public final static String AS_END = "AS_END";
	public final static String MERGE = "MERGE";
	public final static String CALL_CHILDREN = "CALL_CHILDREN";
	public final static String CANCEL_CHILDREN = "VAR_CANCEL_CHILDREN";
	public final static String EXIT_EXCLUSIVE = "EXIT_EXCLUSIVE";

	/**
	 * @param priority  优先级
	 * @param name      模式名称
	 * @param mutex     互斥模式名称
	 */
	public Pattern(int priority, String name, String... mutex) {
		// At least one mutex name is required; the array is cloned here and on read so callers
		// cannot change it.
		if (mutex == null || mutex.length == 0) {
			throw new IllegalArgumentException("Mutex is null!");
		}

		this.name = name;
		this.mutex = mutex.clone();
		this.priority = priority;
	}

	public final String[] getMutex() {
		return mutex.clone();
	}

	public final String getName() {
		return name;
	}

	@Override
	public final String toString() {
		return getName();
	}

	@Override
	public final int compareTo(Pattern o) {
		int thisPriority = this.priority;
		// The other side is read through getPriority, which subclasses may override, while this
		// side uses the field.
		int otherPriority = o.getPriority();

		// Ascending order runs 200, 500, 700: PRIORITY_HIGH first, PRIORITY_LOW last.
		if (thisPriority < otherPriority) {
			return -1;
		}

		if (thisPriority > otherPriority) {
			return 1;
		}

		/*
		 * 为了排序稳定，当模式的优先级相同的时候，需要保证排列顺序与添加顺序一致，这里返回零表示按添加顺序排列。
		 */
		return 0;
	}

	public int getPriority() {
		return priority;
	}

	// ========================
	// 应用
	// =========================
	/**
	 * 将模式应用于指定的普通节点。
	 * 
	 * @param node 目标节点
	 */
	public abstract void apply(NodeImpl node);
}
