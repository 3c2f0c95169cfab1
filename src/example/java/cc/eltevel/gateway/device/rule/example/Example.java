/*
 * Runs the rule module once from start to finish and prints each step. It starts the rule service,
 * agent and engine in order, and registers listeners that print rule notices and run reports. It
 * then adds four rules, replays two door changes, a button press and two timer firings, and runs
 * rules on demand. Finally it updates and removes rules, reads the lamp and stops the services in
 * reverse order. Every rule built by rule() writes to LAMP, so the lamp value read at the end
 * shows which run wrote it last.
 */
package cc.eltevel.gateway.device.rule.example;

import cc.eltevel.gateway.device.rule.service.rule.RuleService;
import cc.eltevel.gateway.device.rule.service.ruleagent.RuleAgentService;
import cc.eltevel.gateway.device.rule.service.ruleengine.RuleEngineService;
import cc.eltevel.gateway.device.rule.service.timer.TimerListener;
import cc.eltevel.gateway.device.stub.InMemoryRuleDatabase;
import cc.eltevel.gateway.device.stub.SimulatedDeviceManager;
import cc.eltevel.gateway.device.typedef.listener.RuleListener;

import cn.geekcity.xiot.spec.operation.AbstractOperation;
import cn.geekcity.xiot.spec.operation.EventOperation;
import cn.geekcity.xiot.spec.operation.PropertyOperation;
import cn.geekcity.xiot.spec.rule.Rule;
import cn.geekcity.xiot.spec.rule.execute.trigger.Trigger;
import cn.geekcity.xiot.spec.rule.listener.RuleExecutionListener;
import cn.geekcity.xiot.spec.time.service.DayService;
import cn.geekcity.xiot.spec.where.Where;
import cn.geekcity.xiot.spec.xid.EventID;
import cn.geekcity.xiot.spec.xid.PropertyID;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

/**
 * Does the gateway's part: joins the three services on the stand-ins and runs each job once.
 */
public class Example {
    /**
     * Every trigger built here names both DOOR and BUTTON, so only the trigger type decides which
     * one the rule listens to.
     */
    static final PropertyID DOOR = new PropertyID("door", 2, 1);
    static final PropertyID MODE = new PropertyID("alarm", 2, 1);
    static final PropertyID LAMP = new PropertyID("lamp", 2, 1);
    static final EventID BUTTON = new EventID("button", 3, 1);

    /**
     * The rule has one trigger of the given type and value, the given conditions, and one action
     * that writes lamp to LAMP.
     */
    static Rule rule(String id, Trigger.Type type, Object value, List<PropertyOperation> conditions, String lamp) {
        Trigger trigger = new Trigger(id, type, DOOR, BUTTON, value);
        return new Rule(id, List.of(trigger), conditions, List.of(new PropertyOperation(LAMP, lamp)));
    }

    /**
     * A Void result arrives as null and prints as "ok"; any other result prints through its
     * toString. Nothing waits on the future here.
     */
    static <T> void print(String step, Future<T> result) {
        result.onSuccess(x -> System.out.println(step + ": " + (x == null ? "ok" : x)))
                .onFailure(e -> System.out.println(step + " failed: " + e.getMessage()));
    }

    /**
     * The ids keep the order of the rule list.
     */
    static Future<List<String>> ids(Future<List<Rule>> rules) {
        return rules.map(list -> list.stream().map(Rule::id).toList());
    }

    /**
     * Always gives an already-succeeded future, so a listener built on it never reports a failure
     * back.
     */
    static Future<Void> tell(String what) {
        System.out.println("  told: " + what);
        return Future.succeededFuture();
    }

