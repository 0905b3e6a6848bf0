/*
 * Contract for loading a card's details as a ServiceResult, plus an optional hook, empty by
 * default, that runs after a car key card is updated and may throw IOException.
 */
package app.carkey;

import android.content.Context;

import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.tsmclient.model.ServiceResult;

import java.io.IOException;

public interface CardDetailFetcher {
    /**
     * 获取卡详情
     *
     * @return {@link ServiceResult}
     */
    ServiceResult fetchCardDetail(Context context, String cardId);

    /**
     * 卡详情更新后的操作
     */
    default void onCardUpdated(Context context, CarKeyCardInfo cardInfo) throws IOException {
    }
}
