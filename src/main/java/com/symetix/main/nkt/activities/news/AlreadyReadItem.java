/*
 * Keeps a list of read news titles in a JSON file in the app's external files directory, shaped as
 * {"read":[{"title":...}, ...]}. addNews, getNews and delNews each first make sure the file
 * exists. If it is missing, createFile writes an empty "read" array. They then read the whole
 * file, change the array and write the whole object back, with no caching between calls. Failures
 * are printed and swallowed, so callers never see an exception.
 */
package com.symetix.main.nkt.activities.news;

import android.content.Context;

import com.symetix.nkt.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlreadyReadItem
{
    Context context;

    public AlreadyReadItem(Context context)
    {
        this.context = context;
    }

    private void createFileIfMissing()
    {
        // Builds the same path that writeJSON and readJSON use, so the existence check matches the
        // file they touch.
        File file = new File(context.getExternalFilesDir(null) + "/" + context.getResources().getString(R.string.already_read_filename));

        if (!file.exists())
        {
            createFile();
        }
    }

    public void addNews(String title)
    {
        try
        {
            createFileIfMissing();

            // readJSON returns null if it cannot read or parse the file; the next line then
            // throws, the catch below takes it, and the file stays as it was.
            JSONObject mainObj = readJSON(context.getResources().getString(R.string.already_read_filename));

            JSONArray alreadyRead = mainObj.getJSONArray("read");

            JSONObject listElem = new JSONObject();
            listElem.put("title", title);

            alreadyRead.put(listElem);
            mainObj.put("read", alreadyRead);

            writeJSON(mainObj, context.getResources().getString(R.string.already_read_filename));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public JSONArray getNews()
    {
        createFileIfMissing();
        // Starts as an empty array so that a failed read still gives the caller a usable list
        // rather than null.
        JSONArray alreadyRead = new JSONArray();
        try
        {
            alreadyRead = readJSON(context.getResources().getString(R.string.already_read_filename)).getJSONArray("read");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return alreadyRead;
    }

    public void delNews(int index)
    {
        try
        {
            createFileIfMissing();

            JSONObject mainObj = readJSON(context.getResources().getString(R.string.already_read_filename));

            JSONArray alreadyRead = mainObj.getJSONArray("read");
            JSONArray newList = new JSONArray();

            // Rebuilds the list without the entry at index. For three entries and index 1, entries
            // 0 and 2 are kept. A negative or too large index keeps every entry.
            for (int i=0; i<alreadyRead.length(); i++)
            {
                if(i != index)
                    newList.put(alreadyRead.get(i));
            }
            mainObj.putOpt("read", newList);
            writeJSON(mainObj, context.getResources().getString(R.string.already_read_filename));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void createFile()
    {
        try
        {
            JSONObject mainObj = new JSONObject();
            JSONArray alreadyRead = new JSONArray();
            mainObj.put("read", alreadyRead);
            writeJSON(mainObj, context.getResources().getString(R.string.already_read_filename));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void writeJSON(JSONObject obj, String fName)
    {
        try
        {
            String s =  context.getExternalFilesDir(null) + "/" + fName;
            // FileWriter truncates any existing file, so each write replaces the whole content
            // with the serialized object.
            FileWriter file = new FileWriter(s);
            try
            {
                file.write(obj.toString());
                file.flush();
            }
            finally
            {
                file.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public JSONObject readJSON(String fName)
    {
        try
        {
            String s =  context.getExternalFilesDir(null) + "/" + fName;
            File file = new File(s);
            FileInputStream stream = new FileInputStream(file);
            String jString;
            try
            {
                FileChannel fc = stream.getChannel();
                // Maps the whole file read-only and decodes it with the platform default charset,
                // the same charset FileWriter uses when writing.
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                jString = Charset.defaultCharset().decode(bb).toString();
            }
            finally
            {
                stream.close();
            }
            // Parses after the stream is closed; a parse error falls through to the catch and the
            // method returns null.
            return new JSONObject(jString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
