// Stand-in for the sign-in (login) screen, which is not rebuilt here: it shows its title and signs
// nobody in.
package com.galridex.reader.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.asttrolok.courses.R;

public class LoginScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.login);
        TextView text = new TextView(this);
        text.setText("Stand-in screen: sign-in is not part of this build.");
        setContentView(text);
    }
}
