/*
 * Tests the rule module end to end. Each test builds a fresh Vertx, simulated devices, an
 * in-memory database, and a rule service, agent and engine. Agent reports and rule notices go into
 * one list, told, and the tests check that list, the stored rules and the lamp value. Every
 * assertion reads a future at once with succeeded(), failed() or result(), so it needs each call
 * to have completed before it returns.
 */
package cc.eltevel.gateway.device.rule;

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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuleModuleTest {
    /**
     * Every rule built by rule() names both SWITCH and PRESS in its trigger, so the lookup tests
     * show whether results are filtered by trigger type.
     */
    private static final PropertyID SWITCH = new PropertyID("switch", 2, 1);
    private static final PropertyID MODE = new PropertyID("sensor", 3, 1);
    private static final PropertyID LIGHT = new PropertyID("lamp", 2, 1);
    private static final EventID PRESS = new EventID("button", 4, 1);

    /**
     * Shared log of reports and notices in arrival order; tests compare it as a whole, so an extra
     * entry fails them.
     */
    private final List<String> told = new ArrayList<>();
    private Vertx vertx;
    private SimulatedDeviceManager devices;
    private RuleService rules;
    private RuleAgentService agent;
    private RuleEngineService engine;
    /**
     * Records only the rule id, the trigger or status and the description; the written operations
     * are not kept.
     */
    private final RuleExecutionListener reports = new RuleExecutionListener() {
        public void onTriggered(String ruleId, AbstractOperation trigger) {
            told.add("triggered " + ruleId + " " + trigger);
        }

        public void onExecuted(String ruleId, int status, String description, List<AbstractOperation> operations) {
            told.add("executed " + ruleId + " " + status + " " + description);
        }
    };

    @BeforeEach
    void setUp() {
        vertx = Vertx.vertx();
        devices = new SimulatedDeviceManager();
        rules = RuleService.create(new InMemoryRuleDatabase());
        agent = RuleAgentService.create();
        // The day service holds today, so timer rules always see a holiday here.
        engine = RuleEngineService.create(vertx, devices::getImage, new DayService(Set.of(LocalDate.now())), rules, agent, devices);
        agent.addListener(reports);
        rules.addListener(new RuleListener() {
            public Future<Void> onRuleAdded(String traceId, Where where, Rule rule) {
                return tell("added " + traceId + " " + rule.id());
            }

            public Future<Void> onRuleChanged(String traceId, Where where, Rule rule) {
                return tell("changed " + traceId + " " + rule.id());
            }

            public Future<Void> onRuleRemoved(String traceId, Where where, String ruleId) {
                return tell("removed " + traceId + " " + ruleId);
            }
        });
    }

    @AfterEach
    void tearDown() {
        vertx.close();
    }

    private Future<Void> tell(String what) {
        told.add(what);
        return Future.succeededFuture();
    }

    /**
     * The action writes the rule's own id to LIGHT, so light() shows which rule ran last.
     */
    private static Rule rule(String id, Trigger.Type type, Object value, PropertyOperation... conditions) {
        Trigger trigger = new Trigger(id, type, SWITCH, PRESS, value);
        return new Rule(id, List.of(trigger), List.of(conditions), List.of(new PropertyOperation(LIGHT, id)));
    }

    /**
     * Uses trace id "add", so its notice reads "added add <id>".
     */
    private Rule add(String id, Trigger.Type type, Object value, PropertyOperation... conditions) {
        Rule rule = rule(id, type, value, conditions);
        assertTrue(rules.addRule("add", rule).succeeded());
        return rule;
    }

    private List<String> ids(Future<List<Rule>> found) {
        return found.result().stream().map(Rule::id).toList();
    }

    /**
     * Reads LIGHT from the image of device "lamp", which holds the id of the last rule written
     * there.
     */
    private Object light() {
        return devices.getImage(devices.getDevice("lamp")).result().values().get(LIGHT);
    }

    @Test
    void addStoresIndexesAndTells() {
        Rule r1 = add("r1", Trigger.Type.PROPERTY, "on");
        assertEquals(r1, rules.getRule("r1").result());
        assertEquals(List.of("r1"), ids(rules.getRulesByPropertyTrigger(SWITCH)));
        assertEquals(List.of("added add r1"), told);
    }

    @Test
    void updateReindexesAndTells() {
        add("r1", Trigger.Type.PROPERTY, "on");
        // Switching r1 from a property to an event trigger must drop its old index entry and add
        // the new one. told.get(1) skips the add notice at index 0.
        assertTrue(rules.updateRule("upd", rule("r1", Trigger.Type.EVENT, null)).succeeded());
        assertEquals(List.of(), ids(rules.getRulesByPropertyTrigger(SWITCH)));
        assertEquals(List.of("r1"), ids(rules.getRulesByEventTrigger(PRESS)));
        assertEquals("changed upd r1", told.get(1));
    }

    @Test
    void removeOneTellsAndUnknownIdRemovesNothing() {
        add("r1", Trigger.Type.PROPERTY, null);
        add("r2", Trigger.Type.PROPERTY, null);
        assertTrue(rules.removeRule("rm", "r1").succeeded());
        // An unknown id fails and sends no notice, as the final told check shows.
        assertTrue(rules.removeRule("rm", "nope").failed());
        assertTrue(rules.getRule("r1").failed());
        assertEquals(List.of("r2"), ids(rules.getRulesByPropertyTrigger(SWITCH)));
        assertEquals(List.of("added add r1", "added add r2", "removed rm r1"), told);
    }

    @Test
    void removeSeveralAndAll() {
        add("r1", Trigger.Type.EVENT, null);
        add("r2", Trigger.Type.EVENT, null);
        add("r3", Trigger.Type.EVENT, null);
        assertTrue(rules.removeRules("rm", List.of("r1", "r3")).succeeded());
        assertEquals(List.of("r2"), ids(rules.getRulesByEventTrigger(PRESS)));
        assertTrue(rules.removeAllRules("all").succeeded());
        assertEquals(List.of(), ids(rules.getRules()));
        assertEquals(List.of(), ids(rules.getRulesByEventTrigger(PRESS)));
        // subList(3, 6) skips the three add notices. After removeRules only r2 is left, so
        // removeAllRules gives one notice, traced "all".
        assertEquals(List.of("removed rm r1", "removed rm r3", "removed all r2"), told.subList(3, 6));
    }

    @Test
    void readsAndFindsByTriggerOfThatTypeOnly() {
        add("p", Trigger.Type.PROPERTY, null);
        add("e", Trigger.Type.EVENT, null);
        // getRules(ids) follows the requested order, while getRules() follows insertion order.
        assertEquals(List.of("e", "p"), ids(rules.getRules(List.of("e", "p"))));
        assertEquals(List.of("p", "e"), ids(rules.getRules()));
        // Both rules' triggers name SWITCH and PRESS, yet each lookup must return only the rule of
        // the matching type.
        assertEquals(List.of("p"), ids(rules.getRulesByPropertyTrigger(SWITCH)));
        assertEquals(List.of("e"), ids(rules.getRulesByEventTrigger(PRESS)));
    }

    @Test
    void agentExecutesOnDemandAndReports() {
        // Neither the trigger value "never" nor the condition MODE "never" is ever met, so this
        // run can only come from the on-demand path, which checks neither.
        add("r1", Trigger.Type.PROPERTY, "never", new PropertyOperation(MODE, "never"));
        told.clear();
        assertTrue(agent.execute("r1").succeeded());
        assertEquals("r1", light());
        assertEquals(List.of("triggered r1 null", "executed r1 0 ok"), told);
        agent.removeListener(reports);
        assertTrue(agent.execute("r1").succeeded());
        // After removeListener the second run adds nothing, so the size stays 2.
        assertEquals(2, told.size());
        assertTrue(agent.execute("nope").failed());
    }

    @Test
    void propertyChangeRunsRuleWhenValueMatchesAndConditionsHold() {
        add("r1", Trigger.Type.PROPERTY, "on", new PropertyOperation(MODE, "home"));
        told.clear();
        PropertyOperation on = new PropertyOperation(SWITCH, "on");
        // Trace: SWITCH "on" with MODE unset, then "on" with MODE "away", fails the condition.
        // Setting MODE to "home" is not a SWITCH change, so it triggers nothing. SWITCH "off"
        // misses the trigger value. Only the last "on" runs r1.
        devices.changeProperty("t", on);
        devices.changeProperty("t", new PropertyOperation(MODE, "away"));
        devices.changeProperty("t", on);
        devices.changeProperty("t", new PropertyOperation(MODE, "home"));
        devices.changeProperty("t", new PropertyOperation(SWITCH, "off"));
        assertEquals(List.of(), told);
        devices.changeProperty("t", on);
        // The reported trigger is the property operation that caused the run.
        assertEquals(List.of("triggered r1 " + on, "executed r1 0 ok"), told);
    }

    @Test
    void eventRunsItsRule() {
        add("r1", Trigger.Type.EVENT, null);
        // The event trigger compares no value, so one press runs r1.
        devices.occurEvent("t", new EventOperation(PRESS));
        assertEquals("r1", light());
    }

    @Test
    void timerRunsHolidayRuleOnHoliday() {
        add("h", Trigger.Type.TIMER, "holiday");
        add("w", Trigger.Type.TIMER, "workday");
        told.clear();
        ((TimerListener) engine).onTimerTriggered("w");
        ((TimerListener) engine).onTimerTriggered("h");
        // "w" wants a workday, but today counts as a holiday, so it is skipped with no report. "h"
        // runs with a null trigger.
        assertEquals(List.of("triggered h null", "executed h 0 ok"), told);
    }

    @Test
    void failedWriteIsReported() {
        // Writes through this manager always fail with the message "offline".
        SimulatedDeviceManager offline = new SimulatedDeviceManager() {
            public Future<List<PropertyOperation>> setProperties(List<PropertyOperation> properties) {
                return Future.failedFuture("offline");
            }
        };
        // A second engine is built on the same rules and agent with the failing manager. The test
        // expects the agent's run to go through it and be reported with status -1 and the failure
        // message.
        RuleEngineService.create(vertx, offline::getImage, new DayService(Set.of()), rules, agent, offline);
        add("r1", Trigger.Type.EVENT, null);
        told.clear();
        assertTrue(agent.execute("r1").failed());
        assertEquals(List.of("triggered r1 null", "executed r1 -1 offline"), told);
    }

    @Test
    void engineStartsAndStops() {
        // Both start and stop are expected to have completed by the time they return.
        assertTrue(engine.start().succeeded());
        assertTrue(engine.stop().succeeded());
    }
}
