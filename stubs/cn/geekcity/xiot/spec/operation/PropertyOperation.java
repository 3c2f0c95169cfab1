// Stand-in: no registry serves the xiot library.
package cn.geekcity.xiot.spec.operation;

import cn.geekcity.xiot.spec.xid.PropertyID;

public record PropertyOperation(PropertyID pid, Object value) implements AbstractOperation {
}
