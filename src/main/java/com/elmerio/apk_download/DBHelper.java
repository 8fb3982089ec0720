/*
 * Persists download progress for the app's expansion file as a single record that is overwritten
 * in place: upgrade writes version code, downloaded size and obb size, getFileInfo reads them
 * back, and a missing file is recreated with zeroed fields. A process-wide singleton keeps the
 * package name and record path in static fields set by onCreate, and DownloadService reads the
 * package name to build its download directory. CheckInfo decides whether a stored record may be
 * resumed for the current version code.
 */
package com.elmerio.apk_download;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps one fixed binary record (int version code, long downloaded size, long obb size: 20 bytes)
 * in a file under the external obb directory. onCreate must run before upgrade or getFileInfo,
 * since both build a File from dbFileStr.
 */
public class DBHelper {

    /**
     * Filled from the Context in onCreate; also read by DownloadService when its class loads.
     */
    private static String packageName;
    private static final String DB_PATH = "/Android/obb/";
    private static final String DB_NAME = "/download.db";
    /**
     * Full record path, e.g. <external storage>/Android/obb/<package>/download.db; the leading
     * slash of DB_NAME supplies the separator.
     */
    private static String dbFileStr;

    private static DBHelper instance;

    public static String getDbPath(){
        return dbFileStr;
    }

    public static String getPackageName(){
        return packageName;
    }

    public static DBHelper getInstance(){
        if(instance == null){
            instance = new DBHelper();
        }
        return instance;
    }

    public void onCreate(Context context){

        packageName = context.getPackageName();
        File sdCardDir = Environment.getExternalStorageDirectory();
        String sdDirPath = sdCardDir.toString();
        // The directory is only created when storage is mounted, but dbFileStr is set either way,
        // so later calls use the same path.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String cardPathString = sdDirPath + DB_PATH + packageName;
            File dirFile = new File(cardPathString);
            if(!dirFile.exists()){
                dirFile.mkdirs();
            }
        }
        dbFileStr = sdDirPath + DB_PATH + packageName + DB_NAME;
        File dbFile = new File(dbFileStr);
        // An existing record is kept so progress survives restarts; only a missing file is seeded
        // with zeros.
        if(!dbFile.exists()){
            createDbFile(dbFile);
        }
    }

    /**
     * Returns true when info reports zero progress (never written, as after seeding) or when its
     * stored version equals versionCode; any other stored version returns false.
     */
    public static boolean CheckInfo(FileInfo info, int versionCode, String obbName){

        if(info.getProgress()==0L){
            // 未初始化状态，返回true
            return true;
        }else if(info.getVersion()==versionCode){
            // 版本一致
            return true;
        }
        // 版本不一致
        return false;
    }

    /**
     * FileOutputStream without append truncates the file, so the record is rewritten from offset 0
     * in the order getFileInfo reads it; the instance lock keeps it from interleaving with
     * getFileInfo, and I/O errors are only logged.
     */
    public synchronized void upgrade(int versionCode, long downloadsize, long obbsize){
        File dbFile = new File(dbFileStr);
        DataOutputStream os = null;
        try {
            if(!dbFile.exists()){
                createDbFile(dbFile);
            }
            os = new DataOutputStream(new FileOutputStream(dbFile.getAbsolutePath()));
            os.writeInt(versionCode);
            os.writeLong(downloadsize);
            os.writeLong(obbsize);

        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns FileInfo(0,0,0) after recreating a missing file, the stored fields otherwise, and
     * null when opening or reading fails, e.g. a file shorter than 20 bytes raises EOFException.
     */
    public synchronized FileInfo getFileInfo(){
        File dbFile = new File(dbFileStr);
        DataInputStream is = null;
        try {
            dbFile.exists();
            if(!dbFile.exists()){
                createDbFile(dbFile);
                return  new FileInfo(0,0L,0L);
            }
            is = new DataInputStream(new FileInputStream(dbFile.getAbsolutePath()));
            FileInfo info =  new FileInfo(is.readInt(), is.readLong(), is.readLong());
            return info;
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private synchronized void createDbFile(File dbFile){
        DataOutputStream os = null;
        try {
            // If an existing file cannot be deleted, or a new one cannot be created, the method
            // returns without writing.
            if(dbFile.exists() && !dbFile.delete()){
                return;
            }
            if(!dbFile.createNewFile()){
                return;
            }
            os = new DataOutputStream(new FileOutputStream(dbFile.getAbsolutePath()));
            // Zeros in the same 4+8+8 byte layout, so getFileInfo can read the seeded file.
            os.writeInt(0);
            os.writeLong(0L);
            os.writeLong(0L);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
