// Stand-in: no registry serves the xiot library.
package cn.geekcity.xiot.spec.xid;

public record EventID(String did, int siid, int eiid) {
}
