package start;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.QueuedWork;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.TypedArray;
import android.content.res.XmlBlock;
import android.content.res.XmlResourceParser;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.uwb.IUwbAdapter;
import android.uwb.RangingSession;
import android.uwb.UwbManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.util.LocationHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowRangingSession;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowUwbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParserException;

import stubs.backend.BackendServer;
import stubs.device.ConsentDeclareActivity;
import stubs.device.FocusNotifications;
import stubs.device.KeyFramework;
import stubs.device.NearbyBluetooth;
import stubs.device.Perception;
import stubs.device.PolarisGnss;
import stubs.device.VendorUwb;
import uwb.oem.UwbOemService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way a phone does, under Robolectric: the device is provisioned and has its
 * account signed in, NFC is on, the backend stand-in answers, the Application comes from the
 * manifest, and every Activity the app starts is started in turn (the one it covers pauses and
 * stops, and comes back when it finishes; results go back to the one that asked; a running
 * singleTop or singleTask one gets the intent through onNewIntent). The services
 * the app starts run, a bind to one of its own services gets that service's binder, and binds to
 * the phone's services that stubs/ stands in for get the stand-in's. Time passes while the host
 * waits. What the app starts outside itself is recorded; the system consent page is played by its
 * stand-in.
 * Use it in a test class marked {@code @LazyApplication(ON)}, so the device is set up before the
 * Application is created.
 */
public class StartHost {
    public static final String APP = "com.miui.tsmclient.App";
    public static final String ACCOUNT_TYPE = "com.xiaomi";
    public static final String SERVICE_ID = "tsm-auth";
    /** Set, Robolectric creates the app's own service on a bind and hands out its binder. */
    private static final String BIND_REAL_SERVICES = "robolectric.bindRealServices";
    /** Whether a class (by name) is of the app's build, as the stop asks. */
    private static final Map<String, Boolean> APP_CLASSES = new HashMap<>();
    /**
     * The outside apps the app checks for by package and version, each at the highest version its
     * code asks for: the digital-key framework, the UnionPay add-on and the payment app.
     */
    private static final String[][] OUTSIDE_APPS = {
            {KeyFramework.PACKAGE, "221"}, {"com.unionpay.tsmservice.mi", "57"}, {"com.miui.nextpay", "315"}};

    private static final ComponentName CONSENT_PAGE = new ComponentName("com.miui.securitycenter", ConsentDeclareActivity.class.getName());

    private final List<Frame> stack = new ArrayList<>();
    private final List<Intent> outside = new ArrayList<>();
    private final UwbRadio uwbRadio = new UwbRadio();
    private final StartedServices started = new StartedServices();
    private final Map<ComponentName, Running> services = new LinkedHashMap<>();
    /** The jobs pending in the phone's job scheduler, with the time each was scheduled. */
    private final Map<JobInfo, Long> jobsScheduled = new IdentityHashMap<>();
    private long clock = System.nanoTime();
    /** What the screen in front draws. */
    private final Picture frame = new Picture();
    /** How many times the app had its data cleared. */
    private int dataCleared;
    /** The activity that last started an outside activity for a result, with its request. */
    private Activity outsideCaller;
    private ShadowActivity.IntentForResult outsideRequest;
    private BackendServer backend;
    private Application app;

    /** A service the app started, and the id of its latest start. */
    private static class Running {
        final ServiceController<? extends Service> controller;
        int lastStartId;

        Running(ServiceController<? extends Service> controller) {
            this.controller = controller;
        }
    }

