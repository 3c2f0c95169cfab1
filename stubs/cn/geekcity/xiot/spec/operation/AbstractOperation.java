// Stand-in: no registry serves the xiot library.
package cn.geekcity.xiot.spec.operation;

public interface AbstractOperation {
}
