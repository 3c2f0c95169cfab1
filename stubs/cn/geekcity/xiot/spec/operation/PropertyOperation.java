// Stand-in for the xiot spec library, which no registry serves: only what the rule module calls.
package cn.geekcity.xiot.spec.operation;

import cn.geekcity.xiot.spec.xid.PropertyID;

public record PropertyOperation(PropertyID pid, Object value) implements AbstractOperation {
}
