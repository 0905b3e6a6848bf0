// Stands in for the wallet/TSM backend: the records the stand-in server keeps in memory.
package stubs.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What the requests have created so far: orders, cards issued to a secure element (by CPLC), car
 * keys, the cities a card was used in, open TSM sessions. What an operator sets up on a real server
 * (the cities served, the card products and their fees, client configuration) starts empty: a
 * test's own call adds it.
 */
public class State {
    /** One city the server knows. */
    public static final class City {
        public final String id;
        public final String code;
        public final String name;
        public final String pinyin;
        public final double latitude;
        public final double longitude;

        public City(String id, String code, String name, String pinyin, double latitude, double longitude) {
            this.id = id;
            this.code = code;
            this.name = name;
            this.pinyin = pinyin;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String firstLetter() {
            return pinyin.substring(0, 1).toUpperCase();
        }
    }

    /** A card product of a city: its applet, the issue fee and the recharge amounts offered (fen). */
    public static final class Product {
        public final String cardType;
        public final String name;
        public final String aid;
        public final String cityId;
        public final int issueFee;
        /** Fee id to the amount put on the card; the ids are the server's own. */
        public final Map<String, Integer> fees = new LinkedHashMap<>();
        /** The card's features as the operator sets them (the card's "extra" JSON), or null. */
        public volatile String extra;
        /** The issuer's app a card is returned through (its outAppInfo JSON), or null: returned in the wallet. */
        public volatile String returnApp;
        /** The refund channels the operator gives (a JSON array), or null for the server's own two. */
        public volatile String refundChannels;
        /** Whether the operator offers it as a card that holds child cards (the products of its group). */
        public volatile boolean hasChildren;
        /** The service status the operator sets on it (e.g. no_stock), or null: available, or issued. */
        public volatile String serviceStatus;
        /** Whether the operator's card takes UWB gates (supportUwb), and whether its FiRa applet is in place (firaAppletSuccess). */
        public volatile boolean supportUwb;
        public volatile boolean firaAppletSuccess;

        Product(String cardType, String name, String aid, String cityId, int issueFee) {
            this.cardType = cardType;
            this.name = name;
            this.aid = aid;
            this.cityId = cityId;
            this.issueFee = issueFee;
        }
    }

    /** An order for a card: issue or recharge. It stays unpaid: the stand-in takes no payment. */
    public static final class Order {
        public final String orderId;
        public final String cardName;
        public final String cplc;
        public final String feeId;
        public final int amount;
        public final String type;
        public final long createdAt;
        /**
         * The order states the app knows: waitingpay until paid, which the stand-in never does (an order with nothing to pay,
         * as a move-in's, is paid); a paid issue or recharge is finished by the TSM session that carries it out.
         */
        public volatile String status = "waitingpay";
        public volatile String refundStatus;

        Order(String orderId, String cardName, String cplc, String feeId, int amount, String type) {
            this.orderId = orderId;
            this.cardName = cardName;
            this.cplc = cplc;
            this.feeId = feeId;
            this.amount = amount;
            this.type = type;
            this.createdAt = System.currentTimeMillis();
        }

        /** When the order was created, as the order lists show it: "yyyy-MM-dd HH:mm:ss". */
        public String createdTime() {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ROOT).format(new java.util.Date(createdAt));
        }
    }

    /** A card or key put on a secure element through a TSM session. */
    public static final class IssuedCard {
        public final String cplc;
        public final String kind;
        public final String cardId;
        public final String action;
        public final String params;
        public volatile String status = "ACTIVE";

        /** Whether the card is still on its element: not ended, nor moved to the cloud (and on from there). */
        public boolean onElement() {
            return !"TERMINATED".equals(status) && !"CLOUD".equals(status) && !"MOVED".equals(status);
        }

        IssuedCard(String cplc, String kind, String cardId, String action, String params) {
            this.cplc = cplc;
            this.kind = kind;
            this.cardId = cardId;
            this.action = action;
            this.params = params;
        }
    }

    /** A TSM session between its start and its last APDU batch. */
    public static final class Session {
        public final String sessionId;
        public final String actionName;
        public final String cplc;
        public final String params;
        public int round;

        Session(String sessionId, String actionName, String cplc, String params) {
            this.sessionId = sessionId;
            this.actionName = actionName;
            this.cplc = cplc;
            this.params = params;
        }
    }

    /** A car-key product the backend offers: its operator adds it (a test's own call). */
    public static final class CarKeyProduct {
        public final String protocolType;
        public final String vehicleBrandId;
        public final String vehicleOEMId;
        public final String vehicleBrandName;
        public final String productName;
        public final String appPkgName;
        /** The maker app's link that starts a pairing, and the lowest version of that app. */
        public volatile String appPairingLink = "";
        public volatile String appLowestVersion = "1";
        public volatile boolean uwb;
        /** The wearable companion app a key of this product may be shared to, and its link; none when null. */
        public volatile String wearAppPkg;
        public volatile String wearAppLink;

