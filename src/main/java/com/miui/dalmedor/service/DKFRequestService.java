/*
 * Bound Android service that answers binary requests from a digital car-key client. Each call
 * names a request type and carries TLV-encoded data, and the binder routes it to a handler that
 * calls EvreZaRemoteApi, CarKeyCardProvider or the app preferences. Handlers read their input
 * either with the TLV parser classes or with a raw byte scan in findTlvValue. They build a reply
 * from the response wrapper tag, a BER length and the nested payload, followed by one of the
 * status constants declared below. Failures use distinct statuses, sometimes after a wrapped
 * decimal error code from buildErrorResponse. The only mutable state is the lazily created binder
 * and the preference entries that the password and termination handlers read and write.
 */
package com.miui.dalmedor.service;

import carkey.TlvUtils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.RKEData;
import com.miui.dalmedor.entity.RKEDataHelper;
import com.miui.dalmedor.entity.evreza.CertificateInfo;
import com.miui.dalmedor.entity.evreza.GenerateSessionInfo;
import com.miui.dalmedor.entity.evreza.KeyTrackingInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.ResourceUtils;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.TsmSdkConfig;
import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.exception.InvalidTLVException;
import com.dalmedor.smartcard.exception.TagNotFoundException;
import com.dalmedor.smartcard.tlv.ITLVObject;
import com.dalmedor.smartcard.tlv.TLVBuilder;
import com.dalmedor.smartcard.tlv.TLVParser;

import app.carkey.ApduCommandCodes;
import app.carkey.CarKeyCardProvider;
import app.carkey.EvreZaRemoteApi;

import evreza.request.KeyTrackingRequest;

import dkf.ipc.DkfRequestService;

import card.api.ApiException;

import tsmapi.AccountException;

import response.BaseResponse;

