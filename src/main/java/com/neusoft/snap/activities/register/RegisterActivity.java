package com.neusoft.snap.activities.register;

import com.neusoft.snap.pingan.activity.RegisterPinganActivity;

/**
 * The registration screen that the login layout's register(View) opens; it is the same
 * registration as RegisterPinganActivity.
 */
public class RegisterActivity extends RegisterPinganActivity {
}
