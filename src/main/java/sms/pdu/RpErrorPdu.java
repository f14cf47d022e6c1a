/*
 * Decodes an RP error message. After the first four characters, it keeps a cause element as raw
 * hex in RawFields, then reads a payload type and length and passes the payload's hex text to
 * ErrorBody. The cause element is a length octet followed by that many value octets: the first
 * value octet is stored on its own and the rest as one string. ErrorBody reads a type, a cause
 * octet, a flags octet and four sequence octets. It then reads optional one-octet fields, chosen
 * by UserDataFlags bits, from character 20 on.
 */
package sms.pdu;

import android.text.TextUtils;

import sms.pdu.PduBody.ParseException2;

//negative ack
public class RpErrorPdu extends SmsPdu {

    /**
     * An inner class, so each instance belongs to an enclosing RpErrorPdu; except typeCode, its
     * fields keep raw hex text rather than parsed numbers.
     */
    class ErrorBody extends PduBody {

        String cause;
        String flags;
        String sequence;
        String statusReportField;
        String userDataHeader;
        String validityPeriod;
        String userData;

        @Override
        public void parseBody(String raw) throws ParseException2 {
            int readOffset = 0;

            typeCode = (byte) HexUtil.parseHex(HexUtil.octetAt(raw, readOffset), 0);
            readOffset += 2;
            cause = HexUtil.octetAt(raw, readOffset);
            readOffset += 2;
            flags = HexUtil.octetAt(raw, readOffset);
            readOffset += 2;
            requireLength(raw, readOffset + 8);
            // The sequence covers four octets, characters 6 to 13 of the body.
            sequence = raw.substring(readOffset, readOffset + 8);
            // optional fields are read from offset 20 on
            readOffset = 20;
            // This local shadows the String field of the same name; the field's hex is parsed into
            // a bit view. Bit 1 selects a status report octet, bit 2 a user data header octet and
            // bit 3 a validity period octet, read in that order.
            UserDataFlags flags = UserDataFlags.of((byte) HexUtil.parseHex(this.flags, 0));
            if (flags.hasStatusReport()) {
                statusReportField = HexUtil.octetAt(raw, readOffset);
                readOffset += 2;
            }
            if (flags.hasUserDataHeader()) {
                userDataHeader = HexUtil.octetAt(raw, readOffset);
                readOffset += 2;
            }
            if (flags.hasValidityPeriod()) {
                validityPeriod = HexUtil.octetAt(raw, readOffset);
                readOffset += 2;
                // A nonzero validity period value makes the rest of the text the user data, so
                // userData is read only when bit 3 is set.
                int validityPeriodLength = HexUtil.parseHex(validityPeriod, 0);
                if (validityPeriodLength > 0) {
                    requireLength(raw, readOffset);
                    userData = raw.substring(readOffset);
                }
            }
        }

        @Override
        public String encode() {
            return null;
        }
    }

    RawFields raw = new RawFields();

    private static void requireLength(String raw, int end) throws ParseException2 {
        if (raw == null || end < 0 || end > raw.length()) {
            throw new ParseException2();
        }
    }

    @Override
    protected SmsPdu decode(String encoded) throws ParseException2 {
        super.decode(encoded);
        if (TextUtils.isEmpty(encoded)) {
            throw new ParseException2();
        }

        int readOffset = 4;
        raw.leadingOctet = HexUtil.octetAt(encoded, readOffset);
        readOffset += 2;
        raw.lengthOctet = HexUtil.octetAt(encoded, readOffset);
        readOffset += 2;
        int diagnosticIeSize = HexUtil.parseHex(raw.lengthOctet, 0);
        if (diagnosticIeSize > 0) {
            raw.firstValueOctet = HexUtil.octetAt(encoded, readOffset);
            readOffset += 2;
        }
        // Example: size 3 puts firstValueOctet at characters 8-9, moves the offset to 14, and
        // stores characters 10-13 as remainingOctets. At least one character must follow for the
        // payload type.
        if (diagnosticIeSize > 1) {
            readOffset += (diagnosticIeSize - 1) * 2;
            if (readOffset >= encoded.length()) {
                throw new ParseException2();
            }
            raw.remainingOctets = encoded.substring(4 + 2 + 2 + (diagnosticIeSize > 0 ? 2 : 0), readOffset);
        }
        payload.type = (byte) HexUtil.parseHex(HexUtil.octetAt(encoded, readOffset), 0);
        readOffset += 2;
        payload.length = (short) HexUtil.parseHex(HexUtil.octetAt(encoded, readOffset), 0);
        readOffset += 2;
        // Payloads over 234 octets are rejected before any body is parsed.
        if (payload.length > 234) {
            throw new ParseException2();
        }
        if (payload.length > 0) {
            requireLength(encoded, readOffset + payload.length * 2);
            payload.body = new ErrorBody();
            payload.body.parseBody(encoded.substring(readOffset, readOffset + payload.length * 2));
        }
        return this;
    }
}
