/*
 * Connects device activity to rule execution. The class subscribes to property and event changes
 * on the DeviceManager and, as a TimerListener, also handles timer callbacks. For each signal it
 * looks up the matching rules through RuleService and hands each rule, with its trigger, to a
 * RuleExecutor. The same executor is given to the RuleAgentService, so execution by rule id also
 * goes through it. All wiring happens in the constructor, which is why start and stop only log.
 */
package cc.eltevel.gateway.device.rule.service.ruleengine.impl;

import cc.eltevel.gateway.device.rule.service.rule.RuleService;
import cc.eltevel.gateway.device.rule.service.ruleagent.RuleAgentService;
import cc.eltevel.gateway.device.rule.service.ruleengine.RuleEngineService;
import cc.eltevel.gateway.device.rule.service.ruleengine.impl.executor.RuleExecutor;
import cc.eltevel.gateway.device.rule.service.timer.TimerListener;
import cc.eltevel.gateway.device.typedef.listener.EventListener;
import cc.eltevel.gateway.device.typedef.listener.PropertyListener;
import cc.eltevel.gateway.device.typedef.manager.DeviceManager;

import cn.geekcity.xiot.spec.device.Device;
import cn.geekcity.xiot.spec.image.DeviceImage;
import cn.geekcity.xiot.spec.operation.EventOperation;
import cn.geekcity.xiot.spec.operation.PropertyOperation;
import cn.geekcity.xiot.spec.rule.Rule;
import cn.geekcity.xiot.spec.time.service.DayService;
import cn.geekcity.xiot.spec.where.Where;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.impl.logging.Logger;
import io.vertx.core.impl.logging.LoggerFactory;

import java.util.function.Function;

public class RuleEngineServiceImpl implements RuleEngineService, PropertyListener, EventListener, TimerListener {
    private static final String TAG = RuleEngineServiceImpl.class.getSimpleName();
    private static final Logger logger = LoggerFactory.getLogger(TAG);
    private final DayService day;
    private final RuleExecutor executor;
    private final RuleService rule;

    public RuleEngineServiceImpl(
            Vertx vertx,
            Function<Device, Future<DeviceImage>> getImage,
            DayService day,
            RuleService rule,
            RuleAgentService agent,
            DeviceManager manager) {
        // The fields are assigned before this object registers itself as a listener, so a callback
        // that arrives early already finds executor and rule set.
        this.executor = RuleExecutor.create(vertx, getImage, day, rule, agent, manager);
        this.day = day;
        this.rule = rule;

        // Routes RuleAgentService.execute(ruleId) to the executor's tryExecute that takes a rule
        // id.
        agent.setExecutor(executor::tryExecute);
        manager.addPropertyListener(this);
        manager.addEventListener(this);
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

    public void onEventOccurred(String traceId, Where where, EventOperation event) {
        logger.info("onEventOccurred: " + event);
        // Each matching rule is attempted in turn with this event as its trigger. The result of
        // tryExecute is neither awaited nor checked.
        rule.getRulesByEventTrigger(event.eid())
                .onFailure(e -> logger.error("getRulesByEventTrigger failed!", e))
                .onSuccess(rules -> {
                    logger.info("getRulesByEventTrigger: " + rules.size());
                    for (Rule r : rules) {
                        executor.tryExecute(r, event);
                    }
                });
    }

    public void onPropertyChanged(String traceId, Where where, PropertyOperation property) {
        logger.info("onPropertyChanged: " + property);
        // Only rules with a PROPERTY trigger on this property id come back, and each is attempted
        // with the same operation as its trigger.
        rule.getRulesByPropertyTrigger(property.pid())
                .onFailure(e -> logger.error("getRulesByPropertyTrigger failed!", e))
                .onSuccess(rules -> {
                    logger.info("getRulesByPropertyTrigger: " + rules.size());
                    for (Rule r : rules) {
                        executor.tryExecute(r, property);
                    }
                });
    }

    @Override
    public void onTimerTriggered(String ruleId) {
        logger.info("onTimerTriggered: " + ruleId);
        // A timer carries only a rule id, so the rule is loaded first and the day service is
        // passed as the trigger context. The "ok" log means the attempt was started, not that it
        // succeeded.
        rule.getRule(ruleId)
                .onFailure(e -> logger.error("getRule failed!", e))
                .onSuccess(r -> {
                    executor.tryExecute(r, day);
                    logger.info("onTimerTriggered: ok");
                });
    }
}
