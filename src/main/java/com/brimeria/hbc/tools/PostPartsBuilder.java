/*
 * A chained builder for the two multipart parts of an avatar upload: setUid and setFileData store
 * the values, and generateParams wraps them as a StringPart and a FilePart, in that order.
 */
package com.brimeria.hbc.tools;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

import java.io.File;
import java.io.FileNotFoundException;

/** The multipart fields of an avatar upload: "uid" and the image as "file". */
public class PostPartsBuilder {

    private String uid;
    private File fileData;

    public PostPartsBuilder setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public PostPartsBuilder setFileData(File fileData) {
        this.fileData = fileData;
        return this;
    }

    public Part[] generateParams() throws FileNotFoundException {
        // The file is checked when the FilePart is built, so a missing or unreadable file throws
        // here rather than during the upload.
        return new Part[] {new StringPart("uid", uid), new FilePart("file", fileData)};
    }
}
