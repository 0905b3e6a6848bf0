package app.ixrofen;

import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;
import com.miui.dalmedor.entity.CardConfigManager;
import com.miui.dalmedor.ixrofen.IxroFenInfo;

/**
 * An HCI handler of a transit card whose event data is a fixed record: the card's parser reads
 * the record; empty data is an event without a trade. The raw data and the card's head AID (from
 * the card configuration, else the event's AID) are kept with the parsed event.
 */
public abstract class CardEventParser implements HciHandler {

    @Override
    public final IxroFenInfo handleData(byte[] aid, long timestamp, byte[] hciData) {
        String strAid = Coder.bytesToHexString(aid);
        if (hciData == null || hciData.length == 0) {
            return new IxroFenInfo(strAid, timestamp, false);
        }
        IxroFenInfo info = parseEvent(strAid, timestamp, ByteArray.wrap(hciData));
        if (info != null) {
            CardConfigManager.CardConfig cardConfig = CardConfigManager.getInstance().getCardConfig(strAid);
            info.setData(Coder.bytesToHexString(hciData));
            info.setHeadAid(cardConfig != null ? cardConfig.getCardAid() : strAid);
        }
        return info;
    }

    protected abstract IxroFenInfo parseEvent(String aid, long timestamp, ByteArray data);
}
