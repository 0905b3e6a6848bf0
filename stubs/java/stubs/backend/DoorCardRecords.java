// Stands in for the wallet/TSM backend: what the server knows of door cards (products, communities, the cards it put on elements, cloud backups).
package stubs.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The door-card products and communities the server offers (a test's call adds them), the door
 * cards it issued to elements and the cards backed up to the cloud. Each issued card gets an
 * applet instance of its product: the product's AID followed by the instance number.
 */
public final class DoorCardRecords {
    /** A door card product; card type 0 copies a card, 1 blank, 2 smart lock, 3 community, 5 car-key card. */
    public static final class Product {
        public final String productId;
        public final String name;
        public final int cardType;
        public final String aid;
        /** The link that opens the product's card, as its operator names it (a test's call sets it). */
        public volatile String openCardUrl;

        Product(String productId, String name, int cardType, String aid) {
            this.productId = productId;
            this.name = name;
            this.cardType = cardType;
            this.aid = aid;
        }
    }

    /** A community whose door cards the server issues, with its product and place. */
    public static final class Community {
        public final String code;
        public final String name;
        public final String productId;
        public final double latitude;
        public final double longitude;

        Community(String code, String name, String productId, double latitude, double longitude) {
            this.code = code;
            this.name = name;
            this.productId = productId;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /** A door card on an element: its instance AID, the product, and the card it copies (UID, data). */
    public static final class Card {
        public final String cid;
        public final String cplc;
        public final Product product;
        public final String aid;
        public final String uid;
        public final String cardData;
        public volatile String name;
        /** INSTALLING until the element answered the install, then ACTIVE; TERMINATED once deleted. */
        public volatile String status = "INSTALLING";
        public volatile boolean backedUp;
        /** The car keys the car maker bound to a car-key card: key number and title of each. */
        public final List<String[]> keys = new ArrayList<>();

        Card(String cid, String cplc, Product product, String aid, String uid, String cardData, String name) {
            this.cid = cid;
            this.cplc = cplc;
            this.product = product;
            this.aid = aid;
            this.uid = uid;
            this.cardData = cardData;
            this.name = name;
        }
    }

    private final Map<String, Product> products = new LinkedHashMap<>();
    private final List<Community> communities = new ArrayList<>();
    private final Map<String, Card> cards = new LinkedHashMap<>();

    public synchronized Product addProduct(String productId, String name, int cardType, String aid) {
        Product p = new Product(productId, name, cardType, aid);
        products.put(productId, p);
        return p;
    }

    /** The server stops offering door cards. */
    public synchronized void removeProducts() {
        products.clear();
    }

    public synchronized Product getProduct(String productId) {
        return productId == null ? null : products.get(productId);
    }

    /** The products of the card type, or all of them for null. */
    public synchronized List<Product> getProducts(Integer cardType) {
        List<Product> out = new ArrayList<>();
        for (Product p : products.values()) {
            if (cardType == null || p.cardType == cardType) {
                out.add(p);
            }
        }
        return out;
    }

    public synchronized Community addCommunity(String code, String name, String productId, double latitude, double longitude) {
        Community c = new Community(code, name, productId, latitude, longitude);
        communities.add(c);
        return c;
    }

    public synchronized List<Community> getCommunities() {
        return new ArrayList<>(communities);
    }

    public synchronized Community getCommunity(String code) {
        for (Community c : communities) {
            if (c.code.equals(code)) {
                return c;
            }
        }
        return null;
    }

    /** A new card of the product on the element: the next instance of the product's applet. */
    public synchronized Card addCard(String cid, String cplc, Product product, String uid, String cardData, String name) {
        int instance = 1;
        for (Card c : cards.values()) {
            instance += c.product == product ? 1 : 0;
        }
        Card card = new Card(cid, cplc, product, product.aid + String.format("%02X", instance), uid, cardData, name);
        cards.put(cid, card);
        return card;
    }

    public synchronized Card getCard(String cid) {
        return cid == null ? null : cards.get(cid);
    }

    /** The card of this instance AID on the element, or null. */
    public synchronized Card getCardByAid(String cplc, String aid) {
        for (Card c : cards.values()) {
            if (c.cplc.equals(cplc) && c.aid.equalsIgnoreCase(aid)) {
                return c;
            }
        }
        return null;
    }

    /** The cards of the account: on the element (cplc) or anywhere (null), in the status or any (null). */
    public synchronized List<Card> getCards(String cplc, String status) {
        List<Card> out = new ArrayList<>();
        for (Card c : cards.values()) {
            if ((cplc == null || c.cplc.equals(cplc)) && (status == null || status.equals(c.status))) {
                out.add(c);
            }
        }
        return out;
    }
}