    private static class Frame {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Frame(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** Whether the Application and launcher named by the manifest are in the build. */
    public static boolean appBuilt() {
        try {
            Class.forName(APP, false, StartHost.class.getClassLoader());
            Class.forName("com.miui.tsmclient.ui.MainActivity", false, StartHost.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Provisions the device (with NFC, which the app's full service needs), starts the backend
     * stand-in, creates the Application, sets up the phone and signs in.
     */
    public Application boot() throws IOException {
        // A phone that finished setup. The platform answers the old Secure key from Global.
        Settings.Global.putInt(null, Settings.Global.DEVICE_PROVISIONED, 1);
        Settings.Secure.putInt(null, "device_provisioned", 1);
        // The phone's own id, by which the app's servers tell devices apart.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5f0c2a9e41d7b386");
        // The app reads the phone's features when it is created, before any package manager of
        // the test exists: the feature goes into Robolectric's shared feature table.
        addSystemFeature(PackageManager.FEATURE_NFC);
        org.robolectric.shadows.ShadowSystemProperties.override(FocusNotifications.ISLAND_PROPERTY, "true");
        // Its element takes the server's weekly element tasks.
        org.robolectric.shadows.ShadowSystemProperties.override("ro.product.odm.support_cai", "true");
        // A new process: what the process kept for the Application of an earlier boot goes (the
        // view-model factory of the lifecycle library, the card cache, the location helper, the HCI
        // event rules).
        forget(ViewModelProvider.AndroidViewModelFactory.class, "sInstance");
        forget(CardInfoManager.class, "sInstance");
        forget(LocationHelper.class, "sInstance");
        com.miui.dalmedor.model.IxroFenRuleManager.getInstance().reset();
        System.setProperty(BIND_REAL_SERVICES, "true");
        started.watch();
        backend = new BackendServer().startAndPointApp();
        app = RuntimeEnvironment.getApplication();
        // As on a phone, unbinding a service does not tell the unbinding connection that it disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        setUpPhone();
        Account account = new Account("10086", ACCOUNT_TYPE);
        shadowOf(AccountManager.get(app)).addAccount(account);
        // The token the account service holds for the app's service once the user signed in.
        AccountManager.get(app).setAuthToken(account, SERVICE_ID, "token10086,security10086");
        // The account app confirms the user's password on its own screen when the app asks (confirmCredentials).
        shadowOf(AccountManager.get(app)).addAuthenticator(ACCOUNT_TYPE);
        settle();
        return app;
    }

    /**
     * NFC and Bluetooth on; a connected network; the app signed (its own services compare their callers'
     * certificate digests with its); the outside apps installed; the phone's services that stubs/
     * stands in for answer binds with the stand-in's binder.
     */
    private void setUpPhone() {
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        connectNetwork();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        byte[] certificate = ("CN=" + app.getPackageName()).getBytes(StandardCharsets.UTF_8);
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature(certificate)};
        for (String[] outsideApp : OUTSIDE_APPS) {
            PackageInfo info = new PackageInfo();
            info.packageName = outsideApp[0];
            info.setLongVersionCode(Long.parseLong(outsideApp[1]));
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = outsideApp[0];
            packages.installPackage(info);
        }
        // The security center's consent page (its stand-in shows it), which the app looks up by its action.
        ResolveInfo consent = new ResolveInfo();
        consent.activityInfo = new ActivityInfo();
        consent.activityInfo.packageName = CONSENT_PAGE.getPackageName();
        consent.activityInfo.name = CONSENT_PAGE.getClassName();
        packages.addResolveInfoForIntent(new Intent(ConsentDeclareActivity.ACTION_OLD).setPackage(CONSENT_PAGE.getPackageName()), consent);
        addPlatformPermissions(packages);
        answerBind(KeyFramework.PACKAGE, KeyFramework.ACTION_CCC, KeyFramework.ccc(app));
        answerBind(KeyFramework.PACKAGE, KeyFramework.ACTION_ICCOA, KeyFramework.iccoa(app));
        answerBind(NearbyBluetooth.PACKAGE, NearbyBluetooth.ACTION_NEARBY_API, NearbyBluetooth.nearbyApi());
        answerBind(NearbyBluetooth.PACKAGE, NearbyBluetooth.ACTION_PLATFORM, NearbyBluetooth.platform());
        ShadowServiceManager.addBinderService(VendorUwb.NAME, UwbOemService.class, new VendorUwb());
        Shadow.<ShadowUwbManager>extract(app.getSystemService(UwbManager.class)).setUwbAdapter(uwbRadio);
        setUpQuickPayServices(packages);
    }

    /**
     * The phone's UWB radio: each ranging session opens, starts, stops and closes as it is asked,
     * and takes the controlees a hybrid session names.
     */
    private static final class UwbRadio implements ShadowRangingSession.Adapter {
        final Map<RangingSession, Integer> opened = new ConcurrentHashMap<>();
        final Set<Integer> ranging = ConcurrentHashMap.newKeySet();

        @Override
        public void onOpen(RangingSession session, RangingSession.Callback callback, PersistableBundle params) {
            opened.put(session, params.getInt("session_id"));
            try {
                Field adapter = RangingSession.class.getDeclaredField("mAdapter");
                adapter.setAccessible(true);
                adapter.set(session, Proxy.newProxyInstance(IUwbAdapter.class.getClassLoader(), new Class<?>[] {IUwbAdapter.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("setHybridSessionControleeConfiguration")) {
                                session.onHybridSessionControleeConfigured((PersistableBundle) args[1]);
                            }
                            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                        }));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no UWB adapter field in this platform", e);
            }
            session.onRangingOpened();
        }

        @Override
        public void onStart(RangingSession session, RangingSession.Callback callback, PersistableBundle params) {
            ranging.add(opened.get(session));
            session.onRangingStarted(params);
        }

        @Override
        public void onReconfigure(RangingSession session, RangingSession.Callback callback, PersistableBundle params) {
            session.onRangingReconfigured(params);
        }

        @Override
        public void onStop(RangingSession session, RangingSession.Callback callback) {
            ranging.remove(opened.get(session));
            session.onRangingStopped(RangingSession.Callback.REASON_LOCAL_REQUEST, new PersistableBundle());
        }

        @Override
        public void onClose(RangingSession session, RangingSession.Callback callback) {
            ranging.remove(opened.remove(session));
            session.onRangingClosed(RangingSession.Callback.REASON_LOCAL_REQUEST, new PersistableBundle());
        }
    }

    /**
     * The phone's services of the quick pay and swiping jobs: the Polaris GNSS service; the
     * perception service (signed as the app, its version in meta-data, its sensor, its providers,
     * calling other apps from its own uid); the system UI's focus notifications (its island is a
     * property the phone boots with); a launcher that pins shortcuts.
     */
    private void setUpQuickPayServices(ShadowPackageManager packages) {
        packages.installPackage(outsideApp(PolarisGnss.PACKAGE, PolarisGnss.VERSION));
        answerBind(PolarisGnss.PACKAGE, PolarisGnss.ACTION, new PolarisGnss(app));
        int perceptionUid = 10_900;
        PackageInfo perception = outsideApp(Perception.PACKAGE, 1);
        perception.signatures = packages.getInternalMutablePackageInfo(app.getPackageName()).signatures;
        perception.applicationInfo.uid = perceptionUid;
        perception.applicationInfo.metaData = new android.os.Bundle();
        perception.applicationInfo.metaData.putFloat(Perception.VERSION_META, Perception.VERSION);
        packages.installPackage(perception);
        packages.setPackagesForUid(perceptionUid, Perception.PACKAGE);
        shadowOf(app.getSystemService(android.hardware.SensorManager.class))
                .addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Perception.SENSOR_TYPE));
        registerProvider(new Perception(), Perception.AUTHORITY, Perception.CAPABILITY_AUTHORITY);
        ShadowBinder.CallingIdentity fromPerception = ShadowBinder.CallingIdentity.newBuilder()
                .setUid(perceptionUid).setPid(perceptionUid).build();
        Perception.setCaller(call -> {
            ShadowBinder.CallingIdentity before = ShadowBinder.setCallingIdentityForCurrentThread(fromPerception);
            try {
                call.run();
            } finally {
                ShadowBinder.setCallingIdentityForCurrentThread(before);
            }
        });
        registerProvider(new FocusNotifications().allow(app.getPackageName()), FocusNotifications.AUTHORITY);
        shadowOf(app.getSystemService(android.content.pm.ShortcutManager.class)).setIsRequestPinShortcutSupported(true);
    }

    private static PackageInfo outsideApp(String packageName, long version) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(version);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        return info;
    }

