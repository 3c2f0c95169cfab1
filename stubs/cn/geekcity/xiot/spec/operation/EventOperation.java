// Stand-in for the xiot spec library, which no registry serves: only what the rule module calls.
package cn.geekcity.xiot.spec.operation;

import cn.geekcity.xiot.spec.xid.EventID;

public record EventOperation(EventID eid) implements AbstractOperation {
}
