package decoder;

import java.util.Map;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;

import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.BitMatrix;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

/**
 * <p>Reads the codewords of a symbol, corrects errors in them and decodes them into bytes.</p>
 */
public final class DataDecoder {

  /**
   * One decoder is reused for every block, so calls on one instance must not overlap.
   */
  private final ReedSolomonDecoder decoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);

  /**
   * Corrects one block in place. codewordSet 0 takes every codeword from start; 1 takes the even
   * offsets and 2 the odd ones, so two calls cover one interleaved run.
   */
  private void decodeBlock(byte[] bytes, int start, int dataSize, int eccSize, int codewordSet)
          throws ChecksumException {
    int blockSize = dataSize + eccSize;
    // Interleaved blocks hold half the codewords, e.g. (84 + 40) / 2 = 62 with 20 check symbols.
    int stride = codewordSet == 0 ? 1 : 2;

    int[] block = new int[blockSize / stride];

    for (int i = 0; i < blockSize; i++) {
      if (codewordSet == 0 || i % 2 == codewordSet - 1) {
        block[i / stride] = bytes[start + i] & 0xff;
      }
    }
    try {
      decoder.decode(block, eccSize / stride);
    } catch (ReedSolomonException ignored) {
      throw ChecksumException.getChecksumInstance();
    }
    // Only data positions are written back; the check codewords stay as read.
    for (int i = 0; i < dataSize; i++) {
      if (codewordSet == 0 || i % 2 == codewordSet - 1) {
        bytes[start + i] = (byte) block[i / stride];
      }
    }
  }

  /**
   * <p>Given data and error-correction codewords received, possibly corrupted by errors, attempts to
   * correct the errors in-place.</p>
   *
   * @param hints decoding hints
   * @return decoding of the data contained in the symbol
   * @throws NotFoundException if the mode is not supported
   * @throws ChecksumException if error correction fails
   */
  public DecoderResult decode(BitMatrix rawBits,
                                   Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException {


    byte[] bytes =  new BitReader(rawBits).readBytes();


    // The first 20 bytes form their own block, 10 data and 10 check, and must be corrected before
    // the mode is read from them.
    decodeBlock(bytes, 0, 10, 10, 0);


    // The mode is the low four bits of the first corrected byte.
    int mode = bytes[0] & 0x0F;


    byte[] resultbytes;

    switch(mode) {
      case 2:
      case 3:
      case 4:
        // Both halves of the interleaved run after byte 20 must be corrected before copying.
        decodeBlock(bytes, 20, 84, 40, 1);
        decodeBlock(bytes, 20, 84, 40, 2);
        resultbytes = new byte[10+84];
        break;
      case 5:
        decodeBlock(bytes, 20, 68, 56, 1);
        decodeBlock(bytes, 20, 68, 56, 2);
        // 10 + 68 data bytes.
        resultbytes = new byte[78];
        break;
      default:
        throw NotFoundException.getNotFoundInstance();
    }

    System.arraycopy(bytes, 0, resultbytes, 0, 10);
    // Skips the 10 check bytes at offsets 10 to 19, so the result holds data only.
    System.arraycopy(bytes, 20, resultbytes, 10, resultbytes.length - 10);

    return DataParser.parse(resultbytes, mode);
  }

}
