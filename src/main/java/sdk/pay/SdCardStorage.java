/*
 * Stores one password string in two files on external storage, a primary file and a backup, so a
 * copy survives if one file is lost. initStorage must run first to set the static paths and create
 * the files, and readPassword and savePassword both rely on those paths. readPassword returns the
 * primary file's content, falls back to the backup when the primary is empty, and writes what it
 * found back to both files.
 */
package sdk.pay;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import main.org.cocos2dx.lua.GameBase;

public class SdCardStorage {
    /**
     * Both permissions are requested together whenever write permission is missing.
     */
    private static String[] storagePermissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Null until initStorage; savePassword returns early while it is null.
     */
    private static String storageDir = null;
    private static String passwordFile = null;
    private static String backupFile = null;

    /**
     * Returns "" when storage is not mounted, either file cannot be created, both files are empty,
     * or any error occurs (including being called before initStorage), so callers cannot tell a
     * missing password from a failure.
     */
    public static String readPassword(){
        if(!checkStoragePermission()){
            return "";
        }

        try {
            File dir = new File(storageDir);
            if (!dir.exists())
                dir.mkdir();

            File file = new File(passwordFile);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }
            }

            File backup = new File(backupFile);
            if (!backup.exists()) {
                try {
                    backup.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }
            }

            //读取原文件
            FileInputStream inputStream = new FileInputStream(file);
            // Reads in 1024-byte chunks until read returns -1, so a file of any length is read
            // whole.
            byte[] inputByte = new byte[1024];
            int len = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((len = inputStream.read(inputByte)) != -1) {
                bos.write(inputByte, 0, len);
            }

            inputStream.close();
            bos.close();
            byte[] ioBuf = bos.toByteArray();
            // Decoded with the platform default charset, the same one getBytes() uses in
            // savePassword.
            String passwordStore = new String(ioBuf);
            // Empty primary: if the backup holds "abc", "abc" is written to both files and
            // returned; if the backup is empty too, "" is returned and nothing is written.
            if(passwordStore.isEmpty()){
                inputStream = new FileInputStream(backup);
                inputByte = new byte[1024];
                len = 0;
                bos = new ByteArrayOutputStream();
                while ((len = inputStream.read(inputByte)) != -1) {
                    bos.write(inputByte, 0, len);
                }

                inputStream.close();
                bos.close();
                ioBuf = bos.toByteArray();
                String backupPassword = new String(ioBuf);
                if(!backupPassword.isEmpty()){
                    savePassword(backupPassword);
                    return new String(ioBuf);
                }
                return "";
            } else {
                // A non-empty primary is written back to both files, which brings the backup into
                // line with the primary.
                savePassword(passwordStore);
                return new String(ioBuf);
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns "" when storage is not mounted, so paths built from it start at the given directory
     * names alone.
     */
    public static String getSdCardPath(){
        String sdpath = "";
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            sdpath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return sdpath;
    }

    public static String generateUuid(){
        return UUID.randomUUID().toString();
    }

    /**
     * The directory and file names are joined by plain string concatenation, so they need their
     * own separators: root /sdcard, passDir "/a/" and passFileName "p" give /sdcard/a/p. Only the
     * password directory is created; if the backup's directory is missing, creating that file
     * fails and is only logged. The permission check here only triggers the request, and setup
     * continues either way.
     */
    public static void initStorage(String passDir, String backDir, String passFileName, String bakFileName){
        checkStoragePermission();
        storageDir = getSdCardPath() + passDir;
        passwordFile = storageDir + passFileName;
        backupFile = getSdCardPath() + backDir + bakFileName;

        File dir = new File(storageDir);
        if (!dir.exists()) {
            boolean created = dir.mkdirs();
            Log.i("sdpath", created + " dir.mkdirs()");
        }
        File file = new File(passwordFile);
        if(!file.exists()){
            try {
                file.createNewFile();
            }
            catch(IOException e){
                e.printStackTrace();
            }
        }

        file = new File(backupFile);
        if(!file.exists()){
            try {
                file.createNewFile();
            }
            catch(IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The permission request is asynchronous and its answer is not awaited; the return value shows
     * only whether external storage is mounted, not whether permission was granted.
     */
    public static boolean checkStoragePermission(){
        try{
            int permission = ContextCompat.checkSelfPermission(GameBase.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        GameBase.currentActivity,
                        storagePermissions,
                        1
                );
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Overwrites both files with the same bytes; if writing one file fails, that is logged and the
     * other file is still written.
     */
    public static void savePassword(String password){
        if(!checkStoragePermission()){
            return;
        }

        if(storageDir == null){
            return;
        }
        try {
            File dir = new File(storageDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
                File file = new File(passwordFile);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // try-with-resources closes each stream even when write throws.
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    outputStream.write(password.getBytes());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                file = new File(backupFile);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    outputStream.write(password.getBytes());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.i("savePasswordToSdCard", "i am error");
        }
    }
}
