package sms.pdu;

/**
 * A PDU part that writes itself as a hex string.
 */
public interface HexEncodable {
    String encode();
}
