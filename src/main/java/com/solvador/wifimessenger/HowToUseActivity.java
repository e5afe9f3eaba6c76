/*
 * Shows the static how-to-use instructions from its layout; it holds no state and reads no intent
 * extras.
 */
package com.solvador.wifimessenger;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class HowToUseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_use);
    }

}
