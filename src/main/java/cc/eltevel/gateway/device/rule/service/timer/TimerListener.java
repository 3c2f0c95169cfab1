/*
 * Callback a timer firing uses to name the rule to try.
 */
package cc.eltevel.gateway.device.rule.service.timer;

public interface TimerListener {
    void onTimerTriggered(String ruleId);
}
