/*
 * Asks a list of image header parsers, in order, for an image's orientation or type, and returns
 * the first definite answer, or -1 or UNKNOWN when none gives one. Each public overload wraps one
 * source, a file descriptor rewinder, an InputStream or a ByteBuffer, in a small reader callback.
 * That callback runs one parser and then rewinds the source, so the next parser starts at the
 * first byte. getOrientationInternal and getTypeInternal own the loop, and the readers own the
 * rewinding.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ImageHeaderParserUtils {
    public static int getOrientation(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final ArrayPool pool) throws IOException {
        // Each parser gets its own buffered stream on the descriptor. The finally block runs after
        // every parser, whether it returns or throws.
        return getOrientationInternal(parsers, new OrientationReader() {
            @Override
            public int getOrientationAndRewind(ImageHeaderParser parser) throws IOException {
                // Starts null so that finally can tell whether the stream was built and needs
                // releasing.
                RecyclableBufferedInputStream is = null;

                try {
                    is = new RecyclableBufferedInputStream(
                            new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()),
                            pool
                    );
                    return parser.getOrientation(is, pool);
                } finally {
                    if (is != null) {
                        // Releases the buffered stream before the descriptor is rewound for the
                        // next parser.
                        is.release();
                    }
                    // Rewinding again leaves the descriptor at its start for the next parser or
                    // the caller.
                    parcelFileDescriptorRewinder.rewindAndGet();
                }
            }
        });
    }

    public static int getOrientation(List<ImageHeaderParser> parsers, InputStream is, ArrayPool byteArrayPool) throws IOException {
        // A null stream returns -1, the same result as no parser finding an orientation.
        if (is == null) {
            return -1;
        }

        // mark and reset below need mark support, so other streams get a buffered wrapper first.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }

        // Mark the start so that each parser can reset to it.
        is.mark(5 * 1024 * 1024);
        // The mark above allows 5 * 1024 * 1024 = 5,242,880 bytes to be read before reset may
        // fail. streamRef is a final copy so the reader can capture the stream, wrapped or not.
        final InputStream streamRef = is;

        return getOrientationInternal(parsers, new OrientationReader() {
            @Override
            public int getOrientationAndRewind(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(streamRef, byteArrayPool);
                } finally {
                    // Resets even when the parser throws, so the next parser and the caller read
                    // from the marked start.
                    streamRef.reset();
                }
            }
        });
    }

    public static int getOrientation(List<ImageHeaderParser> parsers, final ByteBuffer byteBuffer, final ArrayPool byteArrayPool)
            throws IOException {
        // A null buffer returns -1 without asking any parser.
        if (byteBuffer == null) {
            return -1;
        }

        return getOrientationInternal(parsers, new OrientationReader() {
            @Override
            public int getOrientationAndRewind(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(byteBuffer, byteArrayPool);
                } finally {
                    // Rewinds the buffer after each parser, so the next one reads from its start.
                    ByteBufferUtil.rewind(byteBuffer);
                }
            }
        });
    }

    private static int getOrientationInternal(List<ImageHeaderParser> parsers, OrientationReader reader)
            throws IOException {
        // Parsers are tried in list order, and an exception from one ends the loop and propagates.
        // Example: if the first returns -1 and the second 6, the result is 6 and later parsers are
        // not asked.
        final int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            int orientation = reader.getOrientationAndRewind(parser);
            if (orientation != -1) {
                return orientation;
            }
        }

        // Reached on an empty list or when every parser returns -1.
        return -1;
    }

    public static ImageHeaderParser.ImageType getType(
            List<ImageHeaderParser> parsers,
            final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder,
            final ArrayPool byteArrayPool
    ) throws IOException {
        // Works like the descriptor-based getOrientation, but asks each parser for the type. The
        // parser receives only the stream, not the pool.
        return getTypeInternal(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream is = null;

                try {
                    is = new RecyclableBufferedInputStream(
                            new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()),
                            byteArrayPool
                    );
                    return parser.getType(is);
                } finally {
                    if (is != null) {
                        is.release();
                    }
                    parcelFileDescriptorRewinder.rewindAndGet();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(
            List<ImageHeaderParser> parsers,
            InputStream is,
            ArrayPool byteArrayPool
    ) throws IOException {
        if (is == null) {
            // A null stream yields UNKNOWN, the same result as no parser recognising the data.
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }

        // Mark the start so that each parser can reset to it.
        is.mark(5 * 1024 * 1024);
        // Same mark limit and final capture as in the stream-based getOrientation.
        final InputStream streamRef = is;
        return getTypeInternal(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(streamRef);
                } finally {
                    streamRef.reset();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(
            List<ImageHeaderParser> parsers,
            final ByteBuffer buffer
    ) throws IOException {
        // This overload takes no pool, and a null buffer yields UNKNOWN.
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return getTypeInternal(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(buffer);
                } finally {
                    // Rewinds after every parser, including one that throws.
                    ByteBufferUtil.rewind(buffer);
                }
            }
        });
    }

    private static ImageHeaderParser.ImageType getTypeInternal(
            List<ImageHeaderParser> parsers,
            TypeReader reader
    ) throws IOException {
        // Stops at the first parser whose answer is not UNKNOWN. An empty list yields UNKNOWN.
        final int size = parsers.size();
        for (int i = 0; i < size; i++) {
            final ImageHeaderParser parser = parsers.get(i);
            final ImageHeaderParser.ImageType type = reader.getTypeAndRewind(parser);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }

        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Each reader runs one parser and leaves its source rewound, whether the parser returns or
     * throws.
     */
    private interface OrientationReader {
        int getOrientationAndRewind(ImageHeaderParser parser) throws IOException;
    }

    private interface TypeReader {
        ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException;
    }
}
