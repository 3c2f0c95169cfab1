/*
 * Decides whether a rule runs and runs it. Each public tryExecute turns what happened (a property
 * change, an event, or the day type for a timer) into a test on the rule's triggers. The private
 * tryExecute checks that at least one trigger passes and that every condition holds against
 * current device images. execute then writes the rule's actions through the device manager. The
 * agent is told twice: before the write, and after it with the outcome. A rule that fails its
 * trigger or condition checks completes successfully and produces no report.
 */
package cc.eltevel.gateway.device.rule.service.ruleengine.impl.executor;

import cc.eltevel.gateway.device.rule.service.rule.RuleService;
import cc.eltevel.gateway.device.rule.service.ruleagent.RuleAgentService;
import cc.eltevel.gateway.device.typedef.manager.DeviceManager;

import cn.geekcity.xiot.spec.device.Device;
import cn.geekcity.xiot.spec.image.DeviceImage;
import cn.geekcity.xiot.spec.operation.AbstractOperation;
import cn.geekcity.xiot.spec.operation.EventOperation;
import cn.geekcity.xiot.spec.operation.PropertyOperation;
import cn.geekcity.xiot.spec.rule.Rule;
import cn.geekcity.xiot.spec.rule.execute.trigger.Trigger;
import cn.geekcity.xiot.spec.time.service.DayService;
import cn.geekcity.xiot.utils.future.FutureMerger;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.impl.logging.Logger;
import io.vertx.core.impl.logging.LoggerFactory;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Runs a rule when one of its triggers matches and all of its conditions hold, and reports the run
 * through the agent.
 */
public class RuleExecutor {
    private static final String TAG = RuleExecutor.class.getSimpleName();
    private static final Logger logger = LoggerFactory.getLogger(TAG);
    /**
     * Gives a device's current property values; holds is its only user.
     */
    private final Function<Device, Future<DeviceImage>> getImage;
    private final RuleService rule;
    private final RuleAgentService agent;
    private final DeviceManager manager;

    private RuleExecutor(Function<Device, Future<DeviceImage>> getImage, RuleService rule, RuleAgentService agent, DeviceManager manager) {
        this.getImage = getImage;
        this.rule = rule;
        this.agent = agent;
        this.manager = manager;
    }

    /**
     * The day service for timer firings comes with each tryExecute call.
     */
    public static RuleExecutor create(
            Vertx vertx,
            Function<Device, Future<DeviceImage>> getImage,
            DayService day,
            RuleService rule,
            RuleAgentService agent,
            DeviceManager manager) {
        return new RuleExecutor(getImage, rule, agent, manager);
    }

    /**
     * On demand: runs the rule at once, checking no trigger and no condition.
     */
    public Future<Void> tryExecute(String ruleId) {
        // The trigger is reported as null. If getRule fails, compose skips execute and the failure
        // is returned.
        return rule.getRule(ruleId).compose(r -> execute(r, null));
    }

    public Future<Void> tryExecute(Rule r, PropertyOperation property) {
        // A null trigger value matches any value. For example, a trigger value "on" matches SWITCH
        // "on" but not SWITCH "off"; a change to any other property never matches.
        return tryExecute(r, property, t -> t.type() == Trigger.Type.PROPERTY && property.pid().equals(t.pid())
                && (t.value() == null || t.value().equals(property.value())));
    }

    public Future<Void> tryExecute(Rule r, EventOperation event) {
        // Events carry no value, so only the trigger type and the event id are compared.
        return tryExecute(r, event, t -> t.type() == Trigger.Type.EVENT && event.eid().equals(t.eid()));
    }

    public Future<Void> tryExecute(Rule r, DayService day) {
        // LocalDate.now() is read once per call. With today in the holiday set, a trigger value of
        // "holiday" or null matches and "workday" does not.
        String today = day.isHoliday(LocalDate.now()) ? "holiday" : "workday";
        return tryExecute(r, null, t -> t.type() == Trigger.Type.TIMER && (t.value() == null || t.value().equals(today)));
    }

    private Future<Void> tryExecute(Rule r, AbstractOperation trigger, Predicate<Trigger> matches) {
        // When no trigger matches, the method returns without checking conditions or telling the
        // agent.
        if (r.triggers().stream().noneMatch(matches)) {
            return Future.succeededFuture();
        }
        return FutureMerger.merge(r.conditions().stream().map(this::holds).collect(Collectors.toList()))
                .compose(results -> {
                    // One false condition skips the run. The run is only logged, and the future
                    // still succeeds, so callers cannot tell a skipped run from a completed one.
                    if (results.contains(false)) {
                        logger.info("conditions not met: " + r.id());
                        return Future.succeededFuture();
                    }
                    return execute(r, trigger);
                });
    }

    private Future<Boolean> holds(PropertyOperation condition) {
        Device device = manager.getDevice(condition.pid().did());
        // An unknown device makes the condition false rather than failing the merge.
        if (device == null) {
            return Future.succeededFuture(false);
        }
        // Objects.equals treats a property missing from the image as null. For example, MODE
        // "away" against a condition value of "home" gives false.
        return getImage.apply(device).map(image -> Objects.equals(image.values().get(condition.pid()), condition.value()));
    }

    private Future<Void> execute(Rule r, AbstractOperation trigger) {
        logger.info("execute: " + r.id());
        // The trigger is reported before the write, so listeners get onTriggered even when the
        // write fails.
        agent.notifyRuleTriggered(r.id(), trigger);
        // On success the agent gets status 0 with the written operations. On failure it gets -1,
        // the error message and the rule's intended actions, and the failure still reaches the
        // caller. List.copyOf turns List<PropertyOperation> into the List<AbstractOperation> the
        // agent takes.
        return manager.setProperties(r.actions())
                .onSuccess(written -> agent.notifyRuleExecuted(r.id(), 0, "ok", List.copyOf(written)))
                .onFailure(e -> agent.notifyRuleExecuted(r.id(), -1, e.getMessage(), List.copyOf(r.actions())))
                .mapEmpty();
    }
}
