/*
 * Builds a directed graph whose vertices are keyed by unique name and whose edges are keyed by
 * their "from -> to" pair, and orders the vertex values topologically. appendVertex and appendEdge
 * keep the starts and ends sets current as the graph grows, and topSort seeds its work queue from
 * starts. topSort keeps its progress in visited flags on vertices and edges, so it resets them
 * first and each call starts from a clean state.
 */
package kd.isc.iscb.util.g;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 有向图
 * <p>边不允许重名。
 */
@SdkDeprecated
public class Graph<V> {

    /** 默认为第一个点 */
    private Vertex<V> first;
    /**
     * Insertion-ordered, so getNodes2, starts and the topological queue follow the order in which
     * vertices were appended.
     */
    private Map<String,Vertex<V>> nodes = new LinkedHashMap<String,Vertex<V>>();
    private Map<String,Edge<V>> edges = new LinkedHashMap<String,Edge<V>>();
    private Set<Vertex<V>> starts = new LinkedHashSet<Vertex<V>>();
    private Set<Vertex<V>> ends = new LinkedHashSet<Vertex<V>>();

    public boolean appendVertex(String name, V value){
        if(nodes.containsKey(name)){
            return false;
        }
        // Ids are 1-based in insertion order; a repeated name returns false above and keeps the
        // first vertex and its value.
        Vertex<V> v = new Vertex<V>(nodes.size()+1, name, value);
        nodes.put(name, v);
        // A new vertex has no edges yet, so it counts as both a start and an end until appendEdge
        // removes it from one or both.
        starts.add(v);
        ends.add(v);
        if(this.first==null){
            first = v;
        }
        return true;
    }

    public Vertex<V> getFirst() {
        return first;
    }

    public boolean append(String from,String to){
        return appendEdge(from, to, null);
    }

    /**
     * 
     * @param from 开始于
     * @param to 结束于
     */
    public boolean appendEdge(String from, String to, Object value){
        // A second edge between the same ordered pair is refused, while the reverse pair has its
        // own key and is accepted.
        String key = getEdgeKey(from, to);
        if(edges.containsKey(key)){
            return false;
        }
        Vertex<V> vf = nodes.get(from);
        Vertex<V> vt = nodes.get(to);
        Edge<V> e = new Edge<V>(vf, vt, value);
        edges.put(key, e);
        // The target now has an incoming edge and the source an outgoing one, so they leave starts
        // and ends respectively.
        starts.remove(vt);
        ends.remove(vf);
        return true;
    }

    private String getEdgeKey(String from, String to){
        return from+" -> "+to;
    }

    public int getNodeCount(){
        return nodes.size();
    }

    public Set<V> getNodes(){
        // Values are collected into a HashSet, so equal values from different vertices collapse
        // into one and insertion order is lost.
        Set<V> list = new HashSet<V>(nodes.size());
        for(Vertex<V> v : nodes.values()){
            list.add(v.value());
        }
        return list;
    }

    public boolean contains(String name){
        return nodes.containsKey(name);
    }

    public boolean contains(String from, String to){
        String key = getEdgeKey(from, to);
        return edges.containsKey(key);
    }

    public List<V> topSort(){
        reset();  // 由于TopSort在遍历过程中修改各个节点的属性，每次调用前这些属性需要重置

        List<V> list = new ArrayList<V>(nodes.size());

        LinkedList<Vertex<V>> queue = prepareForTopSort();

        while(!queue.isEmpty()){
            Vertex<V> v = queue.removeFirst();
            if(v.isVisited()){
                continue;
            }
            // A vertex is emitted only once all its incoming edges have been marked by
            // predecessors; otherwise it is dropped here and queued again when the last
            // predecessor runs. For a->b, a->c, c->b the queue goes [a], then [b,c], then b is
            // skipped leaving [c], then [b], giving a, c, b. Vertices on a cycle never qualify, so
            // the list can be shorter than getNodeCount().
            if(!isPriorVisited(v)){
                continue;
            }
            addNext(queue, v);
            v.setVisited(true);
            list.add(v.value());
        }
        return list;
    }

    protected LinkedList<Vertex<V>> prepareForTopSort() {
        LinkedList<Vertex<V>> queue = new LinkedList<Vertex<V>>();
        queue.addAll(starts);
        return queue;
    }

    private boolean isPriorVisited(Vertex<V> v){
        for(Edge<V> e : v.inComing()){
            if(!e.isVisited()){
                return false;
            }
        }
        return true;
    }

    protected void addNext(LinkedList<Vertex<V>> queue, Vertex<V> v){
        for(Edge<V> e : v.outGoing()){
            // Marking the edge before its target is dequeued is what lets isPriorVisited accept
            // that target later; targets already emitted are not queued again.
            e.setVisited(true);
            Vertex<V> next = e.getTo();
            if(!next.isVisited()){
                queue.addLast(next);
            }
        }
    }

    /**
     * 重置属性「是否访问过」
     */
    private void reset(){
        for(Edge<V> e : edges.values()){
            e.setVisited(false);
        }
        for(Vertex<V> v : nodes.values()){
            v.setVisited(false);
        }
    }

    public Map<String, Vertex<V>> getNodes2() {
        return Collections.unmodifiableMap(nodes);
    }

    public Map<String, Edge<V>> getEdges() {
        return Collections.unmodifiableMap(edges);
    }

    /** 获取无出点（出度为零的点），一般终点 */
    public Set<Vertex<V>> getEnds() {
        return Collections.unmodifiableSet(ends);
    }

    /** 获取无进点（入度为零的点），一般起点 */
    public Set<Vertex<V>> getStarts() {
        return Collections.unmodifiableSet(starts);
    }
}
