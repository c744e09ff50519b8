/*
 * Stores one hex-encoded chunk of a larger content under a task id through
 * SerializableResultManager. The chunk with index 1 also saves the temporary main record for the
 * task.
 */
package kd.isc.iscb.util.connector.server.e;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.SerializableResultManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 保存部分内容
 *
 */
public class SavePartialContent extends AbstractCommandExecutor{

	@Override
	public String getCommand() {
		return "save_partial_content";
	}

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
		String taskId = D.s(params.get("taskId"));
		int index = D.i(params.get("index"));
		
		String dataStr = D.s(params.get("chunk"));
		// A missing chunk is rejected before hex decoding, so nothing is saved for it.
		if(dataStr == null) {
			throw new IscBizException(ResManager.loadKDString("需要保存的文件块内容为空。","SavePartialContent_0","isc-iscb-util"));
		}
		byte[] chunk = Hex.decode(dataStr);
		
		// Only the chunk numbered 1 creates the main record; every other index just adds a chunk.
		if(index == 1) {
			// 保存任务信息
			SerializableResultManager.saveTmpMainRecord(ctx, taskId);
		}
		
		SerializableResultManager.saveChunk(ctx, taskId, index, chunk, true);
		
		// Success is always reported as TRUE; failures surface only as exceptions from the save
		// calls.
		return Boolean.TRUE;
	}

}
