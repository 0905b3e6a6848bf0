/*
 * Caches server-driven switches for smart card selection and answers availability and timing
 * queries from that cache. syncCloudControlStrategy, syncConfigFromServer and
 * syncToggleCardEmulationInterval fetch settings and write them into preferences. The getters and
 * is...Available checks only read those preferences, so they return built-in defaults or false
 * until a sync has stored a value. A single instance is shared through getInstance.
 */
package app.card.select;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.CheckScopeServiceAccessResponseInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.entity.ProprietaryCarKeyCardInfo;
import com.miui.dalmedor.geofence.GeoFencingClient;
import com.miui.dalmedor.ui.settings.WifiPerceptionPickCardHelper;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.DeviceUtils;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import network.RequestManager;
import network.ResultCallback;
import tsm.request.GroupConfigRequest;
import tsm.request.IntelligentChooseCardRequest;
import tsm.request.QueryConfigRequest;

public final class SelectCardConfigManager
{

  private static final String TAG = "SelectCardConfigManager";

  /**
   * Static, so it is shared by every caller; it is filled from the system property on the first
   * getSelectCardVersion call and reused for the rest of the process.
   */
  private static String selectCardVersion;

  /**
   * Writes only when the response is non-null and successful; a failed or empty response leaves
   * the earlier cached flags in place. The ELECTRONIC_FENCE, READER_STRATEGY and
   * WIFI_BASED_CARD_SELECTION flags stored here are what isGeoFenceAvailable,
   * isReaderStrategyAvailable and isWifiPerceptionAvailable read later.
   */
  private void cacheCloudControlStrategy(final Context context,
                                         final CheckScopeServiceAccessResponseInfo checkScopeServiceAccessResponseInfo)
  {
    Logger.debug(TAG, "cacheCloudControlStrategy result is " + checkScopeServiceAccessResponseInfo);
    if (checkScopeServiceAccessResponseInfo != null && checkScopeServiceAccessResponseInfo.isSuccess())
    {
      final boolean isSupportReaderStrategy;
      isSupportReaderStrategy = checkScopeServiceAccessResponseInfo.isAvailable("READER_STRATEGY");
      PreferenceUtils.putBoolean(context, "ELECTRONIC_FENCE",
          checkScopeServiceAccessResponseInfo.isAvailable("ELECTRONIC_FENCE"));
      PreferenceUtils.putBoolean(context, "READER_STRATEGY",
          isSupportReaderStrategy);
      // Both conditions must hold. If the cloud allows the reader strategy but the user has turned
      // smart pick off, DeviceUtils receives false.
      DeviceUtils.setSelectCard(isSupportReaderStrategy &&
          SelectCardPreferenceUtil.isSmartPickCardEnabled(context));

      final boolean isSupportWifiPerception = checkScopeServiceAccessResponseInfo.isAvailable("WIFI_BASED_CARD_SELECTION");
      PreferenceUtils.putBoolean(context, "WIFI_BASED_CARD_SELECTION",
          isSupportWifiPerception);
      // The helper is told directly, so it does not have to read the preference to learn that the
      // cloud turned the feature off.
      WifiPerceptionPickCardHelper.Companion.setDisabledByCloud(!isSupportWifiPerception);
    }
  }

  /**
   * Reparses the JSON that syncConfigFromServer stored. Returns null when nothing is cached or the
   * text cannot be parsed; the parse error is logged, not thrown.
   */
  private ConfigInfo.CarKeysInConflictWithM1 getCachedCarKeysInConflict(Context context)
  {
    String carKeysInConflictWithM1 = PreferenceUtils.getString(context,
        "car_keys_in_conflict_with_m1", null);
    if (TextUtils.isEmpty(carKeysInConflictWithM1)) {
      return null;
    }

    try
    {
      Type type = new TypeToken<ConfigInfo.CarKeysInConflictWithM1>() {}.getType();
      return new Gson().fromJson(carKeysInConflictWithM1, type);
    } catch (Exception ignore) {
      Logger.warn(TAG, "cached data is invalid: " + carKeysInConflictWithM1);
      return null;
    }
  }

