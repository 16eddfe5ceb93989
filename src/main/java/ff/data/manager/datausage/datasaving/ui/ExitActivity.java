/*
 * Shows a yes/no dialog over an activity with no layout of its own. Yes calls finishAffinity,
 * which finishes this activity and the ones below it in the task, while no and cancel finish only
 * this one and uncover the screen that started it.
 */
package ff.data.manager.datausage.datasaving.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Started by SplashActivity's back key. Yes closes the app, SplashActivity included; no, or
 * cancelling, returns to the splash screen.
 */
public class ExitActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this).setMessage("Do you want to exit?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishAffinity();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Back cancels without a button click, so this listener keeps an empty activity from
            // staying open.
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        }).show();
    }
}
