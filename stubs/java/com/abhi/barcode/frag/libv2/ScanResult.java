// Stand-in for the barcode-fragment library (not served by any registry): the text of a scanned code.
package com.abhi.barcode.frag.libv2;

public class ScanResult {
    private final String text;

    public ScanResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