import evreza.response.CreateMailboxResponse;
import evreza.response.KeyTrackingResponse;
import evreza.response.MailboxConfigResponse;
import evreza.response.NotificationTokenResponse;
import evreza.response.QueryMailboxResponse;
import evreza.response.SessionResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DKFRequestService extends Service {
    /**
     * Shared Gson instance used by activateKey and deactivateKey to serialise their one-entry
     * parameter maps; notifyPwdData creates its own instances instead.
     */
    private static Gson gson = new Gson();
    public static final byte[] tagFrameAlt = new byte[]{(byte) 0x7f, (byte) 0x72};
    public static final byte[] tagSessionAlt = new byte[]{(byte) 0x5f, (byte) 0x78};
    /**
     * One-byte tag of the JSON child element read by notifyPwdData, createMailbox, ktsRegister and
     * the share-invitation handlers, and written around the UI bundle in ktsRegister replies.
     */
    public static final byte[] jsonPayloadTag = new byte[]{(byte) 0x40};
    /**
     * Status that ends each successful reply; several handlers return it on its own with no
     * wrapper in front.
     */
    private static final byte[] okResponse = new byte[]{(byte) 0x90, (byte) 0};
    /**
     * Failure status for getCAs; the constants below whose names end in ErrorTag, Unauthorized,
     * NotFound, BadRequest or Error play the same role for other handlers, either appended after a
     * wrapper or returned bare.
     */
    private static final byte[] caErrorTag = new byte[]{(byte) 0x02, (byte) 0x02};
    private static final byte[] tagVersion2 = new byte[]{(byte) 0x02, (byte) 0x04};
    private static final byte[] ktsDeleteErrorTag = new byte[]{(byte) 0x03, (byte) 0x03};
    private static final byte[] listKeyErrorTag = new byte[]{(byte) 0x06, (byte) 0x01};
    private static final byte[] activateErrorTag = new byte[]{(byte) 0x07, (byte) 0x01};
    private static final byte[] deactivateErrorTag = new byte[]{(byte) 0x08, (byte) 0x01};
    /**
     * Returned bare, without a wrapper, when a mailbox, token, termination or tracking call gets a
     * null response or a status code the handler does not map.
     */
    private static final byte[] unknownError = new byte[]{(byte) 0xFF, (byte) 0xFF};
    private static final byte[] mailboxConfigUnauthorized = new byte[]{(byte) 0x0a, (byte) 0x00};
    private static final byte[] mailboxConfigNotFound = new byte[]{(byte) 0x0a, (byte) 0x01};
    private static final byte[] mailboxBadRequest = new byte[]{(byte) 0x0c, (byte) 0x00};
    private static final byte[] mailboxUnauthorized = new byte[]{(byte) 0x0c, (byte) 0x01};
    private static final byte[] mailboxNotFound = new byte[]{(byte) 0x0c, (byte) 0x02};
    private static final byte[] updateMailboxBadRequest = new byte[]{(byte) 0x0d, (byte) 0x00};
    private static final byte[] updateMailboxUnauthorized = new byte[]{(byte) 0x0d, (byte) 0x01};
    private static final byte[] updateMailboxNotFound = new byte[]{(byte) 0x0d, (byte) 0x02};
    private static final byte[] relinquishUnauthorized = new byte[]{(byte) 0x0e, (byte) 0x00};
    private static final byte[] relinquishNotFound = new byte[]{(byte) 0x0e, (byte) 0x01};
    private static final byte[] notificationTokenError = new byte[]{(byte) 0x0f, (byte) 0x00};
    private static final byte[] sessionErrorTag = new byte[]{(byte) 0x09, (byte) 0x01};
    private static final byte[] redeemErrorTag = new byte[]{(byte) 0x09, (byte) 0x02};
    private static final byte[] cancelErrorTag = new byte[]{(byte) 0x09, (byte) 0x03};
    private static final byte[] packageNamesEmptyTag = new byte[]{(byte) 0x10, (byte) 0x01};
    private static final byte[] policyEmptyTag = new byte[]{(byte) 0x11, (byte) 0x01};
    private static final byte[] shareErrorTag = new byte[]{(byte) 0x12, (byte) 0x01};
    /**
     * ktsRegister ends its reply with one of these three: retry for server codes 50000 and 50401,
     * pending when offline or for codes 2, 500 and 503, and fail for a null response, missing data
     * or any other code.
     */
    private static final byte[] registerRetryTag = new byte[]{(byte) 0x03, (byte) 0x01};
    private static final byte[] registerFailTag = new byte[]{(byte) 0x03, (byte) 0x02};
    private static final byte[] registerPendingTag = new byte[]{(byte) 0x03, (byte) 0x04};
    /**
     * Outer tag of every wrapped reply; the length after it covers only the nested TLVs, never the
     * trailing status bytes.
     */
    private static final byte[] responseWrapperTag = new byte[]{(byte) 0xbf, (byte) 0x11};
    /**
     * Together with deviceOemCaTag, vehicleOemCaTag, signatureKeyCertTag and
     * privacyEncryptionCertTag, labels each DER certificate in buildCaResponse according to its
     * certificate type string.
     */
    private static final byte[] instanceCaTag = new byte[]{(byte) 0x7f, (byte) 0x22};
    private static final byte[] deviceOemCaTag = new byte[]{(byte) 0x7f, (byte) 0x20};
    private static final byte[] vehicleOemCaTag = new byte[]{(byte) 0x7f, (byte) 0x28};
    /**
     * Holds the same two bytes as keyIdHexTag; different handlers use the two names.
     */
    private static final byte[] keyIdTag = new byte[]{(byte) 0x5f, (byte) 0x21};
    private static final byte[] friendlyNameTag = new byte[]{(byte) 0xd3};
    private static final byte[] sessionIdTag = new byte[]{(byte) 0xbf, (byte) 0x34};
    private static final byte[] inviteLinkTag = new byte[]{(byte) 0xbf, (byte) 0x35};
    private static final byte[] deviceModelTag = new byte[]{(byte) 0xbf, (byte) 0x36};
    private static final byte[] keyIdHexTag = new byte[]{0x5f, 0x21};
    private static final byte[] vehicleOemIdTag = new byte[]{(byte) 0xbf, (byte) 0x1b};
    private static final byte[] sessionTokenTag = new byte[]{(byte) 0xbf, (byte) 0x1f};
    private static final byte[] mailboxConfigTag = new byte[]{(byte) 0xbf, (byte) 0x39};
    private static final byte[] keyValidFromTag = new byte[]{(byte) 0xbf, (byte) 0x40};
    private static final byte[] keyValidToTag = new byte[]{(byte) 0xbf, (byte) 0x41};
    private static final byte[] rightTag = new byte[]{(byte) 0xbf, (byte) 0x42};
    private static final byte[] mailboxNameTag = new byte[]{(byte) 0xbf, (byte) 0x43};
    private static final byte[] targetTag = new byte[]{(byte) 0xbf, (byte) 0x45};
    private static final byte[] targetDeviceTypeTag = new byte[]{(byte) 0xbf, (byte) 0x46};
    private static final byte[] appPackageNameTag = new byte[]{(byte) 0xbf, (byte) 0x1d};
    private static final byte[] appPairingLinkTag = new byte[]{(byte) 0xbf, (byte) 0x49};
    private static final byte[] cardArtTag = new byte[]{(byte) 0xbf, (byte) 0x4a};
    /**
     * Container tag: listKey, createMailbox, ktsRegister and ktsTerminate look for their request
     * fields inside the value of a top-level element with this tag.
     */
    private static final byte[] ktsRegisterEntryTag = new byte[]{(byte) 0xbf, (byte) 0x10};
    private static final String logTag = "EvreZa-Service";
    /**
     * Compile-time false, so getCAs adds the fid and ktsRegister takes the device model from the
     * request and runs the single-call release path.
     */
    private static final boolean debugMode = false;
    /**
     * Aliases of ApduCommandCodes constants; findTlvValue reads only the first two bytes of
     * whichever of these it is given.
     */
    private static final byte[] errorCodeTag = ApduCommandCodes.CMD_20;
    private static final byte[] privacyEncryptionCertTag = ApduCommandCodes.CMD_18;
    private static final byte[] signatureKeyCertTag = ApduCommandCodes.CMD_19;
    private static final byte[] keyDataTag = ApduCommandCodes.CMD_12;
    private static final byte[] keyDataPublicKeyHashTag = ApduCommandCodes.CMD_13;
    private static final byte[] keyDataEphemeralPublicKeyTag = ApduCommandCodes.CMD_14;
    private static final byte[] keyDataVersionTag = ApduCommandCodes.CMD_15;
    private static final byte[] keyTypeTag = ApduCommandCodes.CMD_17;
    private static final byte[] sharingSessionIdTag = ApduCommandCodes.CMD_34;
    private static final byte[] ktsVehicleOemIdTag = ApduCommandCodes.CMD_1B;
    private static final byte[] offsetTag = ApduCommandCodes.CMD_31;
    private static final byte[] lengthTag = ApduCommandCodes.CMD_32;
    private static final byte[] ktsSignatureTag = ApduCommandCodes.CMD_21;
    private static final byte[] mobilizationDataTag = ApduCommandCodes.CMD_22;
    private static final byte[] vehicleIdTag = ApduCommandCodes.CMD_37;
    private static final byte[] displayInfoTag = ApduCommandCodes.CMD_38;
    private static final byte[] deviceClaimTag = ApduCommandCodes.CMD_3A;
    private static final byte[] payloadTag = ApduCommandCodes.CMD_3B;
    private static final byte[] urlLinkTag = ApduCommandCodes.CMD_3D;
    private static final byte[] notificationTokenTag = ApduCommandCodes.CMD_3E;
    private static final byte[] vehicleBrandIdTag = ApduCommandCodes.CMD_3F;
    private static final byte[] trackResultTag = ApduCommandCodes.CMD_47;
    private static final byte[] sharingSessionTag = ApduCommandCodes.CMD_48;
    private static final byte[] terminatedKeyIdTag = ApduCommandCodes.CMD_4B;
    private static final byte[] terminatedAttestationTag = ApduCommandCodes.CMD_4C;
    private static final byte[] pairingTypeTag = ApduCommandCodes.CMD_50;

    /**
     * Created on the first bind and then returned for every later bind of this service instance.
     */
    private DkfRequestService binder;


    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            // Holds the application context rather than the service, and is reused for every later
            // bind.
            binder = new DKFBinder(getApplicationContext());
        }
        Logger.debug(logTag, "onBind");
        return binder.asBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(logTag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(logTag, "onDestroy");
    }


    /**
     * Binder implementation. Every incoming call enters through exchangeData, and each private
     * method below handles one request type and returns the complete reply bytes.
     */
    private static class DKFBinder extends DkfRequestService.DkfRequestStub {
        private Context context;

        public DKFBinder(Context context) {
            this.context = context;
        }

        private void showErrorToast() {
            // Must run on a thread with a Looper. invokeApp therefore posts it to the main looper,
            // because binder calls arrive on binder pool threads.
            Toast.makeText(context, ResourceUtils.getStringByName(context, "car_key_invoke_failed"), Toast.LENGTH_SHORT).show();
        }


        //********************** 车钥匙列表

        private byte[] listKey(byte[] requestData) {
            // 用到vehicleBrandID
            TlvUtils.TlvParser tlvParser = new TlvUtils.TlvParser();
            // Reads an optional vehicle brand id from the container element and asks the remote
            // API for key details. The brand id stays null when the container is absent. A null
            // result yields an empty wrapper with listKeyErrorTag. Otherwise the result string
            // becomes the wrapper value; for example, a 40-byte string gives the wrapper tag, 28,
            // the 40 bytes, then okResponse.
            tlvParser.parse(requestData);
            byte[] tlvContent = tlvParser.findNode(ktsRegisterEntryTag);
            String vehicleBrandID = null;
            if (tlvContent != null) {
                TlvUtils.TlvParser parser2 = new TlvUtils.TlvParser();
                parser2.parse(tlvContent);
                // The brand id is passed on as hex text of the raw value bytes, not decoded as a
                // string.
                vehicleBrandID = TlvUtils.HexUtils.toHexString(parser2.findNode(vehicleBrandIdTag));
            }

            Logger.info(logTag, "listKey, vehicleBrandId: " + vehicleBrandID);
            EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
            String result = remoteApi.getDigitalKeysDetail(context, null, vehicleBrandID, "CCC");

            if (result == null) {
                return buildEmptyResponse(listKeyErrorTag);
            }
            // 生成TLV数据
            byte[] tempResponse = concatThreeBytes(responseWrapperTag, encodeTlvLength(result.getBytes().length), result.getBytes());
            byte[] ret = concatBytes(tempResponse, okResponse);

            return ret;
        }

        /**
         * Returns a new array holding the first argument followed by the second, and leaves both
         * inputs unchanged. An empty first argument simply yields a copy of the second, which is
         * how loops start from new byte[0].
         */
        private byte[] concatBytes(byte[] tempResponse, byte[] okResponse) {
            byte[] ret = new byte[tempResponse.length + okResponse.length];
            System.arraycopy(tempResponse, 0, ret, 0, tempResponse.length);
            System.arraycopy(okResponse, 0, ret, tempResponse.length, okResponse.length);
            return ret;
        }

        /**
         * Same as concatBytes for three parts in order; any part may be empty, which lets callers
         * drop absent TLVs by passing new byte[0].
         */
        private byte[] concatThreeBytes(byte[] a, byte[] b, byte[] c) {
            byte[] ret = new byte[a.length + b.length + c.length];
            System.arraycopy(a, 0, ret, 0, a.length);
            System.arraycopy(b, 0, ret, a.length, b.length);
            System.arraycopy(c, 0, ret, a.length + b.length, c.length);
            return ret;
        }

        //********************** RKE/PWD

        private byte[] notifyRkeData(byte[] requestData) {
            // Looks up the stored RKE data for the key id element and hands the raw request bytes
            // to the helper so it can update that entry. TLV parse errors are logged and still
            // answered with okResponse. Other exceptions reach exchangeData, which returns null.
            Logger.info(logTag, "notify RKE data");
            Logger.verbose("notify RKE data: " + Coder.bytesToHexString(requestData));
            try {
                String keyId = TLVParser.parseTLVValue(ByteArray.wrap(requestData)).findTLV(ByteArray.wrap(keyIdHexTag))
                        .getValue().toBytes().toString();
                RKEDataHelper helper = new RKEDataHelper();
                RKEData rkeData = helper.get(context, keyId);
                helper.update(context, requestData, rkeData);
            } catch (InvalidTLVException | TagNotFoundException e) {
                Logger.logError("notify rke data", e);
            }
            return okResponse;

        }

        private byte[] notifyPwdData(byte[] requestData) {
            // Stores a password for a friend key under the owner key. The preference entry named
            // by the upper-cased ownerKeyID holds a JSON map from the upper-cased friendKeyID to
            // pwd. For example, owner ab12, friend cd34 and pwd 1111 turn {} into {"CD34":"1111"}
            // under AB12, and a later call for the same friend replaces the value. TLV and JSON
            // errors are logged and answered with okResponse.
            Logger.info(logTag, "notify pwd data");
            try {
                ITLVObject tlv = TLVParser.parse(ByteArray.wrap(requestData));
                String jsonPayloadjsonStr = new String(tlv.getValue().findTLV(ByteArray.wrap(jsonPayloadTag)).getValue()
                        .toBytes().toBytes());
                JSONObject jsonPayload = new JSONObject(jsonPayloadjsonStr);
                String keyId = jsonPayload.optString("ownerKeyID").toUpperCase(Locale.ROOT);
                String targetKeyId = jsonPayload.optString("friendKeyID").toUpperCase(Locale.ROOT);
                String pwd = jsonPayload.optString("pwd");

                // An owner with no entry yet starts from an empty JSON map, so the first friend
                // simply creates it.
                String pwdDataMapStr = PreferenceUtils.getString(context, keyId, "{}");
                HashMap<String, String> pwdDataMap = new Gson().fromJson(pwdDataMapStr, new TypeToken<HashMap<String, String>>() {
                }.getType());
                pwdDataMap.put(targetKeyId, pwd);
                String newPwdDataMap = new Gson().toJson(pwdDataMap);
                PreferenceUtils.putString(context, keyId, newPwdDataMap);
            } catch (InvalidTLVException | TagNotFoundException | JSONException e) {
                Logger.logError("notify pwd data", e);
            }
            return okResponse;

        }

        // BER-TLV 长度编码
        private byte[] encodeTlvLength(int length) {
            // Builds the length prefix. Below 127 it is one byte. From 127 to 254 it is 81 plus
            // one byte. Up to 0xFFFE it is 82 plus two bytes, and larger values use 83 or 84
            // followed by three or four bytes. Examples: 5 gives 05, 127 gives 81 7F, 200 gives 81
            // C8, 255 gives 82 00 FF and 300 gives 82 01 2C. A negative length is logged and
            // returns an empty array, so no length bytes are emitted.
            byte[] ret = new byte[0];
            if (length >= 0 && length < 127) {
                ret = new byte[1];
                ret[0] = (byte) length;
            } else if (127 <= length && length < 255) {
                ret = new byte[2];
                ret[0] = (byte) 0x81; // -127
                ret[1] = (byte) length;
            } else if (255 <= length && length < 0xFFFF) {
                // The length is formatted as four hex digits and turned back into two big-endian
                // bytes; for example, 300 becomes "012C" and then 01 2C.
                ret = concatBytes(new byte[]{(byte) 0x82}, Coder.hexStringToBytes(String.format("%04X", length & 0xFFFF)));
            } else if (0xFFFF <= length && length < 0xFFFFFF) {
                ret = concatBytes(new byte[]{(byte) 0x83}, Coder.hexStringToBytes(String.format("%06X", length & 0xFFFFFF)));
            } else if (0xFFFFFF <= length && length < 0xFFFFFFFFL) {
                // Every remaining non-negative int lands here, because an int never reaches
                // 0xFFFFFFFF.
                ret = concatBytes(new byte[]{(byte) 0x84}, Coder.hexStringToBytes(String.format("%08X", length)));
            } else {
                Logger.warn(logTag, "error length");
            }

            return ret;
        }

        private byte[] getCAs(byte[] requestData) {
            // Treats the whole request as the vehicle OEM id text rather than as TLV. It first
            // asks the card provider to create an instance CA, and only on success fetches five
            // certificate types and wraps them through buildCaResponse. Provider failures and
            // account or API exceptions become buildErrorResponse with their own codes and
            // caErrorTag. An interruption gives an empty wrapper instead.
            Logger.info(logTag, "getCAs");
            String vehicleOemId = new String(requestData);
            Logger.debug(logTag, "vehicleOemId = " + vehicleOemId);
            try {
                Logger.info(logTag, "getCAs start to get certs");
                JSONObject extData = new JSONObject();
                if (!debugMode) {
                    // The fid travels in the JSON extra data of the create-instance request.
                    extData.put("fid", IntentUtils.getFid(context));
                }
                CarKeyCardInfo cardInfo = new CarKeyCardInfo();
                cardInfo.setVehicleOEMId(new String(requestData));
                ServiceResult result = new CarKeyCardProvider().sendRequest(context, "CCC_CREATE_INSTANCE_CA", cardInfo, extData.toString());
                if (result.isSuccess()) {
                    Logger.info(logTag, "getCAs certs successfully after generating instance ca");
                    List<CertificateInfo> certificateInfoList = new EvreZaRemoteApi().getCertificates(context, cardInfo, "DEVICE_OEM_CA_CERTIFICATE,INSTANCE_CA_CERTIFICATE,VEHICLE_OEM_CA_CERTIFICATE,VEHICLE_OEM_PRIVACY_ENCRYPTION_CERTIFICATE,VEHICLE_OEM_SIGNATURE_KEY_CERTIFICATE");

                    // 生成TLV数据
                    return buildCaResponse(certificateInfoList);
                } else {
                    return buildErrorResponse(result.code, caErrorTag);
                }
            } catch (AccountException e) {
                Logger.error(logTag, "occur SeiTSMApiException", e);
                return buildErrorResponse(e.getErrorCode(), caErrorTag);
            } catch (ApiException e) {
                Logger.error(logTag, "occur AuthApiException", e);
                return buildErrorResponse(e.mErrorCode, caErrorTag);
            } catch (InterruptedException e) {
                Logger.error(logTag, "occur InterruptedException", e);
                // Restores the interrupt flag that catching the exception cleared, so code further
                // up the binder thread can still see it.
                Thread.currentThread().interrupt();
                return buildEmptyResponse(caErrorTag);
            } catch (JSONException e) {
                Logger.error(logTag, "occur InterruptedException", e);
                // A JSON failure while building extData is reported with the fixed code 22003, the
                // same code the share-invitation handlers use for bad input.
                return buildErrorResponse(22003, caErrorTag);
            }
        }

        /**
         * Builds one TLV per recognised certificate, in list order, and nests them all in the
         * wrapper before okResponse. Unrecognised types are skipped, so an empty or all-unknown
         * list still yields the wrapper with length 00. For example, a 600-byte DER certificate
         * becomes its tag, 82 02 58, and then the 600 bytes.
         */
        private byte[] buildCaResponse(List<CertificateInfo> certificateInfoList) {
            byte[] certTlvData = new byte[0];
            for (CertificateInfo info : certificateInfoList) {
                byte[] tag;
                switch (info.getCertificateType()) {
                    case "VEHICLE_OEM_CA_CERTIFICATE":
                        tag = vehicleOemCaTag;
                        break;
                    case "INSTANCE_CA_CERTIFICATE":
                        tag = instanceCaTag;
                        break;
                    case "DEVICE_OEM_CA_CERTIFICATE":
                        tag = deviceOemCaTag;
                        break;
                    case "VEHICLE_OEM_SIGNATURE_KEY_CERTIFICATE":
                        tag = signatureKeyCertTag;
                        break;
                    case "VEHICLE_OEM_PRIVACY_ENCRYPTION_CERTIFICATE":
                        tag = privacyEncryptionCertTag;
                        break;
                    default:
                        continue;
                }
                String certBase64Pem = info.getCertificate();
                String certBase64Str = stripPemHeaders(certBase64Pem);
                // The certificate arrives as PEM text; once the armour lines are dropped, the
                // Base64 body decodes to the DER bytes that go into the reply.
                byte[] der = Base64.decode(certBase64Str, Base64.DEFAULT);
                byte[] certTlv = concatThreeBytes(tag, encodeTlvLength(der.length), der);
                certTlvData = concatBytes(certTlvData, certTlv);
            }

            byte[] allTlvData = concatThreeBytes(responseWrapperTag, encodeTlvLength(certTlvData.length), certTlvData);
            byte[] ret = concatBytes(allTlvData, okResponse);
            Logger.debug(logTag, "Get CA data all : " + TlvUtils.HexUtils.toHexString(ret));
            return ret;
        }

        /**
         * Encodes the error code as decimal ASCII inside an errorCodeTag element, wraps it, and
         * appends the given status. For example, code 22003 gives the five bytes
         * '2','2','0','0','3' with length 05. Code -1 gives '-','1' with length 02.
         */
        private byte[] buildErrorResponse(int errorCode, byte[] errorTag) {
            byte[] errorCodeBytes = String.valueOf(errorCode).getBytes();
            byte[] errorCodeTlv = concatThreeBytes(errorCodeTag, encodeTlvLength(errorCodeBytes.length), errorCodeBytes);
            byte[] tempResponse = concatThreeBytes(responseWrapperTag, encodeTlvLength(errorCodeTlv.length), errorCodeTlv);
            return concatBytes(tempResponse, errorTag);
        }

        private byte[] buildEmptyResponse(byte[] errorTag) {
            // A wrapper with a single 00 length byte and no value, followed by the status; used
            // when a call produced nothing to return.
            return concatThreeBytes(responseWrapperTag, new byte[]{0x00}, errorTag);
        }

        private String stripPemHeaders(String pem) {
            // Keeps each line that does not start with five dashes and joins the kept lines with
            // no separator, turning a PEM block into one Base64 string. Lines are split on newline
            // only.
            String[] lines = pem.split("\n");
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                if (!line.startsWith("-----")) {
                    sb.append(line);
                }
            }
            return sb.toString();
        }

        //********************** Mailbox create, delete

        private byte[] createMailbox(byte[] requestData) {
            // Collects mailbox fields from the first container element; absent text fields stay
            // empty strings and right stays 0. It then asks the remote API to create the mailbox.
            // On 200 or 201 the reply wraps the URL link TLV followed by the mailbox name TLV.
            // Codes 400 and 401 return their bare statuses, and a null response or any other code,
            // 404 included, returns unknownError.
            Logger.info(logTag, "createMailbox");
            String deviceClaim = "", payload = "", notificationToken = "", keyId = "", keyValidFrom = "", keyValidTo = "", name = "", target = "", deviceType = "";
            int right = 0;

            TlvUtils.TlvParser tlvParser = new TlvUtils.TlvParser();
            tlvParser.parse(requestData);
            List<TlvUtils.TlvNode> nodes = tlvParser.getNodes();
            for (TlvUtils.TlvNode node : nodes) {
                // Only the first top-level element whose first two tag bytes match the container
                // tag is read; the break after it ignores any later container.
                if (node.getTag()[0] == ktsRegisterEntryTag[0] && node.getTag()[1] == ktsRegisterEntryTag[1]) {
                    TlvUtils.TlvParser tlvParser2 = new TlvUtils.TlvParser();
                    tlvParser2.parse(node.getValue());
                    List<TlvUtils.TlvNode> childNodes = tlvParser2.getNodes();
                    for (TlvUtils.TlvNode childNode : childNodes) {
                        if (TlvUtils.HexUtils.isEqual(childNode.getTag(), deviceClaimTag)) {
                            deviceClaim = new String(childNode.getValue());
                        } else if (TlvUtils.HexUtils.isEqual(childNode.getTag(), payloadTag)) {
                            payload = new String(childNode.getValue());
                        } else if (TlvUtils.HexUtils.isEqual(childNode.getTag(), notificationTokenTag)) {
                            notificationToken = new String(childNode.getValue());
                        } else if (TlvUtils.HexUtils.isEqual(childNode.getTag(), keyIdHexTag)) {
                            // The key id is sent as hex text of its raw bytes, while right is read
                            // as an integer and the other fields are decoded as strings.
                            keyId = Coder.bytesToHexString(childNode.getValue());
                        } else if (TlvUtils.HexUtils.isEqual(childNode.getTag(), keyValidFromTag)) {
                            keyValidFrom = new String(childNode.getValue());
                        } else if (TlvUtils.HexUtils.isEqual(childNode.getTag(), keyValidToTag)) {
                            keyValidTo = new String(childNode.getValue());
                        } else if (TlvUtils.HexUtils.isEqual(childNode.getTag(), rightTag)) {
                            right = Coder.bytesToInt(childNode.getValue());
                        } else if (TlvUtils.HexUtils.isEqual(childNode.getTag(), jsonPayloadTag)) {
                            // Malformed JSON is only logged; name, target and deviceType then keep
                            // their empty defaults.
                            try {
                                String jsonStr = new String(childNode.getValue());
                                JSONObject jsonObject = new JSONObject(jsonStr);
                                name = jsonObject.optString("friendlyName");
                                target = jsonObject.optString("target");
                                deviceType = jsonObject.optString("targetDeviceType");
                            } catch (JSONException e) {
                                Logger.error(logTag, "parse json for CreateMailbox", e);
                            }
                        }
                    }
                    break;
                }
            }

            Logger.debug(logTag, "createMailbox, deviceClaim = " + deviceClaim + ", payload = " + payload +
                    ", notificationToken = " + notificationToken + ", keyId = " + keyId +
                    ", keyValidFrom = " + keyValidFrom + ", keyValidTo = " + keyValidTo +
                    ", right = " + right + ", name = " + name + ", target = " + target + ", deviceType = " + deviceType);
            EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
            CreateMailboxResponse response = remoteApi.createMailbox(context, deviceClaim, payload, notificationToken, keyId, keyValidFrom, keyValidTo, right, name, target, deviceType);

            if (response == null) {
                Logger.warn(logTag, "createMailbox response null");
                return unknownError;
            }

            switch (response.getErrorCode()) {
                case 200:
                case 201:
                    String urlLink = response.getData().getUrlLink();
                    String mailboxName = response.getData().getMailboxName();

                    byte[] urlLinkTlvData = concatThreeBytes(urlLinkTag, encodeTlvLength(urlLink.getBytes().length), urlLink.getBytes());
                    byte[] mailboxNameTlvData = concatThreeBytes(mailboxNameTag, encodeTlvLength(mailboxName.getBytes().length), mailboxName.getBytes());

                    byte[] tlvData = concatBytes(urlLinkTlvData, mailboxNameTlvData);
                    byte[] allTlvData = concatThreeBytes(responseWrapperTag, encodeTlvLength(tlvData.length), tlvData);
                    byte[] ret = concatBytes(allTlvData, okResponse);
                    return ret;
                case 400:
                    return mailboxBadRequest;
                case 401:
                    return mailboxUnauthorized;
                default:
                    return unknownError;
            }

        }

        private byte[] deleteMailbox(byte[] requestData) {
            // Takes the device claim and URL link by raw scan, so a missing field becomes an empty
            // string. 200 and 201 map to okResponse, and 401 and 404 map to the same relinquish
            // statuses that relinquishMailbox returns. A null response or any other code gives
            // unknownError.
            Logger.info(logTag, "deleteMailbox");
            String deviceClaim = new String(findTlvValue(requestData, deviceClaimTag));
            String urlLink = new String(findTlvValue(requestData, urlLinkTag));
            Logger.debug(logTag, String.format("deleteMailbox, deviceClaim = %s, urlLink = %s", deviceClaim, urlLink));

            EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
            BaseResponse response = remoteApi.deleteMailbox(context, deviceClaim, urlLink);

            if (response == null) {
                Logger.warn(logTag, "deleteMailbox response null");
                return unknownError;
            }

            switch (response.getErrorCode()) {
                case 200:
                case 201:
                    return okResponse;
                case 401:
                    return relinquishUnauthorized;
                case 404:
                    return relinquishNotFound;
                default:
                    return unknownError;
            }
        }

        private byte[] relinquishMailbox(byte[] requestData) {
            // Same inputs and status mapping as deleteMailbox, but it calls the remote relinquish
            // operation instead of delete.
            Logger.info(logTag, "relinquishMailbox");
            String deviceClaim = new String(findTlvValue(requestData, deviceClaimTag));
            String urlLink = new String(findTlvValue(requestData, urlLinkTag));
            Logger.debug(logTag, String.format("relinquishMailbox, deviceClaim = %s, urlLink = %s", deviceClaim, urlLink));

            EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
            BaseResponse response = remoteApi.relinquishMailbox(context, deviceClaim, urlLink);
            if (response == null) {
                Logger.warn(logTag, "relinquishMailbox response null");
                return unknownError;
            }

            switch (response.getErrorCode()) {
                case 200:
                case 201:
                    return okResponse;
                case 401:
                    return relinquishUnauthorized;
                case 404:
                    return relinquishNotFound;
                default:
                    return unknownError;
            }
        }

        // 在请求数据中查找两字节的tag，按BER长度返回其value；找不到时返回空数组
        private byte[] findTlvValue(byte[] requestData, byte[] tag) {
            // Scans the raw bytes for the first position where the tag's first two bytes appear,
            // without walking the TLV structure. The byte after those two is read as a BER length:
            // 81 to 84 mean one to four length bytes follow, and any other value is itself the
            // length. Example: BF 1D 03 61 62 63 with tag BF 1D gives i = 0, length 03 and the
            // bytes 61 62 63.
            int i;
            for (i = 0; ; i++) {
                // Stopping at length - 2 keeps requestData[i + 1] in bounds; data shorter than two
                // bytes falls straight to the not-found result.
                if (i > requestData.length - 2) {
                    i = -1;
                    break;
                }
                if (requestData[i] == tag[0] && requestData[i + 1] == tag[1]) {
                    break;
                }
            }
            if (i < 0) {
                return new byte[0];
            }
            // The length byte is taken right after two tag bytes, so the method only works for
            // two-byte tags.
            byte len = requestData[i + 2];
            if (len == (byte) 0x84) {
                int value = Coder.bytesToInt(requestData[i+3], requestData[i+4], requestData[i+5], requestData[i+6]);
                return Arrays.copyOfRange(requestData, i+7, i+7+value);
            } else if (len == (byte) 0x83) {
                int value = Coder.bytesToInt(new byte[] {requestData[i+3], requestData[i+4], requestData[i+5]});
                return Arrays.copyOfRange(requestData, i+6, i+6+value);
            } else if (len == (byte) 0x82) {
                int value = Coder.bytesToInt(new byte[] {requestData[i+3], requestData[i+4]});
                return Arrays.copyOfRange(requestData, i+5, i+5+value);
            } else if (len == (byte) 0x81) {
                int value = Coder.bytesToInt(new byte[] {requestData[i+3]});
                return Arrays.copyOfRange(requestData, i+4, i+4+value);
            } else {
                int value = Coder.bytesToInt(new byte[] {len});
                return Arrays.copyOfRange(requestData, i+3, i+3+value);
            }


        }

        private byte[] redeemSession(byte[] requestData) {
            // Forwards the vehicle OEM id, session id and session token. A failed response becomes
            // buildErrorResponse with the server's code and redeemErrorTag; success returns
            // okResponse alone.
            Logger.info(logTag, "redeemSession");
            String vehicleOemId = new String(findTlvValue(requestData, vehicleOemIdTag));
            String sessionId = new String(findTlvValue(requestData, sessionIdTag));
            String sessionToken = new String(findTlvValue(requestData, sessionTokenTag));

            Logger.debug(logTag, "redeemSession, sessionId = " + sessionId);
            EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
            BaseResponse response = remoteApi.redeemSession(context, vehicleOemId, sessionId, sessionToken);
            if (!response.isSuccess()) {
                int errorCode = response.getErrorCode();
                Logger.warn(logTag, "redeemSession failed, " + errorCode);
                return buildErrorResponse(errorCode, redeemErrorTag);
            }
            return okResponse;
        }

        private byte[] queryMailbox(byte[] requestData) {
            // On 200 or 201 the reply holds the mailbox data as JSON under displayInfoTag,
            // followed by the stored payload string under payloadTag, both inside the wrapper.
            // 400, 401 and 404 map to the mailbox statuses. A null response or any other code
            // gives unknownError.
            Logger.info(logTag, "queryMailbox");
            String deviceClaim = new String(findTlvValue(requestData, deviceClaimTag));
            String urlLink = new String(findTlvValue(requestData, urlLinkTag));

            Logger.debug(logTag, String.format("queryMailbox, deviceClaim = %s, urlLink = %s", deviceClaim, urlLink));
            EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
            QueryMailboxResponse response = remoteApi.queryMailbox(context, deviceClaim, urlLink);

            if (response == null) {
                Logger.warn(logTag, "queryMailbox response null");
                return unknownError;
            }
            switch (response.getErrorCode()) {
                case 200:
                case 201:
                    String mailboxJson = response.getData().toJson();
                    String mailboxConfigJson = response.getPayloadInfo().getPayload();
                    byte[] mailboxJsonTlv = concatThreeBytes(displayInfoTag, encodeTlvLength(mailboxJson.getBytes().length), mailboxJson.getBytes());
                    byte[] mailboxConfigJsonTlv = concatThreeBytes(payloadTag, encodeTlvLength(mailboxConfigJson.getBytes().length), mailboxConfigJson.getBytes());
                    byte[] tlvData = concatBytes(mailboxJsonTlv, mailboxConfigJsonTlv);
                    byte[] allTlvData = concatThreeBytes(responseWrapperTag, encodeTlvLength(tlvData.length), tlvData);
                    byte[] ret = concatBytes(allTlvData, okResponse);
                    return ret;
                case 400:
                    return mailboxBadRequest;
                case 401:
                    return mailboxUnauthorized;
                case 404:
                    return mailboxNotFound;
                default:
                    return unknownError;
            }
        }

        private byte[] invokeApp(byte[] requestData) {
            // Launches the app's car-key invoke activity, passing the package name, pairing link,
            // card art, OEM id and brand id from the request as extras. The pairing link may be
            // empty. If any of the other four is missing, the user sees an error toast and the
            // caller gets shareErrorTag.
            Logger.info(logTag, "invokeApp");

            String packageName = new String(findTlvValue(requestData, appPackageNameTag));
            String appPairingLink = new String(findTlvValue(requestData, appPairingLinkTag));
            String cardArt = new String(findTlvValue(requestData, cardArtTag));
            String vehicleOEMId = new String(findTlvValue(requestData, vehicleOemIdTag));
            String vehicleBrandID = new String(findTlvValue(requestData, vehicleBrandIdTag));
            Logger.debug(logTag, "packageName = " + packageName + ", appPairingLink = " + appPairingLink + ", cardArt = " + cardArt + ", vehicleOEMID = " + vehicleOEMId + ", vehicleBrandID = " + vehicleBrandID);
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(cardArt) || TextUtils.isEmpty(vehicleOEMId) || TextUtils.isEmpty(vehicleBrandID)) {
                new Handler(Looper.getMainLooper()).post(() -> showErrorToast());
                return shareErrorTag;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.miui.dalmedor", "com.miui.dalmedor.ui.evreza.CarKeyInvokeFromCarActivity");
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK
            // clears any existing task the activity would join.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("appPkgName", packageName);
            intent.putExtra("appPairingLink", appPairingLink);
            intent.putExtra("cardArt", cardArt);
            intent.putExtra("vehicleOEMId", vehicleOEMId);
            intent.putExtra("vehicleBrandId", vehicleBrandID);
            context.startActivity(intent);
            return okResponse;
        }

        private byte[] updateMailbox(byte[] requestData) {
            // Reads the claim, link, payload and notification token by raw scan; the remote call
            // takes payload before urlLink. 200 and 201 succeed, while 400, 401 and 404 map to the
            // update-mailbox statuses.
            Logger.info(logTag, "updateMailbox");
            String deviceClaim = new String(findTlvValue(requestData, deviceClaimTag));
            String urlLink = new String(findTlvValue(requestData, urlLinkTag));
            String payload = new String(findTlvValue(requestData, payloadTag));
            String notificationToken = new String(findTlvValue(requestData, notificationTokenTag));

            Logger.debug(logTag, String.format("updateMailbox, deviceClaim = %s, urlLink = %s, payload=%s, notificationToken = %s", deviceClaim, urlLink, payload, notificationToken));
            EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
            BaseResponse response = remoteApi.updateMailbox(context, deviceClaim, payload, urlLink, notificationToken);

            if (response == null) {
                Logger.warn(logTag, "updateMailbox response null");
                return unknownError;
            }
            switch (response.getErrorCode()) {
                case 200:
                case 201:
                    return okResponse;
                case 400:
                    return updateMailboxBadRequest;
                case 401:
                    return updateMailboxUnauthorized;
                case 404:
                    return updateMailboxNotFound;
                default:
                    return unknownError;
            }
        }

        private byte[] getNotificationToken() {
            // Requests a token for this device's type name. Only 200 counts as success here, and
            // the reply wraps the token data as JSON under notificationTokenTag. 401 maps to
            // notificationTokenError, and anything else maps to unknownError.
            Logger.info(logTag, "getNotificationToken");
            String deviceType = getDeviceTypeName();

            EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
            NotificationTokenResponse response = remoteApi.getNotificationToken(context, deviceType);
            if (response == null) {
                Logger.warn(logTag, "getNotificationToken response null");
                return unknownError;
            }

            switch (response.getErrorCode()) {
                case 200:
                    String notificationTokenJson = response.getData().toJson();
                    byte[] notificationTokenTlv = concatThreeBytes(notificationTokenTag, encodeTlvLength(notificationTokenJson.getBytes().length), notificationTokenJson.getBytes());
                    byte[] allTlvData = concatThreeBytes(responseWrapperTag, encodeTlvLength(notificationTokenTlv.length), notificationTokenTlv);
                    byte[] ret = concatBytes(allTlvData, okResponse);
                    return ret;
                case 401:
                    return notificationTokenError;
                default:
                    return unknownError;
            }
        }

        private byte[] getVehicleOemPackageNames() {
            // Returns the product info string as the wrapper value, or an empty wrapper with
            // packageNamesEmptyTag when the remote API returns null.
            Logger.info(logTag, "getVehicleOemPackageNames");
            String allProductInfo = new EvreZaRemoteApi().getProductInfo(context);

            if (allProductInfo == null) {
                return buildEmptyResponse(packageNamesEmptyTag);
            }

            byte[] infoBytes = allProductInfo.getBytes();
            byte[] infoTlv = concatThreeBytes(responseWrapperTag, encodeTlvLength(infoBytes.length), infoBytes);
            return concatBytes(infoTlv, okResponse);
        }

        private byte[] terminateRemoteEvreZa(byte[] requestData) {
            // Key id, ephemeral public key and public key hash are sent as hex of their raw bytes,
            // while target, key data version and device type are decoded as text. Any non-success
            // or null response collapses to unknownError.
            Logger.info(logTag, "terminateRemoteEvreZa");
            String keyId = Coder.bytesToHexString(findTlvValue(requestData, keyIdTag));
            String target = new String(findTlvValue(requestData, targetTag));
            String keyDataVersion = new String(findTlvValue(requestData, keyDataVersionTag));
            String keyDataEphemeralPublicKey = Coder.bytesToHexString(findTlvValue(requestData, keyDataEphemeralPublicKeyTag));
            String keyDataPublicKeyHash = Coder.bytesToHexString(findTlvValue(requestData, keyDataPublicKeyHashTag));
            String deviceType = new String(findTlvValue(requestData, targetDeviceTypeTag));
            EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
            BaseResponse response = remoteApi.terminateRemoteEvreZa(context, keyId, target, keyDataVersion, keyDataEphemeralPublicKey, keyDataPublicKeyHash, deviceType);

            if (response == null) {
                Logger.warn(logTag, "terminateRemoteEvreZa response null");
                return unknownError;
            }
            return response.isSuccess() ? okResponse : unknownError;
        }

        private byte[] reportTrackResult(byte[] requestData) {
            // Reports the integer track result and the sharing session for a key. Like
            // terminateRemoteEvreZa, it answers only okResponse or unknownError.
            Logger.info(logTag, "reportTrackResult");
            String keyId = Coder.bytesToHexString(findTlvValue(requestData, keyIdTag));
            int trackResult = Coder.bytesToInt(findTlvValue(requestData, trackResultTag));
            String sharingSessionId = new String(findTlvValue(requestData, sharingSessionTag));
            EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
            BaseResponse response = remoteApi.reportTrackResult(context, keyId, trackResult, sharingSessionId);
            if (response == null) {
                Logger.warn(logTag, "reportTrackResult response null");
                return unknownError;
            }
            return response.isSuccess() ? okResponse : unknownError;
        }

        private byte[] getPolicy() {
            // Same shape as getVehicleOemPackageNames: the policy JSON string becomes the wrapper
            // value, or an empty wrapper with policyEmptyTag is returned on null.
            Logger.info(logTag, "getPolicy");
            EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
            String jsonStr = remoteApi.getPolicyInfo(context);
            if (jsonStr == null) {
                return buildEmptyResponse(policyEmptyTag);
            }
            byte[] policyTlv = concatThreeBytes(responseWrapperTag, encodeTlvLength(jsonStr.getBytes().length), jsonStr.getBytes());
            return concatBytes(policyTlv, okResponse);
        }

        private byte[] getMailboxConfiguration() {
            // On 200 the reply holds the display information JSON under displayInfoTag, followed
            // by the mailbox configuration JSON under mailboxConfigTag. 401 and 404 have their own
            // statuses; other codes and a null response give unknownError.
            Logger.info(logTag, "getMailboxConfiguration");
            EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
            MailboxConfigResponse response = remoteApi.getMailboxConfiguration(context);
            if (response == null) {
                Logger.warn(logTag, "getMailboxConfiguration response null");
                return unknownError;
            }
            switch (response.getErrorCode()) {
                case 200:
                    String displayInfo = response.getData().getDisplayInformation().toJson();
                    String mailboxConfig = response.getData().getMailboxConfiguration().toJsonString();
                    byte[] displayInfoTlv = concatThreeBytes(displayInfoTag, encodeTlvLength(displayInfo.getBytes().length), displayInfo.getBytes());
                    byte[] mailboxConfigTlv = concatThreeBytes(mailboxConfigTag, encodeTlvLength(mailboxConfig.getBytes().length), mailboxConfig.getBytes());
                    byte[] tlvData = concatBytes(displayInfoTlv, mailboxConfigTlv);
                    byte[] allTlvData = concatThreeBytes(responseWrapperTag, encodeTlvLength(tlvData.length), tlvData);
                    byte[] ret = concatBytes(allTlvData, okResponse);
                    return ret;
                case 401:
                    return mailboxConfigUnauthorized;
                case 404:
                    return mailboxConfigNotFound;
                default:
                    return unknownError;
            }
        }

        private byte[] generateSession(byte[] requestData) {
            // The key id here is decoded as text from the raw bytes, not turned into hex. Success
            // needs both the success flag and non-null data. The reply then nests the session id
            // TLV before the invite link TLV. Any failure becomes an error response with
            // sessionErrorTag.
            Logger.info(logTag, "generateSession");
            String keyId = new String(findTlvValue(requestData, keyIdHexTag));
            Logger.debug(logTag, "generateSession, keyId = " + keyId);
            EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
            SessionResponse response = remoteApi.generateSession(context, keyId);
            if (!response.isSuccess() || response.getData() == null) {
                Logger.warn(logTag, "generateSession failed, " + response.getErrorCode());
                return buildErrorResponse(response.getErrorCode(), sessionErrorTag);
            }

            GenerateSessionInfo sessionInfo = response.getData();
            String inviteLink = sessionInfo.getInviteLink();
            String sessionId = sessionInfo.getSessionId();
            byte[] sessionIdTlv = concatThreeBytes(sessionIdTag, encodeTlvLength(sessionId.getBytes().length), sessionId.getBytes());
            byte[] inviteLinkTlv = concatThreeBytes(inviteLinkTag, encodeTlvLength(inviteLink.getBytes().length), inviteLink.getBytes());
            byte[] tlvObj = concatBytes(sessionIdTlv, inviteLinkTlv);
            byte[] tlvObj2 = concatThreeBytes(responseWrapperTag, encodeTlvLength(tlvObj.length), tlvObj);
            byte[] ret = concatBytes(tlvObj2, okResponse);
            return ret;
        }

        private byte[] cancelSession(byte[] requestData) {
            // Sends the session id found by raw scan. A failure returns the server's code with
            // cancelErrorTag; success returns okResponse alone.
            Logger.info(logTag, "cancelSession");
            String sessionId = new String(findTlvValue(requestData, sessionIdTag));
            Logger.debug(logTag, "cancelSession, sessionId = " + sessionId);
            EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
            BaseResponse response = remoteApi.cancelSession(context, sessionId);
            if (!response.isSuccess()) {
                Logger.warn(logTag, "cancelSession failed, " + response.getErrorCode());
                return buildErrorResponse(response.getErrorCode(), cancelErrorTag);
            }
            return okResponse;
        }

        //********************* KTS 相关

        private String getDeviceTypeName() {
            // Maps the SDK device type to the name sent in token and key-tracking requests: 1
            // gives PHONE, 3 or 4 give WATCH, and every other value, including 2, gives OTHER.
            String deviceType = "OTHER";
            int type = TsmSdkConfig.getDeviceInfo().getDeviceType();
            if (type == 1) {
                deviceType = "PHONE";
            } else if (type == 3 || type == 4) {
                deviceType = "WATCH";
            }
            return deviceType;
        }

        private byte[] ktsRegister(byte[] requestData) {
            // Gathers key registration fields from every container element, builds a key-tracking
            // request, and turns the answer into a TLV reply. Unlike createMailbox, there is no
            // break, so a later container or repeated tag overwrites earlier values, and unknown
            // tags are ignored. Missing fields stay empty strings. Key id, vehicle id, brand id,
            // ephemeral key, hash and terminated-key fields are sent as hex. Key data is sent as
            // Base64, and the rest as text.
            Logger.info(logTag, "ktsRegister");
            String vehicleOEMId = "", keyId = "", friendlyName = "", keyDataVersion = "", keyDataEphemeralPublicKey = "", keyDataPublicKeyHash = "", keyData = "";
            String keyType = "", sharingSessionId = "", deviceModel = "", vehicleId = "", vehicleBrandId = "", terminatedKeyId = "", terminatedKeyAttestation = "";
            String pairingType = "", authType = "", activationOptions = "", shareLink = "", vehicleWirelessCapabilities = "";

            TlvUtils.TlvParser tlvParser = new TlvUtils.TlvParser();
            tlvParser.parse(requestData);
            List<TlvUtils.TlvNode> nodes = tlvParser.getNodes();
            for (TlvUtils.TlvNode node : nodes) {
                if (node.getTag()[0] == ktsRegisterEntryTag[0] && node.getTag()[1] == ktsRegisterEntryTag[1]) {
                    TlvUtils.TlvParser tlvParser2 = new TlvUtils.TlvParser();
                    tlvParser2.parse(node.getValue());
                    List<TlvUtils.TlvNode> childNodes = tlvParser2.getNodes();
                    for (TlvUtils.TlvNode childNode : childNodes) {
                        if (TlvUtils.HexUtils.isEqual(childNode.getTag(), ktsVehicleOemIdTag)) {
                            vehicleOEMId = new String(childNode.getValue());
                            Logger.debug(logTag, "vehicleOEMId = " + vehicleOEMId);
                        }
                        if (TlvUtils.HexUtils.isEqual(childNode.getTag(), keyIdTag)) {
                            keyId = TlvUtils.HexUtils.toHexString(childNode.getValue());
                            Logger.debug(logTag, "keyID = " + keyId);
                        }
                        if (TlvUtils.HexUtils.isEqual(childNode.getTag(), friendlyNameTag)) {
                            friendlyName = new String(childNode.getValue());
                            Logger.debug(logTag, "friendlyName = " + friendlyName);
                        }
                        if (TlvUtils.HexUtils.isEqual(childNode.getTag(), keyDataVersionTag)) {
                            keyDataVersion = new String(childNode.getValue());
                            Logger.debug(logTag, "keyDataVersion = " + keyDataVersion);
                        }
                        if (TlvUtils.HexUtils.isEqual(childNode.getTag(), keyDataEphemeralPublicKeyTag)) {
                            keyDataEphemeralPublicKey = TlvUtils.HexUtils.toHexString(childNode.getValue());
                            Logger.debug(logTag, "keyDataEphemeralPublicKey = " + keyDataEphemeralPublicKey);
                        }
                        if (TlvUtils.HexUtils.isEqual(childNode.getTag(), keyDataPublicKeyHashTag)) {
                            keyDataPublicKeyHash = TlvUtils.HexUtils.toHexString(childNode.getValue());
                            Logger.debug(logTag, "keyDataPublicKeyHash = " + keyDataPublicKeyHash);
                        }
                        if (TlvUtils.HexUtils.isEqual(childNode.getTag(), keyDataTag)) {
                            Logger.debug(logTag, "keyData = " + keyData);
                            // Base64.DEFAULT wraps its output with newlines every 76 characters,
                            // so long key data is sent with embedded line breaks.
                            keyData = Base64.encodeToString(childNode.getValue(), Base64.DEFAULT);
                            Logger.debug(logTag, "keyData  Base64 = " + keyData);
                        }
                        if (TlvUtils.HexUtils.isEqual(childNode.getTag(), keyTypeTag)) {
                            keyType = new String(childNode.getValue());
                            Logger.debug(logTag, "keyType = " + keyType);
                        }
                        if (TlvUtils.HexUtils.isEqual(childNode.getTag(), sharingSessionIdTag)) {
                            sharingSessionId = new String(childNode.getValue());
                            Logger.debug(logTag, "sharingSessionId = " + sharingSessionId);
                        }
                        if (TlvUtils.HexUtils.isEqual(childNode.getTag(), deviceModelTag)) {
                            deviceModel = new String(childNode.getValue());
                            Logger.debug(logTag, "deviceModel = " + deviceModel);
                        }
                        if (TlvUtils.HexUtils.isEqual(childNode.getTag(), vehicleIdTag)) {
                            vehicleId = TlvUtils.HexUtils.toHexString(childNode.getValue());
                            Logger.debug(logTag, "vehicleId = " + vehicleId);
                        }
                        if (TlvUtils.HexUtils.isEqual(childNode.getTag(), vehicleBrandIdTag)) {
                            vehicleBrandId = TlvUtils.HexUtils.toHexString(childNode.getValue());
                            Logger.debug(logTag, "vehicleBrandId = " + vehicleBrandId);
                        }
                        if (TlvUtils.HexUtils.isEqual(childNode.getTag(), terminatedKeyIdTag)) {
                            terminatedKeyId = TlvUtils.HexUtils.toHexString(childNode.getValue());
                            Logger.debug(logTag, "terminatedKeyId = " + terminatedKeyId);
                        }
                        if (TlvUtils.HexUtils.isEqual(childNode.getTag(), terminatedAttestationTag)) {
                            terminatedKeyAttestation = TlvUtils.HexUtils.toHexString(childNode.getValue());
                            Logger.debug(logTag, "terminatedKeyAttestation = " + terminatedKeyAttestation);
                        }
                        if (TlvUtils.HexUtils.isEqual(childNode.getTag(), pairingTypeTag)) {
                            pairingType = new String(childNode.getValue());
                            Logger.debug(logTag, "pairingType = " + pairingType);
                        }
                        if (TlvUtils.HexUtils.isEqual(childNode.getTag(), jsonPayloadTag)) {
                            try {
                                String jsonStr = new String(childNode.getValue());
                                Logger.debug(logTag, "extra data = " + jsonStr);
                                JSONObject jsonObject = new JSONObject(jsonStr);
                                authType = jsonObject.optString("authType");
                                activationOptions = jsonObject.optString("activationOptions");
                                shareLink = jsonObject.optString("shareLink");
                                vehicleWirelessCapabilities = jsonObject.optString("vehicleWirelessCapabilities");
                            } catch (JSONException e) {
                                Logger.error(logTag, "parse extra data", e);
                            }
                        }
                    }
                }
            }

            // The device type always comes from the local SDK, while the model comes from the
            // request unless debugMode is set.
            String deviceType = getDeviceTypeName();
            String devModel = debugMode ? TsmSdkConfig.getDeviceInfo().getDeviceModel() : deviceModel;
            KeyTrackingRequest.KeyTrackingBuilder builder = new KeyTrackingRequest.KeyTrackingBuilder()
                    .setVehicleOEMId(vehicleOEMId).setKeyId(keyId).setFriendlyName(friendlyName).setKeyDataVersion(keyDataVersion)
                    .setKeyDataEphemeralPublicKey(keyDataEphemeralPublicKey).setKeyDataPublicKeyHash(keyDataPublicKeyHash)
                    .setKeyData(keyData).setKeyType(keyType).setDeviceType(deviceType).setSharingSessionId(sharingSessionId)
                    .setDeviceModel(devModel).setVehicleId(vehicleId).setVehicleBrandId(vehicleBrandId)
                    .setTerminatedKeyId(terminatedKeyId).setTerminatedKeyAttestation(terminatedKeyAttestation)
                    .setPairingType(pairingType).setAuthType(authType)
                    .setActivationOptions(activationOptions)
                    .setShareLink(shareLink)
                    .setVehicleWirelessCapabilities(vehicleWirelessCapabilities);

            if (debugMode) {
                int errorCode;
                int retryCnt = 0;
                // Debug path. 50000 and 50401 return at once with registerRetryTag. Trace for the
                // repeated codes: a first call returning 503 sets retryCnt to 1 and repeats, and a
                // second sets it to 2 and repeats. A third makes it 3 and exits to registerFailTag
                // with that 503 code. Other codes exit after the first call.
                do {
                    KeyTrackingResponse response = new EvreZaRemoteApi().sendKeyTracking(context, builder);
                    TLVBuilder tlvBuilder = new TLVBuilder(ByteArray.wrap(responseWrapperTag));
                    if (response.isSuccess()) {
                        KeyTrackingInfo info = response.getData();
                        KeyTrackingInfo.UiBundle bundle = info.getUiBundle();
                        if (bundle != null) {
                            byte[] ktsSignatureValue;
                            if (bundle.getKtsSignature() != null) {
                                String signature = info.getUiBundle().getKtsSignature();
                                ktsSignatureValue = Coder.hexStringToBytes(signature);
                                if (ktsSignatureValue.length > 0) {
                                    tlvBuilder.addBytes(ByteArray.wrap(ktsSignatureTag), ktsSignatureValue);
                                }
                            }
                            String uiBundleStr = bundle.toJson();
                            byte[] uiBundleValue = uiBundleStr.getBytes();
                            tlvBuilder.addBytes(ByteArray.wrap(jsonPayloadTag), uiBundleValue);
                        }
                        if (info.getVehicleMobilizationData() != null) {
                            String mobilizationDataStr = info.getVehicleMobilizationData().toJson();
                            tlvBuilder.addBytes(ByteArray.wrap(mobilizationDataTag), mobilizationDataStr.getBytes());
                        }
                        byte[] tlvBytes = tlvBuilder.buildArray();
                        Logger.debug(logTag, "ktsRegister exit, tlvBytes = " + Coder.bytesToHexString(tlvBytes));
                        return concatBytes(tlvBytes, okResponse);
                    }

                    errorCode = response.getErrorCode();
                    if (errorCode == 50000 || errorCode == 50401) {
                        return concatBytes(tlvBuilder.buildArray(), registerRetryTag);
                    }
                    // 网络或服务端错误时最多重试3次
                } while ((errorCode == 2 || errorCode == 500 || errorCode == 503) && ++retryCnt < 3);
                return buildErrorResponse(errorCode, registerFailTag);
            } else {
                // Release path: with no network the reply is just the wrapper tag, 00 and
                // registerPendingTag, and the server is not called.
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    return concatBytes(concatBytes(responseWrapperTag, encodeTlvLength(0)), registerPendingTag);
                } else {
                    EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
                    KeyTrackingResponse response = remoteApi.sendKeyTracking(context, builder);

                    if (response == null) {
                        return concatBytes(concatBytes(responseWrapperTag, encodeTlvLength(0)), registerFailTag);
                    }
                    if (response.isSuccess()) {
                        KeyTrackingInfo info = response.getData();
                        Logger.debug(logTag, "KeyTrackingInfo info = " + info);
                        // Each part starts empty, so a missing signature, UI bundle or
                        // mobilization data is simply left out of the reply.
                        byte[] ktsSignatureTlv = new byte[0];
                        byte[] mobDataTlv = new byte[0];
                        byte[] uiObjTlv = new byte[0];
                        if (info != null) {
                            KeyTrackingInfo.UiBundle bundle = info.getUiBundle();
                            if (bundle != null) {
                                if (bundle.getKtsSignature() != null) {
                                    String signature = info.getUiBundle().getKtsSignature();
                                    byte[] ktsSignatureValue = TlvUtils.HexUtils.fromHexString(signature);
                                    Logger.debug(logTag, "RSP ktsSignature = " + TlvUtils.HexUtils.toHexString(ktsSignatureValue));
                                    if (ktsSignatureValue.length > 0) {
                                        byte[] sigTlv = concatThreeBytes(ktsSignatureTag, encodeTlvLength(ktsSignatureValue.length), ktsSignatureValue);
                                        ktsSignatureTlv = sigTlv;
                                    }
                                } else {
                                    Logger.warn(logTag, "KtsSignature is null");
                                }
                                String uiBundleStr = bundle.toJson();
                                byte[] uiBundleValue = uiBundleStr.getBytes();
                                uiObjTlv = concatThreeBytes(jsonPayloadTag, encodeTlvLength(uiBundleValue.length), uiBundleValue);
                            }
                            if (info.getVehicleMobilizationData() != null) {
                                String mobilizationDataStr = info.getVehicleMobilizationData().toJson();
                                Logger.debug(logTag, "ktsRegister mobData " + mobilizationDataStr);
                                byte[] mobDataValue = mobilizationDataStr.getBytes();
                                mobDataTlv = concatThreeBytes(mobilizationDataTag, encodeTlvLength(mobDataValue.length), mobDataValue);
                            }
                        }
                        // Reply order is signature, mobilization data, then UI bundle JSON. A
                        // success with null data still returns the empty wrapper, but it ends with
                        // registerFailTag.
                        byte[] tlvBytes = concatThreeBytes(ktsSignatureTlv, mobDataTlv, uiObjTlv);
                        tlvBytes = concatThreeBytes(responseWrapperTag, encodeTlvLength(tlvBytes.length), tlvBytes);
                        Logger.debug(logTag, "ktsRegister exit, tlvBytes = " + TlvUtils.HexUtils.toHexString(tlvBytes));
                        return concatBytes(tlvBytes, info == null ? registerFailTag : okResponse);
                    }
                    int errorCodeRegister = response.getErrorCode();
                    byte[] tlvBytes = concatBytes(responseWrapperTag, encodeTlvLength(0));
                    // 50000 and 50401 ask the caller to retry, while 2, 500 and 503 mark the
                    // registration pending. Anything else fails, and all three outcomes carry an
                    // empty wrapper.
                    if (errorCodeRegister == 50000 || errorCodeRegister == 50401) {
                        return concatBytes(tlvBytes, registerRetryTag);
                    }
                    if (errorCodeRegister == 2 || errorCodeRegister == 500 || errorCodeRegister == 503) {
                        return concatBytes(tlvBytes, registerPendingTag);
                    }
                    return concatBytes(tlvBytes, registerFailTag);

                }
            }


        }

        private byte[] ktsTerminate(byte[] requestData) {
            // Reads key id, offset and length from the first container element and asks the card
            // provider to terminate that key, with the vehicle OEM id set to "all". On success, if
            // the card is known locally, an owner key also loses the preference entry under its
            // key id, which is where notifyPwdData keeps friend passwords. The local CCC card list
            // is then refreshed. Failure returns the provider's code with ktsDeleteErrorTag.
            Logger.info(logTag, "ktsTerminate");
            int offset = 0, length = 0;
            String keyID = "";
            TlvUtils.TlvParser tlvParser = new TlvUtils.TlvParser();
            tlvParser.parse(requestData);
            List<TlvUtils.TlvNode> nodes = tlvParser.getNodes();
            for (TlvUtils.TlvNode node : nodes) {
                if (TlvUtils.HexUtils.isEqual(ktsRegisterEntryTag, node.getTag())) {
                    TlvUtils.TlvParser tlvParser2 = new TlvUtils.TlvParser();
                    tlvParser2.parse(node.getValue());
                    keyID = TlvUtils.HexUtils.toHexString(tlvParser2.findNode(keyIdTag));
                    offset = Coder.bytesToInt(tlvParser2.findNode(offsetTag));
                    length = Coder.bytesToInt(tlvParser2.findNode(lengthTag));
                    break;
                }
            }

            Logger.debug(logTag, "send delete to server, keyID = " + keyID + ", offset = " + offset + ", length = " + length);
            CarKeyCardInfo cardInfo = new CarKeyCardInfo();
            cardInfo.setVehicleOEMId("all");
            cardInfo.setKeyId(keyID);
            ServiceResult result = new CarKeyCardProvider().sendTermination(context, cardInfo, offset, length);
            if (result.isSuccess()) {
                CardInfoManager manager = CardInfoManager.getInstance(context);
                CardInfo oldCardInfo = manager.getCardInfo(keyID);
                if (oldCardInfo != null) {
                    if (((CarKeyCardInfo) oldCardInfo).isOwnerType()) {
                        PreferenceUtils.remove(context, keyID);
                    }
                    manager.updateCards(CardGroupType.CCC);
                }
                return okResponse;
            }
            return buildErrorResponse(result.code, ktsDeleteErrorTag);
        }

        private byte[] activateKey(byte[] requestData) {
            // Sends a resume request through the card provider with the JSON {"keyId": id} and the
            // vehicle OEM id from the request; the key id is decoded as text. Exceptions leave
            // result null, which is reported as code -1 with activateErrorTag. A provider failure
            // reports its own code.
            Logger.info(logTag, "activateKey");
            String keyId = new String(findTlvValue(requestData, keyIdHexTag));
            Logger.debug(logTag, "activate key: " + keyId);
            Map<String, String> param = new HashMap<>();
            param.put("keyId", keyId);
            String vehicleOEMId = new String(findTlvValue(requestData, vehicleOemIdTag));
            ServiceResult result = null;
            try {
                CarKeyCardInfo carKeyCardInfo = new CarKeyCardInfo();
                carKeyCardInfo.setVehicleOEMId(vehicleOEMId);
                result = new CarKeyCardProvider().sendRequest(context, "CCC_RESUME_KEY", carKeyCardInfo, gson.toJson(param));
            } catch (AccountException | ApiException e) {
                Logger.warn(logTag, "exception when activating key " + keyId + ": " + e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Logger.warn(logTag, "InterruptedException, " + e);
            }
            if (result != null) {
                return result.isSuccess() ? okResponse : buildErrorResponse(result.code, activateErrorTag);
            }
            return buildErrorResponse(-1, activateErrorTag);
        }

        private byte[] deactivateKey(byte[] requestData) {
            // Mirror of activateKey that sends the suspend request and reports failures with
            // deactivateErrorTag.
            Logger.info(logTag, "deactivateKey");
            String keyId = new String(findTlvValue(requestData, keyIdHexTag));
            Logger.debug(logTag, "deactivate key: " + keyId);
            Map<String, String> param = new HashMap<>();
            param.put("keyId", keyId);
            String vehicleOEMId = new String(findTlvValue(requestData, vehicleOemIdTag));
            ServiceResult result = null;
            try {
                CarKeyCardInfo carKeyCardInfo = new CarKeyCardInfo();
                carKeyCardInfo.setVehicleOEMId(vehicleOEMId);
                result = new CarKeyCardProvider().sendRequest(context, "CCC_SUSPEND_KEY", carKeyCardInfo, gson.toJson(param));
            } catch (AccountException | ApiException e) {
                Logger.warn(logTag, "exception when deactivating key " + keyId + ": " + e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Logger.warn(logTag, "InterruptedException, " + e);
            }
            if (result != null) {
                return result.isSuccess() ? okResponse : buildErrorResponse(result.code, deactivateErrorTag);
            }
            return buildErrorResponse(-1, deactivateErrorTag);
        }

        private byte[] updateShareInvitation(byte[] requestData) {
            // Requires a network, otherwise it returns error code 2 with shareErrorTag. The JSON
            // child of the request gives keyId, mailboxId, shareKeyId and sharingDataType. A
            // missing key or mailbox id gives 22003, as do TLV and JSON errors. Both key ids are
            // upper-cased before the remote call.
            Logger.info(logTag, "update share invitation");
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return buildErrorResponse(2, shareErrorTag);
            }
            try {
                ITLVObject tlv = TLVParser.parse(ByteArray.wrap(requestData));
                String jsonPayloadjsonStr = new String(tlv.getValue().findTLV(ByteArray.wrap(jsonPayloadTag)).getValue()
                        .toBytes().toBytes());
                Logger.debug(logTag, "update share invitation param: " + jsonPayloadjsonStr);
                JSONObject param = new JSONObject(jsonPayloadjsonStr);
                String keyId = param.optString("keyId");
                String mailboxId = param.optString("mailboxId");
                String sharingKeyId = param.optString("shareKeyId");
                int status = param.optInt("sharingDataType");

                if (TextUtils.isEmpty(mailboxId) || TextUtils.isEmpty(keyId)) {
                    return buildErrorResponse(22003, shareErrorTag);
                }

                EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
                BaseResponse response = remoteApi.updateShareInvitation(context, keyId.toUpperCase(Locale.ROOT), sharingKeyId.toUpperCase(Locale.ROOT), mailboxId, status);
                if (!response.isSuccess()) {
                    return buildErrorResponse(response.getErrorCode(), shareErrorTag);
                }
                // For any sharingDataType other than 3, a broadcast tells the app which key's
                // invitations changed. A missing sharingDataType reads as 0, so it also
                // broadcasts.
                if (status != 3) {
                    Intent intent = new Intent("com.miui.dalmedor.action.UPDATE_SHARED_INVITATION");
                    intent.putExtra("keyId", keyId.toUpperCase(Locale.ROOT));
                    context.sendBroadcast(intent);
                }
            } catch (InvalidTLVException | TagNotFoundException | JSONException e) {
                Logger.logError("update share invitation", e);
                return buildErrorResponse(22003, shareErrorTag);
            }
            return okResponse;
        }

        private byte[] deleteShareInvitation(byte[] requestData) {
            // Uses the same network check and error codes as updateShareInvitation, reads only
            // keyId and mailboxId, and sends no broadcast afterwards.
            Logger.info(logTag, "delete share invitation");
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return buildErrorResponse(2, shareErrorTag);
            }
            try {
                ITLVObject tlv = TLVParser.parse(ByteArray.wrap(requestData));
                String jsonPayloadjsonStr = new String(tlv.getValue().findTLV(ByteArray.wrap(jsonPayloadTag)).getValue()
                        .toBytes().toBytes());
                Logger.debug(logTag, "delete share invitation: " + jsonPayloadjsonStr);
                JSONObject param = new JSONObject(jsonPayloadjsonStr);
                String keyId = param.optString("keyId");
                String mailboxId = param.optString("mailboxId");

                if (TextUtils.isEmpty(mailboxId) || TextUtils.isEmpty(keyId)) {
                    return buildErrorResponse(22003, shareErrorTag);
                }

                EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
                BaseResponse response = remoteApi.deleteShareInvitation(context, keyId.toUpperCase(Locale.ROOT), mailboxId);
                if (!response.isSuccess()) {
                    return buildErrorResponse(response.getErrorCode(), shareErrorTag);
                }
            } catch (InvalidTLVException | TagNotFoundException | JSONException e) {
                Logger.logError("delete share invitation", e);
                return buildErrorResponse(22003, shareErrorTag);
            }
            return okResponse;
        }


        // 请求和返回参数都是TLV结构，返回数据末尾附带两字节状态码
        @Override
        public byte[] exchangeData(int requestType, byte[] requestData) throws RemoteException {
            // Dispatches by request type to one handler and returns its reply unchanged. Type 4101
            // and unknown types return null. Any exception escaping a handler, runtime ones
            // included, is logged and also turned into null, so handler exceptions never reach the
            // caller.
            try {
                switch (requestType) {
                    case 4097:
                        byte[] caData = getCAs(requestData);
                        return caData;
                    case 4114:
                        return getNotificationToken();
                    case 4115:
                        return getVehicleOemPackageNames();
                    case 4098:
                        return ktsRegister(requestData);
                    case 4099:
                        return ktsTerminate(requestData);
                    case 4102:
                        return listKey(requestData);
                    case 4103:
                        return activateKey(requestData);
                    case 4104:
                        return deactivateKey(requestData);
                    case 4101:
                        // This type is accepted but answered with null, exactly like an unknown
                        // type.
                        return null;

                    case 4105:
                        return generateSession(requestData);
                    case 4106:
                        return redeemSession(requestData);
                    case 4107:
                        return cancelSession(requestData);
                    case 4118:
                        return getPolicy();
                    case 4117:
                        return reportTrackResult(requestData);

                    case 4109:
                        return createMailbox(requestData);
                    case 4112:
                        return deleteMailbox(requestData);
                    case 4110:
                        return queryMailbox(requestData);
                    case 4111:
                        return updateMailbox(requestData);
                    case 4116:
                        return terminateRemoteEvreZa(requestData);
                    case 4108:
                        return getMailboxConfiguration();


                    case 4113:
                        return invokeApp(requestData);
                    case 4125:
                        return relinquishMailbox(requestData);

                    case 4119:
                        byte[] notifyResult = notifyRkeData(requestData);
                        return notifyResult;
                    case 4122:
                        byte[] notifyPwdDataResult = notifyPwdData(requestData);
                        return notifyPwdDataResult;
                    case 4123:
                        return updateShareInvitation(requestData);
                    case 4124:
                        return deleteShareInvitation(requestData);
                    default:
                        Logger.info(logTag, "dkfRequest unknown type");
                        return null;
                }
            } catch (Exception e) {
                Logger.error(logTag, "dkfRequest Exception ", e);
                return null;
            }
        }



    }



}
