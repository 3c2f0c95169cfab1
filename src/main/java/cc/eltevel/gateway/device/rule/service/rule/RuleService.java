/*
 * Declares the asynchronous rule store. Every call returns a Vert.x Future, and each write takes a
 * trace id that the implementation hands to registered listeners. Lookups find rules by id, in
 * bulk, or by the property or event that triggers them. The static factory binds the interface to
 * the implementation backed by an IRuleDatabase.
 */
package cc.eltevel.gateway.device.rule.service.rule;

import cc.eltevel.gateway.device.rule.service.rule.impl.RuleServiceImpl;
import cc.eltevel.gateway.device.rule.spi.database.IRuleDatabase;
import cc.eltevel.gateway.device.typedef.listener.RuleListener;

import cn.geekcity.xiot.spec.rule.Rule;
import cn.geekcity.xiot.spec.xid.EventID;
import cn.geekcity.xiot.spec.xid.PropertyID;

import io.vertx.core.Future;

import java.util.List;

public interface RuleService {
    static RuleService create(IRuleDatabase database) {
        return new RuleServiceImpl(database);
    }

    Future<Void> start();

    Future<Void> stop();

    Future<Void> addRule(String traceId, Rule rule);

    Future<Void> removeRule(String traceId, String ruleId);

    Future<Void> removeRules(String traceId, List<String> ruleIds);

    Future<Void> removeAllRules(String traceId);

    Future<Void> updateRule(String traceId, Rule rule);

    Future<Rule> getRule(String ruleId);

    Future<List<Rule>> getRules(List<String> ruleIds);

    Future<List<Rule>> getRules();

    Future<List<Rule>> getRulesByPropertyTrigger(PropertyID pid);

    Future<List<Rule>> getRulesByEventTrigger(EventID eid);

    /**
     * The implementation keys listeners by toString, so two listeners with the same string replace
     * each other.
     */
    void addListener(RuleListener listener);

    void removeListener(RuleListener listener);
}
