package com.rentavan.jira.emh.integration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemHeaders;

/**
 * An uploaded file held in memory, so that data that did not come from a form upload (for example a
 * zip handed to an integration manager) can be passed to the importers that take FileItems.
 */
public class DummyFileItem implements FileItem {

    private static final long serialVersionUID = 1L;

    private byte[] fData;
    private final String fContentType;
    private String fFieldName;
    private boolean fFormField;
    private transient FileItemHeaders fHeaders;

    public DummyFileItem(byte[] data, String contentType) {
        fData = data != null ? data : new byte[0];
        fContentType = contentType;
    }

    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(fData);
    }

    public String getContentType() {
        return fContentType;
    }

    /** The item has no client file name. */
    public String getName() {
        return null;
    }

    public boolean isInMemory() {
        return true;
    }

    public long getSize() {
        return fData.length;
    }

    public byte[] get() {
        return fData;
    }

    public String getString(String encoding) throws UnsupportedEncodingException {
        return new String(fData, encoding);
    }

    public String getString() {
        return new String(fData);
    }

    public void write(File file) throws Exception {
        Files.write(file.toPath(), fData);
    }

    public void delete() {
        fData = new byte[0];
    }

    public String getFieldName() {
        return fFieldName;
    }

    public void setFieldName(String name) {
        fFieldName = name;
    }

    public boolean isFormField() {
        return fFormField;
    }

    public void setFormField(boolean state) {
        fFormField = state;
    }

    /** Whatever is written replaces the item's content when the stream is closed. */
    public OutputStream getOutputStream() throws IOException {
        return new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                super.close();
                fData = toByteArray();
            }
        };
    }

    public FileItemHeaders getHeaders() {
        return fHeaders;
    }

    public void setHeaders(FileItemHeaders headers) {
        fHeaders = headers;
    }
}
