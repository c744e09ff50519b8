/*
 * Turns a paged remote result into a pull reader. The constructor takes the first page, and read
 * walks its rows by index. When those run out, read asks the context for the next page, until a
 * page arrives without has_more. close stops further paging and frees the remote copy, once only.
 */
package kd.isc.iscb.util.connector.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * Reads the rows of a retrieve_data reply, a page {"rows", "total", "has_more", "$id"}. While
 * has_more holds, the next page is fetched with {"command": "get_result", "$id": id}; close sends
 * {"command": "remove_result", "$id": id} so the remote side releases the pages.
 */
public class MetaReader implements ObjectReader<Map<String, Object>> {

	private final RemoteContext ctx;
	/**
	 * When the reply has no $id there is nothing held remotely, so close sends nothing.
	 */
	private final Object id;
	/**
	 * This comes from the first page only, and getTotalCount reports it as given rather than
	 * counting the rows read.
	 */
	private final int total;
	private List<Map<String, Object>> rows;
	private int index;
	private boolean hasMore;
	private boolean closed;

	public MetaReader(RemoteContext ctx, Map<String, Object> result) {
		this.ctx = ctx;
		this.id = result.get("$id");
		this.total = D.i(result.get("total"));
		setPage(result);
	}

	@SuppressWarnings("unchecked")
	private void setPage(Map<String, Object> page) {
		// A null page or a missing rows entry becomes an empty list, so read never indexes null. A
		// null page also clears hasMore, which ends reading.
		rows = page == null || page.get("rows") == null ? Collections.<Map<String, Object>>emptyList()
				: (List<Map<String, Object>>) page.get("rows");
		hasMore = page != null && D.x(page.get("has_more"));
		index = 0;
	}

	@Override
	public int getTotalCount() {
		return total;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> read() {
		// This is a loop, not an if, because a fetched page may hold no rows while still promising
		// more. The loop then asks again.
		while (index >= rows.size()) {
			if (!hasMore || closed) {
				return null;
			}
			setPage((Map<String, Object>) ctx.invoke(command("get_result")));
		}
		return rows.get(index++);
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			if (id != null) {
				ctx.invoke(command("remove_result"));
			}
		}
	}

	private Map<String, Object> command(String name) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("command", name);
		params.put("$id", id);
		return params;
	}
}