    public static void main(String[] args) {
        Vertx vertx = Vertx.vertx();
        SimulatedDeviceManager devices = new SimulatedDeviceManager();
        RuleService rules = RuleService.create(new InMemoryRuleDatabase());
        RuleAgentService agent = RuleAgentService.create();
        // Today is in the holiday set, so isHoliday(today) is true on any weekday and timer rules
        // see "holiday". The simulated manager is both the source of device images and the device
        // manager.
        RuleEngineService engine = RuleEngineService.create(vertx, devices::getImage, new DayService(Set.of(LocalDate.now())), rules, agent, devices);
        // compose starts the agent only after the rule service has started, and the engine only
        // after both. A failure skips the later starts, and print reports it.
        print("start", rules.start().compose(x -> agent.start()).compose(x -> engine.start()));
        rules.addListener(new RuleListener() {
            public Future<Void> onRuleAdded(String traceId, Where where, Rule rule) {
                return tell(traceId + " added " + rule.id());
            }

            public Future<Void> onRuleChanged(String traceId, Where where, Rule rule) {
                return tell(traceId + " changed " + rule.id());
            }

            public Future<Void> onRuleRemoved(String traceId, Where where, String ruleId) {
                return tell(traceId + " removed " + ruleId);
            }
        });
        agent.addListener(new RuleExecutionListener() {
            public void onTriggered(String ruleId, AbstractOperation trigger) {
                System.out.println("  report: " + ruleId + " triggered by " + trigger);
            }

            public void onExecuted(String ruleId, int status, String description, List<AbstractOperation> operations) {
                System.out.println("  report: " + ruleId + " executed, " + status + " " + description + ", wrote " + operations);
            }
        });

        // welcome's only condition: MODE must read "home".
        List<PropertyOperation> atHome = List.of(new PropertyOperation(MODE, "home"));
        // welcome runs when DOOR turns "open" with MODE "home" and writes "on". panic runs on any
        // BUTTON event and writes "red". night runs on holidays and writes "off", and morning runs
        // on workdays and writes "dim".
        print("add welcome", rules.addRule("t1", rule("welcome", Trigger.Type.PROPERTY, "open", atHome, "on")));
        print("add panic", rules.addRule("t2", rule("panic", Trigger.Type.EVENT, null, List.of(), "red")));
        print("add night", rules.addRule("t3", rule("night", Trigger.Type.TIMER, "holiday", List.of(), "off")));
        print("add morning", rules.addRule("t4", rule("morning", Trigger.Type.TIMER, "workday", List.of(), "dim")));
        print("rules left", ids(rules.getRules()));
        // All four triggers name DOOR and BUTTON, so these lookups can narrow the result to
        // welcome and panic only by trigger type.
        print("on door", ids(rules.getRulesByPropertyTrigger(DOOR)));
        print("on button", ids(rules.getRulesByEventTrigger(BUTTON)));

        System.out.println("door opens, alarm away:");
        // MODE is "away" when the door opens, so welcome's condition does not hold and nothing
        // should be written.
        devices.changeProperty("t5", new PropertyOperation(MODE, "away"));
        devices.changeProperty("t6", new PropertyOperation(DOOR, "open"));
        System.out.println("door opens, alarm home:");
        // With MODE "home", the same door change meets both the trigger and the condition.
        devices.changeProperty("t7", new PropertyOperation(MODE, "home"));
        devices.changeProperty("t8", new PropertyOperation(DOOR, "open"));
        System.out.println("button pressed:");
        devices.occurEvent("t9", new EventOperation(BUTTON));
        // Today is a holiday, so night's trigger matches and morning's does not. The casts throw
        // ClassCastException if the engine is not a TimerListener.
        System.out.println("timers fire on a holiday:");
        ((TimerListener) engine).onTimerTriggered("night");
        ((TimerListener) engine).onTimerTriggered("morning");
        // On demand, welcome runs with no trigger or condition check. "nope" names no rule, and
        // the module test expects that run to fail.
        print("execute welcome", agent.execute("welcome"));
        print("execute nope", agent.execute("nope"));

        // After the update, welcome matches "closed" instead of "open" and writes "off".
        print("update welcome", rules.updateRule("t10", rule("welcome", Trigger.Type.PROPERTY, "closed", atHome, "off")));
        print("remove panic", rules.removeRule("t11", "panic"));
        print("rules left", ids(rules.getRules()));
        print("remove welcome, night", rules.removeRules("t12", List.of("welcome", "night")));
        print("rules left", ids(rules.getRules()));
        print("remove all", rules.removeAllRules("t13"));
        print("rules left", ids(rules.getRules()));

        // The last write before this is the on-demand run of welcome, so LAMP is expected to read
        // "on".
        print("lamp", devices.getImage(devices.getDevice("lamp")).map(image -> image.values().get(LAMP)));
        // Stops in reverse order of start, so the engine goes before the services it uses.
        print("stop", engine.stop().compose(x -> agent.stop()).compose(x -> rules.stop()));
        vertx.close();
    }
}
