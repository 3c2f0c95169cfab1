// Stand-in: no registry serves the xiot library.
package cn.geekcity.xiot.spec.rule;

import cn.geekcity.xiot.spec.operation.PropertyOperation;
import cn.geekcity.xiot.spec.rule.execute.trigger.Trigger;

import java.util.List;

/**
 * Conditions must hold on the devices when a trigger fires; actions are written to them.
 */
public record Rule(String id, List<Trigger> triggers, List<PropertyOperation> conditions, List<PropertyOperation> actions) {
}
