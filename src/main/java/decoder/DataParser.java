package decoder;

import java.text.DecimalFormat;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.DecoderResult;

/**
 * Turns the corrected data codewords of a MaxiCode symbol into text, by the mode read from its
 * first codeword.
 */
final class DataParser {

  private static final char SHIFTA = '\uFFF0';
  private static final char SHIFTB = '\uFFF1';
  private static final char SHIFTC = '\uFFF2';
  private static final char SHIFTD = '\uFFF3';
  private static final char SHIFTE = '\uFFF4';
  private static final char TWOSHIFTA = '\uFFF5';
  private static final char THREESHIFTA = '\uFFF6';
  private static final char LATCHA = '\uFFF7';
  private static final char LATCHB = '\uFFF8';
  private static final char LOCK = '\uFFF9';
  private static final char NS = '\uFFFB';
  private static final char PAD = '\uFFFC';
  private static final char GS = '\u001D';

  // Bit numbers (1-based, over the first codewords) of the structured carrier message fields,
  // most significant first.
  private static final byte[] COUNTRY_BYTES = {53, 54, 43, 44, 45, 46, 47, 48, 37, 38};
  private static final byte[] SERVICE_CLASS_BYTES = {55, 56, 57, 58, 59, 60, 49, 50, 51, 52};
  private static final byte[] POSTCODE_2_LENGTH_BYTES = {39, 40, 41, 42, 31, 32};
  private static final byte[] POSTCODE_2_BYTES = {33, 34, 35, 36, 25, 26, 27, 28, 29, 30, 19,
      20, 21, 22, 23, 24, 13, 14, 15, 16, 17, 18, 7, 8, 9, 10, 11, 12, 1, 2};
  private static final byte[][] POSTCODE_3_BYTES = {
      {39, 40, 41, 42, 31, 32},
      {33, 34, 35, 36, 25, 26},
      {27, 28, 29, 30, 19, 20},
      {21, 22, 23, 24, 13, 14},
      {15, 16, 17, 18, 7, 8},
      {9, 10, 11, 12, 1, 2}
  };

  // Code sets A to E, indexed by codeword value; the FFF0 to FFFC characters are the shift, latch,
  // lock, numeric and pad codes above; the ECI code (FFFA) is kept as it is.
  private static final String[] SETS = {
      "\rABCDEFGHIJKLMNOPQRSTUVWXYZ\ufffa\u001c\u001d\u001e\ufffb \ufffc\"#$%&'()*+,-./0123456789:\ufff1\ufff2\ufff3\ufff4\ufff8",
      "`abcdefghijklmnopqrstuvwxyz\ufffa\u001c\u001d\u001e\ufffb{\ufffc}~\u007f;<=>?[\\]^_ ,./:@!|\ufffc\ufff5\ufff6\ufffc\ufff0\ufff2\ufff3\ufff4\ufff7",
      "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d7\u00d8\u00d9\u00da\ufffa\u001c\u001d\u001e\ufffb\u00db\u00dc\u00dd\u00de\u00df\u00aa\u00ac\u00b1\u00b2\u00b3\u00b5\u00b9\u00ba\u00bc\u00bd\u00be\u0080\u0081\u0082\u0083\u0084\u0085\u0086\u0087\u0088\u0089\ufff7 \ufff9\ufff3\ufff4\ufff8",
      "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f7\u00f8\u00f9\u00fa\ufffa\u001c\u001d\u001e\ufffb\u00fb\u00fc\u00fd\u00fe\u00ff\u00a1\u00a8\u00ab\u00af\u00b0\u00b4\u00b7\u00b8\u00bb\u00bf\u008a\u008b\u008c\u008d\u008e\u008f\u0090\u0091\u0092\u0093\u0094\ufff7 \ufff2\ufff9\ufff4\ufff8",
      "\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009\n\u000b\u000c\r\u000e\u000f\u0010\u0011\u0012\u0013\u0014\u0015\u0016\u0017\u0018\u0019\u001a\ufffa\ufffc\ufffc\u001b\ufffb\u001c\u001d\u001e\u001f\u009f\u00a0\u00a2\u00a3\u00a4\u00a5\u00a6\u00a7\u00a9\u00ad\u00ae\u00b6\u0095\u0096\u0097\u0098\u0099\u009a\u009b\u009c\u009d\u009e\ufff7 \ufff2\ufff3\ufff9\ufff8"
  };

