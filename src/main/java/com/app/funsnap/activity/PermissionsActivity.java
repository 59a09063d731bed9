/*
 * Checks runtime permissions for another screen. The caller starts it through the static
 * startActivityForResult with a list of permissions. onResume requests the missing ones once, and
 * onRequestPermissionsResult checks the list again. It then finishes with PERMISSIONS_GRANTED or
 * PERMISSIONS_DENIED.
 */
package com.app.funsnap.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.app.funsnap.R;
import com.app.funsnap.utils.PermissionsChecker;

/**
 * 权限获取页面：申请传入的权限，全部允许时返回0，拒绝时返回1
 */
public class PermissionsActivity extends AppCompatActivity {
    public static final int PERMISSIONS_GRANTED = 0; // 权限授权
    public static final int PERMISSIONS_DENIED = 1; // 权限拒绝

    private static final int PERMISSION_REQUEST_CODE = 0; // 系统权限管理页面的参数
    private static final String EXTRA_PERMISSIONS = "com.app.funsnap.permission.extra_permission"; // 权限参数

    private PermissionsChecker mChecker; // 权限检测器
    /**
     * Cleared before the request, so the onResume that follows the system dialog does not ask
     * again.
     */
    private boolean isRequireCheck; // 是否需要系统权限检测

    /**
     * 启动当前权限页面的公开接口
     */
    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        mChecker = new PermissionsChecker(this);
        isRequireCheck = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isRequireCheck) {
            String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
            // When none is missing, the screen returns granted without showing any dialog.
            if (mChecker.lacksPermissions(permissions)) {
                // 请求权限，结果在onRequestPermissionsResult中
                isRequireCheck = false;
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
            } else {
                allPermissionsGranted();
            }
        }
    }

    /**
     * 全部权限均已获取
     */
    private void allPermissionsGranted() {
        setResult(PERMISSIONS_GRANTED);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 以系统中的实际授权结果为准，用户拒绝任意一个权限都返回拒绝
        if (requestCode == PERMISSION_REQUEST_CODE && !mChecker.lacksPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS))) {
            allPermissionsGranted();
        } else {
            setResult(PERMISSIONS_DENIED);
            finish();
        }
    }
}
