/*
 * Builds RP acknowledgement messages and reads a little from received ones. decode runs the base
 * decode, then reads the part type and length octets at characters 4 and 6 into info, and rejects
 * lengths above 234. encodeAck accepts only an AckBody, encodes it, and frames the result as type
 * code, flags, part type and body octet count, followed by the body hex. setStatus supplies the
 * flags octet that encodeAck writes.
 */
package sms.pdu;

import android.text.TextUtils;

import sms.pdu.PduBody.ParseException2;

//acknowledge
public class RpAckPdu extends SmsPdu {

    PduPart info = new PduPart();

    /**
     * Encodes only its type code and a status octet whose bits record which of its three strings
     * are non-empty; parseBody always throws.
     */
    public static class AckBody extends PduBody {
        byte status;
        String senderAddress;
        String recipientAddress;
        String userData;

        @Override
        public void parseBody(String raw) throws ParseException2 {
            throw new ParseException2();
        }

        @Override
        public String encode() {
            String body = "";
            body += HexUtil.byteToHex(typeCode);
            //flags
            SmsPdu.FirstOctetBuilder builder = new SmsPdu.FirstOctetBuilder();
            // Each empty string is replaced with "", so none of the three is null after encode.
            // Example: only userData set gives status 0x08 (bit 3), and only senderAddress gives
            // 0x02.
            if (!TextUtils.isEmpty(senderAddress)) {
                builder.setStatusReport(true);
            } else {
                senderAddress = "";
            }
            if (!TextUtils.isEmpty(userData)) {
                builder.setReplyPath(true);
            } else {
                userData = "";
            }
            if (!TextUtils.isEmpty(recipientAddress)) {
                builder.setRejectDuplicates(true);
            } else {
                recipientAddress = "";
            }
            status = builder.build();
            body += HexUtil.byteToHex(status);
            return body;
        }
    }

    final int maxLength = 4;

    public RpAckPdu() {
    }

    @Override
    protected SmsPdu decode(String raw) throws ParseException2 {
        super.decode(raw);
        if (TextUtils.isEmpty(raw)) {
            throw new ParseException2();
        }
        info.type = (byte) HexUtil.parseHex(HexUtil.octetAt(raw, 4), 0);
        info.length = (short) HexUtil.parseHex(HexUtil.octetAt(raw, 6), 0);
        if (info.length > 234) {
            throw new ParseException2();
        }
        return this;
    }

    public String encodeAck(PduBody body) throws ParseException2 {
        // MessageType ordinals are the wire codes here; TYPE_RP_ACK_MS2N has ordinal 2.
        typeCode = (byte) MessageType.TYPE_RP_ACK_MS2N.ordinal();
        if (!(body instanceof AckBody)) {
            throw new ParseException2();
        }
        info.body = body;

        String encoded = info.body.encode();
        // Length counts octets at two hex characters each, so a four-character body gives 2; the
        // same count is written as the framing length octet.
        info.length = (short) (encoded.length() / 2);

        String raw = "";
        raw += HexUtil.byteToHex(typeCode);
        raw += HexUtil.byteToHex(flags);
        raw += HexUtil.byteToHex(info.type);
        raw += HexUtil.byteToHex((byte) (encoded.length() / 2));
        raw += encoded;
        return raw;
    }

    /**
     * The given byte becomes the flags octet, the second octet in encodeAck's output.
     */
    public void setStatus(byte status) {
        this.flags = status;
    }
}
