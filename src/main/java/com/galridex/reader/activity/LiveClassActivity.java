package com.galridex.reader.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The live-class screen that a download notification opens; it shows the item's title.
 */
public class LiveClassActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("ITEM_TITLE"));
        setContentView(title);
    }
}
