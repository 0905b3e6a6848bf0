package nfc2;

import android.content.Context;

import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.tsmclient.model.ServiceResult;

/**
 * The card handler's cloud backup of door cards: one card, or every door card on the element when
 * the card is null.
 */
public interface CardProcessor {
    ServiceResult backup(Context context, MifareCardInfo cardInfo);
}
