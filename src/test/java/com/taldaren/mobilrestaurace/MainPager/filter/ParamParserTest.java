/*
 * Inflates the filter panel and checks the query text paramParser builds, read from the fields
 * anew at each call. Empty fields give "&&", and a name adds "namer" URL-encoded as UTF-8 with
 * spaces as %20. The smoking boxes set "nekouri" to 1@0 for non-smoking plus smoking and to 2@0
 * for shared plus smoking. getLastQuery repeats the last result.
 */
package com.taldaren.mobilrestaurace.MainPager.filter;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.taldaren.mobilrestaurace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParamParserTest {

    @Test
    public void filterPanelBecomesQueryString() {
        View v = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.layout_main_fragment2, null);
        paramParser parser = new paramParser(v);
        assertEquals("&&", parser.paramToString());

        ((EditText) v.findViewById(R.id.filter_byname)).setText("U Fleků");
        ((CheckBox) v.findViewById(R.id.filter_nekuracke)).setChecked(true);
        ((CheckBox) v.findViewById(R.id.filter_kuracke)).setChecked(true);
        // "ů" becomes the two UTF-8 bytes %C5%AF, and the space becomes %20.
        assertEquals("&namer=U%20Flek%C5%AF&nekouri=1@0", parser.paramToString());

        ((CheckBox) v.findViewById(R.id.filter_spolecne)).setChecked(true);
        ((CheckBox) v.findViewById(R.id.filter_nekuracke)).setChecked(false);
        assertEquals("&namer=U%20Flek%C5%AF&nekouri=2@0", parser.paramToString());
        assertEquals(parser.paramToString(), parser.getLastQuery());
    }
}
