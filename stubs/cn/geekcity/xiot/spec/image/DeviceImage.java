// Stand-in: no registry serves the xiot library.
package cn.geekcity.xiot.spec.image;

import cn.geekcity.xiot.spec.xid.PropertyID;

import java.util.Map;

/**
 * A device's current property values.
 */
public record DeviceImage(Map<PropertyID, Object> values) {
}
