package com.bun.miitmdid.interfaces;

/** Stand-in for the MSA OAID SDK's listener (not served by any registry here): see MdidSdkHelper. */
public interface IIdentifierListener {
    void OnSupport(boolean supported, IdSupplier supplier);
}