    private void registerProvider(ContentProvider provider, String... authorities) {
        ProviderInfo info = new ProviderInfo();
        info.authority = String.join(";", authorities);
        provider.attachInfo(app, info);
        for (String authority : authorities) {
            ShadowContentResolver.registerProviderInternal(authority, provider);
        }
    }

    /**
     * The platform's permission definitions (name, group, protection level), read from the
     * framework's own manifest, as the phone's package manager knows them.
     */
    private static void addPlatformPermissions(ShadowPackageManager packages) {
        String android = "http://schemas.android.com/apk/res/android";
        try (ZipFile framework = new ZipFile(RuntimeEnvironment.getAndroidFrameworkJarPath().toFile())) {
            byte[] manifest = framework.getInputStream(framework.getEntry("AndroidManifest.xml")).readAllBytes();
            XmlResourceParser parser = new XmlBlock(manifest).newParser();
            for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG && parser.getName().equals("permission")) {
                    PermissionInfo info = new PermissionInfo();
                    info.packageName = "android";
                    info.name = parser.getAttributeValue(android, "name");
                    info.group = parser.getAttributeValue(android, "permissionGroup");
                    info.protectionLevel = parser.getAttributeIntValue(android, "protectionLevel", PermissionInfo.PROTECTION_NORMAL);
                    packages.addPermissionInfo(info);
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalStateException("the framework's manifest cannot be read", e);
        }
    }

