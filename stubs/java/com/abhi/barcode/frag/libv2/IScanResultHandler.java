// Stand-in for the barcode-fragment library (not served by any registry).
package com.abhi.barcode.frag.libv2;

public interface IScanResultHandler {
    void scanResult(ScanResult result);
}
