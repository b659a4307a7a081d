/*
 * Shows two buttons, each starting its screen on top of this one.
 */
package com.lanlano.biola.skrin_ad;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * First screen on a device with no registration: leads to Register and Login.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the buttons can be looked up by id.
        setContentView(R.layout.activity_welcome);

        Button register = (Button) findViewById(R.id.btnRegister);
        Button login = (Button) findViewById(R.id.btnLogin);

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so Back from Register returns here.
                startActivity(new Intent(getApplicationContext(), Register.class));
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with Register, Back from Login returns to this screen.
                startActivity(new Intent(getApplicationContext(), Login.class));
            }
        });
    }
}