        CarKeyProduct(String protocolType, String vehicleBrandId, String vehicleOEMId, String vehicleBrandName,
                      String productName, String appPkgName) {
            this.protocolType = protocolType;
            this.vehicleBrandId = vehicleBrandId;
            this.vehicleOEMId = vehicleOEMId;
            this.vehicleBrandName = vehicleBrandName;
            this.productName = productName;
            this.appPkgName = appPkgName;
        }
    }

    /** A car key the backend keeps for a secure element (by CPLC): its fields as the key list gives them. */
    public static final class CarKey {
        public final String protocol;
        public final String keyId;
        public final String cplc;
        public final JsonObject fields;

        CarKey(String protocol, String keyId, String cplc, JsonObject fields) {
            this.protocol = protocol;
            this.keyId = keyId;
            this.cplc = cplc;
            this.fields = fields;
        }
    }

    private final AtomicLong ids = new AtomicLong(1000);
    private final List<CarKeyProduct> carKeyProducts = new ArrayList<>();
    private final Map<String, CarKey> carKeys = new LinkedHashMap<>();
    private final List<City> cities = new ArrayList<>();
    private final Map<String, Product> products = new LinkedHashMap<>();
    private final Map<String, List<String[]>> configs = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<IssuedCard> issued = new ArrayList<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, String> cardLocations = new LinkedHashMap<>();
    private final List<String[]> hciRecords = new ArrayList<>();
    private final Map<String, Map<String, String>> contracts = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> refundAccounts = new LinkedHashMap<>();
    private final Map<String, String> keyValues = new LinkedHashMap<>();
    private final Map<String, String> cardArts = new LinkedHashMap<>();
    private final Map<String, Integer> uploads = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new LinkedHashMap<>();
    private final List<String[]> pendingTasks = new ArrayList<>();
    private final List<String[]> ese2Tasks = new ArrayList<>();
    private final Map<String, String[]> qrCards = new LinkedHashMap<>();
    private final Map<String, String[]> releases = new LinkedHashMap<>();
    private final Map<String, String> serviceProviders = new LinkedHashMap<>();
    private volatile String[] identity;
    private final DoorCardRecords doorCards = new DoorCardRecords();

    State() {
    }

    /** The door-card products, communities and cards. */
    public DoorCardRecords doorCards() {
        return doorCards;
    }

    public String nextId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    public synchronized List<City> getCities() {
        return Collections.unmodifiableList(new ArrayList<>(cities));
    }

    public synchronized City addCity(City city) {
        cities.add(city);
        return city;
    }

