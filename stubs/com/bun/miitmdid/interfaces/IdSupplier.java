package com.bun.miitmdid.interfaces;

/** Stand-in for the MSA OAID SDK's id supplier (not served by any registry here): see MdidSdkHelper. */
public interface IdSupplier {
    String getOAID();
}
