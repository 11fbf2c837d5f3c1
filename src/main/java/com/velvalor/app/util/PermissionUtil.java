/*
 * Asks Android for runtime permissions that are not yet granted and later checks the recorded ones
 * again. ifNoPermissionRequest records every name in requestKey, and both allPermissionGranted
 * methods re-check those recorded names against the system. On a fresh instance the one-argument
 * check returns true because the map is empty.
 */
package com.velvalor.app.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PermissionUtil {

    /**
     * A name passed again keeps only its newest counter value, so keySet holds each permission
     * once.
     */
    HashMap<String, Integer> requestKey = new HashMap<>();
    int requestCounter = 100;

    private boolean checkMyPermission(Activity activity, String myPermission){

        if(ContextCompat.checkSelfPermission(activity,myPermission) ==
                PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    private void requestPermission(Activity activity, String[] myPermission){

        // The request code is requestCounter after the loop, past every stored value: a first call
        // with three names stores 100, 101 and 102 and requests with 103.
        ActivityCompat.requestPermissions(activity, myPermission, requestCounter);

    }

    public void ifNoPermissionRequest(Activity activity, String[] myPermissions){

        ArrayList<String> arrayList = new ArrayList<>();

        for(int i=0; i<myPermissions.length; i++){

            requestKey.put(myPermissions[i], requestCounter++);

            if(checkMyPermission(activity, myPermissions[i]))
                continue;

            arrayList.add(myPermissions[i]);

        }

        // Only ungranted names are requested; when all are granted no system request is made.
        if(!arrayList.isEmpty()){
            String[] temp_array = arrayList.toArray(new String[0]);
            requestPermission(activity, temp_array);
        }


    }

    public boolean allPermissionGranted(Activity activity){

        Set<String> setPermission = requestKey.keySet();

        for(String permission : setPermission){

            if(!checkMyPermission(activity, permission))
                return false;
        }

        return true;

    }

    public boolean allPermissionGranted(Activity activity, int permission_count){

        // Returns false when fewer distinct names were recorded than permission_count, for example
        // 2 recorded against a count of 3.
        if(requestKey.size() < permission_count)
            return false;

        Set<String> setPermission = requestKey.keySet();

        for(String permission : setPermission){

            if(!checkMyPermission(activity, permission))
                return false;
        }

        return true;

    }


}
