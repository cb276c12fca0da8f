/*
 * An OkHttp Platform for Android 10 and later that configures ALPN through the standard
 * SSLParameters API and turns on session tickets through android.net.ssl.SSLSockets.
 * buildIfSupported returns an instance only on Android at SDK 29 or above when the platform
 * Conscrypt parameters class loads, and otherwise returns null. configureTlsSocket rethrows
 * failures through sneakyThrow without declaring them. getSelectedProtocol reports the negotiated
 * protocol, or null.
 */
package app.tls;

import android.annotation.SuppressLint;
import android.net.ssl.SSLSockets;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;

import okhttp3.Protocol;
import okhttp3.internal.platform.Platform;

@SuppressLint("NewApi")
class ConscryptAlpnAdapter extends BasePlatform {

    ConscryptAlpnAdapter(Class<?> sslParametersClass) {
        // Only the parameters class is supplied, and the four remaining BasePlatform arguments are
        // null.
        super(sslParametersClass, null, null, null, null);
    }

    @Nullable
    public static Platform buildIfSupported() {
        if (!Platform.isAndroid())
            return null;

        try {
            if (getAndroidSdkVersion() >= 29) {
                // If the class is missing, the exception is ignored and null is returned.
                Class<?> sslParametersClass = Class.forName("com.android.org.conscrypt.SSLParametersImpl");
                return new ConscryptAlpnAdapter(sslParametersClass);
            }
        } catch (ClassNotFoundException ignored) {
        }
        return null;
    }

    private void enableSessionTickets(SSLSocket sslSocket) {
        // The socket is checked first, so sockets that SSLSockets does not support are left
        // without session tickets instead of failing.
        if (SSLSockets.isSupportedSocket(sslSocket))
            SSLSockets.setUseSessionTickets(sslSocket, true);
    }

    @SuppressLint("NewApi")
    @IgnoreJRERequirement
    @Override
    public void configureTlsSocket(SSLSocket sslSocket, String hostname, List<Protocol> protocols) {
        try {
            try {
                enableSessionTickets(sslSocket);
                SSLParameters sslParameters = sslSocket.getSSLParameters();
                // OkHttp's Protocol list is mapped to ALPN identifiers such as "h2" and "http/1.1"
                // before being set on the socket.
                List<String> names = Platform.alpnProtocolNames(protocols);
                sslParameters.setApplicationProtocols(names.toArray(new String[0]));
                sslSocket.setSSLParameters(sslParameters);
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from the socket layer is rewrapped as an
                // IOException, which the outer catch then rethrows through sneakyThrow.
                throw new IOException("Android internal error", e);
            }
        } catch (Throwable undeclared) {
            // The IOException leaves this method without being declared
            throw sneakyThrow(undeclared);
        }
    }

    @IgnoreJRERequirement
    @Nullable
    @Override
    public String getSelectedProtocol(SSLSocket sslSocket) {
        String protocol = sslSocket.getApplicationProtocol();
        // Before the handshake, or when nothing was negotiated, the socket yields null or an empty
        // string, and both become null here.
        if ((protocol == null) || protocol.isEmpty())
            return null;
        return protocol;
    }

    // Rethrows any throwable unchanged, bypassing the checked-exception check
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
