/*
 * Holds a value with an index and a name, together with the edge lists that Edge's constructor
 * fills. The lists are handed out live rather than copied, so callers see the vertex's edges and
 * can change them.
 */
package kd.isc.iscb.util.g;

import java.util.ArrayList;
import java.util.List;

/**
 * 图的顶点。
 */
public class Vertex<V> {

	private final int index;
	private final String name;
	private final V value;
	/**
	 * A traversal flag; it stays false until a caller sets it and is never reset by this class.
	 */
	private boolean visited;
	/**
	 * Filled only by the Edge constructor, in the order the edges are created.
	 */
	private final List<Edge<V>> inComing = new ArrayList<Edge<V>>();
	private final List<Edge<V>> outGoing = new ArrayList<Edge<V>>();

	public Vertex(int index, String name, V value) {
		this.index = index;
		this.name = name;
		this.value = value;
	}

	public V value() {
		return value;
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public List<Edge<V>> inComing() {
		return inComing;
	}

	public List<Edge<V>> outGoing() {
		return outGoing;
	}
}
