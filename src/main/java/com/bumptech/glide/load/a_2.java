package com.bumptech.glide.load;

import B0.b_2;

import H0.F_2;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs a list of image header parsers against one source in list order and returns the first
 * definite orientation or image type.
 */
public final class a_2 {
    public static int a(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final b_2 pool) throws IOException {
        // Each parser gets its own F_2 stream over the descriptor. The finally block runs after
        // every parser, whether it returns or throws.
        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                F_2 is = null;

                try {
                    is = new F_2(
                            new FileInputStream(parcelFileDescriptorRewinder.a().getFileDescriptor()),
                            pool
                    );
                    return parser.b(is, pool);
                } finally {
                    if (is != null) {
                        is.u();
                    }
                    parcelFileDescriptorRewinder.a();
                }
            }
        });
    }

    public static int b(List<ImageHeaderParser> parsers, InputStream is, b_2 byteArrayPool) throws IOException {
        // A null stream returns -1 without consulting any parser.
        if (is == null) {
            return -1;
        }

        // mark and reset below need mark support, so other streams are wrapped in F_2 first.
        if (!is.markSupported()) {
            is = new F_2(is, byteArrayPool);
        }

        // Mark the start so that each parser can reset to it.
        is.mark(5 * 1024 * 1024);
        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes, and a parser that reads past it may make
        // reset fail. Reset sits in finally, so the next parser starts from the mark even after an
        // exception.
        final InputStream streamRef = is;

        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.b(streamRef, byteArrayPool);
                } finally {
                    streamRef.reset();
                }
            }
        });
    }

    public static int c(List<ImageHeaderParser> parsers, final ByteBuffer byteBuffer, final b_2 byteArrayPool)
            throws IOException {
        // A null buffer returns -1 without consulting any parser.
        if (byteBuffer == null) {
            return -1;
        }

        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.c(byteBuffer, byteArrayPool);
                } finally {
                    // This runs after each parser, even one that throws, before the next parser
                    // sees the buffer.
                    U0.a_2.d(byteBuffer);
                }
            }
        });
    }

    private static int d(List<ImageHeaderParser> parsers, g_2 orientationParser)
            throws IOException {
        // -1 means no answer, and only then does the loop move on, so list order sets priority. An
        // exception from any parser ends the search, and an empty list returns -1.
        final int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            int orientation = orientationParser.a(parser);
            if (orientation != -1) {
                return orientation;
            }
        }

        return -1;
    }

    public static ImageHeaderParser.ImageType e(
            List<ImageHeaderParser> parsers,
            final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder,
            final b_2 byteArrayPool
    ) throws IOException {
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                F_2 is = null;

                try {
                    is = new F_2(
                            new FileInputStream(parcelFileDescriptorRewinder.a().getFileDescriptor()),
                            byteArrayPool
                    );
                    return parser.d(is);
                } finally {
                    if (is != null) {
                        is.u();
                    }
                    parcelFileDescriptorRewinder.a();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType f(
            List<ImageHeaderParser> parsers,
            InputStream is,
            b_2 byteArrayPool
    ) throws IOException {
        // A null stream yields UNKNOWN without consulting any parser.
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!is.markSupported()) {
            is = new F_2(is, byteArrayPool);
        }

        // Mark the start so that each parser can reset to it.
        is.mark(5 * 1024 * 1024);
        final InputStream streamRef = is;
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.d(streamRef);
                } finally {
                    streamRef.reset();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType g(
            List<ImageHeaderParser> parsers,
            final ByteBuffer buffer
    ) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.a(buffer);
                } finally {
                    U0.a_2.d(buffer);
                }
            }
        });
    }

    private static ImageHeaderParser.ImageType h(
            List<ImageHeaderParser> parsers,
            h_2 parser
    ) throws IOException {
        // UNKNOWN plays the role that -1 plays for orientation. The first other result wins, and
        // an exception stops the search.
        final int size = parsers.size();
        for (int i = 0; i < size; i++) {
            final ImageHeaderParser globalParser = parsers.get(i);
            final ImageHeaderParser.ImageType type = parser.a(globalParser);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }

        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    private interface g_2 {
        int a(ImageHeaderParser parser) throws IOException;
    }

    private interface h_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
    }
}
