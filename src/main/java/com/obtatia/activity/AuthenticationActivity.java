/*
 * Unlocks the app by matching a passcode against the items held by MyApplication, then opens the
 * main screen. A typed passcode is salted and hashed on OK, while a scanned QR code's text is
 * handed to verifyPasscode as it is. Either path searches the shared item list for an item whose
 * stored passcode equals the value. A match becomes the selected item, its uuid and the unlock
 * time are saved to preferences, and MainActivity replaces this screen. Every failure shows a
 * dialog that puts focus back on the passcode field.
 */
package com.obtatia.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obtatia.R;
import com.obtatia.application.MyApplication;
import com.obtatia.helper.StringHelper;
import com.obtatia.model.Item;

import java.util.Date;

public class AuthenticationActivity extends AbstractActivity implements View.OnClickListener {
    // Appended to the entered passcode before hashing
    private static final String PASSCODE_SALT = "PASSCODE_SALT_PLACEHOLDER";

    /**
     * Views are looked up in onCreate, and onClick tells buttons apart by comparing references, so
     * this activity is the only click listener for all three.
     */
    private EditText mTxtPasscode;
    private Button mBtnOK, mBtnExit, mBtnScanQRCode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);

        mTxtPasscode = findViewById(R.id.txtPasscode);
        mBtnOK = findViewById(R.id.btnOK);
        mBtnExit = findViewById(R.id.btnExit);
        mBtnScanQRCode = findViewById(R.id.btnScanQR);

        mBtnExit.setOnClickListener(this);
        mBtnOK.setOnClickListener(this);
        mBtnScanQRCode.setOnClickListener(this);
    }

    /**
     * Results from the barcode scanner come back here; parseActivityResult returns null for a
     * request this integrator did not start, which then goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // Null contents means the scan ended without a code, so only a toast is shown and the
            // screen stays open.
            if (result.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show();
            } else {
                // The scanned text is compared directly with the stored passcodes, without salt or
                // hashing, so the code must already hold the stored hash.
                verifyPasscode(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnExit) {
            finish();
        } else if (v == mBtnScanQRCode) {
            IntentIntegrator intentIntegrator = new IntentIntegrator(this);
            intentIntegrator.initiateScan();
        } else if (v == mBtnOK) {
            // TextUtils.isEmpty rejects only an empty string; a passcode of spaces passes this
            // check and goes on to hashing.
            if (TextUtils.isEmpty(mTxtPasscode.getText().toString())) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.authen_failed)
                        .setMessage(R.string.authen_failed_check_passcode_desc)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mTxtPasscode.requestFocus();
                            }
                        })
                        .show();
                return;
            }

            Item item = null;
            // A null or empty item list makes every match impossible, so this case gets its own
            // message.
            if (MyApplication.getInstance().getItems() == null || MyApplication.getInstance().getItems().size() <= 0) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.authen_failed)
                        .setMessage(R.string.authen_failed_device_has_no_selected_item_desc)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mTxtPasscode.requestFocus();
                            }
                        })
                        .show();
                verifyPasscode(StringHelper.SHA1(mTxtPasscode.getText().toString() + PASSCODE_SALT));
                return;
            }

            // Stored passcodes are SHA-1 hashes of passcode plus salt, so the input goes through
            // the same steps before comparing; changing the salt makes every stored passcode stop
            // matching.
            String passcode = mTxtPasscode.getText().toString() + PASSCODE_SALT;
            passcode = StringHelper.SHA1(passcode);

            Log.i("TAG_DEBUG_AUTHEN", "TOTAL ITEMS: " + MyApplication.getInstance().getItems().size());

            // Linear search that stops at the first equal hash, so if two items share a passcode
            // the earlier one in the list is chosen.
            for (int i = 0; i < MyApplication.getInstance().getItems().size(); i++) {
                if (passcode.equals(MyApplication.getInstance().getItems().get(i).getPasscode())) {
                    item = MyApplication.getInstance().getItems().get(i);
                    break;
                }
            }

            if (item == null) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.authen_failed)
                        .setMessage(R.string.authen_failed_mismatch_passcode_desc)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mTxtPasscode.requestFocus();
                            }
                        })
                        .show();
            } else {
                // The selected item is kept in the application object for other screens, and its
                // uuid is also saved so it can be found again later.
                MyApplication.getInstance().setSelectedItem(item);

                SharedPreferences sharedPreferences = getSharedPreferences(MyApplication.getInstance().getMyPreferenceName(), MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("selected_item", item.getUuid());
                // The unlock moment is stored as milliseconds since the epoch.
                editor.putLong("authen_datetime", new Date().getTime());
                Log.i("TAG_DEBUG_AUTHEN", "DATETIME: " + new Date().getTime());
                editor.commit();
                editor.apply();

                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP together with NEW_TASK clears the activities above MainActivity when
                // it is already running, and finish removes this screen so back does not return to
                // it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }

        }
    }

    /**
     * Shared matching step for a passcode already in stored form: it searches the items, and on a
     * match saves the selection and opens MainActivity in the same way as the OK button path.
     */
    private void verifyPasscode(String passcode) {
        Item item = null;
        if (MyApplication.getInstance().getItems() == null || MyApplication.getInstance().getItems().size() <= 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.authen_failed)
                    .setMessage(R.string.authen_failed_device_has_no_selected_item_desc)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mTxtPasscode.requestFocus();
                        }
                    })
                    .show();
            return;
        }

        for (int i = 0; i < MyApplication.getInstance().getItems().size(); i++) {
            if (passcode.equals(MyApplication.getInstance().getItems().get(i).getPasscode())) {
                item = MyApplication.getInstance().getItems().get(i);
                break;
            }
        }

        if (item == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.authen_failed)
                    .setMessage(R.string.authen_failed_mismatch_passcode_desc)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mTxtPasscode.requestFocus();
                        }
                    })
                    .show();
        } else {
            MyApplication.getInstance().setSelectedItem(item);

            SharedPreferences sharedPreferences = getSharedPreferences(MyApplication.getInstance().getMyPreferenceName(), MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("selected_item", item.getUuid());
            editor.putLong("authen_datetime", new Date().getTime());
            Log.i("TAG_DEBUG_AUTHEN", "DATETIME: " + new Date().getTime());
            editor.commit();
            editor.apply();

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }
}
