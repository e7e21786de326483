/*
 * Turns a Retrofit TypedInput into text by reading its stream line by line. Both fromBody
 * overloads hand the stream to fromStream and return null if reading fails with an IOException.
 * toBody produces no output and returns null.
 */
package com.beldario.appid1028.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class StringConverter implements Converter
{
    static final String LOG_TAG = "StringConverter";

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        String text = null;
        try {
            text = fromStream(body.in());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    public  String fromBody(TypedInput body) throws ConversionException {
        String text = null;

        try
        {
            Log.d(LOG_TAG, "Point 10");
            text = fromStream(body.in());
        }
        catch (IOException e)
        {

        }

        return text;
    }


    /**
     * Each line is appended and followed by the system line separator, so the result always ends
     * with one. On a "\n" system, "a\r\nb" becomes "a\nb\n". The reader decodes bytes with the
     * platform default charset.
     */
    public static String fromStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                out.append(line);
                out.append(newLine);
            }
        } finally {
            in.close();
            reader.close();
        }
        return out.toString();
    }

    @Override
    public TypedOutput toBody(Object object) {
        return null;
    }
}
