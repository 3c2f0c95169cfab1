// Stand-in: no registry serves the xiot library.
package cn.geekcity.xiot.spec.device;

public record Device(String did) {
}
