/*
 * Supplies BaseActivity with a layout resource id of 0 and a null service name, and adds no
 * behaviour.
 */
package com.taldaren.mobilrestaurace.main;

import com.taldaren.mobilrestaurace.utils.BaseActivity;

public class main2 extends BaseActivity {
    @Override
    protected int getLayoutResourceId() {
        return 0;
    }

    @Override
    protected String getServiceName() {
        return null;
    }
}
