/*
 * Wraps the app's private SharedPreferences file, named after the package, with typed reads and
 * writes keyed by the names of the Key enum constants, plus a few raw string keys. Every write
 * goes through commit, so it is written synchronously before the setter returns. Defaults for
 * absent values mostly come from DefaultValue, and ECR printer state is delegated to
 * PrinterSettings rather than stored here. Receipt counters are read and then written back
 * incremented in two separate steps.
 */
package ru.drarelor.merchant.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ru.drarelor.lib.print.config.PrinterSettings;
import ru.drarelor.merchant.AppMode;
import ru.drarelor.merchant.DefaultValue;
import ru.drarelor.merchant.business.domain.FiscalizationType;
import ru.drarelor.merchant.business.domain.settings.SettingType;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.bg.ofd.OFDStatus;

public class Settings {

    /**
     * Raw key for the DPP250 address, kept outside the Key enum.
     */
    private static final String DPP250_ADDRESS = "dpp250Address";

    private Context context;
    private SharedPreferences preferences;

    private Settings(){}

    public Settings(Context context) {
        this.context = context;
        // One file per package, readable only by this app.
        this.preferences = this.context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public void clear() {
        // Removes every key in this file, including the counters and the DPP250 address.
        this.preferences.edit().clear().commit();
    }

    public String getAppMode() {
        return getString(Key.appMode);
    }

    public void setAppMode(AppMode mode) {
        Logger.log("setAppMode " + mode.toString());
        setUp(Key.appMode, mode.toString());
    }

    public int getRequestedOrientation() {
        return this.preferences.getInt(Key.screenOrientation.toString(), DefaultValue.getScreenOrientation());
    }

    public void setScreenOrientation(int screenOrientation) {
        setUp(Key.screenOrientation, screenOrientation);
    }

    /**
     * True only for a non-null version equal to the stored readerVersion; an unset stored value
     * never matches.
     */
    public boolean isTestedMagPay(String currentVersion){
        if (currentVersion != null){
            return currentVersion.equals(getString(Key.readerVersion));
        } else {
            return false;
        }
    }

    public void setTestedMagPay(String currentVersion){
        // Passing null removes the stored version, since SharedPreferences treats a null string as
        // a removal.
        preferences.edit().putString(Key.readerVersion.toString(), currentVersion).commit();
    }

    public String getDeviceId() {
        return getString(Key.Id);
    }

    public String getMerchantId() {
        return getString(Key.MerchantId);
    }

    public String getCompany() {
        return getString(Key.Company);
    }

    public String getCompanyAddress() {
        return getString(Key.CompanyAddress);
    }

    public String getPhone() {
        return getString(Key.Phone);
    }

    public String getINN() {
        return getString(Key.INN);
    }

    public String getTypeFace() {
        return getString(Key.TypeFace);
    }

    public String getEncryptHash() {
        return getString(Key.Hash);
    }

    public OFDStatus getOFDRegStatus(){
        // When no status is stored, the DefaultValue status is converted instead.
        return OFDStatus.fromInt(getInt(Key.OfdRegStatus, DefaultValue.getOFDRegStatus(context)));
    }

    public String getOfdKkmId(){
        String retVal;
        // Zero or negative ids, including the unset default 0, give null; a stored 42 gives "42".
        int kkmId = getInt(Key.OfdKkmId, 0);
        if (kkmId > 0) {
            retVal = String.valueOf(getInt(Key.OfdKkmId, 0));
        } else {
            retVal = null;
        }
        return retVal;
    }

    public int getReaderType() {
        return this.preferences.getInt(Key.readerType.toString(), DefaultValue.getReaderType(context));
    }

    public void setReaderType(int type) {
        setUp(Key.readerType, type);
    }

    public boolean isCashAvailable() {
        // Cash needs both the DefaultValue availability check and the user's cash_payment
        // preference, which defaults to DefaultValue.isCashPayment.
        return DefaultValue.isCashAvailable(context)
                && this.preferences.getBoolean(Key.cash_payment.toString(), DefaultValue.isCashPayment());
    }

    public boolean isLockScreen(){
        return preferences.getBoolean(Key.lock_screen.toString(), DefaultValue.isLockScreen());
    }

    public int getTransactionNumberInt() {
        return this.preferences.getInt(Key.transactionNumber.toString(), 1);
    }

    //Receipts
    public int getReceiptNumber() {
        // Defaults to 1 when unset, so the first incReceiptNumber call stores and returns 2.
        return this.preferences.getInt(Key.receiptNumber.toString(), 1);
    }

    /**
     * Stores current + 1 and returns it, so each call gives the next number.
     */
    public int incReceiptNumber() {
        setUp(Key.receiptNumber, getReceiptNumber() + 1);
        return preferences.getInt(Key.receiptNumber.toString(), getReceiptNumber() + 1);
    }

    //Emergency Receipts
    public int getEmergencyReceiptNumber() {
        return preferences.getInt(Key.emergencyReceiptNumber.toString(), 0);
    }

    public int incEmergencyReceiptNumber() {
        // Starts from 0, so on an empty store the first call stores and returns 1.
        setUp(Key.emergencyReceiptNumber, getEmergencyReceiptNumber() + 1);
        return preferences.getInt(Key.emergencyReceiptNumber.toString(), getEmergencyReceiptNumber() + 1);
    }

    public int uniqEmergencyReceiptNumber() {
        // Seconds since the epoch with bit 31 cleared, so the int is never negative; calls within
        // the same second return the same number.
        long unixtime = System.currentTimeMillis() / 1000L;
        return (int)(unixtime & 0x7fffFFFF);
    }

    public Integer getValueAddedTaxRate() {
        return this.preferences.getInt(Key.valueAddedTaxRate.toString(), DefaultValue.getValueAddedTaxRate(context));
    }

    public boolean isSetupPin() {
        return this.preferences.getBoolean(Key.CheckPin.toString(), false);
    }

    public boolean isDelayedSignatureEnabled() {
        // An absent key reads as false.
        return getBool(Key.DelayedSignatureEnabled);
    }

    public boolean isFprintConfigured() {
        return PrinterSettings.isEcrConfigured(context);
    }

    public void forgotFprint() {
        PrinterSettings.forgotEcrConfiguration(context);
    }

    public FiscalizationType getFiscalizationType() {
        String typeName = PrinterSettings.getModel(context);
        // The printer model name from PrinterSettings is turned into a FiscalizationType.
        return FiscalizationType.fromString(typeName);
    }

    public String getPrinterManagerClass() {
        return PrinterSettings.getClassName(context);
    }

    public boolean isDpp250Configured() {
        String address = getDpp250();
        // An empty address counts as not configured, which is what forgotDpp250 writes.
        return (address != null && address.length() > 0);
    }

    public void forgotDpp250() {
        preferences.edit().putString(DPP250_ADDRESS, "").commit();
    }

    public void saveDpp250(String address) {
        preferences.edit().putString(DPP250_ADDRESS, address).commit();
    }

    public String getDpp250() {
        return preferences.getString(DPP250_ADDRESS, null);
    }

    public void setUp(Key key, boolean val) {
        this.preferences.edit().putBoolean(key.toString(), val).commit();
    }

    public void setUp(Key key, int val) {
        this.preferences.edit().putInt(key.toString(), val).commit();
    }

    /**
     * The Long is unboxed, so a null value throws NullPointerException.
     */
    public void setUp(Key key, Long val) {
        this.preferences.edit().putLong(key.toString(), val).commit();
    }

    public void setUp(Key key, String val) {
        this.preferences.edit().putString(key.toString(), val).commit();
    }

    public void setUp(String key, boolean val) {this.preferences.edit().putBoolean(key, val).commit();}

    public int getInt(Key key, Integer defVal) {
        // defVal is unboxed as well; a null default throws NullPointerException.
        return this.preferences.getInt(key.toString(), defVal);
    }

    public int getInt(Key key) {
        return getInt(key, 0);
    }

    public String getString(Key key) {
        return this.preferences.getString(key.toString(), null);
    }
    public boolean getBool(SettingType s) {
        // The key name and the default both come from the SettingType itself.
        return this.preferences.getBoolean(s.getType(), s.getDefaultValue());
    }
    public Boolean getBool(Key key) {
        return this.preferences.getBoolean(key.toString(), false);
    }


    /**
     * Each constant's name is the stored key, so renaming a constant loses values already saved
     * under the old name; order does not matter because ordinals are not used.
     */
    public static enum Key {
        Id,
        CheckPin,
        Company,
        CompanyAddress,
        INN,
        Phone,
        MerchantId,
        Hash,
        tId,
        mId,
        time,
        IsLoadConfig,
        readerVersion,
        readerType,
        cash_payment,
        TypeFace,
        transactionNumber,
        use_cash_register,
        receiptNumber,
        valueAddedTaxRate,
        screenOrientation,
        lock_screen,
        emergencyReceiptNumber,
        OfdRegStatus,
        OfdKkmId,
        DelayedSignatureEnabled,
        appMode,
    }
}
