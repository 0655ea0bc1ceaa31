package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;

/**
 * Runtime permission calls on the platform's own methods.
 */
public final class PermissionCompat {
  private PermissionCompat() {}

  public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
    activity.requestPermissions(permissions, requestCode);
  }

  public static int checkSelfPermission(Context context, String permission) {
    return context.checkSelfPermission(permission);
  }
}
