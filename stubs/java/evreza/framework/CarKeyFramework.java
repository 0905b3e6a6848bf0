// Stand-in for the system digital-key framework (package com.xiaomi.evreza), its CCC service: keys kept in memory, no car and no secure-element applet.
package evreza.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import com.xiaomi.evreza.ccc.api.KeyConfigurationData;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import dkf.ipc.DkfRequestService;

/**
 * The CCC digital-key framework the app's DKF service binds. It holds the phone's digital keys in
 * memory: an owner pairing creates a key and registers it with the key tracking server, a share
 * puts a key's invitation in a relay mailbox, an invitation redeemed creates a friend's key, and
 * keys are suspended, resumed and terminated here. What needs the backend goes, as on a phone,
 * through the wallet's request service (DKFRequestService), whose answers are TLV with a status
 * word at the end. The vehicle side of a pairing is the brand the wallet prepared and the pairing
 * password the car's maker gave: the vehicle id is derived from them.
 *
 * Answers come on the framework's own thread, results as bundles, failures as the framework's
 * error codes (22003 invalid parameter, 22005 no pairing prepared, 22001 the vehicle has a key,
 * 21004 the pairing was cancelled, 22010 an operation this stand-in does not offer).
 */
public class CarKeyFramework extends IEvreZaFramework.Stub {
    static final String WALLET = "com.miui.dalmedor";
    static final String REQUEST_SERVICE = "com.miui.dalmedor.service.DKFRequestService";
    /** The CCC digital-key applet on the phone's element. */
    static final String CCC_APPLET = "A000000809434343444B417631";

    static final int INVALID_PARAMETER = 22003;
    static final int EXISTING_VEHICLE = 22001;
    static final int NO_PAIRING = 22005;
    static final int PAIRING_ABORTED = 21004;
    static final int UNSUPPORTED = 22010;
    static final int SERVER_FAILED = 22009;
    static final int SHARE_LINK_INVALID = 22014;

    /** Request types of the wallet's request service. */
    static final int KTS_REGISTER = 4098;
    static final int NOTIFICATION_TOKEN = 4114;
    static final int CREATE_MAILBOX = 4109;
    static final int QUERY_MAILBOX = 4110;
    static final int TERMINATE_REMOTE = 4116;
    static final int RELINQUISH_MAILBOX = 4125;

    /** Commands the wallet sends through transceive. */
    static final int CMD_SHARED_KEY_DATA = 8450;
    static final int CMD_WIRELESS_TYPE = 8452;
    static final int CMD_CANCEL_PAIRING = 8453;

    /** One digital key on this phone. */
    static final class Key {
        final String keyId;
        final String keyType;
        final String vehicleId;
        final String vehicleOemId;
        final String vehicleBrandId;
        final String ownerKeyId;
        String friendlyName;
        String status;
        String uaPolicy = "dk_user_auth_policy_off";
        boolean passiveEntry;
        String notBefore = "";
        String notAfter = "";
        final List<String> sharedKeyIds = new ArrayList<>();

        Key(String keyId, String keyType, String vehicleId, String vehicleOemId, String vehicleBrandId,
            String ownerKeyId) {
            this.keyId = keyId;
            this.keyType = keyType;
            this.vehicleId = vehicleId;
            this.vehicleOemId = vehicleOemId;
            this.vehicleBrandId = vehicleBrandId;
            this.ownerKeyId = ownerKeyId;
        }
    }

