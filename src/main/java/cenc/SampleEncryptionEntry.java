/*
 * Holds one sample's entry from a sample encryption box: its initialization vector and an optional
 * array of clear/encrypted byte-count pairs. createPair picks one of twelve private pair classes
 * by the size of the two counts, so each count is kept in the narrowest signed primitive whose
 * positive range covers it. getSize gives the entry's length in the box layout shown below,
 * whatever Java types hold the pairs. equals and hashCode compare the IV and the pairs by content,
 * and BasePair gives every pair variant value semantics through clear() and getEncrypted().
 */
package cenc;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * aligned(8) SampleEncryptionBox(version, flags){
 * unsigned int(32) sample_count;
 * {
 * unsigned int(Per_Sample_IV_Size*8) InitializationVector;
 * if (flags & 0x000002)
 * {
 * unsigned int(16) NumberOfEntries;
 * {
 * unsigned int(16) BytesOfClearData;
 * unsigned int(32) BytesOfEncryptedData;
 * } [NumberOfEntries]
 * }
 * }[ sample_count ]
 * }
 */
public class SampleEncryptionEntry {
    /**
     * Size:iv size
     */
    public byte[] iv = new byte[0];
    /**
     * Null means the entry has no subsample pairs. getSize treats null and an empty array alike,
     * since neither adds the count field. equals tells them apart: null pairs match only null
     * pairs.
     */
    public Pair[] pairs = null;

    public SampleEncryptionEntry() {

    }

    /**
     * Chooses the variant whose field widths hold both values. Example: clear 100 and encrypted
     * 4096 give clear ≤ 0x7F and encrypted ≤ 0x7FFF, so the result is a ByteShortPair. Clear above
     * 0x7FFF always gets an int field, which holds any int argument.
     */
    public Pair createPair(int clear, long encrpyted) {
        // The limits are the positive maxima of byte, short and int. A value at or below its limit
        // survives the narrowing cast in the chosen constructor unchanged.
        if (clear <= 0x7F) {
            if (encrpyted <= 0x7F) {
                return new ByteBytePair(clear, encrpyted);
            } else if (encrpyted <= 0x7FFF) {
                return new ByteShortPair(clear, encrpyted);
            } else if (encrpyted <= 0x7FFFFFFF) {
                return new ByteIntPair(clear, encrpyted);
            } else {
                return new ByteLongPair(clear, encrpyted);
            }
        } else if (clear <= 0x7FFF) {
            if (encrpyted <= 0x7F) {
                return new ShortBytePair(clear, encrpyted);
            } else if (encrpyted <= 0x7FFF) {
                return new ShortShortPair(clear, encrpyted);
            } else if (encrpyted <= 0x7FFFFFFF) {
                return new ShortIntPair(clear, encrpyted);
            } else {
                return new ShortLongPair(clear, encrpyted);
            }
        } else {
            if (encrpyted <= 0x7F) {
                return new IntBytePair(clear, encrpyted);
            } else if (encrpyted <= 0x7FFF) {
                return new IntShortPair(clear, encrpyted);
            } else if (encrpyted <= 0x7FFFFFFF) {
                return new IntIntPair(clear, encrpyted);
            } else {
                return new IntLongPair(clear, encrpyted);
            }
        }
    }

