/*
 * Defines the common base for RP message bodies: each body holds a type octet and a ReferenceInfo
 * header, parses itself from hex text through parseBody and writes itself back as hex through
 * encode. ReferenceInfo reads six one-octet fields from hex text, starting at a given character
 * offset and stepping two characters per octet. It re-emits those fields only when its length and
 * third values pass a check. isSet tests bit 6 of a type octet through SmsPdu.TypeFlags, and
 * subclasses use it to decide whether a header is present.
 */
package sms.pdu;

import android.text.TextUtils;

import java.io.IOException;

public abstract class PduBody implements HexEncodable {
    byte typeCode;
    /**
     * Starts as an all-zero ReferenceInfo, so getHeader returns an object even when no header was
     * parsed; DataBody.getText reads header.length in every case.
     */
    ReferenceInfo header = new ReferenceInfo();

    public abstract void parseBody(String raw) throws ParseException2;

    /**
     * True when bit 6 (0x40) of the given octet is set; the parameter shadows the field, so
     * callers pass the octet to test.
     */
    protected boolean isSet(byte typeCode) {
        return SmsPdu.TypeFlags.of(typeCode).hasExtension();
    }

    public static class ReferenceInfo implements HexEncodable {
        byte length;
        byte reference;
        byte sequence;
        byte first;
        byte third;
        byte second;

        private ReferenceInfo() {
        }

        /**
         * Returns an all-zero instance for empty text or when fewer than offset+3 characters
         * exist. The second guard compares the text length with the parsed length value plus 2.
         * When it passes, reference is read at offset+2, sequence at offset+4, first at offset+6,
         * third at offset+8 and second at offset+10. Example: offset 0 reads length from
         * characters 0-1 and second from characters 10-11.
         */
        public static ReferenceInfo parse(String raw, int offset) {
            ReferenceInfo info = new ReferenceInfo();
            if (TextUtils.isEmpty(raw)) {
                return info;
            }
            if (raw.length() > offset + 2) {
                info.length = (byte) HexUtil.parseHex(HexUtil.octetAt(raw, offset), 0);
            } else {
                return info;
            }
            if (raw.length() > info.length + 2) {
                info.reference = (byte) HexUtil.parseHex(HexUtil.octetAt(raw, offset + 2), 0);
                offset += 4;
                info.sequence = (byte) HexUtil.parseHex(HexUtil.octetAt(raw, offset), 0);
                offset += 2;
                info.first = (byte) HexUtil.parseHex(HexUtil.octetAt(raw, offset), 0);
                offset += 2;
                info.third = (byte) HexUtil.parseHex(HexUtil.octetAt(raw, offset), 0);
                offset += 2;
                info.second = (byte) HexUtil.parseHex(HexUtil.octetAt(raw, offset), 0);
            }
            return info;
        }

        @Override
        public String encode() {
            String header = "";
            // Writes nothing unless length is positive and third is above 1; otherwise it writes
            // all six octets as twelve hex characters, with third before second.
            if (length > 0 && third > 1) {
                header += HexUtil.byteToHex(length);
                header += HexUtil.byteToHex(reference);
                header += HexUtil.byteToHex(sequence);
                header += HexUtil.byteToHex(first);
                header += HexUtil.byteToHex(third);
                header += HexUtil.byteToHex(second);
            }
            return header;
        }

        public byte getFirst() {
            return first;
        }

        public byte getSecond() {
            return second;
        }

        public byte getThird() {
            return third;
        }
    }

    public static class ParseException2 extends IOException {
    }

    public ReferenceInfo getHeader() {
        return header;
    }
}
