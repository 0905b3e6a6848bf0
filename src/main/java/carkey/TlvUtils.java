/*
 * Builds and reads simple TLV byte strings for key sharing. buildSharingTlv wraps an account and a
 * display sentence in nested tagged fields and appends a 90 00 trailer. TlvParser walks a flat
 * sequence of TLV items into TlvNode objects and can look a value up by a two-byte tag. HexUtils
 * converts between bytes and lowercase hex text, which is used when logging each parsed node.
 */
package carkey;

import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.Coder;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * TLV 编码、解析工具
 */
public class TlvUtils {

    /**
     * Collects nodes across parse calls. The list is never cleared, so parsing a second buffer
     * with the same parser appends to the earlier results.
     */
    public static class TlvParser {
        List<TlvNode> nodes = new ArrayList<>();


        public List<TlvNode> getNodes() {
            return nodes;
        }

        /**
         * Returns the value of the first node, in parse order, whose first two tag bytes match.
         * The argument and each stored tag are indexed at byte 1, so two-byte tags are expected.
         * Returns null when nothing has been parsed or nothing matches.
         */
        public byte[] findNode(byte[] tag) {
            if (CollectionUtils.isListEmpty(nodes)) {
                return null;
            }

            for (TlvNode node : nodes ) {
                if ((node.getTag()[0] == tag[0]) && (node.getTag()[1] == tag[1])) {
                    return node.getValue();
                }
            }
            return null;
        }

        /**
         * Parses one TLV item and then recurses on the rest. On malformed input it logs and
         * returns, keeping every node added so far. Constructed values are stored as raw bytes and
         * are not parsed into their inner items.
         */
        public void parse(byte[] data) {
            int tagLen, lenFlag, valRealLen;
            byte[] tag;
            if ((data  == null) || (data.length < 2)) {
                Logger.debug("EvreZa-TLVParser", "");
                return;
            }

            // Per the BER rule, all five low bits set in the first byte means the tag continues.
            // This parser takes exactly one extra tag byte.
            if ((data[0] & 0x1f) == 0x1f) {
                tagLen = 2;
            } else {
                tagLen = 1;
            }

            tag = new byte [tagLen];
            System.arraycopy(data, 0, tag, 0, tagLen);

            // At least one byte must follow the tag to hold the length.
            if (data.length <= tagLen) {
                Logger.debug("EvreZa-TLVParser", "");
                return;
            }

            // 长度字段所占字节数: 单字节长度为 1, 0x81 为 2, 0x82 为 3
            lenFlag = 1;
            // Short form covers 0 to 0x7F. 0x81 takes the next byte, and 0x82 takes the next two
            // bytes big-endian. Example: 82 01 2C gives hex 012c, which is 300, with lenFlag 3.
            // Any other value above 0x7F, such as 0x83, is rejected.
            valRealLen = data[tagLen] & 0xFF;
            if (valRealLen == 0x81) {
                if (data.length < tagLen + 2) {
                    Logger.debug("EvreZa-TLVParser", "");
                    return;
                }
                valRealLen = data[tagLen+1] & 0xFF;
                lenFlag = 2;
            } else if (valRealLen == 0x82) {
                if (data.length < tagLen + 3) {
                    Logger.debug("EvreZa-TLVParser", "");
                    return;
                }
                String length = Coder.bytesToHexString(new byte[]{data[tagLen + 1], data[tagLen + 2]});
                valRealLen = Integer.valueOf(length,16);
                lenFlag = 3;
            } else if (valRealLen > 0x7F) {
                Logger.debug("EvreZa-TLVParser", "");
                return;
            }

            // Rejects a declared length longer than the bytes actually present.
            if (data.length < lenFlag+tagLen + valRealLen) {
                Logger.debug("EvreZa-TLVParser", "");
                return;

            }

            TlvNode uiTlvNode;
            // A zero-length item is still recorded, with a null value, so findNode can return null
            // for a tag that is present.
            if (valRealLen > 0) {
                byte[] value = new byte[valRealLen];
                System.arraycopy(data, (tag.length + lenFlag), value, 0, valRealLen);
                uiTlvNode = new TlvNode(tag, valRealLen, value);
            } else { // null data
                uiTlvNode = new TlvNode(tag, 0, null);
            }

            nodes.add(uiTlvNode);
            // Bytes left after this item. The parser recurses only when more than 2 remain, so a
            // trailing 1 or 2 bytes are ignored. The 90 00 trailer added by buildSharingTlv is
            // dropped this way.
            int dataLen = data.length - tag.length - lenFlag - valRealLen;
            if (dataLen > 2) {
                byte[] followData = new byte[dataLen];
                System.arraycopy(data, (lenFlag + valRealLen + tag.length), followData, 0, dataLen);
                parse(followData);
            }
        }

    }

    /**
     * Holds a tag, its declared length and its value, and logs them in hex when created. The value
     * is null for zero-length items.
     */
    public static class TlvNode {
        private byte[] tag;
        private byte[] value;

        private int length;

        private final String logTag = "EvreZa-TLVPaser:";

        public TlvNode(byte[] tag, int len, byte[] value) {
            this.tag = tag;
            this.length = len;
            this.value = value;
            Logger.info(logTag, "new tlv tag: " + HexUtils.toHexText(tag) + " len: " + len + " data: \n" + HexUtils.toHexText(value) + "\n ");
        }

        public byte[] getTag() {
            return this.tag;
        }
        public byte[] getValue() {
            return this.value;
        }
    }