    private final Context context;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "key-framework");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    private final Map<String, EventCallback> eventCallbacks = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The vehicle brand and OEM the wallet prepared an owner pairing for, until it ends. */
    private volatile String[] preparedVehicle;
    private volatile boolean pairingCancelled;
    private volatile DkfRequestService requestService;

    public CarKeyFramework(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The keys on this phone, by id. */
    public Map<String, Key> getKeys() {
        return keys;
    }

    // ---- owner pairing ----

    /** prepare: readies a pairing with the vehicle of this OEM and brand, dropping an unfinished one. */
    @Override
    public void queryParameter(String vehicleOemId, String vehicleBrandId, ResultCallback callback) {
        run(callback, () -> {
            if (vehicleBrandId == null || vehicleBrandId.isEmpty()) {
                callback.onError(INVALID_PARAMETER);
                return;
            }
            keys.values().removeIf(k -> "dk_untracked".equals(k.status) && vehicleBrandId.equals(k.vehicleBrandId));
            preparedVehicle = new String[] {vehicleOemId, vehicleBrandId};
            pairingCancelled = false;
            callback.onResult(new Bundle());
        });
    }

    /** The phone's radios that a key can use: 1 NFC, 2 UWB ranging over BLE. */
    @Override
    public void stopScanning(ResultCallback callback) {
        run(callback, () -> {
            ArrayList<Integer> techs = new ArrayList<>();
            techs.add(1);
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_UWB)) {
                techs.add(2);
            }
            Bundle b = new Bundle();
            b.putIntegerArrayList("extra_listint", techs);
            callback.onResult(b);
        });
    }

    /**
     * Pairs with the prepared vehicle: the key is created (dk_before_create, then dk_untracked),
     * registered with the key tracking server, and reported tracked (dk_inactive_tracked).
     */
    @Override
    public void updateKey(String pairingCode, String friendlyName, String wirelessType, ResultCallback callback) {
        run(callback, () -> {
            String[] vehicle = preparedVehicle;
            if (vehicle == null) {
                callback.onError(NO_PAIRING);
                return;
            }
            if (pairingCode == null || pairingCode.isEmpty()) {
                callback.onError(INVALID_PARAMETER);
                return;
            }
            String vehicleId = hex(digest("SHA-256", "vehicle:" + vehicle[1] + ":" + pairingCode), 8);
            for (Key k : keys.values()) {
                if (vehicleId.equals(k.vehicleId) && "OWNER".equals(k.keyType)) {
                    callback.onError(EXISTING_VEHICLE);
                    return;
                }
            }
            callback.onResult(status("dk_before_create", null));
            Key key = new Key(hex(digest("SHA-1", vehicleId + ":" + System.nanoTime()), 20), "OWNER", vehicleId,
                    vehicle[0], vehicle[1], null);
            key.friendlyName = friendlyName == null ? "" : friendlyName;
            key.status = "dk_untracked";
            keys.put(key.keyId, key);
            callback.onResult(status(key.status, key));
            if (pairingCancelled) {
                keys.remove(key.keyId);
                callback.onError(PAIRING_ABORTED);
                return;
            }
            JSONObject extra = new JSONObject();
            extra.put("vehicleWirelessCapabilities", wirelessType == null ? "NFC" : wirelessType);
            if (!track(key, "OWNER", extra)) {
                keys.remove(key.keyId);
                callback.onError(SERVER_FAILED);
                return;
            }
            preparedVehicle = null;
            personalize(key, 3650);
            key.status = "dk_inactive_tracked";
            callback.onResult(status(key.status, key));
        });
    }

    /**
     * Puts an owner key into the CCC applet of the phone's element: its certificate (an EC key
     * signed by itself, valid for the days given from now) answers the applet's length and read commands
     * (80 76 with the key id, then 80 B0 by offset, 239 bytes a read), as the wallet reads it.
     */
    private void personalize(Key key, int days) throws Exception {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        java.security.KeyPair pair = generator.generateKeyPair();
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT);
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] ecdsaSha256 = der(0x06, unhex("2A8648CE3D040302"));
        byte[] algorithm = der(0x30, ecdsaSha256);
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, unhex("550403")),
                der(0x0C, key.keyId.getBytes(StandardCharsets.UTF_8)))));
        byte[] tbs = der(0x30, der(0xA0, der(0x02, new byte[] {2})), der(0x02, unhex("01" + key.keyId.substring(0, 14))),
                algorithm, name, der(0x30, der(0x17, utc.format(new java.util.Date(now)).getBytes(StandardCharsets.US_ASCII)),
                        der(0x17, utc.format(new java.util.Date(now + days * 86_400_000L)).getBytes(StandardCharsets.US_ASCII))),
                name, pair.getPublic().getEncoded());
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        byte[] certificate = der(0x30, tbs, algorithm, der(0x03, bits));
        stubs.se.SecureElement element = stubs.se.SecureElement.get(stubs.se.SecureElement.READER_ESE1);
        element.putResponse(CCC_APPLET, "8076020014" + key.keyId, String.format(Locale.ROOT, "%04X", certificate.length) + "9000");
        for (int offset = 0; offset < certificate.length; offset += 239) {
            byte[] part = Arrays.copyOfRange(certificate, offset, Math.min(certificate.length, offset + 239));
            element.putResponse(CCC_APPLET, String.format(Locale.ROOT, "80B0%04X", offset), hex(part, part.length) + "9000");
        }
    }

    /** One DER element: the tag, the length and the contents. */
    private static byte[] der(int tag, byte[]... contents) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] c : contents) {
            value.write(c, 0, c.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tlv(out, tag, value.toByteArray());
        return out.toByteArray();
    }

    /** Registers the key with the key tracking server through the wallet; true when it answered 9000. */
    private boolean track(Key key, String keyType, JSONObject extra) throws RemoteException {
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        if (key.vehicleOemId != null && !key.vehicleOemId.isEmpty()) {
            tlv(entry, 0xBF1B, key.vehicleOemId.getBytes(StandardCharsets.UTF_8));
        }
        tlv(entry, 0x5F21, unhex(key.keyId));
        tlv(entry, 0xD3, key.friendlyName.getBytes(StandardCharsets.UTF_8));
        tlv(entry, 0xBF17, keyType.getBytes(StandardCharsets.UTF_8));
        tlv(entry, 0xBF37, unhex(key.vehicleId));
        tlv(entry, 0xBF3F, unhex(key.vehicleBrandId));
        tlv(entry, 0x40, extra.toString().getBytes(StandardCharsets.UTF_8));
        return ok(request(KTS_REGISTER, wrap(0xBF10, entry.toByteArray())));
    }

    // ---- key data and settings ----

    /** getEvreZa: the data of one key. */
    @Override
    public void setOption(String pkg, String keyId, ResultCallback callback) {
        getEvreZa(keyId, callback);
    }

    @Override
    public void getEvreZa(String keyId, ResultCallback callback) {
        onKey(keyId, callback, key -> status(key.status, key));
    }

    /** getPassiveEntry: whether the car opens as the phone approaches. */
    @Override
    public void resetKey(String keyId, ResultCallback callback) {
        onKey(keyId, callback, key -> {
            Bundle b = new Bundle();
            b.putBoolean("extra_boolean", key.passiveEntry);
            return b;
        });
    }

    @Override
    public void setEnabled(String keyId, boolean enabled, ResultCallback callback) {
        onKey(keyId, callback, key -> {
            key.passiveEntry = enabled;
            return new Bundle();
        });
    }

    /** getUASetting: the key's user-authentication policy. */
    @Override
    public void queryState(String keyId, ResultCallback callback) {
        onKey(keyId, callback, key -> {
            Bundle b = new Bundle();
            b.putString("extra_str", key.uaPolicy);
            return b;
        });
    }

    /** setUserAuthenticationPolicy. */
    @Override
    public void lookupKey(String keyId, String policy, ResultCallback callback) {
        run(callback, () -> {
            Key key = find(keyId);
            if (key == null || policy == null || policy.isEmpty()) {
                callback.onError(INVALID_PARAMETER);
                return;
            }
            key.uaPolicy = policy;
            callback.onResult(new Bundle());
        });
    }

    /** The ids of the keys on this phone (listEvreZaIds). */
    @Override
    public void verifyKey(String pkg, ResultCallback callback) {
        unregisterAll(callback);
    }

    @Override
    public void unregisterAll(ResultCallback callback) {
        run(callback, () -> {
            Bundle b = new Bundle();
            b.putStringArrayList("extra_liststr", new ArrayList<>(keys.keySet()));
            callback.onResult(b);
        });
    }

    /** terminateEvreZa: removes the key from this phone. */
    @Override
    public void unregister(String keyId, ResultCallback callback) {
        onKey(keyId, callback, key -> {
            keys.remove(key.keyId);
            return new Bundle();
        });
    }

    /** deactivate: suspends the key. */
    @Override
    public void deactivateEvreZa(String keyId, ResultCallback callback) {
        onKey(keyId, callback, key -> {
            key.status = "dk_suspended";
            return status(key.status, key);
        });
    }

    /** confirmEvreZaSharing / resume: makes a suspended key usable again. */
    @Override
    public void disableKey(String keyId, ResultCallback callback) {
        onKey(keyId, callback, key -> {
            key.status = "dk_active";
            return status(key.status, key);
        });
    }

    // ---- sharing ----

    /** requestNewEvreZaSharing: puts an invitation for a friend's key in a relay mailbox. */
    @Override
    public void configureKey(String keyId, KeyConfigurationData config, String sharingConfig, ResultCallback callback) {
        run(callback, () -> {
            Key key = find(keyId);
            if (key == null || config == null || !"OWNER".equals(key.keyType)) {
                callback.onError(INVALID_PARAMETER);
                return;
            }
            Parcel p = Parcel.obtain();
            config.writeToParcel(p, 0);
            p.setDataPosition(0);
            Parcel profile = Parcel.obtain();
            int accessType = 0;
            Object accessProfile = p.readParcelable(getClass().getClassLoader());
            if (accessProfile instanceof android.os.Parcelable) {
                ((android.os.Parcelable) accessProfile).writeToParcel(profile, 0);
                profile.setDataPosition(0);
                profile.readInt();
                accessType = profile.readInt();
            }
            profile.recycle();
            String label = p.readString();
            String notBefore = time((LocalDateTime) p.readSerializable());
            String notAfter = time((LocalDateTime) p.readSerializable());
            p.recycle();
            JSONObject options = sharingConfig == null || sharingConfig.isEmpty() ? new JSONObject() : new JSONObject(sharingConfig);
            String password = null;
            if (options.optBoolean("isActivationRequired")) {
                JSONObject activation = options.optJSONObject("activationOptions");
                int length = activation == null ? 0 : activation.optInt("sharingPasswordLength", 0);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    sb.append(random.nextInt(10));
                }
                password = sb.toString();
            }
            JSONObject invitation = new JSONObject();
            invitation.put("ownerKeyId", key.keyId);
            invitation.put("vehicleId", key.vehicleId);
            invitation.put("vehicleOemId", key.vehicleOemId == null ? "" : key.vehicleOemId);
            invitation.put("vehicleBrandId", key.vehicleBrandId);
            invitation.put("accessProfile", accessType);
            invitation.put("friendlyName", label == null ? "" : label);
            invitation.put("notBefore", notBefore);
            invitation.put("notAfter", notAfter);
            if (password != null) {
                invitation.put("passwordHash", hex(digest("SHA-256", password), 32));
            }
            // The link's fragment is the invitation's secret: only who has the whole link redeems it.
            String secret = hex(digest("SHA-256", key.keyId + ":" + random.nextLong()), 16);
            invitation.put("secretHash", hex(digest("SHA-256", secret), 32));
            byte[] token = request(NOTIFICATION_TOKEN, new byte[0]);
            byte[] tokenJson = find(token, 0xBF3E);
            JSONObject payload = new JSONObject();
            payload.put("payloadType", "KEY_SHARING_INVITATION");
            payload.put("payloadData", Base64.encodeToString(invitation.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            JSONObject names = new JSONObject();
            names.put("friendlyName", label == null ? "" : label);
            names.put("target", options.optString("target"));
            names.put("targetDeviceType", options.optString("targetDeviceType"));
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            tlv(entry, 0xBF3A, deviceClaim(key.keyId));
            tlv(entry, 0xBF3B, payload.toString().getBytes(StandardCharsets.UTF_8));
            tlv(entry, 0xBF3E, tokenJson == null ? "{}".getBytes(StandardCharsets.UTF_8) : tokenJson);
            tlv(entry, 0x5F21, unhex(key.keyId));
            tlv(entry, 0xBF40, (notBefore).getBytes(StandardCharsets.UTF_8));
            tlv(entry, 0xBF41, (notAfter).getBytes(StandardCharsets.UTF_8));
            tlv(entry, 0xBF42, new byte[] {(byte) accessType});
            tlv(entry, 0x40, names.toString().getBytes(StandardCharsets.UTF_8));
            byte[] answer = request(CREATE_MAILBOX, wrap(0xBF10, entry.toByteArray()));
            byte[] link = find(answer, 0xBF3D);
            byte[] mailboxName = find(answer, 0xBF43);
            if (!ok(answer) || link == null) {
                callback.onError(SERVER_FAILED);
                return;
            }
            Uri shareUri = Uri.parse(new String(link, StandardCharsets.UTF_8)).buildUpon()
                    .appendQueryParameter("mailbox", mailboxName == null ? "" : new String(mailboxName, StandardCharsets.UTF_8))
                    .fragment(secret).build();
            Parcel session = Parcel.obtain();
            session.writeParcelable(shareUri, 0);
            session.writeString(password);
            session.setDataPosition(0);
            Bundle b = new Bundle();
            b.putParcelable("extra_dkshare", com.miui.dalmedor.evreza.ccc.api.EvreZaSharingSession.CREATOR.createFromParcel(session));
            session.recycle();
            callback.onResult(b);
        });
    }

    /** terminateRemoteEvreZa: ends the friends' keys shared from this owner key. */
    @Override
    public void listItems(String keyId, String[] sharedKeyIds, ResultCallback callback) {
        run(callback, () -> {
            Key key = find(keyId);
            if (key == null || sharedKeyIds == null || sharedKeyIds.length == 0) {
                callback.onError(INVALID_PARAMETER);
                return;
            }
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            tlv(entry, 0x5F21, unhex(key.keyId));
            tlv(entry, 0xBF45, new org.json.JSONArray(Arrays.asList(sharedKeyIds)).toString().getBytes(StandardCharsets.UTF_8));
            if (!ok(request(TERMINATE_REMOTE, entry.toByteArray()))) {
                callback.onError(SERVER_FAILED);
                return;
            }
            for (String shared : sharedKeyIds) {
                key.sharedKeyIds.remove(shared.toUpperCase(Locale.ROOT));
            }
            callback.onResult(new Bundle());
        });
    }

    // ---- invitations ----

    /** getInviteEvreZaInfo: reads the invitation in the mailbox the link points at. */
    @Override
    public void openUri(Uri uri, ResultCallback callback) {
        run(callback, () -> {
            JSONObject invitation = readInvitation(uri, callback);
            if (invitation == null) {
                return;
            }
            Key preview = new Key("", "FRIEND", invitation.optString("vehicleId"), invitation.optString("vehicleOemId"),
                    invitation.optString("vehicleBrandId"), invitation.optString("ownerKeyId"));
            preview.friendlyName = invitation.optString("friendlyName");
            preview.notBefore = invitation.optString("notBefore");
            preview.notAfter = invitation.optString("notAfter");
            callback.onResult(status("dk_invited", preview));
        });
    }

    /** redeemSharingSession: accepts the invitation without a password. */
    @Override
    public void readUri(Uri uri, ResultCallback callback) {
        run(callback, () -> redeem(uri, null, callback));
    }

    /** startRedeemSharingWithFPin: accepts the invitation with the owner's password. */
    @Override
    public void writeUri(Uri uri, byte[] pin, ResultCallback callback) {
        run(callback, () -> redeem(uri, pin == null ? null : new String(pin, StandardCharsets.UTF_8), callback));
    }

    @Override
    public void writeUriData(Uri uri, byte[] pin, ResultCallback callback) {
        writeUri(uri, pin, callback);
    }

    /** startRedeemSharing: the same as redeeming without a password. */
    @Override
    public void deleteUri(Uri uri, ResultCallback callback) {
        readUri(uri, callback);
    }

    private void redeem(Uri uri, String password, ResultCallback callback) throws Exception {
        JSONObject invitation = readInvitation(uri, callback);
        if (invitation == null) {
            return;
        }
        String hash = invitation.optString("passwordHash");
        if (!hash.isEmpty() && (password == null || !hash.equals(hex(digest("SHA-256", password), 32)))) {
            callback.onError(INVALID_PARAMETER);
            return;
        }
        Key key = new Key(hex(digest("SHA-1", uri + ":" + System.nanoTime()), 20), "FRIEND",
                invitation.optString("vehicleId"), invitation.optString("vehicleOemId"),
                invitation.optString("vehicleBrandId"), invitation.optString("ownerKeyId"));
        key.friendlyName = invitation.optString("friendlyName");
        key.notBefore = invitation.optString("notBefore");
        key.notAfter = invitation.optString("notAfter");
        key.status = "dk_untracked";
        JSONObject extra = new JSONObject();
        extra.put("shareLink", mailbox(uri));
        if (!track(key, "SHARED", extra)) {
            callback.onError(SERVER_FAILED);
            return;
        }
        key.status = "dk_inactive_tracked";
        keys.put(key.keyId, key);
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        tlv(entry, 0xBF3A, deviceClaim(key.keyId));
        tlv(entry, 0xBF3D, mailbox(uri).getBytes(StandardCharsets.UTF_8));
        request(RELINQUISH_MAILBOX, entry.toByteArray());
        callback.onResult(status(key.status, key));
    }

    /**
     * The invitation in the mailbox at the link; null after telling the caller why there is none:
     * no link (22003), no such mailbox (22014, the link is not valid), or the relay failed.
     */
    private JSONObject readInvitation(Uri uri, ResultCallback callback) throws Exception {
        if (uri == null) {
            callback.onError(INVALID_PARAMETER);
            return null;
        }
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        tlv(entry, 0xBF3A, deviceClaim(mailbox(uri)));
        tlv(entry, 0xBF3D, mailbox(uri).getBytes(StandardCharsets.UTF_8));
        byte[] answer = request(QUERY_MAILBOX, entry.toByteArray());
        byte[] payload = find(answer, 0xBF3B);
        if (!ok(answer) || payload == null) {
            boolean notFound = answer.length == 2 && answer[0] == 0x0C && answer[1] == 0x02;
            callback.onError(notFound ? SHARE_LINK_INVALID : SERVER_FAILED);
            return null;
        }
        JSONObject p = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        String data = p.optString("payloadData");
        JSONObject invitation = data.isEmpty() ? null
                : new JSONObject(new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8));
        String secret = uri.getFragment();
        if (invitation == null || secret == null
                || !invitation.optString("secretHash").equals(hex(digest("SHA-256", secret), 32))) {
            callback.onError(SHARE_LINK_INVALID);
            return null;
        }
        return invitation;
    }

    // ---- commands and events ----

    /** putData: commands by slot. A pairing is cancelled, a wireless type taken; others are acknowledged. */
    @Override
    public byte[] transceive(int slot, byte[] data) {
        if (slot == CMD_CANCEL_PAIRING) {
            pairingCancelled = true;
            preparedVehicle = null;
        }
        return new byte[] {(byte) 0x90, 0x00};
    }

    @Override
    public void setCallback(String pkg, String tag, EventCallback callback) {
        setStatusCallback(tag, callback);
    }

    @Override
    public void setStatusCallback(String tag, EventCallback callback) {
        if (tag != null && callback != null) {
            eventCallbacks.put(tag, callback);
        }
    }

    @Override
    public void removeKey(String pkg, String tag) {
        releaseSession(tag);
    }

    @Override
    public void releaseSession(String tag) {
        if (tag != null) {
            eventCallbacks.remove(tag);
        }
    }

    @Override
    public void closeChannel(String tag) {
        releaseSession(tag);
    }

    // ---- what this stand-in does not offer ----

    @Override
    public void provisionKey(String tag, String method, String param1, int param2, ResultCallback callback) throws RemoteException {
        callback.onError(UNSUPPORTED);
    }

    @Override
    public void sendData(String pkg, String tag, byte[] command, ResultCallback callback) throws RemoteException {
        callback.onError(UNSUPPORTED);
    }

    @Override
    public void writeData(String tag, byte[] command, ResultCallback callback) throws RemoteException {
        callback.onError(UNSUPPORTED);
    }

    @Override
    public void setTimeout(String tag, int value1, int value2, ResultCallback callback) throws RemoteException {
        callback.onError(UNSUPPORTED);
    }

    @Override
    public void transmitData(String requestId, int value1, int value2, byte[] data, ResultCallback callback) throws RemoteException {
        callback.onError(UNSUPPORTED);
    }

    @Override
    public void checkStatus(String appId, ResultCallback callback) throws RemoteException {
        callback.onError(UNSUPPORTED);
    }

    @Override
    public void loadKeys(String vid, int[] values, ResultCallback callback) throws RemoteException {
        callback.onError(UNSUPPORTED);
    }

    @Override
    public void setMask(String tripId, int[] values, ResultCallback callback) throws RemoteException {
        callback.onError(UNSUPPORTED);
    }

    @Override
    public void setConfiguration(String tag, KeyConfigurationData config, ResultCallback callback) throws RemoteException {
        configureKey(tag, config, null, callback);
    }

    @Override
    public void selectApplet(String destinationId, ResultCallback callback) throws RemoteException {
        callback.onError(UNSUPPORTED);
    }

    @Override
    public void deleteKey(String pkg, String appId) {
        releaseSession(appId);
    }

    @Override
    public void finishSession(String appId) {
        releaseSession(appId);
    }

    @Override
    public void addListener(String tag, DataCallback callback) {
    }

    @Override
    public void bindMonitor(String pkg, String tag, MonitorCallback callback) {
    }

    @Override
    public void registerMonitor(String tag, MonitorCallback callback) {
    }

    @Override
    public void deactivate(String vid, ResultCallback callback) throws RemoteException {
        callback.onError(UNSUPPORTED);
    }

    @Override
    public void shutdown(ResultCallback callback) throws RemoteException {
        callback.onError(UNSUPPORTED);
    }

    @Override
    public void setRange(String tag, int value1, int value2, ResultCallback callback) throws RemoteException {
        callback.onError(UNSUPPORTED);
    }

    @Override
    public void configureChannels(String tag, int[] value1, int[] value2, boolean subscribe, ResultCallback callback) throws RemoteException {
        callback.onError(UNSUPPORTED);
    }

    @Override
    public void openChannel(String value1, String value2, ResultCallback callback) throws RemoteException {
        callback.onError(UNSUPPORTED);
    }

    @Override
    public void resume(ResultCallback callback) throws RemoteException {
        callback.onError(UNSUPPORTED);
    }

    @Override
    public void cancelSession(String vehicleId, ResultCallback callback) throws RemoteException {
        callback.onError(UNSUPPORTED);
    }

    @Override
    public void attachListener(String template, ResultCallback callback) throws RemoteException {
        callback.onError(UNSUPPORTED);
    }

    // ---- helpers ----

    private interface Work {
        void run() throws Exception;
    }

    /** Work on one of the phone's keys; what it answers. */
    private interface KeyWork {
        Bundle run(Key key) throws Exception;
    }

    /** Runs the work on the key of the id; an unknown key answers INVALID_PARAMETER. */
    private void onKey(String keyId, ResultCallback callback, KeyWork work) {
        run(callback, () -> {
            Key key = find(keyId);
            if (key == null) {
                callback.onError(INVALID_PARAMETER);
            } else {
                callback.onResult(work.run(key));
            }
        });
    }

    /** Runs the work on the framework's thread; what it throws answers as a failed call. */
    private void run(ResultCallback callback, Work work) {
        worker.execute(() -> {
            try {
                work.run();
            } catch (Exception e) {
                try {
                    callback.onError(SERVER_FAILED);
                } catch (RemoteException ignored) {
                    // the caller is gone
                }
            }
        });
    }

    private Key find(String keyId) {
        return keyId == null ? null : keys.get(keyId.toUpperCase(Locale.ROOT));
    }

    /** The result bundle of a key's data with its status: "extra_dkdata", the parcel the wallet reads. */
    private static Bundle status(String status, Key key) {
        Parcel p = Parcel.obtain();
        p.writeString(status);
        p.writeString(key == null ? null : key.keyId);
        p.writeString(key == null ? null : key.friendlyName);
        p.writeString(key == null ? null : key.keyType);
        p.writeString(key == null ? null : key.notBefore);
        p.writeString(key == null ? null : key.notAfter);
        p.writeString(key == null ? null : key.vehicleId);
        p.writeString(key == null ? null : key.uaPolicy);
        p.writeStringArray(key == null ? null : key.sharedKeyIds.toArray(new String[0]));
        p.writeString(key == null ? null : key.vehicleOemId);
        p.writeString(key == null ? null : key.vehicleBrandId);
        p.writeString(null);
        p.writeString(null);
        p.writeString(null);
        p.writeString(null);
        p.writeParcelable(null, 0);
        p.writeString(null);
        p.setDataPosition(0);
        Bundle b = new Bundle();
        b.putParcelable("extra_dkdata", com.miui.dalmedor.evreza.ccc.api.EvreZaData.CREATOR.createFromParcel(p));
        p.recycle();
        return b;
    }

    /** Binds a service of the wallet and waits for its binder; {@code onDisconnected} runs when it goes. */
    public static IBinder bindAndWait(Context context, ComponentName component, Runnable onDisconnected) throws RemoteException {
        CountDownLatch latch = new CountDownLatch(1);
        IBinder[] bound = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
                latch.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                onDisconnected.run();
            }
        };
        if (!context.bindService(new Intent().setComponent(component), connection, Context.BIND_AUTO_CREATE)) {
            throw new RemoteException("the wallet's request service is not there");
        }
        try {
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (bound[0] == null) {
            throw new RemoteException("the wallet's request service did not connect");
        }
        return bound[0];
    }

    /** Sends one request to the wallet's request service, binding it on first use. */
    private byte[] request(int type, byte[] data) throws RemoteException {
        DkfRequestService service = requestService;
        if (service == null) {
            IBinder binder = bindAndWait(context, new ComponentName(WALLET, REQUEST_SERVICE), () -> requestService = null);
            service = (DkfRequestService) binder.queryLocalInterface("com.miui.dalmedor.dkf.IDKFRequestService");
            requestService = service;
        }
        byte[] answer = service.exchangeData(type, data);
        return answer == null ? new byte[0] : answer;
    }

    /** Whether the wallet's answer ends with the status word 9000. */
    private static boolean ok(byte[] answer) {
        int n = answer.length;
        return n >= 2 && answer[n - 2] == (byte) 0x90 && answer[n - 1] == 0x00;
    }

    /** The relay mailbox a share link points at: the link without its query and fragment. */
    private static String mailbox(Uri uri) {
        return uri.buildUpon().clearQuery().fragment(null).build().toString();
    }

    /** A validity time as the wallet reads it, "yyyy-MM-dd HH:mm:ss"; "" for none. */
    private static String time(LocalDateTime t) {
        return t == null ? "" : t.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT));
    }

    private byte[] deviceClaim(String seed) {
        return hex(digest("SHA-256", "claim:" + seed), 16).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] wrap(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tlv(out, tag, value);
        return out.toByteArray();
    }

    /** Writes one BER TLV: a one- or two-byte tag, the length (short or 81/82 form), the value. */
    static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag & 0xFF);
        int n = value.length;
        if (n > 0xFF) {
            out.write(0x82);
            out.write(n >> 8);
        } else if (n > 0x7F) {
            out.write(0x81);
        }
        out.write(n & 0xFF);
        out.write(value, 0, n);
    }

    /** The value of the first TLV with this tag, searched through constructed values too; null if none. */
    static byte[] find(byte[] data, int tag) {
        int i = 0;
        while (i < data.length - 2) {
            int t = data[i] & 0xFF;
            int tagLen = 1;
            if ((t & 0x1F) == 0x1F) {
                t = (t << 8) | (data[i + 1] & 0xFF);
                tagLen = 2;
            }
            int p = i + tagLen;
            if (p >= data.length) {
                return null;
            }
            int len = data[p] & 0xFF;
            p++;
            if (len == 0x81 && p < data.length) {
                len = data[p] & 0xFF;
                p++;
            } else if (len == 0x82 && p + 1 < data.length) {
                len = ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
                p += 2;
            }
            if (p + len > data.length) {
                return null;
            }
            byte[] value = Arrays.copyOfRange(data, p, p + len);
            if (t == tag) {
                return value;
            }
            boolean constructed = ((tagLen == 2 ? t >> 8 : t) & 0x20) != 0;
            if (constructed) {
                byte[] inner = find(value, tag);
                if (inner != null) {
                    return inner;
                }
            }
            i = p + len;
        }
        return null;
    }

    static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(count, bytes.length); i++) {
            sb.append(String.format(Locale.ROOT, "%02X", bytes[i]));
        }
        return sb.toString();
    }

    static byte[] unhex(String hex) {
        String h = hex == null ? "" : hex;
        if (h.length() % 2 == 1) {
            h = "0" + h;
        }
        byte[] out = new byte[h.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
