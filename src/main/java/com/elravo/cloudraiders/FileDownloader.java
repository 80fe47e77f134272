/*
 * Downloads one URL into an app-private file or into memory, on a background thread that the
 * constructor starts. A filename beginning with output_buffer selects memory; those bytes go to
 * BuildingDownloader.ByteArrayLoaded with the tag unless the tag is status_bar or daily_check. The
 * output begins with a value written by AutoUpgrade.WriteInt, followed by the response body copied
 * in DOWNLOAD_BUFFER_SIZE reads.
 */
package com.elravo.cloudraiders;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader implements Runnable {
    public static int DOWNLOAD_BUFFER_SIZE = 4096;
    protected String      urlToDownload;
    protected String      filenameToSave;
    protected boolean     failToDaily = false;
    protected Object      tag;
    protected boolean    outputAsBuffer;

    public FileDownloader(String urlToDownload, String filenameToSave, Object tag) {
        this.urlToDownload = urlToDownload;
        this.filenameToSave = filenameToSave;
        this.tag = tag;

        IntLog.d("MC_dev", "Downloading url: "+urlToDownload);

        this.outputAsBuffer = filenameToSave.startsWith("output_buffer");

        // tag must be non-null, since equals is called on it; filenameToSave likewise for
        // startsWith.
        if (tag.equals("daily_check")) {
            this.failToDaily = true;
        }

        // The thread starts at the end of the constructor, after every field it reads is set.
        new Thread(this).start();
    }

    public void run() {
        OutputStream output = null;
        InputStream input = null;
        boolean success = false;
        boolean deleteFile = false;
        try {
            URL url = new URL(this.urlToDownload);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // expect a 2xx response, so an error page isn't saved
            // instead of the file
            if (connection.getResponseCode() / 100 != 2) {
                IntLog.d("MC_dev", "Queit: Server response code != 200");
                return;
            }

            // download the file
            try {
                // Any earlier file of that name is removed first, so the new download does not mix
                // with an old copy.
                SDLActivity.mSingleton.deleteFile(this.filenameToSave);
            } catch (Exception e) {}

            if (this.outputAsBuffer)
                output = new ByteArrayOutputStream();
            else
                output = SDLActivity.mSingleton.openFileOutput(this.filenameToSave, Context.MODE_PRIVATE);
            {
                // This value is written before the body, so readers of the file or buffer meet it
                // ahead of the downloaded bytes.
                AutoUpgrade.WriteInt(output, 999);
            }
            input = connection.getInputStream();

            byte data[] = new byte[DOWNLOAD_BUFFER_SIZE];
            int count;
            while ((count = input.read(data, 0, DOWNLOAD_BUFFER_SIZE)) != -1) {
                output.write(data, 0, count);
            }

            {
                {
                    IntLog.d("MC_dev", "Downloaded and saved file: " + this.filenameToSave);
                }
                success = true;
            }
        }
        catch (Exception e) {
            // Any exception, including one mid-copy, marks the file for deletion so no partial
            // file stays behind; a buffer is simply not handed on, because success stays false.
            deleteFile = true;
        }
        finally
        {
            try {
                if (input != null)
                    input.close();
            } catch (Exception e) {}
            try {
                // A file stream is closed here; the buffer stays referenced so its bytes can be
                // read after the finally block.
                if (output != null && !this.outputAsBuffer)
                {
                    output.close();
                    output = null;
                }
            } catch (Exception e) {}
            if (deleteFile && !this.outputAsBuffer)
            {
                try {
                    SDLActivity.mSingleton.deleteFile(this.filenameToSave);
                } catch (Exception e) {}
            }
        }
        if (output != null && this.outputAsBuffer && success) {
            ByteArrayOutputStream bout = (ByteArrayOutputStream)output;
            byte[] dataLoaded = bout.toByteArray();
            // tag.toString is compared, so any tag whose text is status_bar or daily_check keeps
            // its bytes out of BuildingDownloader.
            if (!this.tag.toString().equals("status_bar") && !this.tag.toString().equals("daily_check"))
                BuildingDownloader.ByteArrayLoaded(dataLoaded, this.tag);
        }
    }
}
