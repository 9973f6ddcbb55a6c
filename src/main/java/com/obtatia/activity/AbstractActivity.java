/*
 * Base activity type that the app's screens can extend instead of AppCompatActivity directly.
 */
package com.obtatia.activity;

import androidx.appcompat.app.AppCompatActivity;

public class AbstractActivity extends AppCompatActivity {

}
