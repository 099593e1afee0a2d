package com.miberen.mapapp;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base class for map activities.
 */
public abstract class BaseMapActivity extends AppCompatActivity {
}
