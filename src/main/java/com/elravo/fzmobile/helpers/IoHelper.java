package com.elravo.fzmobile.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzUDID_manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Класс для работы с настройками, хранимыми в файловой системе телефона
 *
 */
public final class IoHelper
{
    private static final Logger logger = Logger.getLogger("IOHelper");
    /**
     * All plain properties and encoded objects share this one private preferences file.
     */
    private static String SHARED_PREFERENCES_NAME = "default";
    /**
     * Prefix keeps object entries apart from plain properties of the same name, so saveObject("x")
     * never overwrites property "x".
     */
    private static String OBJECT_PREFERENCES_PREFIX = "object_";

    /**
     * Записать в памяти значение property, с указанным name
     *
     * @param context         контекст приложения
     * @param name            ключ property
     * @param value           значение
     */
    public synchronized static void setProperty(Context context, String name, String value)
    {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously and blocks the caller until the write finishes.
        sp.edit().putString(name, value).commit();
    }

    /**
     * Writes through Signer keyed by the FzUDID; if the FzUDID is not ready yet, the write is
     * moved to a background thread that waits for it, so the caller never blocks.
     */
    public synchronized static void setSecureProperty(final Context context, final String name, final String value)
    {
        try {
            Signer signer = new Signer();
            String fzudid = FzUDID_manager.getFzUDID();
            signer.setStoredValue(fzudid, name, value, context);
        } catch (FzNotReadyException e) {
            new Thread(new Runnable() {
                public void run() {
                    Signer signer = new Signer();
                    // SystemHelper.getFzUDID waits for the identifier and may return null if it
                    // still cannot be obtained.
                    String fzudid = SystemHelper.getFzUDID();
                    signer.setStoredValue(fzudid, name, value, context);
                }
            }).start();
        }
    }

    /**
     * Получить из файловой системы значение property, с указанным name
     *
     * @param context         контекст приложения
     * @param name            ключ property
     * @return                значение property
     */
    public static String getProperty(Context context, String name, String def_value)
    {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String value = sp.getString(name, null);

        // A missing key falls back to the Signer store, and a value found there is migrated into
        // preferences.
        if (value == null)
        {
            // Значение не найдено в настройках: перенести его из хранилища Signer
            try {
                value = new Signer().getStoredValue(FzUDID_manager.getFzUDID(), name, null, context);

                if (value != null)
                {
                    setProperty(context, name, value);
                    // The Signer copy is overwritten with null after migration, so the next read
                    // is served from preferences.
                    setSecureProperty(context, name, null);

                    return value;
                }
            } catch (FzNotReadyException e) {
                // If the FzUDID is not ready, the Signer store cannot be read, so the default is
                // returned without blocking.
                value = def_value;
                return value;
            }

            value = def_value;
        }

        return value;
    }

    /**
     * Reverse of getProperty: the Signer store is primary, and a value found only in preferences
     * is moved into it. This blocks until the FzUDID is available.
     */
    public static String getSecureProperty(Context context, String name, String def_value)
    {
        String value = new Signer().getStoredValue(SystemHelper.getFzUDID(), name, null, context);

        if (value == null)
        {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            value = sp.getString(name, null);

            if (value != null)
            {
                setSecureProperty(context, name, value);
                // Writes null instead of removing the key; the null argument is passed straight to
                // putString.
                setProperty(context, name, null);
            }
            else
                value = def_value;
        }

        return value;
    }

    /**
     * Удалить ключ и значение property в файловой системе,
     * если ключа property с указанным ключом не существует в файловой системе, ничего не
     * произойдет.
     *
     * @param context         контекст приложения
     * @param name            ключ property для удаления
     */
    public synchronized static void removeProperty(Context context, String name)
    {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        sp.edit().remove(name).commit();
    }

    /**
     * Сохранить объект указанного класса в памяти телефона. При повторном сохранении объекта
     * осуществляется перезапись объекта.
     * @param context   контекст приложения
     * @param name      имя объекта
     * @param object    объект на сохранение
     */
    public static void saveObject(Context context, String name, Serializable object)
    {
        try {
            // Сериализовать объект и закодировать каждый байт двумя символами от 'a' до 'p'
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bos);
            os.writeObject(object);
            os.close();

            byte[] bytes = bos.toByteArray();

            // Create a StringBuffer for storing the output
            StringBuffer strBuf = new StringBuffer();

            // Each byte becomes two letters, high nibble first; byte 0x3C becomes "dm" (3+'a',
            // 12+'a'), so the string is twice the byte count.
            for (int i = 0; i < bytes.length; i++)
            {
                // The mask after the shift drops the sign bits of negative bytes, keeping every
                // letter in 'a'..'p'.
                strBuf.append((char)(((bytes[i] >> 4) & 0xf) + 'a'));
                strBuf.append((char)((bytes[i] & 0xf) + 'a'));
            }

            IoHelper.setProperty(context, OBJECT_PREFERENCES_PREFIX + name, strBuf.toString());
        } catch (IOException e) {
            // On a serialization failure the error is only logged, and any earlier stored value
            // stays unchanged.
            logger.log(Level.SEVERE, "Unable to save object", e);
        }
    }

    /**
     * Загрузить ранее сохраненный объект указанного класса с памяти телефона.
     * @param context   контекст приложения
     * @param name      имя объекта
     * @param <T>       класс сохраняемого объекта
     * @return          объект с указанным именем
     * @throws FileNotFoundException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static <T extends Serializable> T loadObject(Context context, String name) throws FileNotFoundException,
            IOException, ClassNotFoundException
    {
        String value = IoHelper.getProperty(context, OBJECT_PREFERENCES_PREFIX + name, null);

        // A missing or empty value is reported as FileNotFoundException, so callers can tell
        // "never saved" apart from a corrupt entry.
        if(value == null || value.equals("")) {
            throw new FileNotFoundException("Object " + name + " not found");
        }

        try {

            // Assumes an even length as written by saveObject; an odd length makes charAt(i + 1)
            // throw StringIndexOutOfBoundsException, which is a runtime exception and not one of
            // the declared ones.
            byte[] bytes = new byte[value.length() / 2];

            for (int i = 0; i < value.length(); i += 2)
            {
                char c = value.charAt(i);
                bytes[i / 2] = (byte) ((c - 'a') << 4);
                c = value.charAt(i + 1);
                // Adds the low nibble to the high nibble already stored; byte arithmetic wraps, so
                // values 0x80 and above come back as the original negative bytes.
                bytes[i / 2] += (c - 'a');
            }

            InputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream is = new ObjectInputStream(bis);
            // The cast is unchecked, so a wrong T only fails later, at the caller's use site.
            @SuppressWarnings("unchecked")
            T object = (T) is.readObject();
            is.close();

            return object;

        } catch (IOException e) {
            logger.log(Level.SEVERE, "Unable to load object", e);
            throw e;
        } catch (ClassNotFoundException e) {
            logger.log(Level.SEVERE, "Unable to load object", e);
            throw e;
        }
    }

    /**
     * Удалить ранее сохраненный объект указанного класса с памяти телефона.
     * @param context   контекст приложения
     * @param name      имя объекта
     */
    public static void removeObject(Context context, String name)
    {
       removeProperty(context, OBJECT_PREFERENCES_PREFIX + name);
    }

}
