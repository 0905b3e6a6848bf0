package start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import com.android.bluetooth.ble.app.minearby.MiuiCarDataInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.uwb.TsmUwbManager;
import com.miui.tsmclient.service.ActivateRecord;

import stubs.backend.AppletUpgradeHandlers;
import stubs.backend.BackendServer;
import stubs.backend.CarKeyTaskHandlers;
import stubs.backend.State;
import stubs.device.NearbyBluetooth;
import stubs.se.SecureElement;

import static org.robolectric.Shadows.shadowOf;
import static testing.TestThreads.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The car-key jobs of the second part from their starts (rename and delete, BLE keys, keyless
 * approach, the key framework's bridges, server pushes) and the applet upgrade. The backend, key
 * framework and nearby-Bluetooth stand-ins answer.
 */
@RunWith(StartRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CarKeysPartTwoTest {
    private final StartHost host = new StartHost();

    @Before
    public void boot() throws Exception {
        host.boot();
    }

    @After
    public void stop() {
        host.stop();
        SecureElement.resetAll();
        // The card cache outlives the test's application; the next test starts with none.
        CardInfoManager.getInstance(app()).clear();
        // So does the record of the card the phone activated for a gate.
        ActivateRecord.getInstance(app()).clear();
    }

    private Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private int calls(String path) {
        int n = 0;
        for (BackendServer.Call call : host.getBackend().getReceived()) {
            n += call.path.endsWith(path) ? 1 : 0;
        }
        return n;
    }

    private BackendServer.Call lastCall(String path) {
        BackendServer.Call last = null;
        for (BackendServer.Call call : host.getBackend().getReceived()) {
            last = call.path.endsWith(path) ? call : last;
        }
        return last;
    }

    /** The number of calls to the path once it reached n, or after the phone's work had time to run. */
    private int awaitCalls(String path, int n) {
        for (int i = 0; i < 20 && calls(path) < n; i++) {
            host.settle();
        }
        return calls(path);
    }

    /** An issuer app pairs a car through the phone's BLE service, which tells the app of its key. */
    private void pairBleCar(String carId, String keyName, String issuer) {
        NearbyBluetooth.pairCar(app(), new MiuiCarDataInfo.Builder().setCarId(carId).setKey(carId, keyName, issuer)
                .setCar("车" + carId, "型号" + carId, "C" + carId, "2024-05-01").build());
        host.settle();
    }

    private Activity openCarKeyList() {
        host.launch(new Intent().setClassName(app(), "com.miui.dalmedor.ui.evreza.CarKeyListActivity"));
        return host.top();
    }

    private java.util.List<String> storedBleKeys() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (CardInfo key : CardInfoManager.getInstance(app()).getBLECarKeyCards(null)) {
            names.add(key.mCardName);
        }
        return names;
    }

    @Test
    public void bleKeysIssuedByOtherAppsAreSavedForTheAccount() {
        android.os.Bundle check = app().getContentResolver().call(
                android.net.Uri.parse("content://com.miui.dalmedor.blecarkey.provider"), "issue", null, null);
        assertEquals("an issuer app may issue", 0, check.getInt("resultCode"));
        pairBleCar("B1", "我的蓝牙钥匙", "com.example.carone");
        pairBleCar("B2", "家里的蓝牙钥匙", "com.example.cartwo");
        assertEquals(2, awaitCalls("carKey/ble/save", 2));
        assertEquals(java.util.List.of("我的蓝牙钥匙", "家里的蓝牙钥匙"), storedBleKeys());
        openCarKeyList();
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(storedBleKeys()));
        NearbyBluetooth.removeCar(app(), "B9", "com.example.carone");
        host.settle();
        assertEquals("an unknown key removes none", 2, storedBleKeys().size());
    }

    /** The detail page of a key, opened from the key list: the key's row, then its detail option. */
    private Activity openDetail(String keyName) {
        openCarKeyList();
        host.tap(keyName);
        host.tap("钥匙详情");
        return host.top();
    }

    private void rename(String name) {
        ((android.widget.EditText) host.top().findViewById(com.miui.dalmedor.R.id.rename_card)).setText(name);
        host.top().findViewById(com.miui.dalmedor.R.id.btn_commit).performClick();
        host.pump();
    }

    @Test
    public void aBleKeyIsRenamedAndAnotherDeletedFromTheirDetailPages() {
        pairBleCar("B1", "我的蓝牙钥匙", "com.example.carone");
        pairBleCar("B2", "家里的蓝牙钥匙", "com.example.cartwo");
        Activity detail = openDetail("我的蓝牙钥匙");
        host.tap("修改名称");
        rename("车#1");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("修改名称失败"));
        rename("蓝牙一号");
        host.waitFor("删除车钥匙");
        assertEquals(detail, host.top());
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("蓝牙一号"));
        assertEquals("BLE,B1,蓝牙一号", String.join(",", lastCall("carKey/updateName").param("protocolType"),
                lastCall("carKey/updateName").param("keyId"), lastCall("carKey/updateName").param("carKeyName")));
        openDetail("家里的蓝牙钥匙");
        host.tap("删除车钥匙");
        host.waitFor("蓝牙一号");
        host.pump();
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("蓝牙一号") && !host.visibleTexts().contains("家里的蓝牙钥匙"));
        assertEquals(java.util.List.of("蓝牙一号"), storedBleKeys());
    }

    @Test
    public void aFailedDeleteOfAProprietaryKeyEndsItsDeletingDialog() {
        com.miui.dalmedor.entity.ProprietaryCarKeyCardInfo key = new com.miui.dalmedor.entity.ProprietaryCarKeyCardInfo("A0000000000001", false);
        key.mCardName = "门禁车钥匙";
        host.launch(new Intent().setClassName(app(), "com.miui.dalmedor.ui.evreza.CarKeyNewDetailActivity").putExtra("card_info", key));
        host.tap("删除车钥匙");
        host.tap("确定");
        host.settle();
        // The key's applet is not on the element, so the delete fails and the page stays, without its deleting dialog.
        assertEquals("CarKeyNewDetailActivity", host.screen());
        assertFalse(host.visibleTexts().toString(), host.visibleTexts().contains("正在删除…"));
    }

    private static final String METRO_AID = "A0000006320101050113581058000000";

    /** A BLE device in range advertises its name, then its UWB configuration (session id, radio). */
    private void advertise(String name, int sessionId) throws Exception {
        byte[] n = name.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        java.nio.ByteBuffer ad = java.nio.ByteBuffer.allocate(2 + n.length + 2 + 17);
        ad.put((byte) (n.length + 1)).put((byte) 0x09).put(n);
        ad.put((byte) 18).put((byte) 0xFF).put(new byte[] {0x0F, 0x06, 0x02, 0x00}).putInt(sessionId)
                .put(new byte[] {0x01, (byte) 0xF4, 0x25}).put(new byte[6]);
        NearbyBluetooth.advertise("11:22:33:44:55:66", ad.array());
        for (int i = 0; i < 20 && !host.uwbRanging().contains(sessionId); i++) {
            host.settle();
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void stationGatesInRangeStartUwbRangingForTheMetroCard() throws Exception {
        // The metro card on the phone takes UWB gates; the user turns UWB on from its 更多设置.
        String cplc = TransitPurse.setUpPhone(host, RuntimeEnvironment.getApplication());
        State backend = host.getBackend().getState();
        backend.addProduct("SZT_MOT", "深圳通", METRO_AID, "440300", 0, 1000);
        backend.getProduct("SZT_MOT").supportUwb = true;
        backend.getProduct("SZT_MOT").firaAppletSuccess = true;
        TransitPurse.install(backend, cplc, "SZT_MOT", METRO_AID, "44030000000789", 1500);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.UWB_RANGING);
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName()));
        host.answerConsent(true);
        host.waitFor("深圳通");
        host.tap("深圳通");
        host.waitFor("更多设置");
        host.tap("更多设置");
        assertTrue(host.visibleTexts().toString(), host.shows("UWB 无感通行"));
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.tap("UWB 无感通行");
        host.tap("知道了");
        assertTrue(host.visibleTexts().toString(), host.shows("请先打开蓝牙"));
        host.tap("取消");
        assertFalse("with Bluetooth off UWB stays off", TsmUwbManager.isUwbStatus(app()));
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.tap("UWB 无感通行");
        assertTrue(TsmUwbManager.isUwbStatus(app()));
        host.settle();
        advertise("CAR_BEACON", 0x10203011);
        assertTrue("no gate, no ranging", host.uwbRanging().isEmpty());
        advertise("ENTRY_SZ01_0001", 0x10203011);
        assertEquals(java.util.Set.of(0x10203011, 0x22222222, 0x535A5454, 0x44444444), host.uwbRanging());
        host.await(() -> SecureElement.get(SecureElement.READER_ESE1).isActivated(METRO_AID));
        assertTrue(SecureElement.get(SecureElement.READER_ESE1).isActivated(METRO_AID));
        host.tap("UWB 无感通行");
        for (int i = 0; i < 10 && !host.uwbRanging().isEmpty(); i++) {
            host.settle();
        }
        assertTrue(host.uwbRanging().isEmpty());
        assertFalse(TsmUwbManager.isUwbStatus(app()));
        android.widget.CompoundButton uwb = host.top().findViewById(android.R.id.checkbox);
        assertTrue("off: the row takes taps again, unchecked", uwb.isEnabled() && !uwb.isChecked());
        // On again on the same page.
        host.tap("UWB 无感通行");
        assertTrue(TsmUwbManager.isUwbStatus(app()));
        advertise("ENTRY_SZ01_0002", 0x10203021);
        assertEquals("only the second gate's sessions", java.util.Set.of(0x10203021, 0x22222222, 0x535A5454, 0x44444444), host.uwbRanging());
    }

    /** The upgrade check the app's service runs for a kind of element. */
    private Activity checkUpgrade(Integer businessType) {
        Intent check = new Intent("com.miui.dalmedor.action.CHECK_APPLET_UPGRADE").setPackage(app().getPackageName());
        if (businessType != null) {
            check.putExtra("extra_business_type", businessType);
        }
        app().startService(check);
        host.pump();
        return host.top();
    }

    @Test
    public void anOfferedAppletUpgradeRunsFromItsBulletin() {
        AppletUpgradeHandlers.offer(host.getBackend().getState(), 1, "A0000003330101",
                "{\"title\":\"支付组件升级\",\"nextBtnText\":\"立即升级\",\"progressBarDesc\":\"正在升级支付组件\"}");
        AppletUpgradeHandlers.offer(host.getBackend().getState(), 2, "A0000006320101",
                "{\"title\":\"门卡组件升级\",\"nextBtnText\":\"立即升级\"}");
        assertNull("no type, no check", checkUpgrade(null));
        assertEquals(0, calls("se/checkUpgrade"));
        assertNull("nothing offered for type 3", checkUpgrade(3));
        checkUpgrade(1);
        Activity bulletin = host.waitFor("支付组件升级");
        assertEquals("AppletUpgradeBulletinActivity", bulletin.getClass().getSimpleName());
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("支付组件升级"));
        host.tap("立即升级");
        assertEquals("AppletUpgradeProgressActivity", host.top().getClass().getSimpleName());
        assertTrue(host.visibleTexts().toString(), host.shows("升级成功"));
        host.tap("已完成");
        assertNull("the upgrade of type 1 is done", checkUpgrade(1));
        checkUpgrade(2);
        assertTrue(host.visibleTexts().toString(), host.shows("门卡组件升级"));
    }

    /** A key the key tracking server keeps for the phone's element, active, as a pairing leaves it. */
    private void serverKey(String protocol, String keyId, String name) throws Exception {
        serverKey(protocol, keyId, name, "C0C0");
    }

    private void serverKey(String protocol, String keyId, String name, String vehicleOemId) throws Exception {
        String cplc = onWorker(() -> new CardInfo("DUMMY").getTerminal().getCPLC());
        host.getBackend().getState().putCarKey(protocol, keyId, cplc, com.google.gson.JsonParser.parseString(
                "{keyId:'" + keyId + "',name:'" + name + "',friendlyName:'" + name + "',keyType:'OWNER',status:"
                + (protocol.equals("CCC") ? 1 : 3) + ",vehicleOEMId:'" + vehicleOemId + "',vehicleBrandId:'0091'}").getAsJsonObject());
    }

    private String serverStatus(String keyId) {
        return host.getBackend().getState().getCarKey(keyId).fields.get("status").getAsString();
    }

    /** The server pushes to the phone: a pass-through message whose intent the app starts. */
    private void push(String action, String content) {
        com.xiaomi.mipush.sdk.MiPushMessage message = new com.xiaomi.mipush.sdk.MiPushMessage();
        message.getExtra().put("intent_uri", "intent:#Intent;action=" + action + ";package=com.miui.dalmedor;end");
        message.getExtra().put("intent_type", "service");
        message.setContent(content);
        app().sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app().getPackageName())
                .putExtra("mipush_message", message));
        host.settle();
    }

    /** The key's status on the phone once it is the one expected, or after the phone's work had time to run. */
    private int phoneStatus(String keyId, int expected) {
        int status = -1;
        for (int i = 0; i < 20 && status != expected; i++) {
            host.settle();
            CardInfo key = CardInfoManager.getInstance(app()).getCardInfo(keyId);
            status = key == null ? -1 : ((com.miui.dalmedor.entity.CarKeyCardInfo) key).getStatus();
        }
        return status;
    }

    @Test
    public void serverPushesSuspendAndResumeTheKeys() throws Exception {
        serverKey("CCC", "A1", "我的车");
        serverKey("CCC", "B2", "家里的车");
        String cplc = onWorker(() -> new CardInfo("DUMMY").getTerminal().getCPLC());
        State state = host.getBackend().getState();
        String suspend = CarKeyTaskHandlers.addTask(state, cplc, "CCC_SUSPEND_KEY", "A1");
        String unknown = CarKeyTaskHandlers.addTask(state, cplc, "CCC_SUSPEND_KEY", "C9");
        push("com.miui.tsmclient.action.PUSH_CCC_DIGITAL_KEY_TASK", null);
        assertEquals(101, phoneStatus("A1", 101));
        host.await(() -> CarKeyTaskHandlers.resultOf(state, suspend) != null && CarKeyTaskHandlers.resultOf(state, unknown) != null);
        assertEquals("SUCCESS,FAILED", CarKeyTaskHandlers.resultOf(state, suspend) + "," + CarKeyTaskHandlers.resultOf(state, unknown));
        assertEquals("101", serverStatus("A1"));
        CarKeyTaskHandlers.addTask(state, cplc, "CCC_RESUME_KEY", "A1");
        // The phone's key framework holds no key B2: it cannot end it, and the server keeps it.
        String terminate = CarKeyTaskHandlers.addTask(state, cplc, "CCC_TERMINATE_KEY", "B2");
        push("com.miui.tsmclient.action.PUSH_CCC_DIGITAL_KEY_TASK", null);
        assertEquals(1, phoneStatus("A1", 1));
        host.await(() -> CarKeyTaskHandlers.resultOf(state, terminate) != null);
        assertEquals("1,1,FAILED", serverStatus("A1") + "," + serverStatus("B2") + "," + CarKeyTaskHandlers.resultOf(state, terminate));

        serverKey("ICCOA_V2", "D4", "远山的车");
        push("com.miui.tsmclient.action.PUSH_ICCOA_V2_DIGITAL_KEY_TASK", "{\"action\":\"SUSPEND_KEY\",\"key_id\":\"D4\"}");
        host.await(() -> "4".equals(serverStatus("D4")));
        assertEquals("4", serverStatus("D4"));
    }

    /** Binds a service of the app as another app on the phone does; its binder. */
    private android.os.IBinder bind(Intent intent) {
        android.os.IBinder[] bound = new android.os.IBinder[1];
        app().bindService(intent, new android.content.ServiceConnection() {
            @Override
            public void onServiceConnected(android.content.ComponentName name, android.os.IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(android.content.ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.settle();
        return bound[0];
    }

    /** The status word that ends the wallet's answer to the key framework. */
    private static String statusWord(byte[] answer) {
        return String.format("%02X%02X", answer[answer.length - 2], answer[answer.length - 1]);
    }

    /** The answer of the wallet's key service to a call of the car maker's app (uid): its result or error code. */
    private String askAs(int uid, java.util.function.Function<evreza.framework.ResultCallback, Void> call) throws Exception {
        java.util.concurrent.CompletableFuture<String> answer = new java.util.concurrent.CompletableFuture<>();
        evreza.framework.ResultCallback callback = new evreza.framework.ResultCallback.CallbackStub() {
            @Override
            public void onResult(android.os.Bundle result) {
                answer.complete("ok " + new java.util.TreeSet<>(result.keySet()));
            }

            @Override
            public void onError(int code) {
                answer.complete("error " + code);
            }
        };
        return onWorker(() -> {
            org.robolectric.shadows.ShadowBinder.setCallingIdentityForCurrentThread(org.robolectric.shadows.ShadowBinder
                    .CallingIdentity.newBuilder().setUid(uid).setPid(uid).build());
            call.apply(callback);
            return answer.get(10, java.util.concurrent.TimeUnit.SECONDS);
        });
    }

    /** A car maker's app, installed with its signing certificate under its own uid. */
    private String installApp(String packageName, int uid) throws Exception {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature(("CN=" + packageName).getBytes())};
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).setPackagesForUid(uid, packageName);
        return com.dalmedor.smartcard.Coder.bytesToHexString(java.security.MessageDigest.getInstance("SHA-1")
                .digest(info.signatures[0].toByteArray()));
    }

    @Test
    public void theKeyFrameworkAndTheMakersAppsGoThroughTheWallet() throws Exception {
        State state = host.getBackend().getState();
        state.addCarKeyProduct("CCC", "0091", "C0C0", "星河汽车", "星河数字钥匙", "com.xinghe.car");
        state.addCarKeyProduct("CCC", "0093", "D0D0", "远山汽车", "远山数字钥匙", "com.yuanshan.car");
        // The key framework asks the wallet for the certificates of a car maker (CAs, 4097).
        dkf.ipc.DkfRequestService requests = (dkf.ipc.DkfRequestService) bind(new Intent().setClassName(app(),
                "com.miui.dalmedor.service.DKFRequestService")).queryLocalInterface("com.miui.dalmedor.dkf.IDKFRequestService");
        byte[] xinghe = onWorker(() -> requests.exchangeData(4097, "C0C0".getBytes()));
        byte[] yuanshan = onWorker(() -> requests.exchangeData(4097, "D0D0".getBytes()));
        assertEquals("9000,9000", statusWord(xinghe) + "," + statusWord(yuanshan));
        assertTrue(xinghe.length > 5 * 48 && !java.util.Arrays.equals(xinghe, yuanshan));
        assertEquals("an unknown maker has none", "0202", statusWord(onWorker(() -> requests.exchangeData(4097, "E0E0".getBytes()))));

        // The makers' apps call the wallet's key service, which lets through the apps the server lists.
        String signature = installApp("com.xinghe.car", 10_950);
        installApp("com.other.car", 10_951);
        state.addConfig("DKF_SERVICE_WHITELIST", "DKF_SERVICE_WHITELIST", "ALL",
                "[{\"packageName\":\"com.xinghe.car\",\"signature\":\"" + signature + "\"}]");
        com.miui.dalmedor.evreza.ccc.api.ITsmEvreZaFramework keys = com.miui.dalmedor.evreza.ccc.api.ITsmEvreZaFramework.Stub
                .asInterface(bind(new Intent("com.miui.dalmedor.evreza.ccc.api.action.DKF_SERVICE").setPackage(app().getPackageName())));
        assertEquals("ok [extra_liststr]", askAs(10_950, cb -> call(() -> keys.unregisterListener(cb))));
        assertEquals("the framework has no such key", "error 22003", askAs(10_950, cb -> call(() -> keys.queryAppState("K9", cb))));
        assertEquals("error 20", askAs(10_951, cb -> call(() -> keys.queryAppState("K9", cb))));
    }

    private interface RemoteCall {
        void run() throws android.os.RemoteException;
    }

    private static Void call(RemoteCall call) {
        try {
            call.run();
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** The names of the keys in the wallet's answer to the ICCOA key framework, or its result code. */
    private String iccoaKeys(dkf.ipc.IccoaRequestService requests, String params) throws Exception {
        org.json.JSONObject answer = new org.json.JSONObject(onWorker(() -> requests.exchangeText(4098, params)));
        org.json.JSONArray keys = answer.optJSONArray("data");
        if (keys == null) {
            return "code " + answer.getInt("resultCode");
        }
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < keys.length(); i++) {
            names.add(keys.getJSONObject(i).getString("name"));
        }
        return names.toString();
    }

    @Test
    public void theIccoaKeyFrameworkGetsTheKeysOfAVehicleMaker() throws Exception {
        serverKey("ICCOA_V2", "E1", "远山的车", "112233");
        serverKey("ICCOA_V2", "E2", "星河的车", "445566");
        dkf.ipc.IccoaRequestService requests = (dkf.ipc.IccoaRequestService) bind(new Intent().setClassName(app(),
                "com.miui.dalmedor.service.ICCOA2DKFRequestService")).queryLocalInterface("com.miui.dalmedor.dkf.IICCOA2DKFRequestService");
        assertEquals("[远山的车]", iccoaKeys(requests, "{\"vehicleOEMId\":\"112233\"}"));
        assertEquals("[星河的车]", iccoaKeys(requests, "{\"vehicleOEMId\":\"445566\"}"));
        assertEquals("[]", iccoaKeys(requests, "{\"vehicleOEMId\":\"778899\"}"));
        assertEquals("code 20000", iccoaKeys(requests, "vehicleOEMId=112233"));
    }
}
