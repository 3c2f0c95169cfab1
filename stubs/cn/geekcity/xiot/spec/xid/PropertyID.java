// Stand-in: no registry serves the xiot library.
package cn.geekcity.xiot.spec.xid;

public record PropertyID(String did, int siid, int piid) {
}
