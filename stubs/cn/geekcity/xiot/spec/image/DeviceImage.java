// Stand-in for the xiot spec library, which no registry serves: only what the rule module calls.
package cn.geekcity.xiot.spec.image;

import cn.geekcity.xiot.spec.xid.PropertyID;

import java.util.Map;

/**
 * A device's current property values.
 */
public record DeviceImage(Map<PropertyID, Object> values) {
}
