// Stand-in: no registry serves the xiot library.
package cn.geekcity.xiot.spec.rule.execute.trigger;

import cn.geekcity.xiot.spec.xid.EventID;
import cn.geekcity.xiot.spec.xid.PropertyID;

/**
 * value: the property value to match (null for any), or for a timer "holiday", "workday" or null.
 */
public record Trigger(String ruleId, Type type, PropertyID pid, EventID eid, Object value) {
    public enum Type { PROPERTY, EVENT, TIMER }
}
