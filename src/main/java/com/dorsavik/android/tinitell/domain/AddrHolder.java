/*
 * Mutable pair of address strings, Addr and SubAddr, each starting empty rather than null and
 * replaced whole by its setter.
 */
package com.dorsavik.android.tinitell.domain;

public class AddrHolder {
    String Addr = "";
    String SubAddr = "";

    public String getAddr() {
        return Addr;
    }

    public void setAddr(String addr) {
        Addr = addr;
    }

    public String getSubAddr() {
        return SubAddr;
    }

    public void setSubAddr(String subAddr) {
        SubAddr = subAddr;
    }

}
