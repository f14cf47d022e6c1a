/*
 * Holds the shared model and bit helpers for RP messages written as hex text. parse picks a
 * subclass from the first two characters and calls its decode; each subclass decode first calls
 * this class's decode, which sets typeCode and flags. The nested types view single octets as
 * eight-bit BitSets. AddressInfo yields a numbering plan and a type of number; TypeFlags,
 * DataCodingScheme and UserDataFlags test single bits; FirstOctetBuilder sets bits to build an
 * octet. AddressField and Address turn length-prefixed semi-octet numbers into strings and back,
 * and they differ in what their length octet counts.
 */
package sms.pdu;

import android.text.TextUtils;

import java.util.BitSet;

public abstract class SmsPdu {

    /**
     * Ordinals are what typeCode holds: getType matches typeCode against them, and RpAckPdu writes
     * the ordinal of TYPE_RP_ACK_MS2N.
     */
    public enum MessageType {
        TYPE_RP_DATA_MS2N, TYPE_RP_DATA_N2MS,
        TYPE_RP_ACK_MS2N, TYPE_RP_ACK_N2MS,
        TYPE_RP_ERROR_MS2N, TYPE_RP_ERROR_N2MS,
        TYPE_RP_SMMA_MS2N, TYPE_RP_SMMA_N2MS
    }

    public enum SubgroupType {
        SUBGROUP_SM2SC,
        SUBGROUP_1,
        SUBGROUP_2,
        SUBGROUP_Reserved,
        SUBGROUP_SC_Specific
    }

    public enum ValidityPeriodType {
        TP_VPF_TYPE_NONE,
        TP_VPF_TYPE_ENHANCED,
        TP_VPF_TYPE_RELATIVE,
        TP_VPF_TYPE_ABSOLUTE
    }

    /**
     * Declaration order is not tied to bit values; getPlan maps bit patterns to these constants
     * explicitly, and only four of them.
     */
    public enum AddressPlan {
        ADDRESS_PLAN_Unknown,
        ADDRESS_PLAN_ISDN,
        ADDRESS_PLAN_Data,      //x121
        ADDRESS_PLAN_Telex,     //F69
        ADDRESS_PLAN_SCS1,
        ADDRESS_PLAN_SCS2,
        ADDRESS_PLAN_National,
        ADDRESS_PLAN_Private,
        ADDRESS_PLAN_ERMES,
        ADDRESS_PLAN_ReservedEX,
        ADDRESS_PLAN_Reserved
    }

    public enum AddressTypeOf {
        ADDRESS_TYPE_Unknown,
        ADDRESS_TYPE_InternationalNumber,
        ADDRESS_TYPE_NationalNumber,
        ADDRESS_TYPE_NetworkNumber,
        ADDRESS_TYPE_SubscriberNumber,
        ADDRESS_TYPE_AlphanumericNumber,
        ADDRESS_TYPE_AbbreviatedNumber,
        ADDRESS_TYPE_Reserved
    }

    /**
     * getAlphabet picks these by bit pattern, not by ordinal, so reordering them does not change
     * decoding.
     */
    public enum AlphabetType {
        DC_GROUP_GENERAL_CHAR_SEPTET,
        DC_GROUP_GENERAL_CHAR_OCTAL,
        DC_GROUP_GENERAL_CHAR_UCS2,
        DC_GROUP_GENERAL_CHAR_RESERVED
    }

    public enum DataCodingGroup {
        DC_GROUP_GENERAL,
        DC_GROUP_MMADG,
        DC_GROUP_RESERVED,
        DC_GROUP_DISCARD,
        DC_GROUP_STORE,
        DC_GROUP_STOREUCS2,
        DC_GROUP_DATACODEIN_GMESSAGECLASS
    }

    /**
     * type defaults to 0x41, which RpAckPdu.encodeAck writes unless decode replaced it; length
     * counts the octets of the body's hex text.
     */
    public static class PduPart {
        byte type = 0x41;
        short length;
        PduBody body;

        public PduBody getBody() {
            return body;
        }
    }

    /**
     * In this field the length octet counts digits, as in the originating address read by
     * DataBody.parseBody; parse expects the text to begin with that octet.
     */
    public static class AddressField implements HexEncodable {
        int length;
        byte typeOfAddress;
        String value = "";

        AddressField() {
        }

