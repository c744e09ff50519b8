/*
 * Script function that turns a value into a Base64 key by hashing it with one or more digest
 * algorithms. call flattens args[0] into byte chunks with getBytes and picks the algorithms from
 * args[1]. It hashes all chunks once per algorithm and joins the digests in order before Base64
 * encoding. Sets are sorted by their text first, so iteration order does not change the key.
 */
package kd.isc.iscb.util.script.feature.tool.hash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.script.ScriptContext;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.Feature;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.data.BinaryString;
import kd.isc.iscb.util.script.encoding.Encoding;

/**
 * 根据输入数据计算哈希，生成Base64编码的伪键
 */
public class PseudoKey implements NativeFunction {

	public String name() {
		return "PseudoKey";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		List<byte[]> bytes = getBytes(args[0]);
		// A missing or null second argument selects the default; a value such as "SHA-256+MD5" is
		// split on '+' into two algorithms.
		String[] algos = parseHashAlgo(D.s(args.length == 1 ? null : args[1]));
		byte[] hash = calcHashBytes(bytes, algos);
		return new String(Encoding.BASE64.encode(hash), D.UTF_8);
	}

	private byte[] calcHashBytes(List<byte[]> bytes, String[] algos) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			for (String algo : algos) {
				doHash(bos, bytes, algo);
			}
			return bos.toByteArray();
		} finally {
			DbUtil.close(bos);
		}
	}

	private void doHash(ByteArrayOutputStream bos, List<byte[]> bytes, String algo) {
		try {
			MessageDigest md = MessageDigest.getInstance(algo);
			for (byte[] bs : bytes) {
				md.update(bs);
				// A zero byte ends each chunk, so ["ab","c"] and ["a","bc"] hash differently.
				md.update((byte) 0);
			}
			// Digests are appended, so with the default the output is 20 SHA1 bytes followed by 16
			// MD5 bytes, 36 bytes in all.
			bos.write(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(algo + " is unsupported.");
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	private String[] parseHashAlgo(String s) {
		if (s == null) {
			return new String[] { "SHA1", "MD5" };
		}
		return s.split("\\+");
	}

	private List<byte[]> getBytes(Object v) {
		List<byte[]> bytes = new ArrayList<>();
		// Null hashes as one empty chunk, the same as an empty string.
		if (v == null) {
			bytes.add(toString(null).getBytes(D.UTF_8));
		} else if (v instanceof List<?>) {
			getListBytes((List<?>) v, bytes);
		} else if (v instanceof byte[]) {
			bytes.add((byte[]) v);
		} else if (v instanceof BinaryString) {
			bytes.add(((BinaryString) v).getBytes());
		} else if (v.getClass().isArray()) {
			getArrayBytes(v, bytes);
		} else if (v instanceof Set) {
			getSetBytes((Set<?>) v, bytes);
		} else {
			bytes.add(toString(v).getBytes(D.UTF_8));
		}
		return bytes;
	}

	private void getSetBytes(Set<?> set, List<byte[]> bytes) {
		List<String> list = new ArrayList<>(set.size());
		for (Object o : set) {
			list.add(toString(o));
		}
		// Collator order makes equal sets give the same key. Elements are turned to text first, so
		// a byte[] in a set is hashed as Base64 text.
		Collections.sort(list, Feature.COLLATOR.get());
		getListBytes(list, bytes);
	}

	private String toString(Object o) {
		if (o == null) {
			return "";
		}
		if (o instanceof byte[]) {
			return new String(Encoding.BASE64.encode((byte[]) o), D.UTF_8);
		}
		return o.toString();
	}

	private void getArrayBytes(Object array, List<byte[]> bytes) {
		for (int i = 0, j = Array.getLength(array); i < j; i++) {
			Object e = Array.get(array, i);
			bytes.add(toString(e).getBytes(D.UTF_8));
		}
		// An empty array still adds one empty chunk, so it hashes like null.
		if (bytes.isEmpty()) {
			bytes.add(toString(null).getBytes(D.UTF_8));
		}
	}

	private void getListBytes(List<?> v, List<byte[]> bytes) {
		for (Object e : v) {
			// In a list, byte[] elements go in raw, whereas in arrays and sets they are hashed as
			// Base64 text.
			if (e instanceof byte[]) {
				bytes.add((byte[]) e);
				continue;
			}
			bytes.add(toString(e).getBytes(D.UTF_8));
		}
		if (bytes.isEmpty()) {
			bytes.add(toString(null).getBytes(D.UTF_8));
		}
	}

}
