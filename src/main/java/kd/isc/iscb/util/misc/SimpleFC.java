/*
 * Throttles calls per key (a host:port pair, a numeric link id or any string) toward a configured
 * calls-per-second limit. setMaxTPS stores an Item per key in a shared static map. The visit
 * methods look the key up and, when a limit exists, sleep in short random rounds until the key's
 * counter is below the Item's threshold, then count the call. Keys with no limit pass through at
 * once.
 */
package kd.isc.iscb.util.misc;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.data.Counter;
import kd.isc.iscb.util.dt.D;

public class SimpleFC {

	private static ConcurrentHashMap<String, Item> tps_threshold = new ConcurrentHashMap<>();
	
	
	public static void setMaxTPS(String ip, int port, int maxTPS) {
		if(maxTPS <= 0) return;
		setMaxTPS(ip + ":" + port, maxTPS);
	}
	
	public static void setMaxTPS(long dbLink, int maxTPS) {
		if(maxTPS <= 0) return;
		setMaxTPS(String.valueOf(dbLink), maxTPS);
	}
	
	public static void setMaxTpsByKey(String key, int maxTPS) {
		if(maxTPS <= 0) return;
		setMaxTPS(key, maxTPS);
	}
	
	
	public static void visit(long dbLink) {
		String key = String.valueOf(dbLink);
		innerVisit(key);
	}
	
	public static void visitByKey(String key) {
		innerVisit(key);
	}


	/**
	 * A first limit, or a lower one, replaces the entry, so the strictest setting wins and the new
	 * Item starts with a fresh counter. Public callers have already dropped limits of zero or
	 * less.
	 */
	private static synchronized void setMaxTPS(String key, int maxTPS) {
		Item item = tps_threshold.get(key);
		if(item == null || maxTPS < item.maxTPS) {
			tps_threshold.put(key, new Item(maxTPS));
		}
	}
	
	public static String visit(String url) {
		String key = getHost(url);
		return innerVisit(key);
	}
	
	public static void visit(String ip, int port) {
		String key = ip + ":" + port;
		innerVisit(key);
	}
	
	private static String innerVisit(String key) {
		Item item = tps_threshold.get(key);
		if(item != null) {
			doFC(key, item);
		}
		return key;
	}
	
	private static void doFC(String key, Item item) {
		Counter counter = item.counter;
		while(counter.get() >= item.threshold) {
			// nextInt(30) yields 0..29, so each round sleeps 5 to 34 ms.
			int millis = 5 + rnd.nextInt(30);
			D.sleep(millis);
		}
		counter.inc(1);
	}

	public static String getHost(String url) {
		int start = url.indexOf("://") + "://".length();
		if(start < "://".length()) return url;
		
		int end = url.indexOf('/', start);
		if(end < 0) {
			return url.substring(start);
		}
		return url.substring(start, end);
	}

	public static void clear() {
		tps_threshold.clear();
	}
	
	private static class Item {
		
		private int threshold;
		private Counter counter;
		private int maxTPS;

		Item(int maxTPS) {
			int interval = 5;
			// Example: maxTPS 100 gives (int)(ln 100 * 2) = 9, so millis = 200/9 = 22, timeunit =
			// 110 and threshold = round(11.0) = 11. maxTPS 1 gives ln 1 = 0, which Math.max lifts
			// to 1, so threshold = 1.
			int millis = 200 / Math.max(1, (int)(Math.log(maxTPS) * 2));
			counter = new Counter(millis, interval);
			
			this.maxTPS = maxTPS;
			int timeunit = millis * interval;
			threshold = Math.max(1, (int)Math.round(maxTPS * timeunit / 1000.0));
		}
		
	}

	private static final Random rnd = new Random();
}
