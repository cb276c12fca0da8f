package com.prirario.views.signUp;

import java.util.Date;

/**
 * Host of Activity_SignUp's birthday step: receives the chosen birth date.
 */
public interface OnBirthdaySavedListener {
    void onBirthdaySaved(Date date);
}
