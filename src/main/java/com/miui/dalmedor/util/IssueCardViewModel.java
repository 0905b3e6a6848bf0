package com.miui.dalmedor.util;

import android.content.Context;
import android.util.Pair;

import com.miui.tsmclient.util.PhoneNumberUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone numbers of the device's SIM cards, which card issuing offers to the user.
 */
public final class IssueCardViewModel {
    private IssueCardViewModel() {
    }

    public static List<String> getSimNumbers() {
        List<String> numbers = new ArrayList<>();
        Context context = AppEnvironment.getContext();
        if (context == null) {
            return numbers;
        }
        for (Pair<Integer, String> line : PhoneNumberUtils2.getLineNumbers(context)) {
            if (line.second != null && !line.second.isEmpty()) {
                numbers.add(line.second);
            }
        }
        return numbers;
    }
}
