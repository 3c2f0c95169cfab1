/*
 * Callback receiving each property change with its trace id and Where.
 */
package cc.eltevel.gateway.device.typedef.listener;

import cn.geekcity.xiot.spec.operation.PropertyOperation;
import cn.geekcity.xiot.spec.where.Where;

public interface PropertyListener {
    void onPropertyChanged(String traceId, Where where, PropertyOperation property);
}