        static AddressField parse(String raw) {
            // Returns null for empty input or a lone length octet; a zero digit count gives a
            // field whose value stays empty.
            if (TextUtils.isEmpty(raw) || raw.length() <= 2) {
                return null;
            }
            AddressField field = new AddressField();
            field.length = HexUtil.parseHex(raw, 0);
            int readOffset = 2;
            // Digits are stored two per octet, so the count rounds up: 11 digits give 6 octets.
            // Together with the length and type octets, the field needs (octets+2)*2 characters.
            int addressByteIndex = (field.length + 1) / 2;
            if (field.length > 0 && raw.length() >= (addressByteIndex + 2) * 2) {
                // sub begins at the type octet; its first two characters give typeOfAddress and
                // the rest are the digit octets.
                String sub = raw.substring(readOffset, (addressByteIndex + 2) * 2);
                field.typeOfAddress = (byte) HexUtil.parseHex(sub, 0);
                AddressInfo info = AddressInfo.of(field.typeOfAddress);
                AddressPlan plan = info.getPlan();
                AddressTypeOf type = info.getTypeOfNumber();
                readOffset = 0;
                switch (type) {
                    case ADDRESS_TYPE_InternationalNumber:
                        // An international number gets a leading plus, which encode strips again.
                        field.value += "+";
                        break;
                    default:
                        break;

                }
                switch (plan) {
                    case ADDRESS_PLAN_ISDN:
                        // Only the ISDN plan adds digits; under any other plan the value stays ""
                        // or "+".
                        field.value += HexUtil.decodeSemiOctets(addressByteIndex + 2 - 1, sub.substring(readOffset + 2));
                        break;
                    default:
                        break;
                }
            }
            return field;
        }

