package com.elravo.fzmobile.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Класс помощник для получения сведений о системе
 */
public final class SystemHelper {

    /**
     * Получить код языка устройства.
     *
     * @return язык устройства
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Получить полную локаль устройства.
     *
     * @return полная локаль устройства
     */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Получить полную строку, содержащую производителя и модель устройства.
     *
     * @return полная строка, содержащая производителя и модель устройства
     */
    public static String getDeviceModel() {
        return MessageFormat.format("{0} {1}", Build.BRAND, Build.MODEL);
    }

    /**
     * Получить версию операционной системы устройства.
     *
     * @return версия операционной системы устройства
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Возвращает уникальный идентификатор устройства (FzUDID) или null.
     * Перед получением дожидается готовности данных в {@link FzUDID_manager}.
     *
     * @return уникальный идентификатор устройства (FzUDID) или null, если его
     * не удалось получить.
     */
    public static String getFzUDID() {
        // Дождаться получения FzUDID.
        FzUDID_manager.waitForData();

        String fzudid = null;
        try {
            fzudid = FzUDID_manager.getFzUDID();
        } catch (FzNotReadyException e) {
        }

        return fzudid;
    }

    /**
     * Возвращает наименование мобильного оператора, к которому подключено
     * устройство
     *
     * @param context контекст приложения
     * @return наименование мобильного оператора, к которому подключено
     * устройство
     */
    public static String getMobileOperatorName(Context context) {
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // May be an empty string when no network operator is registered.
        return tManager.getNetworkOperatorName();
    }

    /**
     * Возвращает Google Advertising Id.
     *
     * @param context контекст приложения
     * @return Advertising id или null
     */
    public static String getAdvertisingId(Context context) {
        Logger logger = Logger.getLogger("AdvertisingClient");
        try {
            // Play Services availability is checked first, so devices without it return null
            // instead of failing inside the client.
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (status == ConnectionResult.SUCCESS) {
                // This call performs blocking I/O and must not run on the main thread.
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (info != null) {
                    return info.getId();
                }
            }
        } catch (Exception | Error e) {
            logger.log(Level.WARNING, "Can't get advertising info");
        }

        return null;
    }

    /**
     * Возвращает ID устройства.
     *
     * @param context контекст приложения
     * @return Android ID
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Возвращает информацию о email пользователя, зарегистрированного на
     * устройстве.
     *
     * @param context контекст приложения
     * @return email или null, если те не был установлен или произошла ошибка
     * при получении.
     */
    public static String getEmail(Context context) {

        AccountManager accountManager = AccountManager.get(context);
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        // Google accounts are checked first; only if none has an address-shaped name are all other
        // accounts scanned.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }

        accounts = accountManager.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }

        return null;
    }

    /**
     * Возвращает разрядность процессора.
     *
     * @return разрядность процессора.
     */
    public static int getArch() {
        String arch = System.getProperty("os.arch");
        // Any other or unknown architecture string, including null, counts as 32-bit.
        return ("aarch64".equals(arch) || "x86_64".equals(arch) || "mips64".equals(arch)) ? 64 : 32;
    }

    /**
     * Заснуть на указанное число миллисекунд.
     *
     * @param msec число миллисекунд для сна.
     */
    public static void sleep(long msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
        }
    }
}
