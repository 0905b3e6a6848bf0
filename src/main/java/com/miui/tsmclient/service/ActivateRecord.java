package com.miui.tsmclient.service;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.miui.dalmedor.entity.CardConfigManager;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.SettingsHelper;

import java.lang.ref.WeakReference;

/**
 * One record per process, persisted in secure settings as "aid,cardType,time". Double-checked
 * locking on a volatile field means the first caller's context is the one kept.
 */
public class ActivateRecord {
  private static final String TAG = "InternalDaemonService";
  private static volatile ActivateRecord instance;
  
  private String aid;
  
  private long activateTime;
  
  private WeakReference<Context> contextRef;
  
  private String cardType;
  
  private ActivateRecord(@NonNull Context param2Context) {
    this.contextRef = new WeakReference<>(param2Context.getApplicationContext());
    String str = SettingsHelper.getSecureString(param2Context, "TSM_CARD_ACTIVATE_RECORD");
    if (TextUtils.isEmpty(str)) {
      LogUtil.info(TAG + " constructor record is empty");
      return;
    } else {
      try {
        // record format: aid,cardType,time
        String[] arrayOfString = str.split(",");
        // Any other field count is ignored. "X,BANKCARD,123" gives aid X and time 123. "X,,"
        // splits to one element because String.split drops trailing empty strings. If the time
        // does not parse, aid and type are already set and time stays 0.
        if (arrayOfString.length == 3) {
          this.aid = arrayOfString[0];
          this.cardType = arrayOfString[1];
          this.activateTime = Long.parseLong(arrayOfString[2]);
        } 
      } catch (Exception exception) {
        LogUtil.error("parse ActivateRecord error occurred", exception);
      } 
    } 
    LogUtil.info(TAG + " constructor " + toString());
  }
  
  /**
   * Reads the field directly, without the instance lock that getAid2 takes.
   */
  static String getAid3(ActivateRecord param2ActivateRecord) {
    return param2ActivateRecord.aid;
  }
  
  static String getCardType3(ActivateRecord param2ActivateRecord) {
    return param2ActivateRecord.cardType;
  }
  
  public static ActivateRecord getInstance(Context param2Context) {
    if (instance == null)
      synchronized (ActivateRecord.class) {
        if (instance == null)
          instance = new ActivateRecord(param2Context); 
      }  
    return instance;
  }
  
  /**
   * Memory is always reset. The persisted value is emptied only while the context exists, and
   * the constructor treats that empty value as no record.
   */
  public synchronized void clear() {
    this.aid = null;
    this.cardType = null;
    this.activateTime = 0L;
    Context context = this.contextRef.get();
    if (context != null)
      SettingsHelper.putSecureString(context, "TSM_CARD_ACTIVATE_RECORD", ""); 
    LogUtil.debug(TAG + " clear " + toString());
  }
  
  public synchronized String getAid2() {
    return this.aid;
  }
  
  public synchronized String getCardType2() {
    return this.cardType;
  }
  
  /**
   * An empty record matches nothing, including null.
   */
  public synchronized boolean matchesAid(String param2String) {
    if (!TextUtils.isEmpty(this.aid)) {
      if (TextUtils.equals(this.aid, param2String))
        return true; 
      return false;
    } 
    return false;
  }
  
  public synchronized void save(String param2String1, String param2String2, long param2Long) {
    this.aid = param2String1;
    // An empty type is looked up from the aid.
    if (TextUtils.isEmpty(param2String2))
      param2String2 = CardConfigManager.getInstance().getCardType(param2String1); 
    this.cardType = param2String2;
    this.activateTime = param2Long;
    Context context = this.contextRef.get();
    // Memory is updated even for an empty aid, but only a non-empty aid is persisted.
    if (context != null && !TextUtils.isEmpty(param2String1))
      SettingsHelper.putSecureString(context, "TSM_CARD_ACTIVATE_RECORD", param2String1 + "," + param2String2 + "," + param2Long); 
    LogUtil.debug(TAG + " save " + toString());
  }
  
  @Override
  public String toString() {
    return "ActivateRecord(aid=" + this.aid + ", type=" + this.cardType + ", time=" + this.activateTime + ")";
  }
}
