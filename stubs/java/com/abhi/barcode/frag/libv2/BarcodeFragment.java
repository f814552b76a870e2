// Stand-in for the barcode-fragment library (not served by any registry). The real fragment drives
// the camera, a device: this one shows an empty view and keeps the handler and the formats, and a
// scan is handed in through scan().
package com.abhi.barcode.frag.libv2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;

import java.util.EnumSet;

public class BarcodeFragment extends Fragment {
    private IScanResultHandler handler;
    private EnumSet<BarcodeFormat> formats;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void setScanResultHandler(IScanResultHandler handler) {
        this.handler = handler;
    }

    public void setDecodeFor(EnumSet<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void scan(String text) {
        if (handler != null) handler.scanResult(new ScanResult(text));
    }
}
