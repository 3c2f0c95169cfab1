// Stand-in for the gateway's devices, which the gateway hands in: property values kept in memory.
package cc.eltevel.gateway.device.stub;

import cc.eltevel.gateway.device.typedef.listener.EventListener;
import cc.eltevel.gateway.device.typedef.listener.PropertyListener;
import cc.eltevel.gateway.device.typedef.manager.DeviceManager;

import cn.geekcity.xiot.spec.device.Device;
import cn.geekcity.xiot.spec.image.DeviceImage;
import cn.geekcity.xiot.spec.operation.EventOperation;
import cn.geekcity.xiot.spec.operation.PropertyOperation;
import cn.geekcity.xiot.spec.where.Where;
import cn.geekcity.xiot.spec.xid.PropertyID;

import io.vertx.core.Future;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A device exists once it has a value.
 */
public class SimulatedDeviceManager implements DeviceManager {
    private final Map<String, Map<PropertyID, Object>> devices = new HashMap<>();
    private final List<PropertyListener> propertyListeners = new ArrayList<>();
    private final List<EventListener> eventListeners = new ArrayList<>();

    @Override
    public void addPropertyListener(PropertyListener listener) {
        propertyListeners.add(listener);
    }

    @Override
    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    @Override
    public Device getDevice(String did) {
        return devices.containsKey(did) ? new Device(did) : null;
    }

    @Override
    public Future<List<PropertyOperation>> setProperties(List<PropertyOperation> properties) {
        properties.forEach(p -> devices.computeIfAbsent(p.pid().did(), x -> new HashMap<>()).put(p.pid(), p.value()));
        return Future.succeededFuture(properties);
    }

    public Future<DeviceImage> getImage(Device device) {
        return Future.succeededFuture(new DeviceImage(new HashMap<>(devices.get(device.did()))));
    }

    /**
     * A device reports a new value.
     */
    public void changeProperty(String traceId, PropertyOperation property) {
        setProperties(List.of(property));
        propertyListeners.forEach(l -> l.onPropertyChanged(traceId, Where.LOCAL, property));
    }

    /**
     * A device reports an event.
     */
    public void occurEvent(String traceId, EventOperation event) {
        eventListeners.forEach(l -> l.onEventOccurred(traceId, Where.LOCAL, event));
    }
}
