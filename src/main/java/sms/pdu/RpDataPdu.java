/*
 * Decodes an RP data message from hex text into a destination address, an origin address and a
 * DataBody payload. decode skips the first four characters, then moves a read offset through two
 * length-prefixed address fields and a length-prefixed body. Before each substring it checks the
 * end with requireLength, so short input fails with ParseException2. DataBody.parseBody then reads
 * an originating address, protocol id, coding scheme, a seven-octet timestamp and the user data.
 * getText turns that user data into a string by the coding scheme's alphabet, skipping any user
 * data header counted in header.length.
 */
package sms.pdu;

import android.text.TextUtils;

import sms.pdu.PduBody.ParseException2;

public class RpDataPdu extends SmsPdu {

    Address destination = new Address();

    Address origin = new Address();

    @Override
    protected SmsPdu decode(String raw) throws ParseException2 {
        super.decode(raw);
        // Ensures the substring below is in range; a string of exactly four characters still
        // leaves ltrimmed empty, which is rejected next.
        requireLength(raw, 4);
        String ltrimmed = raw.substring(4, raw.length());
        if (TextUtils.isEmpty(ltrimmed)) {
            throw new ParseException2();
        }
        int readOffset = 0;
        // Each RP address opens with an octet counting the octets after it, so the field spans
        // (length+1)*2 characters including that octet. Example: length 0x07 spans 16 characters.
        int legnth = HexUtil.parseHex(HexUtil.octetAt(ltrimmed, readOffset), 0);
        // A zero length keeps the default empty Address, and the offset still moves past the
        // single length octet.
        if (legnth > 0) {
            requireLength(ltrimmed, (legnth + 1) * 2);
            destination = Address.parse(ltrimmed.substring(readOffset, (legnth + 1) * 2));
        }
        readOffset += (legnth + 1) * 2;

        legnth = HexUtil.parseHex(HexUtil.octetAt(ltrimmed, readOffset), 0);
        if (legnth > 0) {
            requireLength(ltrimmed, readOffset + (legnth + 1) * 2);
            origin = Address.parse(ltrimmed.substring(readOffset, readOffset + (legnth + 1) * 2));
        }
        readOffset += (legnth + 1) * 2;
        // payload.length counts octets, so the body spans payload.length*2 characters after this
        // length octet.
        payload.length = (short) HexUtil.parseHex(HexUtil.octetAt(ltrimmed, readOffset), 0);
        readOffset += 2;
        if (payload.length > 0) {
            requireLength(ltrimmed, readOffset + payload.length * 2);
            payload.body = new DataBody();
            payload.body.parseBody(ltrimmed.substring(readOffset, readOffset + payload.length *
                    2));
        }
        return this;
    }

    public Address getDestination() {
        return destination;
    }

    /**
     * Throws unless end lies within 0..raw.length(), so a following substring ending at end stays
     * in range.
     */
    private static void requireLength(String raw, int end) throws ParseException2 {
        if (raw == null || end < 0 || end > raw.length()) {
            throw new ParseException2();
        }
    }

    public static class DataBody extends PduBody {

        AddressField originAddress;
        short protocolId;
        byte dataCoding;
        String serviceCentreTime;
        short userDataLength;
        String text;

        @Override
        public String encode() {
            return "";
        }

