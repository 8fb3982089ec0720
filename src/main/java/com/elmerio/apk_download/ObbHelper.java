/*
 * Holds process-wide settings for the OBB expansion file in a singleton that is created on first
 * use. onCreate reads the app's versionCode and builds the file name and path under the external
 * storage obb directory for the package. The download URL, the existence flag and the size are set
 * by other code. Until onCreate has run with storage mounted, getObbName and getObbPath return
 * null.
 */
package com.elmerio.apk_download;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class ObbHelper{
    private static ObbHelper instance;
    private String obbFileName;
    private String obbFilePath;
    private String requireURL;
    private int version;
    private boolean obbExist = true; //obb文件是否存在
    private long obbSize = -1;  //obb文件的大小

    private static final String EXP_PATH = "/Android/obb/";

    public void onCreate(Context context) {
        String packageName = context.getPackageName();
        try {
            // If the package lookup fails, version stays 0 and the file name below is built with
            // 0.
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            File dir = new File(sdCardDir.toString() + EXP_PATH + packageName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // For example, versionCode 12 and package a.b give the name main.12.a.b.obb.
            obbFileName = "main." + version + "." + packageName + ".obb";
            obbFilePath = dir + File.separator + obbFileName;
        }
    }


    public static ObbHelper getInstance(){
        // The first caller creates the instance, and every later call returns that same object for
        // the life of the process.
        if (instance == null){
            instance = new ObbHelper();
        }
        return instance;
    }

    public String getObbName(){
        return obbFileName;
    }

    public String getObbPath(){
        return obbFilePath;
    }

    public int getVersion() {
        return version;
    }

    public void setURL(String url){
        requireURL = url;
    }

    public String getURL(){
        return requireURL;
    }

    public void setObbExist(boolean obbExist) {
        this.obbExist = obbExist;
    }

    public boolean getObbExist() {
        return obbExist;
    }

    public long getObbSize() {
        return obbSize;
    }

    public void setObbSize(long obbSize) {
        this.obbSize = obbSize;
    }
}
