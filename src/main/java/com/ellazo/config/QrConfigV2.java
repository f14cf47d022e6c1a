/*
 * Plain data holder that XStream maps to and from an XML document whose root element is named
 * root, with one child element per field below. Each nested static class stands for one element.
 * Without a field alias, XStream uses the Java field name, so element names such as Account,
 * SIPServer or Version match the capitalised field names exactly. Fields marked
 * @XStreamAsAttribute become XML attributes, and @XStreamImplicit lists are written as repeated
 * elements with no wrapper. No method here reads or writes XML; the caller drives XStream.
 */
package com.ellazo.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("root")
public class QrConfigV2 {

    @XStreamAlias("Account")
    public static class AccountInfo {
        public String DisplayName;
        public String Domain;
        public String ExtensionNumber;
        public String Password;
        public String SIPServer;
        public TransportsInfo Transports;
        public String Voicemail;
        public String WebDomain;
    }

    @XStreamAlias("Advanced")
    public static class AdvancedInfo {
        /**
         * No accessor here reads these private fields; XStream sets and reads them by reflection.
         */
        private Audio Audio;
        private DTMF DTMF;
        private SIP SIP;
        private SRTP SRTP;
        private Video Video;
        private boolean disable;
        private boolean hide;
    }

    @XStreamAlias("option")
    public static class AVCodec {
        @XStreamAsAttribute
        public String id;
        @XStreamAsAttribute
        public String param;
        @XStreamAsAttribute
        public int payloadType;
        @XStreamAsAttribute
        public int priority;
        @XStreamAsAttribute
        public String value;
    }

    @XStreamAlias("Audio")
    public static class Audio {
        private int AutomaticGainControl;
        private int ComfortNoise;
        private int EchoCancellation;
        private int NoiseCancellation;
        private int RTPStartingPort;
        private int SilenceDetection;
    }

    @XStreamAlias("Codecspriorities")
    public static class Codecspriorities {
        /**
         * Each Codecspriority child becomes one list item, with no extra element wrapping the
         * list.
         */
        @XStreamImplicit(itemFieldName = "Codecspriority")
        List<Codecspriority> avCodecs;
    }

    @XStreamAlias("Codecspriority")
    public static class Codecspriority {
        @XStreamAsAttribute
        public String variableName;
        /**
         * Each repeated child is named AVCodec, not by the class alias option, because the
         * implicit itemFieldName names the elements of this list.
         */
        @XStreamImplicit(itemFieldName = "AVCodec")
        List<AVCodec> option;
    }

    @XStreamAlias("Contacts")
    public static class ContactsInfo {
        private String ContactsURL;
    }

    @XStreamAlias("DTMF")
    public static class DTMF {
        private String DTMFType;
        private int PlayDTMFResponse;
    }

    @XStreamAlias("IM")
    public static class FeatureIM {
        public Boolean forbidden;
    }

    @XStreamAlias("Feature")
    public static class FeatureInfo {
        FeatureIM IM;
        FeatureVideoCall VideoCall;
    }

    @XStreamAlias("VideoCall")
    public static class FeatureVideoCall {
        public Boolean forbidden;
    }

    @XStreamAlias("SIP")
    public static class SIP {
        private int EarlyMedia;
        private int IMS;
        private int Intercom;
        private int PRACK;
        private int PassiveSessionTimer;
    }

    @XStreamAlias("SRTP")
    public static class SRTP {
        private int EncryptionSRTP;
    }

    @XStreamAlias("Transports")
    public static class TransportsInfo {
        public String PreferTransport;
        public int TCP;
        public int TLS;
        public int UDP;
        public int WSS;
    }

    @XStreamAlias("Video")
    public static class Video {
        private int Bitstream;
        private int Framerate;
        private int HardwareAcceleration;
        private int NACK;
        private String Resolution;
    }

    public AccountInfo Account;

    public AdvancedInfo Advanced;

    public Codecspriorities Codecspriorities;

    public ContactsInfo Contacts;

    public FeatureInfo Feature;

    /**
     * Package-private but still mapped, since XStream serializes fields whatever their access, so
     * Version appears as a child element.
     */
    int Version;
}
