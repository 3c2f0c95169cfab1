package cc.eltevel.gateway.device.rule.spi.database;

import cn.geekcity.xiot.spec.rule.Rule;
import cn.geekcity.xiot.spec.rule.execute.trigger.Trigger;
import cn.geekcity.xiot.spec.xid.EventID;
import cn.geekcity.xiot.spec.xid.PropertyID;

import io.vertx.core.Future;

import java.util.List;

/**
 * Storage of the rule module, handed in by the gateway: rule rows, and an index of their triggers.
 */
public interface IRuleDatabase {
    RuleTable rule();

    TriggerTable trigger();

    interface RuleTable {
        Future<Void> addOne(Rule rule);

        Future<Void> updateOne(Rule rule);

        /**
         * Fails for an unknown id.
         */
        Future<Rule> getOne(String ruleId);

        Future<List<Rule>> getMany(List<String> ruleIds);

        Future<List<Rule>> getAll();

        Future<Void> removeOne(String ruleId);

        Future<Void> removeMany(List<String> ruleIds);

        Future<Void> removeAll();
    }

    interface TriggerTable {
        /**
         * Indexes every trigger of the rule.
         */
        Future<Void> addOne(Rule rule);

        Future<Void> removeOne(String ruleId);

        Future<Void> removeMany(List<String> ruleIds);

        Future<Void> removeAll();

        Future<List<Trigger>> getMany(PropertyID pid);

        Future<List<Trigger>> getMany(EventID eid);
    }
}