    public synchronized City getCity(String id) {
        for (City c : cities) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** The known city nearest to the point, or null when no city is known. */
    public synchronized City nearestCity(double latitude, double longitude) {
        City best = null;
        double bestD = Double.MAX_VALUE;
        for (City c : cities) {
            double d = (c.latitude - latitude) * (c.latitude - latitude)
                    + (c.longitude - longitude) * (c.longitude - longitude);
            if (d < bestD) {
                bestD = d;
                best = c;
            }
        }
        return best;
    }

    /** Offers a card product in the city, with fee ids 1, 2, ... for the recharge amounts given. */
    public synchronized Product addProduct(String cardType, String name, String aid, String cityId, int issueFee,
                                           int... rechargeAmounts) {
        Product p = new Product(cardType, name, aid, cityId, issueFee);
        for (int amount : rechargeAmounts) {
            p.fees.put(String.valueOf(p.fees.size() + 1), amount);
        }
        products.put(cardType, p);
        return p;
    }

    public synchronized List<Product> getProducts() {
        return new ArrayList<>(products.values());
    }

    /** The product of this card type, or null. */
    public synchronized Product getProduct(String cardType) {
        return cardType == null ? null : products.get(cardType);
    }

    /** Adds one item (for a card type, or "ALL") under a config key of a client configuration group. */
    public synchronized void addConfig(String groupId, String configKey, String cardName, String content) {
        configs.computeIfAbsent(groupId, k -> new ArrayList<>()).add(new String[] {configKey, cardName, content});
    }

    /** The items of the group: config key, card name, content. */
    public synchronized List<String[]> getConfigs(String groupId) {
        List<String[]> out = new ArrayList<>();
        for (String[] c : configs.getOrDefault(groupId, Collections.emptyList())) {
            out.add(c.clone());
        }
        return out;
    }

    public synchronized Order addOrder(String cardName, String cplc, String feeId, int amount, String type) {
        Order o = new Order(nextId("ORD"), cardName, cplc, feeId, amount, type);
        orders.put(o.orderId, o);
        return o;
    }

    public synchronized Order getOrder(String orderId) {
        return orders.get(orderId);
    }

    public synchronized List<Order> getOrders(String cardName) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders.values()) {
            if (cardName == null || cardName.equals(o.cardName)) {
                out.add(o);
            }
        }
        return out;
    }

    public synchronized IssuedCard addIssued(String cplc, String kind, String cardId, String action, String params) {
        IssuedCard c = new IssuedCard(cplc, kind, cardId, action, params);
        issued.add(c);
        return c;
    }

    public synchronized List<IssuedCard> getIssued(String cplc, String kind) {
        List<IssuedCard> out = new ArrayList<>();
        for (IssuedCard c : issued) {
            if ((cplc == null || cplc.equals(c.cplc)) && (kind == null || kind.equals(c.kind))) {
                out.add(c);
            }
        }
        return out;
    }

    public synchronized Session openSession(String actionName, String cplc, String params) {
        Session s = new Session(nextId("S"), actionName, cplc, params);
        sessions.put(s.sessionId, s);
        return s;
    }

    public synchronized Session getSession(String sessionId) {
        return sessions.get(sessionId);
    }

    public synchronized void closeSession(String sessionId) {
        sessions.remove(sessionId);
    }

    public synchronized void addHciRecord(String aid, String hciData) {
        hciRecords.add(new String[] {aid, hciData});
    }

    /** The HCI records saved for the applet, oldest first. */
    public synchronized List<String> getHciRecords(String aid) {
        List<String> out = new ArrayList<>();
        for (String[] r : hciRecords) {
            if (r[0].equals(aid)) {
                out.add(r[1]);
            }
        }
        return out;
    }

    /**
     * The automatic recharge contract saved for the card (threshold, feeId, valid, channel, and once
     * signed the account it deducts from: bankShortName, cardTailNum), or null.
     */
    public synchronized Map<String, String> getContract(String cardName) {
        return contracts.get(cardName);
    }

    /** Every saved contract, by card name. */
    public synchronized Map<String, Map<String, String>> getContracts() {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> e : contracts.entrySet()) {
            out.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        return out;
    }

    public synchronized void saveContract(String cardName, Map<String, String> contract) {
        contracts.put(cardName, new LinkedHashMap<>(contract));
    }

    /** The user's sign in the payment app: the card's contract is in force, deducting from this account. */
    public synchronized void signContract(String cardName, String bankShortName, String cardTailNum) {
        Map<String, String> contract = contracts.get(cardName);
        contract.put("valid", "true");
        contract.put("bankShortName", bankShortName);
        contract.put("cardTailNum", cardTailNum);
    }

    public synchronized void cancelContract(String cardName) {
        contracts.remove(cardName);
    }

    /** The account a returned card's balance goes back to. */
    public synchronized void saveRefundAccount(String cardName, Map<String, String> account) {
        refundAccounts.put(cardName, new LinkedHashMap<>(account));
    }

    public synchronized Map<String, String> getRefundAccount(String cardName) {
        return refundAccounts.get(cardName);
    }

    public synchronized void putKeyValue(String key, String value) {
        keyValues.put(key, value);
    }

    public synchronized String getKeyValue(String key) {
        return keyValues.get(key);
    }

    public synchronized Map<String, String> keyValuesWithPrefix(String prefix) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : keyValues.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    /** The card art picked for a card (by card id or aid). */
    public synchronized void setCardArt(String cardKey, String art) {
        cardArts.put(cardKey, art);
    }

    public synchronized String getCardArt(String cardKey) {
        return cardArts.get(cardKey);
    }

    /** Counts the records of one kind of upload (trade logs, swipe errors, HCI trades). */
    public synchronized void addUploads(String kind, int count) {
        uploads.merge(kind, count, Integer::sum);
    }

    public synchronized int getUploads(String kind) {
        return uploads.getOrDefault(kind, 0);
    }

    /** The last SMS code sent to the phone. */
    public synchronized String sendSmsCode(String phone) {
        String code = String.format("%06d", Math.abs(phone.hashCode()) % 1000000);
        smsCodes.put(phone, code);
        return code;
    }

    public synchronized String getSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** A task the server holds for the element with this CPLC (card type, card name, action). */
    public synchronized String addPendingTask(String cplc, String cardType, String cardName, String actionType) {
        String taskId = nextId("T");
        pendingTasks.add(new String[] {taskId, cplc, cardType, cardName, actionType});
        return taskId;
    }

    /** The tasks still held for the CPLC: taskId, cplc, cardType, cardName, actionType. */
    public synchronized List<String[]> getPendingTasks(String cplc) {
        List<String[]> out = new ArrayList<>();
        for (String[] t : pendingTasks) {
            if (t[1].equalsIgnoreCase(cplc)) {
                out.add(t.clone());
            }
        }
        return out;
    }

    public synchronized String[] takePendingTask(String taskId) {
        for (int i = 0; i < pendingTasks.size(); i++) {
            if (pendingTasks.get(i)[0].equals(taskId)) {
                return pendingTasks.remove(i);
            }
        }
        return null;
    }

    /** An element task the server holds for the CPLC (kept as the TSM tasks are): its id. */
    public synchronized String addEse2Task(String cplc, String taskCode) {
        String taskId = nextId("E");
        ese2Tasks.add(new String[] {taskId, cplc, taskCode});
        return taskId;
    }

    /** The element tasks still held for the CPLC: taskId, cplc, taskCode. */
    public synchronized List<String[]> getEse2Tasks(String cplc) {
        List<String[]> out = new ArrayList<>();
        for (String[] t : ese2Tasks) {
            if (t[1].equalsIgnoreCase(cplc)) {
                out.add(t.clone());
            }
        }
        return out;
    }

    public synchronized void takeEse2Task(String taskId) {
        ese2Tasks.removeIf(t -> t[0].equals(taskId));
    }

    /** A QR bank card added for the account: reference id, last digits, card type (1 debit, 2 credit). */
    public synchronized String[] addQrCard(String pan, int cardType) {
        String ref = nextId("VC");
        String[] card = {ref, pan.length() > 4 ? pan.substring(pan.length() - 4) : pan, String.valueOf(cardType)};
        qrCards.put(ref, card);
        return card.clone();
    }

    public synchronized List<String[]> getQrCards() {
        List<String[]> out = new ArrayList<>();
        for (String[] c : qrCards.values()) {
            out.add(c.clone());
        }
        return out;
    }

    public synchronized boolean removeQrCard(String referenceId) {
        return qrCards.remove(referenceId) != null;
    }

    /** Publishes a release of a package: later version queries answer it as the latest. */
    public synchronized void publishRelease(String packageName, int versionCode, String versionName) {
        releases.put(packageName, new String[] {String.valueOf(versionCode), versionName});
    }

    /** The latest release of each published package: versionCode, versionName. */
    public synchronized Map<String, String[]> getReleases() {
        return new LinkedHashMap<>(releases);
    }

    /** Registers a partner app: its service provider id and its signing certificate (hex). */
    public synchronized void registerServiceProvider(String spId, String sign) {
        serviceProviders.put(spId, sign);
    }

    public synchronized String getServiceProviderSign(String spId) {
        return serviceProviders.get(spId);
    }

    /** The identity bound to the account (name, id number), or null. */
    public String[] getIdentity() {
        return identity == null ? null : identity.clone();
    }

    public void setIdentity(String name, String idNo) {
        identity = new String[] {name, idNo};
    }

    /** Opens a feature scope to the clients (ELECTRONIC_FENCE, ...): an operator's switch, closed until opened. */
    public synchronized void openScope(String scope) {
        keyValues.put("scope:" + scope, "open");
    }

    public synchronized boolean isScopeOpen(String scope) {
        return "open".equals(keyValues.get("scope:" + scope));
    }

    public synchronized void setCardLocation(String cardName, String cityCode) {
        cardLocations.put(cardName, cityCode);
    }

    public synchronized String getCardLocation(String cardName) {
        return cardLocations.get(cardName);
    }

    public synchronized CarKeyProduct addCarKeyProduct(String protocolType, String vehicleBrandId, String vehicleOEMId,
                                                       String vehicleBrandName, String productName, String appPkgName) {
        CarKeyProduct p = new CarKeyProduct(protocolType, vehicleBrandId, vehicleOEMId, vehicleBrandName, productName,
                appPkgName);
        carKeyProducts.add(p);
        return p;
    }

    public synchronized List<CarKeyProduct> getCarKeyProducts() {
        return new ArrayList<>(carKeyProducts);
    }

    /** Keeps the key under its id, replacing what was kept under that id. */
    public synchronized CarKey putCarKey(String protocol, String keyId, String cplc, JsonObject fields) {
        CarKey k = new CarKey(protocol, keyId, cplc, fields);
        carKeys.put(keyId.toUpperCase(Locale.ROOT), k);
        return k;
    }

    /** The key with this id (in any case), or null. */
    public synchronized CarKey getCarKey(String keyId) {
        return keyId == null ? null : carKeys.get(keyId.toUpperCase(Locale.ROOT));
    }

    /** The keys of one protocol (any when null) kept for the CPLC (any when null). */
    public synchronized List<CarKey> getCarKeys(String cplc, String protocol) {
        List<CarKey> out = new ArrayList<>();
        for (CarKey k : carKeys.values()) {
            if ((cplc == null || cplc.equalsIgnoreCase(k.cplc)) && (protocol == null || protocol.equals(k.protocol))) {
                out.add(k);
            }
        }
        return out;
    }
}