        @Override
        public void parseBody(String raw) throws ParseException2 {
            int readOffset = 0;
            typeCode = (byte) HexUtil.parseHex(HexUtil.octetAt(raw, readOffset), 0);
            readOffset += 2;
            int addressLength = HexUtil.parseHex(HexUtil.octetAt(raw, readOffset), 0);
            readOffset += 2;
            // This length octet counts digits, stored two per octet, so it is rounded up to
            // octets: 11 digits give 6.
            addressLength = (addressLength + 1) / 2;
            if (addressLength > 0) {
                // the address is parsed together with its length octet
                requireLength(raw, readOffset + (addressLength + 1) * 2);
                // The substring starts two characters back to include the length octet, and it
                // covers the type octet plus the digit octets. With 6 digit octets it spans 16
                // characters, and AddressField.parse reads the digit count from its first octet.
                originAddress = AddressField.parse(raw.substring(readOffset - 2, readOffset + (addressLength + 1) * 2));
                readOffset += (addressLength + 1) * 2;
            }

            // With a zero digit count, readOffset has already moved past the length octet alone.
            protocolId = (short) HexUtil.parseHex(HexUtil.octetAt(raw, readOffset), 0);
            readOffset += 2;
            dataCoding = (byte) HexUtil.parseHex(HexUtil.octetAt(raw, readOffset), 0);
            readOffset += 2;
            // The service centre time stamp is kept as its raw fourteen hex characters (seven
            // octets).
            requireLength(raw, readOffset + 7 * 2);
            serviceCentreTime = raw.substring(readOffset, readOffset + 7 * 2);
            readOffset += 7 * 2;

            userDataLength = (short) HexUtil.parseHex(HexUtil.octetAt(raw, readOffset), 0);
            readOffset += 2;
            if (userDataLength > 0) {
                // When bit 6 of the type octet is set, the user data starts with a header parsed
                // at the current offset. text still includes that header, and getText later skips
                // it using header.length.
                if (isSet(typeCode)) {
                    header = ReferenceInfo.parse(raw, readOffset);
                }
                requireLength(raw, readOffset);
                text = raw.substring(readOffset);
            }
        }

        public AddressField getOriginAddress() {
            return originAddress;
        }

        /**
         * Returns "" for empty text. getGroup always answers the general group, so only the
         * alphabet bits of dataCoding choose the decoding, and a reserved alphabet also yields "".
         * When the lengths do not fit, it returns the literal "wrong format" instead of throwing.
         */
        public String getText() {
            SmsPdu.DataCodingScheme scheme = SmsPdu.DataCodingScheme.of(dataCoding);
            SmsPdu.DataCodingGroup group = scheme.getGroup();
            SmsPdu.AlphabetType alphabet = scheme.getAlphabet();
            String decoded = "";
            int headerLength = header.length;
            if (TextUtils.isEmpty(text)) {
                return "";
            }
            byte[] buf = new byte[256];
            switch (group) {
                case DC_GROUP_GENERAL:
                    switch (alphabet) {
                        case DC_GROUP_GENERAL_CHAR_SEPTET:
                            byte[] bytes = HexUtil.hexToBytes(text);
                            // userDataLength counts septets and must equal the octet count times 8
                            // over 7, or be one less. Example: 7 octets hold 8 septets, so 8 or 7
                            // is accepted.
                            if (bytes != null && (userDataLength == (bytes.length * 8) / 7 || (userDataLength + 1 == (bytes.length * 8) / 7))) {
                                int total = HexUtil.unpackSeptets(bytes, 0, buf, 0, userDataLength);
                                HexUtil.mapGsmAlphabet(buf, total);
                                int headerInset = 0;

                                if (header.length > 0) {
                                    // The header and its length octet fill header.length+1 octets,
                                    // rounded up to whole septets. Example: header.length 5 gives
                                    // 6 octets, or 48 bits, which is 6 septets with 6 bits left
                                    // over, so 7 septets are skipped.
                                    headerInset = (header.length + 1) * 8 / 7;
                                    if ((header.length + 1) * 8 % 7 != 0) {
                                        headerInset++;
                                    }
                                }
                                if (headerInset <= total) {
                                    decoded = new String(buf, headerInset, total - headerInset);
                                } else {
                                    decoded = "wrong format";
                                }
                            } else {
                                decoded = "wrong format";
                            }
                            break;
                        case DC_GROUP_GENERAL_CHAR_UCS2:
                            // Here the header is skipped as (headerLength+1)*2 hex characters;
                            // text shorter than that is reported as wrong format before substring
                            // could fail.
                            if (headerLength > 0 && (headerLength + 1) * 2 > text.length()) {
                                decoded = "wrong format";
                                break;
                            }
                            decoded = HexUtil.decodeUcs2(headerLength > 0 ? text.substring((headerLength + 1) * 2) : text);
                            break;
                        case DC_GROUP_GENERAL_CHAR_OCTAL:
                            if (headerLength > 0 && (headerLength + 1) * 2 > text.length()) {
                                decoded = "wrong format";
                                break;
                            }
                            byte[] dechexed = HexUtil.hexToBytes(headerLength > 0 ? text.substring((headerLength + 1) * 2) : text);
                            // new String(byte[]) decodes with the platform default charset.
                            decoded = new String(dechexed);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            return decoded;
        }
    }


    @Override
    public String toString() {
        return null;
    }
}