  public static SelectCardConfigManager getInstance()
  {
    return InstanceHolder.getInstance();
  }

  /**
   * Returns true at the first local card that is not secure. An empty card list gives false, which
   * turns off every feature check below.
   */
  private boolean hasNonSecureLocalCard(final Context context)
  {
    for (CardInfo info : CardInfoManager.getInstance(context).getLocalCards())
    {
      if (!info.isSecure())
      {
        return true;
      }
    }

    return false;
  }

  private boolean isReaderStrategyEnabledOnCloud(final Context context)
  {
    // Defaults to false until cacheCloudControlStrategy has stored a value.
    boolean isReaderStrategyEnabled = PreferenceUtils.getBoolean(context, "READER_STRATEGY", false);
    Logger.debug(TAG, "isReaderStrategyEnableOnCloud in cache is " + isReaderStrategyEnabled);
    return isReaderStrategyEnabled;
  }

  /**
   * A value of -1 means the server sent nothing for this key. The write is skipped, so the earlier
   * stored value or the getter's default stays in effect; for example, -1 for the first timeout
   * keeps returning 3000.
   */
  private void saveIntConfig(Context context, String key, int val) {
    if (val == -1) {
      return;
    }

    PreferenceUtils.putInt(context, key, val);
  }

  /**
   * In milliseconds, judging by the 3000 default, which is used until syncConfigFromServer stores
   * a value other than -1.
   */
  public int getFirstSmartSelectCardTimeout(Context context) {
    return PreferenceUtils.getInt(context,
        "first_smart_select_card_timeout",
        3000);
  }

  public String getSelectCardVersion() {
    if (selectCardVersion ==  null) {
      selectCardVersion = DeviceUtils.getProperty("persist.nfc_cfg.selectcard.version");
    }
    return selectCardVersion;
  }

  public int getSmartSelectCardIntervalTimeout(Context context) {
    return PreferenceUtils.getInt(context,
        "smart_select_card_interval_timeout",
        100);
  }

  /**
   * Searches the cached group config for an entry under cardName, then under the "ALL" entry, and
   * parses only the first string of the list it finds. The default of 150 is returned when nothing
   * is cached, no entry exists or parsing throws. Example: no entry for the card and an "ALL"
   * entry of {"toggleCardEmulationInterval":200} gives 200.
   */
  public int getToggleCardEmulationInterval(Context context, String cardName) {
    String smartSelectCardTypeRelatedConfigs = PreferenceUtils
        .getString(context, "smart_select_card_type_related_configs", null);

    if (smartSelectCardTypeRelatedConfigs == null) {
      return SelectCardTypeRelatedConfig.DEFAULT_TOGGLE_CARD_EMULATION_INTERVAL;
    }

    try
    {
      Gson gson = new Gson();
      GroupConfigInfo groupConfigInfo = gson.fromJson(smartSelectCardTypeRelatedConfigs, GroupConfigInfo.class);
      if (groupConfigInfo == null) {
        return SelectCardTypeRelatedConfig.DEFAULT_TOGGLE_CARD_EMULATION_INTERVAL;
      }

      List<String> selectCardTypeRelatedConfigList = groupConfigInfo.getContentList(cardName,
          SelectCardTypeRelatedConfig.KEY_SELECT_CARD_TYPE_RELATED_CONFIG);
      if (CollectionUtils.isListEmpty(selectCardTypeRelatedConfigList)) {
        selectCardTypeRelatedConfigList = groupConfigInfo.getContentList(SelectCardTypeRelatedConfig.CONFIG_KEY_ALL,
            SelectCardTypeRelatedConfig.KEY_SELECT_CARD_TYPE_RELATED_CONFIG);
        if (CollectionUtils.isListEmpty(selectCardTypeRelatedConfigList)) {
          return SelectCardTypeRelatedConfig.DEFAULT_TOGGLE_CARD_EMULATION_INTERVAL;
        }
      }

      SelectCardTypeRelatedConfig selectCardTypeRelatedConfig = gson.fromJson(
          selectCardTypeRelatedConfigList.get(0), SelectCardTypeRelatedConfig.class);
      // If the entry JSON lacks the field, Gson leaves the int at 0, so this returns 0 and not the
      // default.
      return selectCardTypeRelatedConfig != null ? selectCardTypeRelatedConfig.getToggleCardEmulationInterval()
          : SelectCardTypeRelatedConfig.DEFAULT_TOGGLE_CARD_EMULATION_INTERVAL;
    } catch (Exception e) {
      Logger.error(TAG, "getToggleCardEmulationInterval failed", e);
    }
    return SelectCardTypeRelatedConfig.DEFAULT_TOGGLE_CARD_EMULATION_INTERVAL;
  }