    /**
     * Example: an 8-byte IV with 3 pairs gives 8 + 2 + 3 × 6 = 28. The 6 bytes per pair match the
     * 16-bit clear and 32-bit encrypted fields of the box layout, not the Java fields that hold
     * them.
     */
    public int getSize() {
        int sizeOf = iv.length;
        if (pairs != null && pairs.length > 0) {
            sizeOf += 2;
            sizeOf += 6 * pairs.length;
        }
        return sizeOf;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SampleEncryptionEntry entry = (SampleEncryptionEntry) o;

        if (!Arrays.equals(iv, entry.iv)) {
            return false;
        }
        // Arrays.equals calls each pair's equals, so pairs are compared by class and values.
        if (pairs != null ? !Arrays.equals(pairs, entry.pairs) : entry.pairs != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode is applied to the contents, so entries that are equal under equals also
        // give the same hash.
        int result = iv != null ? Arrays.hashCode(iv) : 0;
        result = 31 * result + (pairs != null ? Arrays.hashCode(pairs) : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Entry");
        // The IV is printed as hex text through the library's Hex helper.
        sb.append("{iv=").append(com.coremedia.iso.Hex.encodeHex(iv));
        sb.append(", pairs=").append(Arrays.toString(pairs));
        sb.append('}');
        return sb.toString();
    }

    /**
     * The read-only view every variant offers. The encrypted count is widened to long and the
     * clear count to int, whatever width is stored.
     */
    public interface Pair {
        long getEncrypted();

        int clear();
    }

    /**
     * Inner (non-static) class, so each pair keeps a reference to the entry that created it.
     * equals requires the same concrete class, so ByteBytePair(1,1) does not equal
     * ShortShortPair(1,1). Pairs from createPair with the same values always share a class,
     * because the class is chosen from the values.
     */
    private abstract class BasePair implements Pair {
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Pair pair = (Pair) o;

            if (clear() != pair.clear()) {
                return false;
            }
            return getEncrypted() == pair.getEncrypted();

        }

        @Override
        public int hashCode() {
            int result = clear();
            // Folds the 64-bit count into 32 bits by XOR-ing its high and low halves, the same
            // folding as Long.hashCode.
            result = 31 * result + (int) (getEncrypted() ^ (getEncrypted() >>> 32));
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("P(").append(clear()).append("|").append(getEncrypted()).append(")");
            return sb.toString();
        }
    }

    /**
     * Each variant stores clear and encrypted in fields of the widths its name gives. The getters
     * widen them back with sign extension, so a value above the type's positive maximum would read
     * back negative; createPair's range checks prevent that.
     */
    private class ByteBytePair extends BasePair {
        private byte clear;
        private byte encrypted;

        public ByteBytePair(int clear, long encrpyted) {
            this.clear = (byte) clear;
            encrypted = (byte) encrpyted;
        }

        public long getEncrypted() {
            return encrypted;
        }

        public int clear() {
            return clear;
        }
    }

    private class ByteShortPair extends BasePair {
        private byte clear;
        private short encrypted;

        public ByteShortPair(int clear, long encrpyted) {
            this.clear = (byte) clear;
            encrypted = (short) encrpyted;
        }

        public long getEncrypted() {
            return encrypted;
        }

        public int clear() {
            return clear;
        }
    }

    private class ByteIntPair extends BasePair {
        private byte clear;
        private int encrypted;

        public ByteIntPair(int clear, long encrpyted) {
            this.clear = (byte) clear;
            encrypted = (int) encrpyted;
        }

        public long getEncrypted() {
            return encrypted;
        }

        public int clear() {
            return clear;
        }
    }

    /**
     * The Long variants store the encrypted count without a cast, so any long passes through
     * unchanged.
     */
    private class ByteLongPair extends BasePair {
        private byte clear;
        private long encrypted;

        public ByteLongPair(int clear, long encrpyted) {
            this.clear = (byte) clear;
            encrypted = encrpyted;
        }

        public long getEncrypted() {
            return encrypted;
        }

        public int clear() {
            return clear;
        }
    }

    private class ShortBytePair extends BasePair {
        private short clear;
        private byte encrypted;

        public ShortBytePair(int clear, long encrpyted) {
            this.clear = (short) clear;
            encrypted = (byte) encrpyted;
        }

        public long getEncrypted() {
            return encrypted;
        }

        public int clear() {
            return clear;
        }
    }

    private class ShortShortPair extends BasePair {
        private short clear;
        private short encrypted;

        public ShortShortPair(int clear, long encrpyted) {
            this.clear = (short) clear;
            encrypted = (short) encrpyted;
        }

        public long getEncrypted() {
            return encrypted;
        }

        public int clear() {
            return clear;
        }
    }

    private class ShortIntPair extends BasePair {
        private short clear;
        private int encrypted;

        public ShortIntPair(int clear, long encrpyted) {
            this.clear = (short) clear;
            encrypted = (int) encrpyted;
        }

        public long getEncrypted() {
            return encrypted;
        }

        public int clear() {
            return clear;
        }
    }

    private class ShortLongPair extends BasePair {
        private short clear;
        private long encrypted;

        public ShortLongPair(int clear, long encrpyted) {
            this.clear = (short) clear;
            encrypted = encrpyted;
        }

        public long getEncrypted() {
            return encrypted;
        }

        public int clear() {
            return clear;
        }
    }

    /**
     * The Int variants store clear without a cast, so every int value passes through unchanged.
     */
    private class IntBytePair extends BasePair {
        private int clear;
        private byte encrypted;

        public IntBytePair(int clear, long encrpyted) {
            this.clear = clear;
            encrypted = (byte) encrpyted;
        }

        public long getEncrypted() {
            return encrypted;
        }

        public int clear() {
            return clear;
        }
    }

    private class IntShortPair extends BasePair {
        private int clear;
        private short encrypted;

        public IntShortPair(int clear, long encrpyted) {
            this.clear = clear;
            encrypted = (short) encrpyted;
        }

        public long getEncrypted() {
            return encrypted;
        }

        public int clear() {
            return clear;
        }
    }

    private class IntIntPair extends BasePair {
        private int clear;
        private int encrypted;

        public IntIntPair(int clear, long encrpyted) {
            this.clear = clear;
            encrypted = (int) encrpyted;
        }

        public long getEncrypted() {
            return encrypted;
        }

        public int clear() {
            return clear;
        }
    }

    private class IntLongPair extends BasePair {
        private int clear;
        private long encrypted;

        public IntLongPair(int clear, long encrpyted) {
            this.clear = clear;
            encrypted = encrpyted;
        }

        public long getEncrypted() {
            return encrypted;
        }

        public int clear() {
            return clear;
        }
    }
}
