// Stand-in for the gateway's rule database, which the gateway hands in: rows and trigger index in memory.
package cc.eltevel.gateway.device.stub;

import cc.eltevel.gateway.device.rule.spi.database.IRuleDatabase;

import cn.geekcity.xiot.spec.rule.Rule;
import cn.geekcity.xiot.spec.rule.execute.trigger.Trigger;
import cn.geekcity.xiot.spec.xid.EventID;
import cn.geekcity.xiot.spec.xid.PropertyID;

import io.vertx.core.Future;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class InMemoryRuleDatabase implements IRuleDatabase {
    private final Map<String, Rule> rules = new LinkedHashMap<>();
    private final List<Trigger> triggers = new ArrayList<>();

    private final RuleTable ruleTable = new RuleTable() {
        public Future<Void> addOne(Rule rule) {
            return updateOne(rule);
        }

        public Future<Void> updateOne(Rule rule) {
            rules.put(rule.id(), rule);
            return Future.succeededFuture();
        }

        public Future<Rule> getOne(String ruleId) {
            Rule rule = rules.get(ruleId);
            return rule == null ? Future.failedFuture("no rule: " + ruleId) : Future.succeededFuture(rule);
        }

        public Future<List<Rule>> getMany(List<String> ruleIds) {
            return Future.succeededFuture(ruleIds.stream().map(rules::get).filter(Objects::nonNull).collect(Collectors.toList()));
        }

        public Future<List<Rule>> getAll() {
            return Future.succeededFuture(new ArrayList<>(rules.values()));
        }

        public Future<Void> removeOne(String ruleId) {
            return removeMany(List.of(ruleId));
        }

        public Future<Void> removeMany(List<String> ruleIds) {
            rules.keySet().removeAll(ruleIds);
            return Future.succeededFuture();
        }

        public Future<Void> removeAll() {
            rules.clear();
            return Future.succeededFuture();
        }
    };

    private final TriggerTable triggerTable = new TriggerTable() {
        public Future<Void> addOne(Rule rule) {
            triggers.addAll(rule.triggers());
            return Future.succeededFuture();
        }

        public Future<Void> removeOne(String ruleId) {
            return removeMany(List.of(ruleId));
        }

        public Future<Void> removeMany(List<String> ruleIds) {
            triggers.removeIf(t -> ruleIds.contains(t.ruleId()));
            return Future.succeededFuture();
        }

        public Future<Void> removeAll() {
            triggers.clear();
            return Future.succeededFuture();
        }

        public Future<List<Trigger>> getMany(PropertyID pid) {
            return find(t -> pid.equals(t.pid()));
        }

        public Future<List<Trigger>> getMany(EventID eid) {
            return find(t -> eid.equals(t.eid()));
        }
    };

    private Future<List<Trigger>> find(Predicate<Trigger> matches) {
        return Future.succeededFuture(triggers.stream().filter(matches).collect(Collectors.toList()));
    }

    @Override
    public RuleTable rule() {
        return ruleTable;
    }

    @Override
    public TriggerTable trigger() {
        return triggerTable;
    }
}
