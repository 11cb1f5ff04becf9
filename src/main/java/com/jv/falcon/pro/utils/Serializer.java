/*
 * Persists a list of twitter4j Status objects to a private app file with Java serialization and
 * reads them back into a new list. saveTweets overwrites the file with each status in order, and
 * loadTweets reads objects until it meets a null or an exception. Both methods only log failures.
 * loadTweets returns whatever it read before a failure, or an empty list if the file is missing.
 */
package com.jv.falcon.pro.utils;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import twitter4j.Status;

public class Serializer {
    
    public static final String BACKUP_FILE = "backupFile.ser";
    
    public static void saveTweets(Context context, List<Status> tweets) {
        try {
            FileOutputStream fos = context.openFileOutput(BACKUP_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            // No end marker is written, so on load, reading past the last status throws
            // EOFException; that is logged, and the statuses already read are still returned.
            for(Status status : tweets)
                os.writeObject(status);  
            os.close();
        }
        catch(Exception e) {
            Log.e("Falcon", "Error writing objects", e);
        }
    }
    
    public static List<Status> loadTweets(Context context) {
        List<Status> destList = new ArrayList<Status>();
        try (FileInputStream fis = context.openFileInput(BACKUP_FILE)) {
        ObjectInputStream is = new ObjectInputStream(fis);
        boolean eof = false;
        while(!eof) {
            // A corrupt or non-Status object ends the loop through the catch, keeping the statuses
            // read before it.
            Status status = (Status)is.readObject();
            if(status == null) eof = true;
            else destList.add(status);
        }
        is.close();
        }
        catch(Exception e) {
            Log.e("Falcon", "Error loading objects", e);
        }
        return destList;
    }

}
