package cc.eltevel.gateway.device.typedef.manager;

import cc.eltevel.gateway.device.typedef.listener.EventListener;
import cc.eltevel.gateway.device.typedef.listener.PropertyListener;

import cn.geekcity.xiot.spec.device.Device;
import cn.geekcity.xiot.spec.operation.PropertyOperation;

import io.vertx.core.Future;

import java.util.List;

/**
 * The gateway's devices, handed in by the gateway.
 */
public interface DeviceManager {
    void addPropertyListener(PropertyListener listener);

    void addEventListener(EventListener listener);

    /**
     * Null when no device has this did.
     */
    Device getDevice(String did);

    /**
     * Writes the values to the devices and gives back what was written.
     */
    Future<List<PropertyOperation>> setProperties(List<PropertyOperation> properties);
}
