package com.sonyericsson.album.amazon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.ui.AmazonDriveAuthActivity;
import com.sonyericsson.album.amazon.util.AmazonIntentHelper;

/**
 * Introduces Auto Backup to a user who is not signed in. Signing in continues to the intent
 * handed in under {@link AmazonIntentHelper#EXTRA_START_ACTIVITY_ON_FINISH}, else to the initial
 * setting; "not now" closes the introduction.
 */
public class AutoBackupIntroductionActivity extends AmazonDriveAuthActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amazon_auto_backup_introduction);
        findViewById(R.id.amazon_introduction_sign_in_button).setOnClickListener(this);
        findViewById(R.id.amazon_introduction_not_now_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.amazon_introduction_sign_in_button) {
            startActivityWithLogin(getNextIntent());
        } else {
            finish();
        }
    }

    @Override
    public void onAuthorized(Intent intent) {
        // The delegate has started the next screen; the introduction is done.
        finish();
    }

    private Intent getNextIntent() {
        Intent next = getIntent().getParcelableExtra(AmazonIntentHelper.EXTRA_START_ACTIVITY_ON_FINISH);
        if (next == null) {
            next = new Intent(this, InitialSettingActivity.class);
            if (getIntent().getExtras() != null) {
                next.putExtras(getIntent().getExtras());
            }
        }
        return next;
    }
}
