package app.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Builds an application/x-www-form-urlencoded body ("name=value&name2=value2") from form fields,
 * in their order. Names and values are URL-encoded as UTF-8; a null value is sent empty.
 */
public class FormEncoder {

    public static String encode(List<FormField> form) throws UnsupportedEncodingException {
        StringBuilder encoded = new StringBuilder();
        for (FormField field : form) {
            if (encoded.length() > 0) {
                encoded.append('&');
            }
            encoded.append(URLEncoder.encode(field.getName(), "UTF-8"));
            encoded.append('=');
            encoded.append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
        }
        return encoded.toString();
    }
}
