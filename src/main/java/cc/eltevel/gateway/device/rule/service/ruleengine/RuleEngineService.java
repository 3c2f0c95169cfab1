/*
 * Declares the component that runs rules in response to device activity. start and stop only
 * report the lifecycle. The factory takes every collaborator needed to build the executor: Vert.x,
 * a device-image lookup, the day service, the rule store, the agent and the device manager.
 */
package cc.eltevel.gateway.device.rule.service.ruleengine;

import cc.eltevel.gateway.device.rule.service.rule.RuleService;
import cc.eltevel.gateway.device.rule.service.ruleagent.RuleAgentService;
import cc.eltevel.gateway.device.rule.service.ruleengine.impl.RuleEngineServiceImpl;
import cc.eltevel.gateway.device.typedef.manager.DeviceManager;

import cn.geekcity.xiot.spec.device.Device;
import cn.geekcity.xiot.spec.image.DeviceImage;
import cn.geekcity.xiot.spec.time.service.DayService;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.function.Function;

public interface RuleEngineService {
    static RuleEngineService create(
            Vertx vertx,
            Function<Device, Future<DeviceImage>> getImage,
            DayService day,
            RuleService rule,
            RuleAgentService agent,
            DeviceManager manager) {
        return new RuleEngineServiceImpl(vertx, getImage, day, rule, agent, manager);
    }

    Future<Void> start();

    Future<Void> stop();
}
