/*
 * Exposes a runtime under debugging through its id, the resource it represents, its script context
 * and its metadata map.
 */
package kd.isc.iscb.util.debugger;

import java.util.Map;

import kd.isc.iscb.util.script.context.Context;

public interface DebuggableRuntime {

    /** 获取当前正被调测的运行时id */
    String getId();

    /** 获取当前正被调测的运行时代表的资源 */
    DebuggableResource getResource();

    /** 获取运行时上下文*/
    Context getContext();

    /** 获取运行时元信息*/
    Map<String, Object> getMeta();
}
