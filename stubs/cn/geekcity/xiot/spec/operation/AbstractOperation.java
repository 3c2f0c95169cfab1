// Stand-in for the xiot spec library, which no registry serves: only what the rule module calls.
package cn.geekcity.xiot.spec.operation;

public interface AbstractOperation {
}