    /**
     * Layout: BF11 wraps BF3C (account bytes) followed by BF3A (sentence bytes), then 90 00 is
     * appended. Strings use the platform default charset. Example: account "ab" and sentence "x"
     * give BF 3C 02 61 62 and BF 3A 01 78, an inner length of 9, then BF 11 09, the 9 bytes and 90
     * 00, which makes 14 bytes.
     */
    public static byte[] buildSharingTlv(String account, String des) {
        byte[] personalInfo = concat3(new byte[]{(byte)0xbf, 0x3c}, encodeLength(account.getBytes().length),
                account.getBytes());
        byte[] displaySentence = concat3(new byte[]{(byte)0xbf, 0x3a}, encodeLength(des.getBytes().length),
                des.getBytes());
        byte[] data = concat(personalInfo, displaySentence);

        byte[] uiInfo = concat3(new byte[]{(byte)0xbf, 0x11}, encodeLength(data.length), data);
        byte[] finalData = concat(uiInfo, new byte[] {(byte)0x90, 0x00});
        return finalData;
    }

    /**
     * Returns a new array holding src1 followed by src2; neither input is changed.
     */
    public static byte[] concat(byte[] src1, byte[] src2) {
        byte[] result = new byte[src1.length + src2.length];
        System.arraycopy(src1, 0, result, 0, src1.length);
        System.arraycopy(src2, 0, result, src1.length, src2.length);
        return result;
    }

    public static byte[] concat3(byte[] src1, byte[] src2, byte[] src3) {
        byte[] result = new byte[src1.length + src2.length + src3.length];
        System.arraycopy(src1, 0, result, 0, src1.length);
        System.arraycopy(src2, 0, result, src1.length, src2.length);
        System.arraycopy(src3, 0, result, src1.length + src2.length, src3.length);
        return result;
    }

    /**
     * Returns the TLV length prefix. 0 to 0x7E use one byte, for example 100 becomes 64. 0x7F to
     * 0xFE use 81 plus one byte, so 127 becomes 81 7F and 200 becomes 81 C8. A negative length is
     * logged and yields an empty array.
     */
    public static byte[] encodeLength(int length) {
        byte[] res = new byte[0];
        if (length >= 0 && length < 0x7f) {
            res = new byte[] {(byte)length};
        } else if (0x7f <= length && length < 0xff) {
            res = new byte[] {(byte)0x81, (byte)length};
        } else if (0xff <= length && length < 0xffff) {
            res = new byte[] {(byte)0x82};
            res = concat(res, Coder.hexStringToBytes(String.format("", length & 0xffff)));
        } else if (0xffff <= length && length < 0xffffff) {
            res = new byte[] {(byte)0x83};
            res = concat(res, Coder.hexStringToBytes(String.format("", length & 0xffffff)));
        } else if (0xffffff <= length && length < 0xffffffffL) {
            res = new byte[] {(byte)0x84};
            res = concat(res, Coder.hexStringToBytes(String.format("", length)));
        } else {
            Logger.error("EvreZa-TLVUtils", "error length");
        }
        return res;
    }

    public static class HexUtils {
        private static final char[] emptyChars = new char[0];
        private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        // data  to  hex text
        public static String toHexString(byte[] bytes) {
            if (null == bytes) {
                return null;
            }
            return encodeHex(bytes, 0, bytes.length);
        }

        // data  to  hex text
        private static String encodeHex(byte[] source, int start, int end) {
            int j = 0;
            char[] hexChars = new char[end * 2];
            for (int i = start; i < start + end; i++) {
                byte value = source[i];

                int pos = j;
                j++;
                // The high nibble goes first. Because of the mask, the sign extension from >>> on
                // a byte does not matter, so 0xA5 becomes 'a' then '5'.
                hexChars[pos] = hexDigits[(value >>> 4) & 0x0f];

                j++;
                hexChars[j - 1] = hexDigits[value & 0x0f];
            }

            return new String(hexChars);
        }


        /**
         * Two null arrays are equal, and exactly one null is unequal. Otherwise lengths must
         * match, and every byte is compared without stopping early at the first difference.
         */
        public static boolean isEqual(byte[] src, byte[] des) {
            boolean result = true;
            if (null == src)
                return (null == des);
            else if (des ==  null) {
                return false;
            }

            if (src.length != des.length) {
                return false;
            }

            for (int i = src.length - 1; i >= 0; i--) {
                result &= (src[i] == des[i]);
            }
            return result;
        }

        /**
         * Accepts upper- and lowercase digits, two characters per byte, so "0aFF" becomes 0A FF.
         * An odd-length string runs past the end on its final charAt(i + 1) and throws.
         */
        public static byte[] fromHexString(String data) {
            int length = data.length();
            byte[] retVal = new byte[length / 2];
            for (int i = 0; i < length; i += 2) {
                retVal[i / 2] = (byte) (hexCharValue(data.charAt(i)) << 4
                        | hexCharValue(data.charAt(i + 1)));
            }
            return retVal;
        }

        /**
         * Any character outside 0-9, A-F and a-f throws InvalidParameterException.
         */
        private static int hexCharValue(char hexChar) {
            if (hexChar >= '0' && hexChar <= '9') {
                return hexChar - '0';
            }
            if (hexChar >= 'A' && hexChar <= 'F') {
                return hexChar - 'A' + 10;
            }
            if (hexChar >= 'a' && hexChar <= 'f') {
                return hexChar - 'a' + 10;
            }
            throw new InvalidParameterException("Invalid hex char '" + hexChar + "'");
        }

        /**
         * Gives the same lowercase output as toHexString, built by string concatenation. It
         * returns null for null input, which TlvNode's log line then prints as null.
         */
        public static String toHexText(byte[] data) {
            if (null == data) {
                return null;
            }

            String ret = "";
            for (int i = 0; i < data.length; i++) {
                ret += hexDigits[(data[i] >>> 4) & 0x0f];
                ret += hexDigits[data[i] & 0x0f];
            }
            return ret;
        }
    }
}
