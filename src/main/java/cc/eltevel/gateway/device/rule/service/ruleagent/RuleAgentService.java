/*
 * Defines the link between rule execution and outside observers. An injected executor function
 * runs a rule by id, and the two notify methods pass trigger and completion reports to
 * RuleExecutionListeners. The factory returns the in-memory implementation.
 */
package cc.eltevel.gateway.device.rule.service.ruleagent;

import cc.eltevel.gateway.device.rule.service.ruleagent.impl.RuleAgentServiceImpl;

import cn.geekcity.xiot.spec.operation.AbstractOperation;
import cn.geekcity.xiot.spec.rule.listener.RuleExecutionListener;

import io.vertx.core.Future;

import java.util.List;
import java.util.function.Function;

public interface RuleAgentService {

    static RuleAgentService create() {
        return new RuleAgentServiceImpl();
    }

    Future<Void> start();

    Future<Void> stop();

    Future<Void> execute(String ruleId);

    void addListener(RuleExecutionListener listener);

    void removeListener(RuleExecutionListener listener);

    void setExecutor(Function<String, Future<Void>> executor);

    void notifyRuleTriggered(String ruleId, AbstractOperation trigger);

    void notifyRuleExecuted(String ruleId, int status, String description, List<AbstractOperation> operations);
}
