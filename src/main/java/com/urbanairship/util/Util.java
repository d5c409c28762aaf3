package com.urbanairship.util;

import android.content.ContentResolver;
import android.provider.Settings;

import com.urbanairship.Logger;

import java.io.Closeable;
import java.net.Socket;
import java.util.Date;
import java.util.Random;

public class Util {
    /**
     * One shared generator, seeded with the current time in milliseconds.
     */
    public final static Random rand = new Random(new Date().getTime());
    
    
    /**
     * Determines if an android device is an emulator or not based on the android ID.
     * @param cr The content resolver used to read the android ID.
     * @return A boolean for whether the device is an emulator or not.
     */
    public static boolean isAndroidEmulator(ContentResolver cr) {
        // Emulator sets a null android ID.
        return Settings.Secure.getString(cr,
            Settings.Secure.ANDROID_ID) == null;
    }
    
    /**
     * Joins an array of strings into a single string.  A separator will be inserted between each
     * string.
     * @param array The array of strings.
     * @param separator The separator to insert between values.
     * @return A String containing the array of values separated by the specified character,
     * or null if the array is null.
     */
    public static String join(Object[] array, String separator) {
        String result = null;
        
        // A null array yields null, and an empty array yields "".
        if (array != null) {
            int length = array.length;
            int capacity = 0;
            
            if (length != 0) {
                // Initial capacity is the first element's length plus one for the separator, times
                // the count. For ["ab","c","d"] that is (2+1)*3 = 9. A null first element counts
                // as 16.
                int size = array[0] == null ? 16 : array[0].toString().length();
                size++;
                capacity = length * size;
            }
            
            StringBuffer strbuff = new StringBuffer(capacity);            
            for (int i = 0; i < length; i++) {
                if (i > 0)
                    strbuff.append(separator);
                // Null elements add nothing but keep their separators, so [a, null, b] with ","
                // gives "a,,b".
                if (array[i] != null)
                    strbuff.append(array[i]);
            }
            result = strbuff.toString();
        }
        
        return result;
    }
    
    /**
     * Closes each of the given closeables, logging any error.
     * @param closeable The closeables to be closed.
     */
    public static void close(Closeable... closeable) {        
        for (Closeable c : closeable) {
            // Every closeable is tried even if an earlier one fails. Errors, including a null
            // element, are logged and never rethrown.
            try {
                c.close();
            } catch (Exception e) {
                Logger.error("Error closing closeable.", e);
            }
        }
    }
    
    /**
     * Closes a socket, if the socket is not null, connected and not already closed.
     * @param socket The socket to be closed.
     */
     public static void close(Socket socket) {
         try {
             if (socket == null) {
                 return;
             }

             // Only a connected, still-open socket is closed. Any failure is logged as a warning.
             if (socket.isConnected()  && !socket.isClosed()) {
                 socket.close();
             }            
         } catch (Exception e) {
             Logger.warn("Error closing socket.", e);
         }
    }
    

    /**
     * Returns s only when main is exactly 1, so 0 and negative counts take p.
     */
    public static int pluralize(final int main, final int s, final int p) {
        return main == 1 ? s : p;
    }
}
