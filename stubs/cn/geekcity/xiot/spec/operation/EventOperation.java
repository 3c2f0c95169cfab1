// Stand-in: no registry serves the xiot library.
package cn.geekcity.xiot.spec.operation;

import cn.geekcity.xiot.spec.xid.EventID;

public record EventOperation(EventID eid) implements AbstractOperation {
}