        @Override
        public String encode() {
            AddressInfo addressInfo = AddressInfo.of(typeOfAddress);
            AddressPlan plan = addressInfo.getPlan();
            AddressTypeOf type = addressInfo.getTypeOfNumber();
            // With no value the result is the single zero octet "00"; with a value under a plan
            // other than ISDN the result is "".
            String addressBody = "00";
            if (!TextUtils.isEmpty(value)) {
                addressBody = "";
                String raw = value;
                switch (type) {
                    case ADDRESS_TYPE_InternationalNumber:
                        if (value.startsWith("+")) {
                            raw = value.substring(1);
                        }
                    default:
                        break;
                }
                switch (plan) {
                    case ADDRESS_PLAN_ISDN:
                        byte[] data = HexUtil.encodeSemiOctets(HexUtil.prepareDigits(raw));
                        // Here length is the digit count before packing: "+12345" becomes "12345",
                        // so length is 5 and the length octet reads 05.
                        length = (byte) raw.length();
                        addressBody += HexUtil.byteToHex((byte) length);
                        addressBody += HexUtil.byteToHex(typeOfAddress);
                        addressBody += HexUtil.bytesToHex(data);
                        break;
                    default:
                        break;
                }
            }
            return addressBody;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * In this field the length octet counts the octets after it, the type octet plus the digit
     * octets, as in the RP address fields that RpDataPdu.decode reads.
     */
    public static class Address implements HexEncodable {

        int length;
        byte typeOfAddress;
        String value = "";

        Address() {
        }

        static Address parse(String raw) {
            if (TextUtils.isEmpty(raw) || raw.length() <= 2) {
                return null;
            }
            Address address = new Address();
            address.length = HexUtil.parseHex(raw, 0);
            int readOffset = 2;
            // The whole field spans (length+1)*2 characters; shorter input gives an Address with
            // only length set and value "".
            if (address.length > 0 && raw.length() >= (address.length + 1) * 2) {
                String sub = raw.substring(readOffset, (address.length + 1) * 2);
                address.typeOfAddress = (byte) HexUtil.parseHex(sub, 0);
                AddressInfo info = AddressInfo.of(address.typeOfAddress);
                AddressPlan plan = info.getPlan();
                AddressTypeOf type = info.getTypeOfNumber();
                readOffset = 0;
                switch (type) {
                    case ADDRESS_TYPE_InternationalNumber:
                        address.value += "+";
                        break;
                    default:
                        break;

                }
                switch (plan) {
                    case ADDRESS_PLAN_ISDN:
                        // The digit decoder receives the octet count from the length octet, not a
                        // digit count as in AddressField.
                        address.value += HexUtil.decodeSemiOctets(address.length, sub.substring(readOffset + 2));
                        break;
                    default:
                        break;
                }
            }
            return address;
        }

        @Override
        public String encode() {
            AddressInfo addressInfo = AddressInfo.of(typeOfAddress);
            AddressPlan plan = addressInfo.getPlan();
            AddressTypeOf type = addressInfo.getTypeOfNumber();
            String addressBody = "00";
            if (!TextUtils.isEmpty(value)) {
                addressBody = "";
                String raw = value;
                switch (type) {
                    case ADDRESS_TYPE_InternationalNumber:
                        if (value.startsWith("+")) {
                            raw = value.substring(1);
                        }
                    default:
                        break;
                }
                switch (plan) {
                    case ADDRESS_PLAN_ISDN:
                        byte[] data = HexUtil.encodeSemiOctets(HexUtil.prepareDigits(raw));
                        // Here length counts the packed digit octets plus one for the type octet,
                        // matching what parse expects.
                        length = (byte) (data.length + 1);
                        addressBody += HexUtil.byteToHex((byte) length);
                        addressBody += HexUtil.byteToHex(typeOfAddress);
                        addressBody += HexUtil.bytesToHex(data);
                        break;
                    default:
                        break;
                }
            }
            return addressBody;
        }

        public String getValue() {
            return value;
        }
    }

    public static class AddressInfo {

        BitSet bits = new BitSet(8);

        static AddressInfo of(byte rawAddress) {
            AddressInfo addressInfo = new AddressInfo();
            addressInfo.bits = toBitSet(rawAddress);
            return addressInfo;
        }

        /**
         * Only the low four bits decide the plan, and four patterns are recognised: 0000 unknown,
         * 0001 ISDN, 0010 data, 0011 telex. Every other pattern also gives unknown. Example: 0x91
         * has low bits 0001, so the plan is ISDN.
         */
        public AddressPlan getPlan() {
            boolean bit3 = bits.get(3);
            boolean bit2 = bits.get(2);
            boolean bit1 = bits.get(1);
            boolean bit0 = bits.get(0);
            if (!bit3 && !bit2 && !bit1 && !bit0) {
                return AddressPlan.ADDRESS_PLAN_Unknown;
            }
            if (!bit3 && !bit2 && !bit1 && bit0) {
                return AddressPlan.ADDRESS_PLAN_ISDN;
            }
            if (!bit3 && !bit2 && bit1 && !bit0) {
                return AddressPlan.ADDRESS_PLAN_Data;
            }
            if (!bit3 && !bit2 && bit1 && bit0) {
                return AddressPlan.ADDRESS_PLAN_Telex;
            }
            return AddressPlan.ADDRESS_PLAN_Unknown;
        }

        /**
         * Bits 6 to 4 give the type: 001 is international, 010 is national, and any other pattern
         * is unknown. Example: 0x91 has bits 6 to 4 equal to 001, so the type is international.
         */
        public AddressTypeOf getTypeOfNumber() {
            boolean bit6 = bits.get(6);
            boolean bit5 = bits.get(5);
            boolean bit4 = bits.get(4);
            if (!bit6 && !bit5 && !bit4) {
                return AddressTypeOf.ADDRESS_TYPE_Unknown;
            }
            if (!bit6 && !bit5 && bit4) {
                return AddressTypeOf.ADDRESS_TYPE_InternationalNumber;
            }
            if (!bit6 && bit5 && !bit4) {
                return AddressTypeOf.ADDRESS_TYPE_NationalNumber;
            }
            return AddressTypeOf.ADDRESS_TYPE_Unknown;
        }

    }

    public static class TypeFlags {

        private TypeFlags() {
        }

        private BitSet bits;

        static TypeFlags of(byte address) {
            TypeFlags flags = new TypeFlags();
            flags.bits = toBitSet(address);
            return flags;
        }

        /**
         * Bit 6 is mask 0x40; DataBody.parseBody uses it to decide whether user data starts with a
         * header.
         */
        public boolean hasExtension() {
            return bits.get(6);
        }

    }

    public static class DataCodingScheme {

        private DataCodingScheme() {
        }

        BitSet bits;

        static DataCodingScheme of(byte raw) {
            DataCodingScheme scheme = new DataCodingScheme();
            scheme.bits = toBitSet(raw);
            return scheme;
        }

        /**
         * Bits 3 and 2 select the alphabet: 00 septet, 01 eight-bit, 10 UCS2, 11 reserved.
         * Example: 0x08 gives UCS2.
         */
        public AlphabetType getAlphabet() {
            boolean bit3 = bits.get(3);
            boolean bit2 = bits.get(2);
            AlphabetType alphabetType = AlphabetType.DC_GROUP_GENERAL_CHAR_RESERVED;
            if (bit3 && bit2) {
                return alphabetType;
            } else if (bit3 && !bit2) {
                return AlphabetType.DC_GROUP_GENERAL_CHAR_UCS2;
            } else if (!bit3 && bit2) {
                return AlphabetType.DC_GROUP_GENERAL_CHAR_OCTAL;
            } else if (!bit3 && !bit2) {
                return AlphabetType.DC_GROUP_GENERAL_CHAR_SEPTET;
            } else {
                return alphabetType;
            }
        }

        public DataCodingGroup getGroup() {
            // Returns the general group for every octet, which is the only group getText decodes.
            return DataCodingGroup.DC_GROUP_GENERAL;
        }
    }

    public static class UserDataFlags {
        BitSet bits = new BitSet(8);

        static UserDataFlags of(byte data) {
            UserDataFlags flags = new UserDataFlags();
            flags.bits = toBitSet(data);
            return flags;
        }

        /**
         * Bits 1, 2 and 3 select the status report, user data header and validity period fields
         * that ErrorBody.parseBody reads, in that order.
         */
        public boolean hasUserDataHeader() {
            return bits.get(2);
        }

        public boolean hasStatusReport() {
            return bits.get(1);
        }

        public boolean hasValidityPeriod() {
            return bits.get(3);
        }
    }

    /**
     * Set by decode from the start of the hex text; RpAckPdu reassigns both before writing them
     * out.
     */
    byte typeCode;
    byte flags;

    PduPart payload = new PduPart();

    static byte toByte(BitSet bitSet) {
        return packBits(bitSet);
    }

    static BitSet toBitSet(byte data) {
        return unpackBits(data);
    }

    /**
     * Sets bit i of the result for each set index from 0 to 7; higher indices are ignored, and a
     * null BitSet gives 0.
     */
    private static byte packBits(BitSet bits) {
        if (bits == null) {
            return 0x00;
        }
        byte agregated = 0x00;
        for (int index = 0; index < 8; index++) {
            if (bits.get(index)) {
                agregated |= (byte) (1 << index);
            }
        }
        return agregated;
    }

    private static BitSet unpackBits(byte data) {
        BitSet bits = new BitSet(8);
        for (int index = 0; index < 8; index++) {
            // The test works for bit 7 as well: a negative byte is sign-extended to int, so
            // masking with 128 still gives 128, which is above zero.
            if ((data & (1 << index)) > 0) {
                bits.set(index, true);
            } else {
                bits.set(index, false);
            }
        }
        return bits;
    }

    /**
     * Returns null for input shorter than two characters or with a prefix other than 01, 03 or 05;
     * decode failures propagate as ParseException2.
     */
    public static SmsPdu parse(String raw) throws PduBody.ParseException2 {
        if (TextUtils.isEmpty(raw) || raw.length() < 2) {
            return null;
        }
        if (raw.startsWith("01")) {
            RpDataPdu pdu = new RpDataPdu();
            pdu.decode(raw);
            return pdu;
        } else if (raw.startsWith("03")) {
            RpAckPdu pdu = new RpAckPdu();
            pdu.decode(raw);
            return pdu;
        } else if (raw.startsWith("05")) {
            RpErrorPdu pdu = new RpErrorPdu();
            pdu.decode(raw);
            return pdu;
        }
        return null;
    }

    /**
     * Falls back to TYPE_RP_DATA_MS2N when typeCode matches no ordinal, including negative values
     * and values above 7.
     */
    public MessageType getType() {
        for (MessageType messageType : MessageType.values()) {
            if (messageType.ordinal() == typeCode) {
                return messageType;
            }
        }
        return MessageType.TYPE_RP_DATA_MS2N;
    }

    public PduPart getPayload() {
        return payload;
    }

    /**
     * Both fields are read from the same position, so flags equals typeCode after this call until
     * a subclass or setStatus changes it.
     */
    protected SmsPdu decode(String raw) throws PduBody.ParseException2 {
        typeCode = (byte) HexUtil.parseHex(raw, 0);
        flags = (byte) HexUtil.parseHex(raw, 0);
        return this;
    }

    public static class FirstOctetBuilder {
        BitSet bits = new BitSet(8);

        /**
         * Unset bits stay zero, so a fresh builder gives 0x00; setters can be chained because each
         * returns the builder.
         */
        public byte build() {
            return toByte(bits);
        }

        /*
         * The TP‑Reject‑Duplicates (TP‑RD) parameter indicates whether or not
          an SC shall
          accept an SMS-SUBMIT for an SM still held in the SC which has the same
          TP-MR and the
          same TP-DA as a previously submitted SM from the same originating
          address.
         */
        public FirstOctetBuilder setRejectDuplicates(boolean bit) {
            bits.set(2, bit);
            return this;
        }

        /*
        The TP‑Status‑Report‑Request (TP‑SRR) parameter is set to indicate whether or not the SME
       has requested a status report
         */
        public FirstOctetBuilder setStatusReport(boolean bit) {
            bits.set(1, bit);
            return this;
        }

        /*
         * The TP‑Reply‑Path (TP‑RP) parameter is set to 1 if the SME in replying to a SMS-DELIVER has a
         * SMS centre of the same type (same numbering plan) as the incoming SMS available, and has
         * requested that the reply shall be routed using the normal SMS delivery mechanism
         */
        public FirstOctetBuilder setReplyPath(boolean bit) {
            bits.set(3, bit);
            return this;
        }
    }

    /**
     * Holds the cause element of an RP error as raw hex, filled by RpErrorPdu.decode.
     * firstValueOctet stays null unless the element has at least one value octet, and
     * remainingOctets unless it has more than one.
     */
    static class RawFields {
        String leadingOctet;
        String lengthOctet;
        String firstValueOctet;
        String remainingOctets;
    }
}