    /** A validated Wi-Fi network, told to the callbacks already registered (WorkManager's). */
    private void connectNetwork() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadow.setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    private void answerBind(String packageName, String action, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(packageName),
                new ComponentName(packageName, binder.getClass().getName()), binder);
    }

    private static void forget(Class<?> owner, String staticField) {
        try {
            Field field = owner.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no " + staticField + " in " + owner, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void addSystemFeature(String feature) {
        try {
            Field table = ShadowPackageManager.class.getDeclaredField("systemFeatureList");
            table.setAccessible(true);
            ((Map<String, Boolean>) table.get(null)).put(feature, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no feature table in this Robolectric", e);
        }
    }

    /** The ids of the UWB sessions the phone's radio is ranging in. */
    public Set<Integer> uwbRanging() {
        return uwbRadio.ranging;
    }

    public BackendServer getBackend() {
        return backend;
    }

    /** The phone's network: down points the app at a closed loopback port (the connection refused), up at the backend again. */
    public void network(boolean up) throws IOException {
        int port = backend.getPort();
        if (!up) {
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
        }
        System.setProperty(BackendServer.PORT_PROPERTY, String.valueOf(port));
    }

    public void stop() {
        System.clearProperty(BIND_REAL_SERVICES);
        forgetWorkManager();
        if (backend != null) {
            backend.stop();
        }
        awaitAppThreads();
    }

    /**
     * The app's process ends: the threads still running its code finish what they run (at most
     * five seconds), so none of them reaches the next test's app through the singletons it forgets.
     */
    private static void awaitAppThreads() {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && runsAppCode(); ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Whether a thread other than this one runs (or sleeps in) a method of the app's build (its code and the libraries built with it). */
    private static boolean runsAppCode() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = thread.getKey().getState();
            if (thread.getKey() == Thread.currentThread() || (state != Thread.State.RUNNABLE && state != Thread.State.TIMED_WAITING)) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName().split("\\$\\$|/")[0];
                if (APP_CLASSES.computeIfAbsent(name, cls -> new File("target/classes/" + cls.replace('.', '/') + ".class").exists())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The phone is off: the app's pending work is dropped, and the WorkManager it set up, which the
     * library and androidx.startup keep in static fields, is forgotten, so the next test's app
     * sets up its own.
     */
    private void forgetWorkManager() {
        if (app != null) {
            WorkManager.getInstance(app).cancelAllWork();
        }
        try {
            for (String[] field : new String[][] {{"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
                    {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}, {"androidx.startup.AppInitializer", "sInstance"}}) {
                Field instance = Class.forName(field[0]).getDeclaredField(field[1]);
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no WorkManager instance field in this library", e);
        }
    }

    /** The launcher intent, or the one the system properties name (activity, intent.action, intent.data). */
    public Intent intentFromProperties() {
        String activity = System.getProperty("activity");
        String action = System.getProperty("intent.action");
        String data = System.getProperty("intent.data");
        Intent intent;
        if (activity != null && !activity.isEmpty()) {
            intent = new Intent(action).setComponent(new ComponentName(app, activity));
        } else if ((action != null && !action.isEmpty()) || (data != null && !data.isEmpty())) {
            intent = new Intent(action == null || action.isEmpty() ? Intent.ACTION_VIEW : action);
            intent.setPackage(app.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        }
        if (data != null && !data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        return intent;
    }

    /**
     * Starts the Activity the intent resolves to (or hands the intent to a running one, as its
     * launch mode asks), then every Activity that one starts.
     */
    public Activity launch(Intent intent) {
        Class<? extends Activity> cls = resolve(intent);
        if (cls == null) {
            throw new IllegalArgumentException("no activity of the app takes " + intent);
        }
        if (!deliverNewIntent(cls, intent)) {
            push(cls, intent, -1);
        }
        pump();
        return top();
    }

    /** Answers the system consent page, as the user would: agree or refuse. */
    public Activity answerConsent(boolean agree) {
        Activity top = top();
        if (!(top instanceof ConsentDeclareActivity)) {
            throw new IllegalStateException("no consent page is showing, top is " + top);
        }
        int id = agree ? 1 : 0;
        ViewGroup root = (ViewGroup) top.getWindow().getDecorView();
        View button = findText(root, agree ? "同意" : "不同意");
        if (button == null) {
            throw new IllegalStateException("consent page has no button " + id);
        }
        button.performClick();
        pump();
        return top();
    }

    /**
     * Answers the last activity the app started outside itself for a result (a page of another
     * app), as that app would, and follows what the app does next.
     */
    public Activity answerOutside(int resultCode, Intent data) {
        if (outsideRequest == null) {
            throw new IllegalStateException("the app waits for no outside result");
        }
        shadowOf(outsideCaller).receiveResult(outsideRequest.intent, resultCode, data);
        outsideRequest = null;
        pump();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (Frame f : stack) {
            list.add(f.controller.get());
        }
        return list;
    }

    /** Intents the app started that nothing on the phone takes. */
    public List<Intent> outside() {
        return outside;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> resolve(Intent intent) {
        String name = null;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                name = info.activityInfo.name;
            }
        }
        if (name == null) {
            return ConsentDeclareActivity.handles(intent) ? ConsentDeclareActivity.class : null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Starts a screen over the top one, which pauses first; once the new one shows, every screen
     * below stops, unless the new one lets them show through (translucent or floating) or finished
     * at once.
     */
    private void push(Class<? extends Activity> cls, Intent intent, int requestCode) {
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1).controller;
        if (below != null && below.get().isResumed()) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, new Intent(intent));
        stack.add(new Frame(controller, intent, requestCode));
        controller.setup();
        TypedArray window = controller.get().getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        if (below != null && !controller.get().isFinishing() && !window.getBoolean(0, false) && !controller.get().getWindow().isFloating()) {
            // The task's top is the new screen by then; a screen stopped already stays as it is.
            reportTask();
            for (Frame frame : stack.subList(0, stack.size() - 1)) {
                frame.controller.stop();
            }
        }
        window.recycle();
        settle();
    }

    /** Ends a screen as the platform does: paused if it is in front, then stopped and destroyed. */
    private static void end(ActivityController<? extends Activity> controller) {
        if (controller.get().isResumed()) {
            controller.pause();
        }
        controller.stop().destroy();
    }

    /** A running screen gets a new intent as on a phone: never while resumed, and it is resumed after. */
    private static void newIntent(ActivityController<? extends Activity> controller, Intent intent) {
        if (controller.get().isResumed()) {
            controller.pause();
        }
        controller.restart().newIntent(intent).resume();
    }

    /** Follows what the activities start and finish until the screen rests. */
    public void pump() {
        for (int step = 0; step < 40; step++) {
            settle();
            boolean moved = false;
            if (stack.isEmpty()) {
                // A screen a service of the app opened while none of its screens runs.
                ShadowActivity.IntentForResult opened = shadowOf(app).getNextStartedActivityForResult();
                if (opened != null && resolve(opened.intent) != null) {
                    push(resolve(opened.intent), opened.intent, -1);
                    moved = true;
                }
            }
            for (int i = stack.size() - 1; i >= 0 && !moved; i--) {
                Activity activity = stack.get(i).controller.get();
                ShadowActivity shadow = shadowOf(activity);
                ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
                if (next != null) {
                    Class<? extends Activity> cls = resolve(next.intent);
                    if (cls == null) {
                        outside.add(next.intent);
                        if (next.requestCode >= 0) {
                            outsideCaller = activity;
                            outsideRequest = next;
                        }
                    } else if (!deliverNewIntent(cls, next.intent)) {
                        push(cls, next.intent, next.requestCode);
                    }
                    moved = true;
                } else if (activity.isFinishing()) {
                    // The screen below comes back if this one was on top: restarted, given the
                    // result, resumed; then this one stops and goes.
                    Frame done = stack.remove(i);
                    if (activity.isResumed()) {
                        done.controller.pause();
                    }
                    ActivityController<? extends Activity> caller = i > 0 ? stack.get(i - 1).controller : null;
                    if (caller != null && i == stack.size()) {
                        caller.restart();
                    }
                    if (done.requestCode >= 0 && caller != null) {
                        shadowOf(caller.get()).receiveResult(done.intent, shadow.getResultCode(), shadow.getResultIntent());
                    }
                    if (caller != null && i == stack.size() && !caller.get().isResumed()) {
                        caller.resume();
                    }
                    end(done.controller);
                    moved = true;
                }
            }
            if (!moved) {
                return;
            }
        }
    }

    /**
     * A running Activity of the class gets the intent through onNewIntent, as the platform
     * decides: one on top when it is singleTop (or the intent asks FLAG_ACTIVITY_SINGLE_TOP), one
     * anywhere when it is singleTask or singleInstance, or when the intent asks
     * FLAG_ACTIVITY_CLEAR_TOP; the Activities above it close. A standard one that CLEAR_TOP
     * reaches closes too and starts anew. False when the intent starts a new Activity.
     */
    private boolean deliverNewIntent(Class<? extends Activity> cls, Intent intent) {
        int at = stack.size() - 1;
        while (at >= 0 && stack.get(at).controller.get().getClass() != cls) {
            at--;
        }
        if (at < 0) {
            return false;
        }
        int mode = launchMode(cls);
        boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        boolean task = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        boolean clearTop = task || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        if (!clearTop && !(singleTop && at == stack.size() - 1)) {
            return false;
        }
        boolean reuse = singleTop || task;
        while (stack.size() > (reuse ? at + 1 : at)) {
            end(stack.remove(stack.size() - 1).controller);
        }
        if (reuse) {
            newIntent(stack.get(at).controller, intent);
            settle();
        }
        return reuse;
    }

    private int launchMode(Class<? extends Activity> cls) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    /**
     * Lets time pass: the main looper's clock advances with the time that passed, so what is due
     * runs (delayed posts too), the screen in front draws its frame, and the services the app
     * started run.
     */
    public void settle() {
        for (int i = 0; i < 10; i++) {
            passTime();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        passTime();
    }

    /** The app's task, with its top screen, as ActivityManager.getAppTasks reports it. */
    private void reportTask() {
        List<android.app.ActivityManager.AppTask> tasks = new ArrayList<>();
        if (top() != null) {
            android.app.ActivityManager.RecentTaskInfo info = new android.app.ActivityManager.RecentTaskInfo();
            info.topActivity = top() instanceof ConsentDeclareActivity ? CONSENT_PAGE : top().getComponentName();
            tasks.add(org.robolectric.shadows.ShadowAppTask.newInstance());
            shadowOf(tasks.get(0)).setTaskInfo(info);
        }
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setAppTasks(tasks);
    }

    private void passTime() {
        long passed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - clock);
        clock += TimeUnit.MILLISECONDS.toNanos(passed);
        reportTask();
        ShadowLooper.idleMainLooper(passed, TimeUnit.MILLISECONDS);
        // The screen in front draws its frame, which moves scrolls and view animations on.
        View decor = top() == null ? null : top().getWindow().getDecorView();
        if (decor != null && decor.getWidth() > 0) {
            decor.draw(frame.beginRecording(decor.getWidth(), decor.getHeight()));
            frame.endRecording();
        }
        runServices();
        runDueJobs();
        clearDataWhenAsked();
    }

    /**
     * The phone's job scheduler (WorkManager's delayed work goes through it): a pending job runs in
     * its service once its minimum latency has passed since it was scheduled and its constraints
     * hold (the network is up; the phone in use is neither charging nor idle).
     */
    private void runDueJobs() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        long now = SystemClock.elapsedRealtime();
        jobsScheduled.keySet().retainAll(scheduler.getAllPendingJobs());
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (now - jobsScheduled.computeIfAbsent(job, scheduled -> now) >= job.getMinLatencyMillis()
                    && !job.isRequireCharging() && !job.isRequireDeviceIdle()) {
                scheduler.cancel(job.getId());
                ((JobService) Robolectric.buildService(serviceClass(job.getService())).create().get()).onStartJob(
                        new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0,
                                false, false, false, null, null, app.getSystemService(ConnectivityManager.class).getActiveNetwork()));
            }
        }
    }

    /**
     * The app asked the phone to clear its data (ActivityManager.clearApplicationUserData): as the
     * platform does, its preferences, databases and files go and its screens and services end.
     */
    private void clearDataWhenAsked() {
        ShadowApplicationPackageManager packages = Shadow.extract(app.getPackageManager());
        List<String> asked = packages.getClearedApplicationUserDataPackages();
        if (asked.size() == dataCleared) {
            return;
        }
        dataCleared = asked.size();
        QueuedWork.waitToFinish();
        String[] preferences = new File(app.getDataDir(), "shared_prefs").list();
        for (String file : preferences == null ? new String[0] : preferences) {
            app.getSharedPreferences(file.replace(".xml", ""), 0).edit().clear().commit();
        }
        for (String database : app.databaseList()) {
            app.deleteDatabase(database);
        }
        for (String file : app.fileList()) {
            app.deleteFile(file);
        }
        while (!stack.isEmpty()) {
            end(stack.remove(stack.size() - 1).controller);
        }
        services.values().forEach(running -> running.controller.destroy());
        services.clear();
    }

    /**
     * Runs the services the app started, as the platform does: the first start creates the
     * service, each start reaches onStartCommand (an IntentService hands it to onHandleIntent on
     * its own thread); a service that stopped itself after its latest start, or that the app
     * stopped, is destroyed. A start that no service of the app takes is recorded as outside.
     */
    private void runServices() {
        for (Intent intent = started.next(); intent != null; intent = started.next()) {
            ComponentName name = resolveService(intent);
            if (name == null) {
                outside.add(intent);
                continue;
            }
            Running running = services.get(name);
            if (running == null) {
                running = new Running(Robolectric.buildService(serviceClass(name), intent).create());
                services.put(name, running);
            }
            running.controller.withIntent(intent).startCommand(0, ++running.lastStartId);
        }
        for (Intent intent = shadowOf(app).getNextStoppedService(); intent != null; intent = shadowOf(app).getNextStoppedService()) {
            Running running = services.remove(resolveService(intent));
            if (running != null) {
                running.controller.destroy();
            }
        }
        services.values().removeIf(running -> {
            ShadowService shadow = shadowOf(running.controller.get());
            int stopId = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            boolean stopped = shadow.isStoppedBySelf() && (stopId == 0 || stopId >= running.lastStartId);
            if (stopped) {
                running.controller.destroy();
            }
            return stopped;
        });
    }

    private ComponentName resolveService(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        ServiceInfo service = info == null ? null : info.serviceInfo;
        return service == null || !app.getPackageName().equals(service.packageName)
                ? null : new ComponentName(service.packageName, service.name);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName name) {
        try {
            return (Class<? extends Service>) Class.forName(name.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("a service of the manifest is not in the build: " + name, e);
        }
    }

    /**
     * Robolectric lists the intents of the services the app starts and of the ones it binds in
     * one list; this list, put in its place, keeps the started ones apart for the host to run.
     */
    private static class StartedServices extends ArrayList<Intent.FilterComparison> {
        private final Queue<Intent> toRun = new ConcurrentLinkedQueue<>();

        @SuppressWarnings("unchecked")
        void watch() {
            try {
                ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
                Field field = ShadowInstrumentation.class.getDeclaredField("startedServices");
                field.setAccessible(true);
                addAll((List<Intent.FilterComparison>) field.get(instrumentation));
                field.set(instrumentation, this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no started-services list in this Robolectric", e);
            }
        }

        @Override
        public synchronized boolean add(Intent.FilterComparison intent) {
            boolean bind = StackWalker.getInstance().walk(frames -> frames.anyMatch(frame ->
                    frame.getClassName().equals(ShadowInstrumentation.class.getName())
                            && frame.getMethodName().equals("bindService")));
            if (!bind) {
                toRun.add(intent.getIntent());
            }
            return super.add(intent);
        }

        Intent next() {
            return toRun.poll();
        }
    }

    /** The texts of the visible views of the screen, top activity and a showing dialog. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        Activity top = top();
        if (top != null) {
            collect(top.getWindow().getDecorView(), texts);
        }
        for (Dialog dialog : showingDialogs()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The dialogs showing over the top screen now, the latest first (a progress dialog may come after an alert). */
    private List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && dialog.getWindow() != null && (!(owner instanceof Activity) || owner == top())) {
                showing.add(0, dialog);
            }
        }
        return showing;
    }

    /** Follows the app until the screen or a showing dialog shows the text, for at most ten seconds. */
    public Activity waitFor(String text) {
        for (int i = 0; i < 100 && !visibleTexts().contains(text); i++) {
            pump();
            SystemClock.sleep(100);
        }
        return top();
    }

    /** Follows the app until the condition holds, for at most twenty seconds (its background work, a countdown, a worker). */
    public void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            pump();
        }
    }

    /** Follows the app for at most 60 turns until the screen shows the text; whether it does. */
    public boolean shows(String text) {
        for (int i = 0; i < 60 && !visibleTexts().contains(text); i++) {
            pump();
        }
        return visibleTexts().contains(text);
    }

    /** The simple name of the Activity on top, or null. */
    public String screen() {
        return top() == null ? null : top().getClass().getSimpleName();
    }

    /**
     * Holds a card to the phone: the NFC service hands its tag to the Activity that asked for tags
     * in the foreground (a new intent), else to the app's Activity that takes the tag.
     */
    public Activity holdCard(Tag tag) {
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
        // The user holds the card once the screen in front is ready for it (at most five seconds).
        for (int i = 0; i < 50 && (nfc.getEnabledActivity() != top() || nfc.getIntent() == null); i++) {
            pump();
            SystemClock.sleep(100);
        }
        if (top() != null && nfc.getIntent() != null && nfc.getEnabledActivity() == top()) {
            newIntent(stack.get(stack.size() - 1).controller, new Intent(shadowOf(nfc.getIntent()).getSavedIntent())
                    .setAction(NfcAdapter.ACTION_TAG_DISCOVERED)
                    .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId()));
            pump();
            return top();
        }
        return launch(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setPackage(app.getPackageName())
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId()));
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Taps the view that shows this text (its nearest clickable ancestor, or the item of a list or
     * grid that holds it), on a showing dialog or the top screen, and follows what the app starts.
     */
    public Activity tap(String text) {
        View view = null;
        for (Dialog dialog : showingDialogs()) {
            view = view == null ? findText(dialog.getWindow().getDecorView(), text) : view;
        }
        if (view == null && top() != null) {
            view = findText(top().getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new IllegalStateException("nothing shows " + text + " on " + visibleTexts());
        }
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                pump();
                return top();
            }
            if (target.getParent() instanceof RecyclerView) {
                // Items of a list that takes taps through its touch listener: a finger down and up.
                View list = (View) target.getParent();
                float x = target.getLeft() + target.getWidth() / 2f;
                float y = target.getTop() + target.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                pump();
                return top();
            }
            target = (View) target.getParent();
        }
        // A disabled control takes no tap.
        if (target.isEnabled()) {
            target.performClick();
        }
        pump();
        return top();
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void print(PrintStream out) {
        out.println("== start: activities " + names(activities()));
        for (Intent intent : outside) {
            out.println("== asked outside the app: " + intent + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        }
        out.println("== screen: " + (top() == null ? "(none)" : top().getClass().getName()));
        for (String text : visibleTexts()) {
            out.println(text);
        }
    }

    private static List<String> names(List<Activity> activities) {
        List<String> names = new ArrayList<>();
        for (Activity a : activities) {
            names.add(a.getClass().getSimpleName());
        }
        return names;
    }

    /** Draws the activities from the bottom up (translucent ones let the lower ones show) into a PNG. */
    public File writePng(File file) throws IOException {
        Activity top = top();
        if (top == null) {
            throw new IllegalStateException("no screen to draw");
        }
        View topDecor = top.getWindow().getDecorView();
        int width = Math.max(1, topDecor.getWidth());
        int height = Math.max(1, topDecor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFFFFFFF);
        for (Activity activity : activities()) {
            activity.getWindow().getDecorView().draw(canvas);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((width - d.getWidth()) / 2f, (height - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
