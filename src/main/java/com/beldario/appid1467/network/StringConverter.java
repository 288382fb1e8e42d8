/*
 * Retrofit Converter that treats every response body as text and every request body as the
 * object's toString. Both fromBody overloads ignore the requested type, so an interface using this
 * converter always receives a String.
 */
package com.beldario.appid1467.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/**
 * A Retrofit converter for plain text bodies.
 */
public class StringConverter implements Converter {

    /** Reads the whole body as a String, in the charset of its MIME type (UTF-8 by default). */
    public Object fromBody(TypedInput body) throws ConversionException {
        // parseCharset returns this default when the MIME type has no charset parameter.
        String charset = "UTF-8";
        if (body.mimeType() != null) {
            charset = MimeUtil.parseCharset(body.mimeType(), charset);
        }
        try {
            InputStream in = body.in();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The body is read in 4 KB chunks until read returns -1, so the whole body is held in
            // memory.
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            in.close();
            // An unknown charset name makes toString throw UnsupportedEncodingException, an
            // IOException, which is wrapped below.
            return out.toString(charset);
        } catch (IOException e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        return fromBody(body);
    }

    @Override
    public TypedOutput toBody(Object object) {
        // The object's toString becomes the body, sent as plain text.
        return new TypedString(object.toString());
    }
}