  /**
   * First tries each CCC car key's vehicle brand id against every cached brand regex, then each
   * proprietary car key's product id against every cached product regex. It returns true at the
   * first match and false when nothing is cached. String.matches needs the whole id to match, so
   * "12.*" matches "1234" but not "0123".
   */
  public boolean isCarKeyInConflictWithM1(Context context) {
    CardInfoManager cardInfoManager = CardInfoManager.getInstance(context);
    List<CardInfo> carKeys = cardInfoManager.getCCCCards(null);
    ConfigInfo.CarKeysInConflictWithM1 carKeysInConflictWithM1 = getCachedCarKeysInConflict(context);
    if (carKeysInConflictWithM1 != null) {
      ConfigInfo.CarKeysInConflictWithM1.ConflictCccCarKeyList cccCarKeyList = carKeysInConflictWithM1.getCcc();
      List<String> brandIdList;
      if (cccCarKeyList != null && !CollectionUtils.isListEmpty(brandIdList = cccCarKeyList.getBrandIdList())) {
        for (CardInfo cardInfo : carKeys) {
          // Assumes each card returned by getCCCCards is a CarKeyCardInfo; any other type throws
          // ClassCastException.
          CarKeyCardInfo carKey = ((CarKeyCardInfo) cardInfo);
          for (String brandIdRegex : brandIdList) {
            String brandId = carKey.getVehicleBrandId();
            if (brandId != null && brandId.matches(brandIdRegex)) {
              Logger.debug(TAG, String.format("the brandId of car key %s matches sak problem brand regex %s", brandId, brandIdRegex));
              return true;
            }
          }
        }
      }

      // The proprietary list is checked even when the CCC section is missing or empty.
      carKeys = cardInfoManager.getProprietaryCarKeyCards(null);
      ConfigInfo.CarKeysInConflictWithM1.ConflictTraditionalCarKeyList traditionalCarKeyList = carKeysInConflictWithM1.getTraditional();
      List<String> productIdList;
      if (traditionalCarKeyList != null && !CollectionUtils.isListEmpty(productIdList = traditionalCarKeyList.getProductIdList())) {
        for (CardInfo cardInfo : carKeys) {
          ProprietaryCarKeyCardInfo carKey = ((ProprietaryCarKeyCardInfo) cardInfo);
          for (String productIdRegex : productIdList) {
            String productId = carKey.getProductId();
            if (productId != null && productId.matches(productIdRegex)) {
              Logger.debug(TAG, String.format("the productId of car key %s matches sak problem productId regex %s", productId, productIdRegex));
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Needs all three of the cloud flag, GeoFencingClient support and at least one non-secure local
   * card. The checks run in that order, and the first one that fails returns false and logs why.
   */
  public boolean isGeoFenceAvailable(final Context context)
  {
    if (!PreferenceUtils.getBoolean(context, "ELECTRONIC_FENCE", false))
    {
      Logger.debug(TAG, "isGeoFenceAvailable is false because of cloudControl is turned off");
      return false;
    }

    if (!GeoFencingClient.getInstance().isAvailable())
    {
      Logger.debug(TAG, "isGeoFenceAvailable is false because of bsp not support");
      return false;
    }

    if (!hasNonSecureLocalCard(context))
    {
      Logger.debug(TAG, "isGeoFenceAvailable is false because of local nonSecure card num is zero");
      return false;
    }

    return true;
  }

  public boolean isReaderStrategyAvailable()
  {
    // Uses the app-wide context instead of a parameter; when it is not yet set, the feature is
    // reported as unavailable.
    final Context context = AppEnvironment.getContext();
    if (context == null)
    {
      return false;
    }

    if (!isReaderStrategyEnabledOnCloud(context))
    {
      Logger.debug(TAG, "isReaderStrategyAvailable is false because of cloudControl is turned off");
      return false;
    }

    if (!hasNonSecureLocalCard(context))
    {
      Logger.debug(TAG, "isReaderStrategyAvailable is false because of local nonSecure card num is zero");
      return false;
    }

    return true;
  }

  /**
   * Needs all three of the cloud flag, local perception support in the helper, and a non-secure
   * local card, checked in that order.
   */
  public boolean isWifiPerceptionAvailable()
  {
    final Context context = AppEnvironment.getContext();
    if (context == null)
    {
      return false;
    }

    if (!isWifiPerceptionEnabledOnCloud(context))
    {
      Logger.debug(TAG, "isWifiPerceptionAvailable is false because of cloudControl is turned off");
      return false;
    }

    if (!WifiPerceptionPickCardHelper.Companion.isLocalPerceptionSupported())
    {
      Logger.debug(TAG, "isWifiPerceptionAvailable is false because of MIAI not support");
      return false;
    }

    if (!hasNonSecureLocalCard(context))
    {
      Logger.debug(TAG, "isWifiPerceptionAvailable is false because of local nonSecure card num is zero");
      return false;
    }

    return true;
  }

  public boolean isWifiPerceptionEnabledOnCloud(Context context)
  {
    // Defaults to false until cacheCloudControlStrategy has stored a value.
    boolean isWifiPerceptionEnabled = PreferenceUtils.getBoolean(context, "WIFI_BASED_CARD_SELECTION", false);
    Logger.debug(TAG, "isWifiPerceptionEnableOnCloud in cache is " + isWifiPerceptionEnabled);
    return isWifiPerceptionEnabled;
  }

  public void syncCloudControlStrategy(Context context)
  {
    final String cardVersion = getSelectCardVersion();
    Logger.debug(TAG, "syncCloudControlStrategy selectCardVersion is " + cardVersion);
    try
    {
      // Uses execute, not the enqueue with callbacks used below, and hands the response result
      // straight to cacheCloudControlStrategy. On IOException nothing is cached, so earlier flags
      // stay.
      cacheCloudControlStrategy(context, RequestManager.getInstance(context).execute(new IntelligentChooseCardRequest(cardVersion, null)).getResult());
    } catch (IOException e)
    {
      Logger.error(TAG, "syncCloudControlStrategy failed", e);
    }
  }

  /**
   * Queues a request for all config sections. On success it stores each section present; any
   * missing section leaves its earlier stored values untouched.
   */
  public void syncConfigFromServer(Context context) {
    RequestManager.getInstance(context).enqueue(
        new QueryConfigRequest("ALL",
            new ResultCallback<ConfigInfo>() {
              @Override
              public void onFailed(int errorCode, String errorMsg, ConfigInfo result) {
                Logger.warn(TAG,
                    String.format("syncConfigFromServer failed! "
                            + "errorCode = %s, errorMsg = %s",
                        errorCode, errorMsg));
              }

              @Override
              public void onSuccess(ConfigInfo configInfo) {
                if (configInfo == null || configInfo.getConfigMap() == null)
                {
                  Logger.warn(TAG,
                      "syncConfigFromServer succeed but the data is invalid!");
                  return;
                }

                // Getter values are cast to int, so a fractional or out-of-int-range value is
                // truncated or wraps before saveIntConfig checks for -1.
                ConfigInfo.SelectCardConfig selectCardConfig = configInfo.getInfo(
                    "SELECT_CARD_CONFIG",
                    new TypeToken<ConfigInfo.SelectCardConfig>(){}.getType());
                if (selectCardConfig != null) {
                  saveIntConfig(context,
                      "first_smart_select_card_timeout",
                      (int) selectCardConfig.getFirstSelectCardTimeout());
                  saveIntConfig(context,
                      "smart_select_card_interval_timeout",
                      (int) selectCardConfig.getSelectCardIntervalTimeout());
                }

                ConfigInfo.GeofenceFeatureConfig geofenceFeatureConfig = configInfo.getInfo(
                    "GEO_FENCE_FEATURE", ConfigInfo.GeofenceFeatureConfig.class);
                if (geofenceFeatureConfig != null) {
                  saveIntConfig(context,
                      "support_get_fence_status_version",
                      geofenceFeatureConfig.getSupportGetFenceStatusVersion());
                }

                ConfigInfo.CarKeysInConflictWithM1 carKeysInConflictWithM1 = configInfo.getInfo(
                    "CAR_KEYS_IN_CONFLICT_WITH_M1", ConfigInfo.CarKeysInConflictWithM1.class);

                Logger.debug(TAG, String.format("syncConfigFromServer result succeed, "
                    + "selectCardConfig = %s, geofenceFeatureConfig = %s, "
                    + "carKeysInConflictWithM1 = %s", selectCardConfig,
                    geofenceFeatureConfig, carKeysInConflictWithM1));

                // Serialized before the null check, but stored only when non-null, so a response
                // without this section keeps the previously cached conflict lists.
                String carKeysInConflictWithM1Json = new Gson().toJson(carKeysInConflictWithM1);
                if (carKeysInConflictWithM1 != null) {
                  PreferenceUtils.putString(context,
                      "car_keys_in_conflict_with_m1", carKeysInConflictWithM1Json);
                }
              }
            }));
  }

  /**
   * Stores the whole returned group config as JSON; getToggleCardEmulationInterval reparses it on
   * each call to pick the per-card or "ALL" entry.
   */
  public void syncToggleCardEmulationInterval(Context context) {
    RequestManager.getInstance(context).enqueue(
        new GroupConfigRequest(null, SelectCardTypeRelatedConfig.KEY_SELECT_CARD_TYPE_RELATED_CONFIG, new ResultCallback<GroupConfigInfo>() {
          @Override
          public void onFailed(int errorCode, String errorMsg, GroupConfigInfo result) {
            Logger.warn(TAG, String.format("syncToggleCardEmulationInterval failed! "
                + "errorCode = %s, errorMsg = %s", errorCode, errorMsg));
          }

          @Override
          public void onSuccess(GroupConfigInfo groupConfigInfo) {
            if (groupConfigInfo != null) {
              String smartSelectCardTypeRelatedConfigs = new Gson().toJson(groupConfigInfo);
              Logger.debug(TAG, "syncToggleCardEmulationInterval is "
                  + smartSelectCardTypeRelatedConfigs);

              PreferenceUtils.putString(context,
                  "smart_select_card_type_related_configs",
                  smartSelectCardTypeRelatedConfigs);
            } else {
              Logger.debug(TAG, "syncToggleCardEmulationInterval is null");
            }
          }
        }));
  }

  /**
   * Private so that the only instance is the one InstanceHolder creates.
   */
  private SelectCardConfigManager()
  {
  }

  /**
   * The nested class is initialized on the first getInstance call, and JVM class initialization
   * creates the instance exactly once without explicit locking.
   */
  private static final class InstanceHolder
  {
    private static final SelectCardConfigManager instance = new SelectCardConfigManager();

    static SelectCardConfigManager getInstance()
    {
      return instance;
    }
  }

  /**
   * Gson target for one entry of the card-type config list, plus the group key, fallback entry
   * name and default used by getToggleCardEmulationInterval.
   */
  private static class SelectCardTypeRelatedConfig {
    public static final String KEY_SELECT_CARD_TYPE_RELATED_CONFIG
        = "SELECT_CARD_TYPE_RELATED_CONFIG";

    private static final int DEFAULT_TOGGLE_CARD_EMULATION_INTERVAL
        = 150;

    public static final String CONFIG_KEY_ALL
        = "ALL";

    @SerializedName("toggleCardEmulationInterval")
    private int toggleCardEmulationInterval;

    public int getToggleCardEmulationInterval() {
      return toggleCardEmulationInterval;
    }

    @Override
    public String toString() {
      return "SelectCardTypeRelatedConfig{" +
          "mToggleCardEmulationInterval=" + toggleCardEmulationInterval +
          '}';
    }
  }

}
