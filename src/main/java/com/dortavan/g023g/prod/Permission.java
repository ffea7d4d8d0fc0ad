package com.dortavan.g023g.prod;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Permission {

    // 퍼미션 관련 데이터
    public final static int PERMISSIONS_REQUEST = 0x0001;
    /**
     * All five are checked and requested together. One missing permission counts as not granted.
     */
    public final static String[] PERMISSIONS = {
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_SMS,
            android.Manifest.permission.RECEIVE_SMS
    };

    // 퍼미션이 있는지 체크하고 있으면 true, 없으면 false 반환
    public static boolean hasGranted(Activity activity) {
        // Stops at the first denied permission.
        for (String permission : PERMISSIONS) if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) return false;
        return true;
    }

    // 모든 권한에 대해 권한 설명을 보여줄 필요가 없는 경우(다시 묻지 않음 선택 등) true 반환
    public static boolean isDonAskAgain(Activity activity) {
        boolean isDonAskAgain = true;
        // Stays true only when no permission needs a rationale. The platform also returns false
        // before the first request.
        for (String permission : PERMISSIONS) isDonAskAgain &= !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        return isDonAskAgain;
    }

    // 권한 획득 Dialog 요청
    public static void getPermission(Activity activity) {
        // The result arrives in the activity's onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, PERMISSIONS, PERMISSIONS_REQUEST);
    }
}
