/*
 * Manages two tables and an in-memory permission cache. The permit table maps a metadata name to a
 * permission string; hasPermission reads it through a per-data-center cache that is filled on
 * first use or by loadIscHubPermissions. The server table holds a single row whose access key is
 * encrypted JSON login info. Loading it decrypts the key, stamps it with the data center on first
 * load, and rejects it if it carries another data center's stamp. Only accepted login info is
 * registered with ConnectorCallback and EventBindingUtil.
 */
package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.misc.log.Logger;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

public class IscHubConfigUtil {

	public static void createIscHubPermitTable(Connection cn, String typeOfClob) {
		String sql = "create table " + T_ISC_HUB_PERMIT + "(fid varchar(32) not null,fname varchar(250) not null,fpermit varchar(50) not null,ftime datetime not null,ffilter " +  typeOfClob + ",CONSTRAINT PK_ISC_HUB_PERMIT primary key(fid))";
		DbUtil.executeUpdate(cn, sql);
	}

	public static void clearIscHubPermissions(Connection cn) {
		String sql = "DELETE FROM " + T_ISC_HUB_PERMIT + " where 1=1";
		DbUtil.executeUpdate(cn, sql);
	}

	public static void saveIscHubPermit(Connection cn, String meta, String permit){
		// The id is the MD5 of the lowercased, trimmed name, so names differing only in case share
		// one primary key; clearIscHubPermissions empties the table before a fresh set is saved.
		String id = Hash.md5(meta.toLowerCase().trim());
		Timestamp time = new Timestamp(System.currentTimeMillis());
		String insert = "INSERT INTO " + T_ISC_HUB_PERMIT + "(fid,fname,fpermit,ftime) VALUES (?,?,?,?)";
		List<Object> values = Arrays.asList(id, meta, permit, time);
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP);
		DbUtil.executeUpdate(cn, insert, values, types);
	}

	public static Map<String, String> loadIscHubPermissions(Connection cn, String dataCenter) {
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, "select fname,fpermit from " + T_ISC_HUB_PERMIT, new ArrayList<Object>(0), new ArrayList<Integer>(0));
		try {
			Map<String, String> map = new HashMap<>();
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				String meta = D.s(row.get("fname"));
				String permit = D.s(row.get("fpermit"));
				// Names are lowercased here and in hasPermission, so lookups ignore case; later
				// rows overwrite earlier ones that lowercase to the same name.
				map.put(meta.toLowerCase(), permit);
			}
			// Replaces any cached map for this data center with the fresh one.
			permissions.put(dataCenter, map);
			return map;
		} finally {
			reader.close();
		}
	}

	public static boolean hasPermission(String dataCenter, String meta, ConnectorContext.Operation op, ConnectorContext ctx) {
		// On a cache miss the table is read through a connection from ctx, which is disposed even
		// if loading fails.
		Map<String, String> map = permissions.get(dataCenter);
		if (map == null) {
			Connection cn = ctx.getConnection();
			try {
				map = loadIscHubPermissions(cn, dataCenter);
			} finally {
				ctx.dispose(cn);
			}
		}
		String name = meta.toLowerCase();
		String permit = map.get(name);
		if (permit == null) {
			return false;
		}
		// A substring test: the operation's string form only has to appear somewhere in the stored
		// permit text. An unknown name returns false.
		return permit.contains(op.toString());
	}

	public static void createIscHubServerTable(Connection cn, String typeOfClob) {
		// fid is char(1), so the table holds one row; saveIscHubServerInfo always writes fid '1'.
		String sql = "create table " + T_ISC_HUB_SERVER + "(fid char(1) not null,fierp_server_url varchar(255) not null,fpermission_mode varchar(50) not null,fisc_access_key " + typeOfClob
				+ " not null,CONSTRAINT PK_ISC_HUB_SERVER primary key(fid))";
		DbUtil.executeUpdate(cn, sql);
	}

	public static void saveIscHubServerInfo(Connection cn, String ierp_server_url, String isc_access_key, PermissionMode mode){
		// All rows are deleted before the insert so exactly one configuration remains.
		String sql="delete from " + T_ISC_HUB_SERVER;
		DbUtil.executeUpdate(cn,sql);
		sql="INSERT INTO " + T_ISC_HUB_SERVER + "(fid,fierp_server_url,fisc_access_key,fpermission_mode) VALUES('1',?,?,?)";
		// The access key is stored as passed; loading runs it through Cipher.decrypt, so it must
		// already be in encrypted form.
		List<Object> values = Arrays.asList(ierp_server_url, isc_access_key, mode.toString());
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
		DbUtil.executeUpdate(cn,sql,values ,types);
	}

	public static Map<String, String> loadIscHubServerInfo(Connection cn, String dataCenter) {
		String sql = "select fid,fierp_server_url,fisc_access_key,fpermission_mode from " + T_ISC_HUB_SERVER;
		DataRow row = DbUtil.executeRow(cn,sql);
		Map<String, String> loginInfo = getIscHubLoginInfo(cn, row, dataCenter);
		// Null when the table is empty or the stored info belongs to another data center; nothing
		// is registered then.
		if (loginInfo == null) {
			return null;
		}
		String ierp_server_url=D.s(row.get("fierp_server_url"));
		String permission_mode=D.s(row.get("fpermission_mode"));
		ConnectorCallback.registerLoginInfo(dataCenter,loginInfo,ierp_server_url,permission_mode);
		EventBindingUtil.registerLoginInfo(loginInfo);
		ConnectorCallback.removeAccessToken(loginInfo);
		return loginInfo;
	}

	public static Map<String, String> getIscHubLoginInfo(Connection cn, DataRow row, String dataCenter) {
		if (row == null) {
			return null;
		}
		String isc_access_key = D.s(row.get("fisc_access_key"));
		@SuppressWarnings("unchecked")
		Map<String, String> loginInfo = (Map<String, String>) Json.toObject(Cipher.decrypt(isc_access_key));
		// Three cases: no stamp means first load here, so it is stamped and saved; a stamp equal
		// to dataCenter, ignoring case, is accepted; any other stamp is rejected.
		String deployedDataCenter = D.s(loginInfo.get(CURRENT_DATA_CENTER));
		if (deployedDataCenter == null) {
			return updateIscHubServerInfo(cn, loginInfo, dataCenter, D.s(row.get("fid")));
		} else if (deployedDataCenter.equalsIgnoreCase(dataCenter)) {
			return loginInfo;
		} else {
			return ignoreInvalidIscHubServerInfo(dataCenter, deployedDataCenter);
		}
	}

	private static Map<String, String> ignoreInvalidIscHubServerInfo(String dataCenter, String deployedDataCenter) {
		// Logs a warning that the deployment info was made for another data center and is being
		// ignored; the null result stops registration.
		Logger log = LoggerFactory.REF.get().getLogger(IscHubConfigUtil.class);
		log.warn("数据中心（" + dataCenter + "）的集成云连接信息是本数据库作为数据中心（" + deployedDataCenter + "）时部署的，"
				+ "该数据中心可能是通过数据库备份恢复的但没有经过数据脱敏，"
				+ "为避免发生测试环境数据被同步到生产环境的事故，"
				+ "该部署信息已忽略。如需继续使用集成云，请在集成云对应的连接配置上重新执行“部署”和“初始化”操作。");
		return null;
	}

	private static Map<String, String> updateIscHubServerInfo(Connection cn, Map<String, String> loginInfo, String dataCenter, String fid) {
		// Mutates the decrypted map, re-encrypts it and writes it back by fid, so the next load
		// takes the matching branch.
		loginInfo.put(CURRENT_DATA_CENTER, dataCenter);
		Object isc_access_key = Cipher.encrypt(Json.toString(loginInfo));
		String sql="UPDATE " + T_ISC_HUB_SERVER + " SET fisc_access_key = ? WHERE fid=?" ;
		DbUtil.executeUpdate(cn,sql, D.asList(isc_access_key,fid),D.asList(Types.VARCHAR,Types.VARCHAR));
		return loginInfo;
	}

	public static void removePermissions(String dataCenter) {
		// The next hasPermission for this data center reloads from the table.
		permissions.remove(dataCenter);
	}

	private static final ReadLockFreeMap<String, Map<String, String>> permissions = new ReadLockFreeMap<>();
	public static final String T_ISC_HUB_SERVER = "T_ISC_HUB_SERVER";
	public static final String T_ISC_HUB_PERMIT = "T_ISC_HUB_PERMIT";
	public static final String CURRENT_DATA_CENTER = "current_data_center";

	public static Map<String, Object> getDeployInfo(Connection conn) {
		String sql="select fid,fierp_server_url,fisc_access_key,fpermission_mode from "+T_ISC_HUB_SERVER;
		// Returns the raw row, with the access key still encrypted.
		return DbUtil.executeRow(conn,sql);
	}
}
