/*
 * Carries an untyped value along a directed link; creating an Edge is how two vertices get
 * connected, and a traversal can mark it visited apart from its vertices.
 */
package kd.isc.iscb.util.g;

/**
 * 有向边，构造时登记到起点的出边和终点的入边。
 */
public class Edge<V> {

	private final Vertex<V> from;
	private final Vertex<V> to;
	private final Object value;
	/**
	 * A traversal flag of its own, so edges and vertices can be marked separately.
	 */
	private boolean visited;

	public Edge(Vertex<V> from, Vertex<V> to, Object value) {
		this.from = from;
		this.to = to;
		this.value = value;
		from.outGoing().add(this);
		to.inComing().add(this);
	}

	public Vertex<V> getTo() {
		return to;
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}
}
