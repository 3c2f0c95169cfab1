/*
 * Keeps rules and a separate trigger index in an IRuleDatabase and tells registered RuleListeners
 * about each change. Single-rule writes follow a fixed chain: the rule table first, then the
 * trigger table, then the listeners, whose returned futures are combined with FutureMerger.
 * Because compose and map skip their step once an earlier step fails, a database failure means no
 * listener is told. Bulk removals run the other way round and notify before deleting. Trigger
 * lookups read the trigger table for rule ids and then load those rules from the rule table.
 */
package cc.eltevel.gateway.device.rule.service.rule.impl;

import cc.eltevel.gateway.device.rule.service.rule.RuleService;
import cc.eltevel.gateway.device.rule.spi.database.IRuleDatabase;
import cc.eltevel.gateway.device.typedef.listener.RuleListener;

import cn.geekcity.xiot.spec.rule.Rule;
import cn.geekcity.xiot.spec.rule.execute.trigger.Trigger;
import cn.geekcity.xiot.spec.where.Where;
import cn.geekcity.xiot.spec.xid.EventID;
import cn.geekcity.xiot.spec.xid.PropertyID;
import cn.geekcity.xiot.utils.future.FutureMerger;

import io.vertx.core.Future;
import io.vertx.core.impl.logging.Logger;
import io.vertx.core.impl.logging.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RuleServiceImpl implements RuleService {
    private static final String TAG = RuleServiceImpl.class.getSimpleName();
    private static final Logger logger = LoggerFactory.getLogger(TAG);
    /**
     * Keyed by each listener's toString, so registering the same object twice leaves one entry;
     * this is a plain HashMap with no synchronization.
     */
    private final Map<String, RuleListener> listeners = new HashMap<>();
    private final IRuleDatabase database;

    public RuleServiceImpl(IRuleDatabase database) {
        this.database = database;
    }

    @Override
    public Future<Void> start() {
        logger.info("start");
        return Future.succeededFuture();
    }

    @Override
    public Future<Void> stop() {
        logger.info("stop");
        return Future.succeededFuture();
    }

    @Override
    public Future<Void> addRule(String traceId, Rule rule) {
        logger.info("addRule");
        // The trigger index is written only after the rule row succeeds, and the final map drops
        // the merged listener results so the caller sees only completion or failure.
        return database.rule().addOne(rule)
                .compose(x -> database.trigger().addOne(rule))
                .map(x -> listeners.values().stream().map(l -> l.onRuleAdded(traceId, Where.LOCAL, rule)).collect(Collectors.toList()))
                .compose(FutureMerger::merge)
                .map(x -> null);
    }

    @Override
    public Future<Void> removeRule(String traceId, String ruleId) {
        logger.info("removeRule: " + ruleId);
        // The rule is loaded first so that the private overload can work from rule.id(); if this
        // lookup fails, nothing is deleted and no listener is called.
        return database.rule().getOne(ruleId)
                .compose(x -> removeRule(traceId, x));
    }

    private Future<Void> removeRule(String traceId, Rule rule) {
        // Both tables are cleared before listeners run, so a listener that reads the database sees
        // the rule already gone.
        return database.rule().removeOne(rule.id())
                .compose(x -> database.trigger().removeOne(rule.id()))
                .map(x -> listeners.values().stream().map(l -> l.onRuleRemoved(traceId, Where.LOCAL, rule.id())).collect(Collectors.toList()))
                .compose(FutureMerger::merge)
                .map(x -> null);
    }

    @Override
    public Future<Void> removeRules(String traceId, List<String> ruleIds) {
        logger.info("removeRules: " + String.join(",", ruleIds));
        // Unlike removeRule, listeners hear onRuleRemoved before any row is deleted, and the ids
        // are not looked up first, so every id passed in is announced. The deletes run only after
        // the merged notifications complete.
        return doRuleRemoved(traceId, ruleIds)
                .compose(x -> database.rule().removeMany(ruleIds))
                .compose(x -> database.trigger().removeMany(ruleIds));
    }

    @Override
    public Future<Void> removeAllRules(String traceId) {
        logger.info("removeAllRules");

        // Every stored id is collected up front so that listeners are told about each one. Only
        // then are both tables wiped.
        return database.rule().getAll()
                .map(rules -> rules.stream().map(Rule::id).collect(Collectors.toList()))
                .compose(x -> doRuleRemoved(traceId, x))
                .compose(x -> database.rule().removeAll())
                .compose(x -> database.trigger().removeAll());
    }

    private Future<Void> doRuleRemoved(String traceId, List<String> ruleIds) {
        // Builds one merged future per rule id over all listeners, then merges those groups. For
        // example, 3 ids and 2 listeners give 6 onRuleRemoved calls in 3 groups.
        List<Future<List<Void>>> futures = ruleIds.stream().map(ruleId ->
                FutureMerger.merge(
                        listeners.values().stream()
                                .map(l -> l.onRuleRemoved(traceId, Where.LOCAL, ruleId))
                                .collect(Collectors.toList()))
        ).collect(Collectors.toList());

        return FutureMerger.merge(futures).map(x -> null);
    }

    @Override
    public Future<Void> updateRule(String traceId, Rule rule) {
        logger.info("updateRule: " + rule.id());
        // Trigger rows are replaced by remove-by-id and then add rather than updated in place, so
        // rows tied to the old version of the rule are dropped before the new ones go in.
        // Listeners get onRuleChanged only after both steps succeed.
        return database.rule().updateOne(rule)
                .compose(x -> database.trigger().removeOne(rule.id()))
                .compose(x -> database.trigger().addOne(rule))
                .map(x -> listeners.values().stream().map(l -> l.onRuleChanged(traceId, Where.LOCAL, rule)).collect(Collectors.toList()))
                .compose(FutureMerger::merge)
                .map(x -> null);
    }

    @Override
    public Future<Rule> getRule(String ruleId) {
        return database.rule().getOne(ruleId);
    }

    @Override
    public Future<List<Rule>> getRules(List<String> ruleIds) {
        return database.rule().getMany(ruleIds);
    }

    @Override
    public Future<List<Rule>> getRules() {
        return database.rule().getAll();
    }

    @Override
    public Future<List<Rule>> getRulesByPropertyTrigger(PropertyID pid) {
        // Keeps only PROPERTY-type triggers from the property-id query and passes their rule ids
        // to a single getMany call. If one rule has two matching triggers, its id appears twice in
        // that list.
        return database.trigger().getMany(pid)
                .map(triggers -> triggers.stream()
                        .filter(x -> x.type() == Trigger.Type.PROPERTY)
                        .collect(Collectors.toList()))
                .map(properties -> properties.stream().map(Trigger::ruleId).collect(Collectors.toList()))
                .compose(ruleIds -> database.rule().getMany(ruleIds));
    }

    @Override
    public Future<List<Rule>> getRulesByEventTrigger(EventID eid) {
        // Mirrors the property lookup, keeping EVENT-type triggers. Duplicate rule ids from
        // several matching triggers are passed to getMany unchanged.
        return database.trigger().getMany(eid)
                .map(triggers -> triggers.stream()
                        .filter(x -> x.type() == Trigger.Type.EVENT)
                        .collect(Collectors.toList()))
                .map(events -> events.stream().map(Trigger::ruleId).collect(Collectors.toList()))
                .compose(ruleIds -> database.rule().getMany(ruleIds));
    }

    @Override
    public void addListener(RuleListener listener) {
        // Listeners whose toString values are equal overwrite each other here, and removeListener
        // removes by that same key.
        listeners.put(listener.toString(), listener);
    }

    @Override
    public void removeListener(RuleListener listener) {
        listeners.remove(listener.toString());
    }
}
