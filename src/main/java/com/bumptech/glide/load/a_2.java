/*
 * Finds an image's EXIF orientation or its type by asking each ImageHeaderParser in list order and
 * returning the first answer that is not the "unknown" value (-1 or ImageType.UNKNOWN). The stream
 * variants wrap a stream that cannot mark in a RecyclableBufferedInputStream, mark it with limit
 * a, and reset after every parser so each one reads from the same start. The descriptor variants
 * rewind the ParcelFileDescriptorRewinder, open a fresh buffered stream for each parser, close it
 * and rewind again. c and g hold the shared loop, driven by the f_2 and g_2 callbacks.
 */
package com.bumptech.glide.load;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Internal utility methods for image header parsing.
 */
public final class a_2 {
  /**
   * 5 * 1024 * 1024 = 5,242,880 bytes is the read-ahead limit given to mark; if a parser reads
   * further than this, the InputStream contract allows the later reset to throw IOException.
   */
  public static final int a = 5 * 1024 * 1024;

  /**
   * Returns -1, the "no orientation" value that c also uses, for a null stream.
   */
  public static int a(@NonNull List<ImageHeaderParser> parsers,
      @Nullable final InputStream is, @NonNull final ArrayPool byteArrayPool)
          throws IOException {
    if (is == null) {
      return -1;
    }
    // Wrapping only when mark is unsupported keeps the caller's stream as it is when it can
    // already reset, and otherwise makes mark and reset possible.
    final InputStream toUse =
        !is.markSupported() ? new RecyclableBufferedInputStream(is, byteArrayPool) : is;
    toUse.mark(a);
    return c(parsers, new f_2() {
      @Override
      public int a(ImageHeaderParser parser) throws IOException {
        try {
          return parser.getOrientation(toUse, byteArrayPool);
        } finally {
          // Reset runs in finally, so the next parser starts at the header even after this one
          // returns early; an exception still propagates out of c and ends the loop.
          toUse.reset();
        }
      }
    });
  }

  /**
   * Each parser gets its own stream on the rewound descriptor, wrapped for Sentry file
   * instrumentation and buffered with the pooled arrays.
   */
  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  public static int b(@NonNull List<ImageHeaderParser> parsers,
      @NonNull final ParcelFileDescriptorRewinder descriptor, @NonNull final ArrayPool byteArrayPool)
          throws IOException {
    return c(parsers, new f_2() {
      @Override
      public int a(ImageHeaderParser parser) throws IOException {
        InputStream is = null;
        try {
          FileDescriptor fileDescriptor = descriptor.rewindAndGet().getFileDescriptor();
          is = new RecyclableBufferedInputStream(
              SentryFileInputStream.Factory.create(new FileInputStream(fileDescriptor), fileDescriptor), byteArrayPool);
          return parser.getOrientation(is, byteArrayPool);
        } finally {
          if (is != null) {
            try {
              // A failing close is ignored, so it cannot replace the parser's result or exception.
              is.close();
            } catch (IOException e) {
              //Do nothing.
            }
          }
          // Rewinding after the stream is closed leaves the descriptor at its start for the next
          // parser and for the caller.
          descriptor.rewindAndGet();
        }

      }
    });
  }

  /**
   * Parsers run in list order and the first result other than -1 wins; an empty list returns -1.
   * Example: parsers answering -1, 6 and 3 give 6, and the third is never called.
   */
  public static int c(@NonNull List<ImageHeaderParser> parsers,
      f_2 operation) throws IOException {
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      final int result = operation.a(parser);
      if (result != -1) {
        return result;
      }
    }
    return -1;
  }

  @NonNull
  public static ImageType d(@NonNull List<ImageHeaderParser> parsers,
      @Nullable final InputStream is, @NonNull final ArrayPool byteArrayPool)
      throws IOException {
    // A null stream gives UNKNOWN without calling any parser.
    if (is == null) {
      return ImageType.UNKNOWN;
    }
    final InputStream toUse =
        !is.markSupported() ? new RecyclableBufferedInputStream(is, byteArrayPool) : is;
    toUse.mark(a);
    return g(parsers, new g_2() {
      @Override
      public ImageType a(ImageHeaderParser parser) throws IOException {
        try {
          return parser.getType(toUse);
        } finally {
          toUse.reset();
        }
      }
    });
  }

  @NonNull
  public static ImageType e(@NonNull List<ImageHeaderParser> parsers,
      @Nullable final ByteBuffer buffer) throws IOException {
    // The buffer goes as is to each parser; this path does no mark, reset or rewind between
    // parsers.
    if (buffer == null) {
      return ImageType.UNKNOWN;
    }
    return g(parsers, new g_2() {
      @Override
      public ImageType a(ImageHeaderParser parser) throws IOException {
        return parser.getType(buffer);
      }
    });
  }

  @NonNull
  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  public static ImageType f(@NonNull List<ImageHeaderParser> parsers,
      @NonNull final ParcelFileDescriptorRewinder descriptor, @NonNull final ArrayPool byteArrayPool)
      throws IOException {
    return g(parsers, new g_2() {
      @Override
      public ImageType a(ImageHeaderParser parser) throws IOException {
        InputStream is = null;
        try {
          FileDescriptor fileDescriptor = descriptor.rewindAndGet().getFileDescriptor();
          is = new RecyclableBufferedInputStream(
              SentryFileInputStream.Factory.create(new FileInputStream(fileDescriptor), fileDescriptor), byteArrayPool);
          return parser.getType(is);
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch (IOException e) {
              //Do nothing.
            }
          }
          descriptor.rewindAndGet();
        }
      }
    });
  }

  /**
   * Same loop as c, with UNKNOWN as the "keep looking" value and the final result when no parser
   * knows the type.
   */
  @NonNull
  public static ImageType g(@NonNull List<ImageHeaderParser> parsers,
        g_2 operation) throws IOException {
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      final ImageType type = operation.a(parser);
      if (type != ImageType.UNKNOWN) {
        return type;
      }
    }
    return ImageHeaderParser.ImageType.UNKNOWN;
  }

  /**
   * Per-parser type query that g calls; it returns UNKNOWN to pass to the next parser.
   */
  public interface g_2 {
    ImageType a(ImageHeaderParser parser) throws IOException;
  }

  /**
   * Per-parser orientation query that c calls; it returns -1 to pass to the next parser.
   */
  public interface f_2 {
    int a(ImageHeaderParser parser) throws IOException;
  }
}
