/*
 * Callbacks told when a rule is added, changed or removed. Each returns a future to its caller,
 * and removal passes only the rule id.
 */
package cc.eltevel.gateway.device.typedef.listener;

import cn.geekcity.xiot.spec.rule.Rule;
import cn.geekcity.xiot.spec.where.Where;

import io.vertx.core.Future;

public interface RuleListener {
    Future<Void> onRuleAdded(String traceId, Where where, Rule rule);

    Future<Void> onRuleChanged(String traceId, Where where, Rule rule);

    Future<Void> onRuleRemoved(String traceId, Where where, String ruleId);
}