  private DataParser() {
  }

  static DecoderResult parse(byte[] bytes, int mode) throws NotFoundException {
    StringBuilder result = new StringBuilder(144);
    switch (mode) {
      case 2:
      case 3:
        String postcode;
        if (mode == 2) {
          int length = getInt(bytes, POSTCODE_2_LENGTH_BYTES);
          if (length > 10) {
            throw NotFoundException.getNotFoundInstance();
          }
          postcode = new DecimalFormat("0000000000".substring(0, length))
              .format(getInt(bytes, POSTCODE_2_BYTES));
        } else {
          StringBuilder sb = new StringBuilder(POSTCODE_3_BYTES.length);
          for (byte[] bits : POSTCODE_3_BYTES) {
            sb.append(SETS[0].charAt(getInt(bytes, bits)));
          }
          postcode = sb.toString();
        }
        DecimalFormat threeDigits = new DecimalFormat("000");
        String country = threeDigits.format(getInt(bytes, COUNTRY_BYTES));
        String service = threeDigits.format(getInt(bytes, SERVICE_CLASS_BYTES));
        result.append(getMessage(bytes, 10, 84));
        String fields = postcode + GS + country + GS + service + GS;
        // A message in the "[)>" RS "01" GS format gets the fields after that 9-character header.
        result.insert(result.toString().startsWith("[)>\u001E01\u001D") ? 9 : 0, fields);
        break;
      case 4:
        result.append(getMessage(bytes, 1, 93));
        break;
      case 5:
        result.append(getMessage(bytes, 1, 77));
        break;
      default:
        break;
    }
    return new DecoderResult(bytes, result.toString(), null, String.valueOf(mode));
  }

  private static int getBit(int bit, byte[] bytes) {
    bit--;
    return (bytes[bit / 6] & (1 << (5 - (bit % 6)))) == 0 ? 0 : 1;
  }

  private static int getInt(byte[] bytes, byte[] bits) {
    int value = 0;
    for (int i = 0; i < bits.length; i++) {
      value += getBit(bits[i], bytes) << (bits.length - i - 1);
    }
    return value;
  }

  private static String getMessage(byte[] bytes, int start, int len) {
    StringBuilder sb = new StringBuilder();
    int shift = -1;
    int set = 0;
    int lastset = 0;
    for (int i = start; i < start + len; i++) {
      char c = SETS[set].charAt(bytes[i]);
      switch (c) {
        case LATCHA:
          set = 0;
          shift = -1;
          break;
        case LATCHB:
          set = 1;
          shift = -1;
          break;
        case SHIFTA:
        case SHIFTB:
        case SHIFTC:
        case SHIFTD:
        case SHIFTE:
          lastset = set;
          set = c - SHIFTA;
          shift = 1;
          break;
        case TWOSHIFTA:
          lastset = set;
          set = 0;
          shift = 2;
          break;
        case THREESHIFTA:
          lastset = set;
          set = 0;
          shift = 3;
          break;
        case NS:
          // Nine digits packed in the next five codewords.
          int nsval = (bytes[++i] << 24) + (bytes[++i] << 18) + (bytes[++i] << 12) + (bytes[++i] << 6) + bytes[++i];
          sb.append(new DecimalFormat("000000000").format(nsval));
          break;
        case LOCK:
          shift = -1;
          break;
        default:
          sb.append(c);
      }
      if (shift-- == 0) {
        set = lastset;
      }
    }
    while (sb.length() > 0 && sb.charAt(sb.length() - 1) == PAD) {
      sb.setLength(sb.length() - 1);
    }
    return sb.toString();
  }
}
