/*
 * Static lookup tables and predicates for card types, AIDs and statuses; the static initializer
 * fills the tables once.
 */
package com.miui.dalmedor.util;

import com.dalmedor.smartcard.Coder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TsmErrorMessages {
    public static Map<Integer, List<Integer>> cardTypeMap = new HashMap<>();
    public static List<Integer> typeList = new ArrayList<>();
    
    private static final List<String> aidList =
            Arrays.asList("0002","0004");
    
    static {
        // Maps key 2 to the list [0, 2, 3]; typeList starts as [5].
        List<Integer> list = new ArrayList<Integer>();
        list.add(0);
        list.add(2);
        list.add(3);
        cardTypeMap.put(2, list);
        typeList.add(5);
    }

    public static boolean isSpecialCardType(int type) {
        // Parses both hex strings through Coder on every call.
        return Coder.hexStringToInt("50") == type || Coder.hexStringToInt("51") == type;
    }

    public static boolean isSupportedAid(String aid) {
        // Exact, case-sensitive match against the two entries; null returns false.
        // isSupportedAppId checks the same list.
        return aidList.contains(aid);
    }

    public static boolean isSupportedStatus(int status) {
        return 1 == status || 2 == status;
    }

    public static boolean isSupportedAppId(String appId) {
        return aidList.contains(appId);
    }
}
