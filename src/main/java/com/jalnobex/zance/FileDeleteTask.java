package com.jalnobex.zance;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports on the main thread whether
 * all of them are gone.
 */
public class FileDeleteTask
    extends AsyncTask<String,Void,Boolean>
{

    public interface FileDeleteCallback
    {
        void onFinished (boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask (FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground (String... paths)
    {
        boolean retval = true;

        for (String path : paths) {
            if ( (path == null) || (path.length() == 0) ) {
                retval = false;
            } else {
                File file = new File(path);
                // A file that is already gone counts as deleted.
                if ( (!file.delete()) && (file.exists()) ) {
                    retval = false;
                }
            }
        }

        return( Boolean.valueOf(retval) );

    }

    @Override
    protected void onPostExecute (Boolean success)
    {
        if (callback != null) {
            callback.onFinished(success.booleanValue());
        }
    }

}
