/*
 * Holds an injected executor function and a map of execution listeners. execute hands the rule id
 * straight to the executor. The two notify methods log and then call every listener synchronously
 * on the calling thread. start and stop do no work.
 */
package cc.eltevel.gateway.device.rule.service.ruleagent.impl;

import cc.eltevel.gateway.device.rule.service.ruleagent.RuleAgentService;

import cn.geekcity.xiot.spec.operation.AbstractOperation;
import cn.geekcity.xiot.spec.rule.listener.RuleExecutionListener;

import io.vertx.core.Future;
import io.vertx.core.impl.logging.Logger;
import io.vertx.core.impl.logging.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class RuleAgentServiceImpl implements RuleAgentService {
    private static final String TAG = RuleAgentServiceImpl.class.getSimpleName();
    private static final Logger logger = LoggerFactory.getLogger(TAG);

    /**
     * Keyed by toString, so one listener object is held once; the HashMap's iteration order
     * decides the order in which listeners are called.
     */
    private final Map<String, RuleExecutionListener> listeners = new HashMap<>();
    /**
     * Null until setExecutor is called (RuleEngineServiceImpl sets it in its constructor); calling
     * execute before that throws NullPointerException.
     */
    private Function<String, Future<Void>> executor;

    @Override
    public Future<Void> start() {
        return Future.succeededFuture();
    }

    @Override
    public Future<Void> stop() {
        return Future.succeededFuture();
    }

    @Override
    public void addListener(RuleExecutionListener listener) {
        listeners.put(listener.toString(), listener);
    }

    @Override
    public void removeListener(RuleExecutionListener listener) {
        listeners.remove(listener.toString());
    }

    @Override
    public void setExecutor(Function<String, Future<Void>> executor) {
        this.executor = executor;
    }

    @Override
    public Future<Void> execute(String ruleId) {
        logger.info("execute: " + ruleId);
        // Returns the executor's future unchanged, so a failure reaches the caller without being
        // logged here.
        return executor.apply(ruleId);
    }

    @Override
    public void notifyRuleTriggered(String ruleId, AbstractOperation trigger) {
        logger.info("notifyRuleTriggered, ruleId: " + ruleId + ", on " + trigger);
        // If a listener throws, forEach stops and the listeners after it are not called for this
        // trigger.
        listeners.forEach((id, listener) -> listener.onTriggered(ruleId, trigger));
    }

    @Override
    public void notifyRuleExecuted(String ruleId, int status, String description, List<AbstractOperation> operations) {
        logger.info("notifyRuleExecuted, ruleId: " + ruleId + ", status: " + status + ", description: " + description);
        listeners.forEach((id, listener) -> listener.onExecuted(ruleId, status, description, operations));
    }
}
