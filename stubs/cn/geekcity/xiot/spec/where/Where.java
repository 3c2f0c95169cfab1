// Stand-in: no registry serves the xiot library.
package cn.geekcity.xiot.spec.where;

public enum Where { LOCAL }
