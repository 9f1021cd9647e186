/*
 * Manages signature files kept under the app's files directory and starts the upload service while
 * any exist. saveFile writes a request's Sign bytes to a file whose name is the request text
 * encrypted with a key, and getRequest decrypts such a name back into a request object. getFiles
 * and getCountSign walk the directory to count what is still stored.
 */
package ru.drarelor.merchant.utils.bg.bgsign;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import ru.drarelor.merchant.business.Network;
import ru.drarelor.merchant.business.connector.JsonMapper;
import ru.drarelor.merchant.business.domain.RequestBase;
import ru.drarelor.merchant.business.domain.bill.SignRequest;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.Cryptography;
import ru.drarelor.merchant.utils.ServiceTools;

public class BgSignTools {

    public static void start(Context context) {
        if (Network.networkIsAvailable(context)
                && ServiceTools.isServiceAvailable(context, BgSignService.class)) {
            // Counts every file under the sign directory, so an empty or absent directory means
            // the service is not started.
            if (getCountSign(context) != 0) {

                if (!ServiceTools.isRunningService(BgSignService.class.getName(), context)) {
                    Logger.log("starting BgSignService");
                    context.startService(new Intent(context, BgSignService.class));
                } else {
                    Logger.log("BgSignService is already started");
                }
            }
        }
    }

    public static String getSignPath(Context context) {
        // For files directory /f and package a.b this gives /f/a.b.
        return context.getFilesDir().getAbsolutePath() + "/" + context.getPackageName();
    }

    public static boolean saveFile(Context context, SignRequest signRequest, String key) {
        boolean res = false;
        try {
            String path = getSignPath(context);
            File filePath = new File(path);

            boolean makeDir = true;
            if (!filePath.exists()) {
                // mkdir creates only the last level; the files directory above it must already
                // exist.
                makeDir = filePath.mkdir();
            }
            if (makeDir) {
                String fileName = path + "/" + generateFileName(key, signRequest.toString());
                Logger.log("FileName: " + fileName);

                File myFile = new File(fileName);
                // createNewFile returns false when the name is taken, so saving a request whose
                // encrypted name already exists writes nothing and returns false.
                if (myFile.createNewFile()) {
                    FileOutputStream fOut = new FileOutputStream(myFile);
                    BufferedOutputStream myOutWriter = new BufferedOutputStream(fOut);
                    // Only the signature bytes go into the file; the rest of the request lives in
                    // its encrypted name.
                    myOutWriter.write(signRequest.Sign, 0, signRequest.Sign.length);
                    myOutWriter.close();
                    fOut.close();
                    Logger.log("File saved on " + path);
                    res = true;
                } else {
                    Logger.log("Cannot create file " + fileName);
                }
            } else {
                Logger.log("Cannot create directory " + filePath);
            }
        } catch (Exception e) {
            // Any I/O or encryption exception is logged, and res stays false.
            Logger.log(e.getMessage());
        }
        return res;
    }

    public static ArrayList<File> getFiles(File filePath, String ext) {
        ArrayList<File> inFiles = new ArrayList<File>();
        // listFiles returns null for a path that is missing or not a directory, which yields an
        // empty list.
        File[] files = filePath.listFiles();
        if (files != null) {
            for (File file : files) {
                // Subdirectories are walked recursively, and the extension filter applies to file
                // names at every level; a null ext keeps every file.
                if (file.isDirectory()) {
                    inFiles.addAll(getFiles(file, ext));
                } else {
                    if (ext != null) {
                        if (file.getName().endsWith(ext)) {
                            inFiles.add(file);
                        }
                    } else {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    public static ArrayList<File> getFiles(Context context) {
        return getFiles(new File(getSignPath(context)), null);
    }

    public static int getCountSign(Context context) {
        return getFiles(context).size();
    }

    public static String generateFileName(String key, String json) {
        String res = null;
        try {
            // An encryption failure is logged and gives null.
            res = Cryptography.encrypt(key, json);
        } catch (Exception e) {
            Logger.log("Cannot generateFileName error: " + e.getMessage());
        }
        return res;
    }

    public static RequestBase getRequest(String key, String fileName, Class<? extends RequestBase> classObject) {
        RequestBase resObj = null;
        try {
            // Reverses generateFileName: the decrypted name is parsed as JSON into classObject
            // with the shared mapper. A decrypt failure or a failed instantiation gives null; a
            // failed JSON read after instantiation leaves the freshly created empty instance as
            // the result.
            String res = Cryptography.decrypt(key, fileName);
            try {
                resObj = classObject.newInstance();
                resObj = JsonMapper.getInstance().mapper.readValue(res, classObject);
            } catch (Exception exception) {
                Logger.log("Error read json object: " + exception.getMessage());
            }
        } catch (Exception e) {
            Logger.log("Error getRequest: " + e.getMessage());
        }
        return resObj;
    }
}
