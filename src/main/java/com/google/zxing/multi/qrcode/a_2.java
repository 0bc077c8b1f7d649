/*
 * Decodes every QR code found in one image. The multi-detector locates candidate symbols, and the
 * inherited decoder turns each one into a Result with byte segments, error-correction level and
 * structured-append metadata; candidates that fail to decode are skipped. If any result carries a
 * structured-append sequence number, h appends one extra Result that joins all such parts in
 * sequence order, while the individual parts stay in the list. When no candidate decodes, the
 * shared empty array is returned.
 */
package com.google.zxing.multi.qrcode;

import com.google.zxing.multi.MultipleBarcodeReader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.multi.qrcode.detector.MultiDetector;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode multiple QR Codes in an image.
 */
public final class a_2 extends QRCodeReader implements MultipleBarcodeReader {

  /**
   * Shared zero-length result for the case where no candidate decodes, so no array is allocated
   * for it.
   */
  private static final Result[] c = new Result[0];
  /**
   * Empty point set given to the joined structured-append result, which has no single location in
   * the image.
   */
  private static final ResultPoint[] d = new ResultPoint[0];

  /**
   * Returns the input list itself when no result has a sequence number; otherwise returns a new
   * list holding all original results in order plus one joined result at the end.
   */
  private static List<Result> h(List<Result> results) {
    for (Result result : results) {
      // Only the first tagged result triggers the merge; the inner loop then rebuilds from the
      // whole list, and the return below ends the outer loop.
      if (result.getResultMetadata().containsKey(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE)) {
        List<Result> newResults = new ArrayList<>();
        List<Result> saResults = new ArrayList<>();
        for (Result r : results) {
          newResults.add(r);
          if (r.getResultMetadata().containsKey(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE)) {
            saResults.add(r);
          }
        }

        // sort the structured append results by sequence number
        Collections.sort(saResults, new b_2());

        // The first pass only sums sizes, so the joined arrays can be allocated at their exact
        // length; for parts with 3 and 5 raw bytes, rawBytesLen becomes 8.
        StringBuilder concatedText = new StringBuilder();
        int rawBytesLen = 0;
        int byteSegmentLength = 0;
        for (Result saResult : saResults) {
          concatedText.append(saResult.getText());
          rawBytesLen += saResult.getRawBytes().length;
          if (saResult.getResultMetadata().containsKey(ResultMetadataType.BYTE_SEGMENTS)) {
            // The cast relies on BYTE_SEGMENTS holding an iterable of byte arrays, as
            // decodeMultiple stores it.
            for (byte[] segment : (Iterable<byte[]>) saResult.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS)) {
              byteSegmentLength += segment.length;
            }
          }
        }
        byte[] newRawBytes = new byte[rawBytesLen];
        byte[] byteSegmentBytes = new byte[byteSegmentLength];
        int newRawBytesIndex = 0;
        int byteSegmentIndex = 0;
        // The second pass copies in the same sorted order, so each part starts right after the
        // earlier ones; with lengths 3 and 5, the second part starts at index 3.
        for (Result saResult : saResults) {
          System.arraycopy(saResult.getRawBytes(), 0, newRawBytes, newRawBytesIndex,
              saResult.getRawBytes().length);
          newRawBytesIndex += saResult.getRawBytes().length;
          if (saResult.getResultMetadata().containsKey(ResultMetadataType.BYTE_SEGMENTS)) {
            for (byte[] segment : (Iterable<byte[]>) saResult.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS)) {
              System.arraycopy(segment, 0, byteSegmentBytes, byteSegmentIndex, segment.length);
              byteSegmentIndex += segment.length;
            }
          } 
        }
        Result newResult = new Result(concatedText.toString(),
            newRawBytes, d, BarcodeFormat.QR_CODE);

        // Byte segments from all parts are stored as one combined segment, and only when at least
        // one byte was present.
        if (byteSegmentLength > 0) {
          Collection<byte[]> byteSegmentList = new ArrayList<>();
          byteSegmentList.add(byteSegmentBytes);
          newResult.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegmentList);
        }
        newResults.add(newResult);
        return newResults;
      }
    }
    return results;
  }

  @Override
  public Result[] decodeMultiple(BinaryBitmap image) 
      throws NotFoundException {
    // Same as decodeMultiple with no decode hints.
    return decodeMultiple(image, null);
  }

  @Override
  public Result[] decodeMultiple(BinaryBitmap image,
                                         Map<DecodeHintType,?> hints)
      throws NotFoundException {
    List<Result> results = new ArrayList<>();
    // Failures from binarizing or detection propagate to the caller, unlike per-candidate decode
    // failures below.
    DetectorResult[] detectorResults = new MultiDetector(image.getBlackMatrix()).detectMulti(hints);
    for (DetectorResult detectorResult : detectorResults) {
      try {
        DecoderResult decoderResult = getDecoder().decode(detectorResult.getBits(), hints);
        ResultPoint[] points = detectorResult.getPoints();
        // Apply the mirrored correction to the points.
        if (decoderResult.getOther() instanceof QRCodeDecoderMetaData) {
          ((QRCodeDecoderMetaData) decoderResult.getOther()).applyMirroredCorrection(points);
        }
        Result result = new Result(decoderResult.getText(),
            decoderResult.getRawBytes(), points, BarcodeFormat.QR_CODE);
        // Metadata keys are added only when the decoder supplied a value.
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
          result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
          result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        // Sequence and parity are recorded so that h can find and order the parts.
        if (decoderResult.hasStructuredAppend()) {
          result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE,
              decoderResult.getStructuredAppendSequenceNumber());
          result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY,
              decoderResult.getStructuredAppendParity());
        }
        // A ReaderException for one candidate drops only that candidate, and the loop goes on with
        // the rest.
        results.add(result);
      } catch (ReaderException re) {
        // ignore and continue 
      }
    }
    if (results.isEmpty()) {
      return c;
    } else {
      results = h(results);
      return results.toArray(new Result[results.size()]);
    }
  }

  /**
   * Orders structured append results by their sequence numbers.
   */
  private static final class b_2 implements Serializable, Comparator<Result> {
    /**
     * Every result reaching this comparator carries a sequence number, because h sorts only tagged
     * results; Integer.compare avoids the overflow that subtracting the two numbers could cause.
     */
    @Override
    public int compare(Result x, Result y) {
      return Integer.compare((Integer) x.getResultMetadata().get(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE),
                             (Integer) y.getResultMetadata().get(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE));
    }
  }

}
