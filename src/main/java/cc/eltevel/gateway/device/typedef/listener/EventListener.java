/*
 * Callback receiving each device event with its trace id and Where.
 */
package cc.eltevel.gateway.device.typedef.listener;

import cn.geekcity.xiot.spec.operation.EventOperation;
import cn.geekcity.xiot.spec.where.Where;

public interface EventListener {
    void onEventOccurred(String traceId, Where where, EventOperation event);
}
